/*
 * Collects the image addresses archived for a voucher from aef_acelre, ordered by record id, and
 * returns them as an array.
 */
package kd.fi.gl.voucher.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证的单据影像：影像归档记录（aef_acelre，单据类型为凭证）的地址
 */
public class VoucherImageView {

    public String[] showImage(IFormView view, Object voucherId) {
        QFilter filter = new QFilter("billid", "=", voucherId).and(new QFilter("billtype.number", "=", "gl_voucher"));
        List<String> urls = new ArrayList<>();
        for (DynamicObject image : QueryServiceHelper.query("aef_acelre", "url", filter.toArray(), "id")) {
            // Null and empty URLs are dropped, so a voucher without images gives an empty array,
            // never null.
            if (image.getString("url") != null && !image.getString("url").isEmpty()) {
                urls.add(image.getString("url"));
            }
        }
        return urls.toArray(new String[0]);
    }
}
