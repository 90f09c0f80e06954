// Stand-in for the platform's localised field value: the text of a multi-language field in the stand-in's one locale.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
