package kd.bos.form;

/** Stand-in for the host platform's ShowFormHelper: the business app a form runs in. */
public class ShowFormHelper {
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId();
    }
}
