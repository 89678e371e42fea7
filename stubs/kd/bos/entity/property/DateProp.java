package kd.bos.entity.property;

/** Stand-in for the host platform's DateProp: a date field. */
public class DateProp extends DateTimeProp {
    public DateProp(String name) {
        super(name);
    }
}
