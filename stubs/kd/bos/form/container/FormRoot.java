package kd.bos.form.container;

/** Stand-in for the host platform's FormRoot: the root container of a form. */
public class FormRoot extends Container {
}
