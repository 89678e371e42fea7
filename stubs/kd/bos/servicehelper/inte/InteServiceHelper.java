package kd.bos.servicehelper.inte;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.format.FormatObject;

/** Stand-in for the host platform's InteServiceHelper: each user's date and time format, as the host sets it. */
public class InteServiceHelper {
    private static final Map<Long, FormatObject> formats = new ConcurrentHashMap<>();

    public static FormatObject getUserFormat(long userId) {
        return formats.getOrDefault(userId, new FormatObject("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"));
    }

    public static void setUserFormat(long userId, FormatObject format) {
        formats.put(userId, format);
    }
}
