package kd.bos.form.control;

/** Stand-in for the host platform's Html: a control showing HTML content. */
public class Html extends Control {
    private String content;

    public String getContent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
        record("setContent", content);
    }
}
