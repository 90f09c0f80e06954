/*
 * Applies the anti-post switch to a form. initializeAntiPost caches the flag under one page-cache
 * key and hides the given button when anti-posting is unsupported. saveFinishRecode passes a
 * "don't remind again" choice on to GLTipHelper.
 */
package kd.fi.gl.util.voucher;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.voucher.antipost.AntiPostInfo;

/**
 * 不支持反过账时的界面处理
 */
public class UnSupportAntiPostUtil {

    private static final String CACHE_KEY = "unsupportantipost";

    /**
     * 按反过账的支持情况设置反过账按钮（不支持时隐藏），并记入页面缓存
     *
     * @param pageCache 页面缓存
     * @param view 视图
     * @param itemKey 反过账按钮
     * @param antiPostInfo 反过账支持情况
     * @param isList 是否列表（列表与单据同样处理）
     */
    public static void initializeAntiPost(IPageCache pageCache, IFormView view, String itemKey, AntiPostInfo antiPostInfo, boolean isList) {
        boolean unsupported = antiPostInfo.isUnsupported();
        // Stored as the string "true" or "false", written in both cases.
        pageCache.put(CACHE_KEY, String.valueOf(unsupported));
        if (unsupported) {
            // The button is only hidden here; nothing in this method makes it visible.
            view.setVisible(false, itemKey);
        }
    }

    /**
     * 记下当前用户对这类提示选择了“不再提示”
     */
    public static void saveFinishRecode(kd.fi.gl.constant.voucher.RecordType type) {
        kd.fi.gl.util.GLTipHelper.saveUserOperationRecode(type);
    }
}
