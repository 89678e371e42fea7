package kd.bos.form.control;

/** Stand-in for the host platform's Button: a button; the host's click reaches the plug-ins listening to it. */
public class Button extends Control {
}
