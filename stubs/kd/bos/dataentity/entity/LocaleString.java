// Stand-in for the platform's localised text: one text for the one locale the stand-in runs in.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString, java.io.Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /** The same text as a LocaleString. */
    public static LocaleString fromMap(ILocaleString text) {
        return new LocaleString(text == null ? null : text.getLocaleValue());
    }
}
