// Stand-in for the platform's format factory: the formatter of a format type for a user's settings.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject formatObject) {
        return new SimpleDateFormat(formatObject.getDatePattern());
    }
}
