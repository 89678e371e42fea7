package kd.bos.session;

import kd.bos.context.RequestContext;

/** Stand-in for the host platform's EncreptSessionUtils: adds the session parameter kdedcba to a URL. */
public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url + "&kdedcba=" + RequestContext.get().getUserId();
    }
}
