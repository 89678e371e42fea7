package kd.bos.form.field;

/** Stand-in for the host platform's TimeRangeEdit: a range editor of a start and an end time field. */
public class TimeRangeEdit extends DateRangeEdit {
}
