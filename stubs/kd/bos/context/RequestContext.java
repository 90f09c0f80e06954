// Stand-in for the platform's request context: tenant account, current user and org of this run.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private String accountId = "1";
    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Starts a fresh context (the runner does this for each run). */
    public static void reset() {
        current = new RequestContext();
    }

    private final String requestId = java.util.UUID.randomUUID().toString();

    /** The id of the request (one a run). */
    public String getRequestId() {
        return requestId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    private kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

    public kd.bos.lang.Lang getLang() {
        return lang;
    }

    /** The client the user works in (the runner is a web client). */
    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}
