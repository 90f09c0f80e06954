/*
 * Maps general-ledger service interfaces to constructors of their implementations and hands out
 * instances by interface. The static initializer fills the map once, and after that it is only
 * read. getService looks up the interface class and calls the stored supplier, so every call
 * creates a fresh implementation object and nothing is cached or shared between callers.
 */
package kd.fi.gl.business;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.gl.business.service.voucher.rel.VoucherRelationServiceImpl;
import kd.fi.gl.interfaces.service.voucher.rel.IVoucherRelationService;

/**
 * 总账服务工厂：按接口取服务实现
 */
public class GLServiceFactory {

    /**
     * Keyed by the exact interface Class object; passing a subinterface or an implementation class
     * to getService finds no entry.
     */
    private static final Map<Class<?>, Supplier<?>> SERVICES = new HashMap<>();

    static {
        // Each entry pairs an interface with a constructor reference; a service with no put here
        // makes getService throw.
        SERVICES.put(IVoucherRelationService.class, VoucherRelationServiceImpl::new);
        SERVICES.put(kd.fi.gl.interfaces.service.balance.IBalanceVoucherService.class,
                kd.fi.gl.business.service.balance.BalanceVoucherServiceImpl::new);
        SERVICES.put(kd.fi.gl.govt.business.service.IDiffDealService.class,
                kd.fi.gl.govt.business.service.impl.DiffDealServiceImpl::new);
        SERVICES.put(kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService.class,
                kd.fi.gl.business.service.cf.CashFlowOriginalCurrencyServiceImpl::new);
        SERVICES.put(kd.fi.gl.interfaces.service.voucher.IVoucherQueryService.class,
                kd.fi.gl.business.service.voucher.VoucherQueryServiceImpl::new);
        SERVICES.put(kd.fi.gl.interfaces.service.voucher.IVoucherPermissionService.class,
                kd.fi.gl.business.service.voucher.VoucherPermissionServiceImpl::new);
        SERVICES.put(kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService.class,
                kd.fi.gl.business.service.voucher.VoucherBizDateServiceImpl::new);
        SERVICES.put(kd.fi.gl.interfaces.service.reciprocal.IReciprocalService.class,
                kd.fi.gl.business.service.reciprocal.ReciprocalServiceImpl::new);
        SERVICES.put(kd.fi.gl.voucher.service.IVoucherSynRelationService.class,
                kd.fi.gl.business.service.voucher.VoucherSynRelationServiceImpl::new);
        SERVICES.put(kd.fi.gl.interfaces.service.synbook.ISynBookCommonService.class,
                kd.fi.gl.business.service.synbook.SynBookCommonServiceImpl::new);
    }

    /**
     * The unchecked cast holds as long as each put pairs an interface with a constructor of a
     * class that implements it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Supplier<?> supplier = SERVICES.get(serviceClass);
        if (supplier == null) {
            // An unregistered interface fails at once with the interface name in the message,
            // instead of returning null.
            throw new IllegalArgumentException("no service for " + serviceClass.getName());
        }
        return (T) supplier.get();
    }
}
