/*
 * Prepares a voucher-number gap check from a list view. It reads the organization and book-type
 * ids chosen in the list's custom filter, queries the enabled account books that match, and writes
 * two JSON arrays to the page cache for later steps to read. A false return means nothing was
 * cached and the user has been shown a tip.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证断号检查的准备：按列表所选组织、账簿类型找出账簿及其当前期间，记入页面缓存
 * （orgBookTypePeriodList：组织、账簿类型、期间；orgAndBooksForPointList：组织、账簿）
 */
public class VoucherNumCheckUtil {

    private final AbstractListPlugin listPlugin;

    public VoucherNumCheckUtil(AbstractListPlugin listPlugin) {
        this.listPlugin = listPlugin;
    }

    /**
     * 所选组织、账簿类型有账簿时为真；否则提示并为假
     */
    public boolean beforeCheckBreakPoint() {
        List<Long> orgIds = GLUtil.getCustomFilterIds(listPlugin.getView(), "org.id");
        List<Long> bookTypeIds = GLUtil.getCustomFilterIds(listPlugin.getView(), "booktype.id");
        // Only enabled books count. An empty organization or book-type selection leaves that
        // dimension unrestricted, so if both are empty, every enabled book is included.
        QFilter filter = new QFilter("enable", "=", true);
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        if (!bookTypeIds.isEmpty()) {
            filter.and(new QFilter("bookstype", "in", bookTypeIds));
        }
        List<Map<String, Object>> periods = new ArrayList<>();
        List<Map<String, Object>> books = new ArrayList<>();
        // Rows are sorted by id and both lists are filled in the same pass, so entry i of each
        // list describes the same book.
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "id,org,bookstype,curperiod", filter.toArray(), "id")) {
            Map<String, Object> period = new LinkedHashMap<>();
            period.put("org", book.getLong("org"));
            period.put("booktype", book.getLong("bookstype"));
            // The period stored is the book's current period.
            period.put("period", book.getLong("curperiod"));
            periods.add(period);
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("org", book.getLong("org"));
            point.put("book", book.getLong("id"));
            books.add(point);
        }
        // Both lists grow together, so checking one of them is enough.
        if (books.isEmpty()) {
            listPlugin.getView().showTipNotification(ResManager.loadKDString("所选组织和账簿类型没有启用的账簿，不能检查凭证断号。",
                    "VoucherNumCheckUtil_0", GLApp.instance.formpluginModule()));
            return false;
        }
        // Example contents: orgBookTypePeriodList [{"org":1,"booktype":2,"period":3}] and
        // orgAndBooksForPointList [{"org":1,"book":10}]. LinkedHashMap keeps the keys in that
        // order.
        listPlugin.getPageCache().put("orgBookTypePeriodList", JSON.toJSONString(periods));
        listPlugin.getPageCache().put("orgAndBooksForPointList", JSON.toJSONString(books));
        return true;
    }
}
