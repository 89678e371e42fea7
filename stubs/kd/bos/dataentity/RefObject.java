package kd.bos.dataentity;

/** Stand-in for the host platform's RefObject: an out parameter holding one value. */
public class RefObject<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
