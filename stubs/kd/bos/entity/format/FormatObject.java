// Stand-in for the platform's user format settings: the date pattern.
package kd.bos.entity.format;

public class FormatObject {
    private final String datePattern;

    public FormatObject(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }
}
