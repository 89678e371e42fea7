package kd.bos.entity.property;

import java.util.Date;

/** Stand-in for the host platform's DateTimeProp: a date and time field. */
public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
