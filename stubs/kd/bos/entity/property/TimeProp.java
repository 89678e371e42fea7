package kd.bos.entity.property;

/** Stand-in for the host platform's TimeProp: a time-of-day field in seconds. */
public class TimeProp extends FieldProp {
    public TimeProp(String name) {
        super(name, Integer.class);
    }
}
