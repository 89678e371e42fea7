package kd.bos.form;

/** Stand-in for the host platform's ShowType: how a form opens. */
public enum ShowType {
    Modal, Floating, MainNewTabPage
}
