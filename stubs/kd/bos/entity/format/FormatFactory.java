package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

/** Stand-in for the host platform's FormatFactory: the formatter of a format type for a user's patterns. */
public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject formatObject) {
        return new SimpleDateFormat(type == FormatTypes.Date ? formatObject.getDatePattern() : formatObject.getTimePattern());
    }
}
