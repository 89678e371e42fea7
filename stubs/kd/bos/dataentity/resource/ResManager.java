package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Stand-in for the host platform's ResManager: returns the given text, formatting {0} arguments. */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
