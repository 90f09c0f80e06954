// Stand-in for the platform's list page-row cache: the page and control whose rows a request caches (the stand-in caches no rows).
package kd.bos.list.query;

public class PageRowCacheUtils {
    private static final ThreadLocal<String> PAGE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> CONTROL_KEY = new ThreadLocal<>();

    public static void clearPageRowcache(String pageId, String controlKey) {
        // no rows are cached
    }

    public static void initTouch() {
        // no rows are cached
    }

    public static void setPageId(String pageId) {
        PAGE_ID.set(pageId);
    }

    public static void setControlKey(String controlKey) {
        CONTROL_KEY.set(controlKey);
    }

    /** The page whose list the current request queries. */
    public static String getPageId() {
        return PAGE_ID.get();
    }

    public static String getControlKey() {
        return CONTROL_KEY.get();
    }
}
