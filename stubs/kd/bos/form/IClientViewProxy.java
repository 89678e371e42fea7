package kd.bos.form;

import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's IClientViewProxy: the actions a view sends to its client. */
public interface IClientViewProxy {
    void addAction(String action, Object param);

    /** Host side: every action recorded so far, as maps {"action": name, "param": value}. */
    List<Map<String, Object>> getActions();
}
