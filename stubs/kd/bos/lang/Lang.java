package kd.bos.lang;

/** Stand-in for the host platform's Lang: the language of the current thread. */
public enum Lang {
    zh_CN, en_US;

    private static final ThreadLocal<Lang> current = ThreadLocal.withInitial(() -> zh_CN);

    public static Lang get() {
        return current.get();
    }

    public static void set(Lang lang) {
        current.set(lang);
    }
}
