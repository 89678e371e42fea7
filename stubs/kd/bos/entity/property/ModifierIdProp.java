package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform's ModifierIdProp: the modifier's id field, linked to the modifier field. */
public class ModifierIdProp extends FieldProp {
    private final IDataEntityProperty modifierProp;

    public ModifierIdProp(String name, IDataEntityProperty modifierProp) {
        super(name, Long.class);
        this.modifierProp = modifierProp;
    }

    public IDataEntityProperty getModifierProp() {
        return modifierProp;
    }
}
