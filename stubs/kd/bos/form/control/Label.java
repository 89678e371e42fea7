package kd.bos.form.control;

/** Stand-in for the host platform's Label: a text label. */
public class Label extends Control {
    public void setText(String text) {
        record("setText", text);
    }
}
