package kd.bos.orm.util;

/** Stand-in for the host platform's ORM StringUtils: empty checks of text. */
public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
