package kd.bos.context;

/** Stand-in for the host platform's RequestContext: the current user and client of a thread, set by the host and copied to workers. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();
    private long currUserId;
    private String client = "web";

    public static RequestContext get() {
        RequestContext context = current.get();
        if (context == null) {
            context = new RequestContext();
            current.set(context);
        }
        return context;
    }

    /** Sets a copy of the given context as the current thread's. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.currUserId = context.currUserId;
        copy.client = context.client;
        current.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
