/*
 * Records how the common-assist query page was initialised, as one string stored in the page cache
 * under a fixed key, so the value lasts across requests of the same page. The mark methods
 * overwrite it, and the query methods read it back. A null value means no strategy has been marked
 * yet.
 */
package kd.fi.gl.formplugin.comassist;

import kd.bos.form.IPageCache;

/**
 * 为公共辅助核算查询页面提供基础数据初始化策略
 */
public class ComAssistInitContext {

    private static final String INIT_STRATEGY_KEY = "cache_comassist_init_strategy";

    private static final String STRATEGY_HYPERLINK_EMPTY = "HYPERLINK_EMPTY";

    private static final String STRATEGY_HYPERLINK = "HYPERLINK";

    private static final String STRATEGY_SCHEME = "SCHEME";

    private static final String STRATEGY_NORMAL = "NORMAL";

    private final IPageCache pageCache;

    public ComAssistInitContext(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String getStrategy() {
        return pageCache.get(INIT_STRATEGY_KEY);
    }

    public boolean isKeepEmpty() {
        return STRATEGY_HYPERLINK_EMPTY.equals(getStrategy());
    }

    public boolean isInitialized() {
        return getStrategy() != null;
    }

    public boolean isHyperlink() {
        // Both hyperlink variants count, so the keep-empty state is also a hyperlink opening.
        String strategy = getStrategy();
        return STRATEGY_HYPERLINK.equals(strategy) || STRATEGY_HYPERLINK_EMPTY.equals(strategy);
    }

    public void markHyperlink() {
        pageCache.put(INIT_STRATEGY_KEY, STRATEGY_HYPERLINK);
    }

    public void markHyperlinkEmpty() {
        pageCache.put(INIT_STRATEGY_KEY, STRATEGY_HYPERLINK_EMPTY);
    }

    public void markScheme() {
        pageCache.put(INIT_STRATEGY_KEY, STRATEGY_SCHEME);
    }

    public void markNormal() {
        pageCache.put(INIT_STRATEGY_KEY, STRATEGY_NORMAL);
    }

    public void clearKeepEmpty() {
        // Only the keep-empty state is downgraded to a plain hyperlink; any other strategy is left
        // as it is.
        if(isKeepEmpty()) {
            pageCache.put(INIT_STRATEGY_KEY, STRATEGY_HYPERLINK);
        }
    }

}
