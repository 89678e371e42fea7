package kd.bos.mvc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Stand-in for the host platform's SessionManager: the open pages of the user's session, by page id. */
public class SessionManager {
    private static final SessionManager current = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return current;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Host side: opens a page of the kind the parameter asks for and returns its view. */
    public IFormView show(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        AbstractFormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter);
        } else if (parameter instanceof BillShowParameter) {
            boolean mobile = "mobilebill".equalsIgnoreCase(parameter.getFormConfig().getModelType());
            view = mobile ? new MobileBillView(parameter) : new BillView(parameter);
        } else {
            view = new FormView(parameter);
        }
        views.put(parameter.getPageId(), view);
        view.open();
        return view;
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }
}
