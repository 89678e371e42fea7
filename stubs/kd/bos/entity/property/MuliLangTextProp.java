package kd.bos.entity.property;

/** Stand-in for the host platform's MuliLangTextProp: a multi-language text field. */
public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp(String name) {
        super(name, String.class);
    }
}
