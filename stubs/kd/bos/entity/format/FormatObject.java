package kd.bos.entity.format;

/** Stand-in for the host platform's FormatObject: a user's date and time patterns. */
public class FormatObject {
    private final String datePattern;
    private final String timePattern;

    public FormatObject(String datePattern, String timePattern) {
        this.datePattern = datePattern;
        this.timePattern = timePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getTimePattern() {
        return timePattern;
    }
}
