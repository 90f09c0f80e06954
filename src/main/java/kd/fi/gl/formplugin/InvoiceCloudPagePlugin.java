/*
 * Opens every invoice described by a cached navigation parameter as a tab inside this page, and
 * closes the page once the last of those tabs is closed. afterBindData reads the cache key from
 * the custom parameter "invoiceNavParam", fetches the navigation parameter, stores the key in the
 * page cache and opens each successful invoice result in the "tabbills" container. Opened tabs are
 * tracked as a map from list index to page id, kept as JSON in the page cache under "pageids" so
 * every later event sees it. Each tab's close callback carries its index as the action id;
 * closedCallBack removes that index and closes the view when none remain, and beforeClosed then
 * releases the server-side navigation entry.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.formplugin.voucher.InvoiceNavParam;
import kd.fi.gl.formplugin.voucher.ViewInvoiceExecutor;

/**
 * 在一个页面中，按索引顺序依次打开多张发票页面。
 * <ul>
 *     <li>一次性打开所有发票页面。</li>
 *     <li>仅当最后一页被关闭时，才关闭本页面。</li>
 * </ul>
 */
public class InvoiceCloudPagePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceCloudPagePlugin.class);

    /**
     * Key of the tab container that the invoice pages open into.
     */
    private static final String KEY_TABBILLS = "tabbills";

    /**
     * Page-cache key that holds the navigation cache key, written by afterBindData and read back
     * by beforeClosed to release the server-side entry.
     */
    private static final String PAGE_CACHE_NAV_KEY = "invoiceNavCacheKey";

    /**
     * Page-cache key of the JSON map from invoice index, as a string, to the id of the page opened
     * for it.
     */
    private static final String CACHEKEY_PAGEIDS = "pageids";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String cacheKey = getCacheKeyFromOpenParam();
        // Without the custom parameter nothing is shown and no key is stored, so beforeClosed
        // releases nothing.
        if (cacheKey == null) {
            return;
        }

        // 从缓存中获取导航参数
        InvoiceNavParam navParam = ViewInvoiceExecutor.getNavParam(cacheKey);
        // On a miss the key is not stored in the page cache either, so beforeClosed has nothing to
        // release.
        if (navParam == null) {
            // 缓存未命中
            logger.warn("---showinvoice---afterBindData cache miss, cacheKey={}", cacheKey);
            return;
        }

        // 将 cacheKey 存入页面缓存，供 beforeClosed 中释放缓存使用
        this.getPageCache().put(PAGE_CACHE_NAV_KEY, cacheKey);

        // 打开所有发票
        showAllInvoices(navParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        // The action id is the index string that showInvoice gave to CloseCallBack. Only indexes
        // still in the map count as invoice tabs, so other callbacks and repeated closes of the
        // same index do nothing.
        String pageId = getPageId(actionId);
        if (StringUtils.isNotBlank(pageId)) {
            // 如果存在，则表示该发票页面关闭
            // 从列表中移除该发票
            // 并且，如果是最后一张发票，则关闭页面
            closePage(actionId);
        }
    }

    /**
     * 页面关闭前，释放服务器端缓存的导航参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Null when afterBindData returned early; then the server-side cache is not touched.
        String cacheKey = this.getPageCache().get(PAGE_CACHE_NAV_KEY);
        if (cacheKey != null) {
            InvoiceNavParam removed = ViewInvoiceExecutor.removeNavParam(cacheKey);
            // Logs only when an entry was actually removed; a key that is already gone returns
            // null here.
            if (removed != null) {
                logger.info("---showinvoice---beforeClosed, released navParam cache, cacheKey={}", cacheKey);
            }
        }
    }

    /**
     * 批量打开发票
     */
    private void showAllInvoices(InvoiceNavParam navParam) {
        // Starts from the map already in the page cache, so a repeated call skips indexes it has
        // already opened instead of opening duplicate tabs.
        Map<String, String> pageIds = getPageIds();

        List<InvoiceResult> invoiceList = navParam.getInvoiceResultList();
        if (invoiceList != null) {
            for (int i = 0; i < invoiceList.size(); i++) {
                // The key is the list position as a string, so the third invoice gets "2". The
                // same string becomes the close-callback action id.
                String indexKey = String.valueOf(i);

                // 过滤掉已经打开的发票
                if (pageIds.containsKey(indexKey)) {
                    continue;
                }

                InvoiceResult result = invoiceList.get(i);
                // Null or failed results get no map entry, so they never count among the tabs that
                // must close before the page does.
                if (result == null || !result.isSuccess()) {
                    continue;
                }

                FormShowParameter param = result.getFormShowParameter();
                if (param != null) {
                    // 获取单据类型名称
                    String billLabel = navParam.getBillLabel(i);

                    // 显示该发票
                    showInvoice(param, indexKey, billLabel);

                    // Recorded after showForm, using the page id of the parameter that was just
                    // shown.
                    pageIds.put(indexKey, param.getPageId());
                }
            }
        }

        // Written even when nothing was opened; an empty or null invoice list stores an empty map.
        putPageIds(pageIds);
    }

    private void showInvoice(FormShowParameter param, String indexKey, String billLabel) {
        // 页面打开方式（在标签页中打开）
        param.getOpenStyle().setShowType(ShowType.NewTabPage);
        param.getOpenStyle().setTargetKey(KEY_TABBILLS);
        param.setShowTitle(false);

        // 显示发票时，使用该发票对应的单据类型名称
        String defaultBillLabel = ResManager.loadKDString("发票", "VoucherList_19", "fi-gl-formplugin", new Object[0]);
        // A null label falls back to the localized default invoice caption; any other label is
        // used as it is.
        param.setCaption(billLabel != null ? billLabel : defaultBillLabel);


        // Using indexKey as the action id is what lets closedCallBack map a closed tab back to its
        // entry.
        CloseCallBack closeCallBack = new CloseCallBack(this, indexKey);
        param.setCloseCallBack(closeCallBack);

        this.getView().showForm(param);

        logger.info("---showinvoice---showInvoice indexKey={}, label={}", indexKey, billLabel);
    }

    /**
     * 关闭页面
     *
     * @param actionId 行动标识，即 indexKey
     */
    private void closePage(String actionId) {
        Map<String, String> pageIds = getPageIds();
        if (pageIds.containsKey(actionId)) {
            pageIds.remove(actionId);
        }

        // closePage is only reached for an index present in the map, so an empty map here means
        // the last tracked tab has just closed.
        if (pageIds.isEmpty()) {
            // 当关闭最后一个page时，关闭本页面
            this.getView().close();
        } else {
            // The smaller map is written back only while tabs remain; when the page closes, the
            // page cache is left as it is.
            putPageIds(pageIds);
        }
    }

    private String getPageId(String actionId) {
        Map<String, String> pageIds = getPageIds();
        return pageIds.get(actionId);
    }

    private void putPageIds(final Map<String, String> pageIds) {
        this.getPageCache().put(CACHEKEY_PAGEIDS, SerializationUtils.toJsonString(pageIds));
    }

    private Map<String, String> getPageIds() {
        String data = this.getPageCache().get(CACHEKEY_PAGEIDS);
        if (StringUtils.isBlank(data)) {
            return new HashMap<>();
        }

        // Deserializes into a raw Map whose keys and values are the strings written by putPageIds.
        return SerializationUtils.fromJsonString(data, Map.class);
    }

    /**
     * 从 FormShowParameter 的自定义参数中获取缓存 key
     *
     * @return cacheKey，不存在返回 null
     */
    private String getCacheKeyFromOpenParam() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return null;
        }
        Object obj = customParams.get("invoiceNavParam");
        if (obj == null) {
            return null;
        }
        // The custom parameter is held as Object, so its string form is used as the cache key.
        return obj.toString();
    }

}
