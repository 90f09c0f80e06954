package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.formplugin.TemplateVoucherEditValueGetter;

/**
 * 凭证（或凭证模板）编辑界面的视图：表单、模型和页面缓存，以及在其上工作的各个服务（每类一个，构造时传入本视图）
 */
public class VoucherEditView {

    private final IFormView vchFormView;

    private final IDataModel voucherEditModel;

    private final IPageCache pageCache;

    private final Map<Class<?>, Object> services = new HashMap<>();

    private VoucherEditValueGetter valueGetter;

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
     * 服务：第一次取时以本视图构造，之后取同一个
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        return (T) services.computeIfAbsent(clazz, type -> {
            try {
                return type.getConstructor(VoucherEditView.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + type.getName(), e);
            }
        });
    }

    /**
     * 取值器：凭证模板的分录在 voucherentity，凭证的在 entries
     */
    public VoucherEditValueGetter getValueGetter() {
        if (valueGetter == null) {
            valueGetter = isFromTemplateVoucher() ? new TemplateVoucherEditValueGetter(voucherEditModel)
                    : new VoucherEditValueGetter(voucherEditModel);
        }
        return valueGetter;
    }

    /**
     * 是否凭证模板
     */
    public boolean isFromTemplateVoucher() {
        return "gl_templatevoucher".equals(voucherEditModel.getDataEntityType().getName());
    }

    /**
     * 是否当前分录行
     */
    public boolean isCurrentRowIndex(int index) {
        return index == getValueGetter().getEntriesCurrentRowIndex();
    }
}
