package kd.bos.dataentity;

/** Stand-in for the host platform's FourTuple: four values in public fields. */
public class FourTuple<T1, T2, T3, T4> {
    public T1 item1;
    public T2 item2;
    public T3 item3;
    public T4 item4;

    public FourTuple(T1 item1, T2 item2, T3 item3, T4 item4) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
        this.item4 = item4;
    }
}
