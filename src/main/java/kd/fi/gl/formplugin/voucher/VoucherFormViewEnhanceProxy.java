/*
 * Wraps a form view in a dynamic proxy that forwards every call to the wrapped view, first noting
 * setEnable calls with the recorder, so field enable states are tracked while the view behaves as
 * before.
 */
package kd.fi.gl.formplugin.voucher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.form.IFormView;

/**
 * 凭证编辑界面的视图代理：把对视图的调用转给原视图，并把字段可用状态的设置（整列或某行）记到控件状态记录器
 */
public class VoucherFormViewEnhanceProxy implements InvocationHandler {

    private final IFormView view;

    private final VoucherEditControlStateRecoder recoder;

    private VoucherFormViewEnhanceProxy(IFormView view, VoucherEditControlStateRecoder recoder) {
        this.view = view;
        this.recoder = recoder;
    }

    public static IFormView getProxy(IFormView view, VoucherEditControlStateRecoder recoder) {
        return (IFormView) Proxy.newProxyInstance(VoucherFormViewEnhanceProxy.class.getClassLoader(), new Class<?>[]{IFormView.class},
                new VoucherFormViewEnhanceProxy(view, recoder));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Recording happens before forwarding, so a setEnable call that then throws is still
        // recorded; a call with no arguments is never recorded.
        if ("setEnable".equals(method.getName()) && args != null) {
            record(args);
        }
        try {
            return method.invoke(view, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the view's own exception type.
            throw e.getCause();
        }
    }

    /**
     * setEnable(可用, 字段...) 记为整列，setEnable(可用, 行, 字段...) 记为该行
     */
    private void record(Object[] args) {
        boolean enable = Boolean.TRUE.equals(args[0]);
        // Row -1 stands for the whole column; any other argument shape is forwarded without being
        // recorded.
        if (args.length == 2 && args[1] instanceof String[]) {
            recoder.record(enable, -1, (String[]) args[1]);
        } else if (args.length == 3 && args[1] instanceof Integer && args[2] instanceof String[]) {
            recoder.record(enable, (Integer) args[1], (String[]) args[2]);
        }
    }
}
