package kd.bos.form.control;

/** Stand-in for the host platform's Html: a control showing HTML content. */
public class Html extends Control {
    public void setConent(String content) {
        record("setContent", content);
    }
}
