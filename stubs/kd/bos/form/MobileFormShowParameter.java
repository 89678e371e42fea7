package kd.bos.form;

/** Stand-in for the host platform's MobileFormShowParameter: opens a form on a mobile client. */
public class MobileFormShowParameter extends FormShowParameter {
}
