package kd.bos.instance;

import java.lang.management.ManagementFactory;

/** Stand-in for the host platform's Instance: the id of this running instance. */
public class Instance {
    public static String getInstanceId() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
