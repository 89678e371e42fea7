package kd.bos.form;

/** Stand-in for the host platform's IMobileView: marks a view shown on a mobile client. */
public interface IMobileView {
}
