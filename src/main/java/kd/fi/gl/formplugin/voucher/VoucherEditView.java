package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 凭证编辑视图：凭证（或模板凭证）表单的视图、数据模型和页面缓存，及在其上工作的服务（每类一个，构造参数为本视图）
 */
public class VoucherEditView {

    private final IFormView vchFormView;

    private final IDataModel voucherEditModel;

    private final IPageCache pageCache;

    private final Map<Class<?>, Object> services = new HashMap<>(8);

    public VoucherEditView(IFormView vchFormView, IDataModel voucherEditModel, IPageCache pageCache) {
        this.vchFormView = vchFormView;
        this.voucherEditModel = voucherEditModel;
        this.pageCache = pageCache;
    }

    public IFormView getVchFormView() {
        return vchFormView;
    }

    public IDataModel getVoucherEditModel() {
        return voucherEditModel;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * 是否模板凭证
     */
    public boolean isFromTemplateVoucher() {
        return "gl_templatevoucher".equalsIgnoreCase(voucherEditModel.getDataEntityType().getName());
    }

    /**
     * 本视图上的服务，首次取时创建
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        return (T) services.computeIfAbsent(clazz, c -> {
            try {
                return c.getConstructor(VoucherEditView.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no service " + c.getName(), e);
            }
        });
    }
}
