package kd.bos.entity.property;

/** Stand-in for the host platform's ModifyDateProp: the modify-time field, set by the save. */
public class ModifyDateProp extends DateTimeProp {
    public ModifyDateProp(String name) {
        super(name);
    }
}
