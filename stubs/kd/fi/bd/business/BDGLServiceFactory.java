// Stand-in for the base module's service factory: the services this replacement holds, by interface.
package kd.fi.bd.business;

import java.util.Map;
import java.util.WeakHashMap;

import kd.fi.bd.business.service.comassist.CommonAssistServiceImpl;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistCacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;

public class BDGLServiceFactory {
    /** Cached values live as long as the store they were read from. */
    private static final Map<Object, Map<Object, Object>> CACHES = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == kd.fi.bd.interfaces.service.IPeriodService.class) {
            return (T) new kd.fi.bd.business.service.period.PeriodServiceImpl();
        }
        if (type == kd.fi.bd.interfaces.service.IAccountQueryService.class) {
            return (T) new kd.fi.bd.business.service.account.AccountQueryServiceImpl();
        }
        if (type == ICommonAssistService.class) {
            return (T) new CommonAssistServiceImpl();
        }
        if (type == kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService.class) {
            return (T) new kd.fi.bd.business.service.account.AccountQueryFacadeServiceImpl();
        }
        if (type == ICommonAssistCacheService.class) {
            ICommonAssistCacheService service = () -> new CacheService<String, Boolean>() {
                @Override
                public Boolean getOrLoadSync(String key, java.util.function.Supplier<Boolean> loader, long timeoutSeconds) {
                    synchronized (CACHES) {
                        Map<Object, Object> cache = CACHES.computeIfAbsent(host.Store.current(), s -> new java.util.HashMap<>());
                        if (!cache.containsKey(key)) {
                            cache.put(key, loader.get());
                        }
                        return (Boolean) cache.get(key);
                    }
                }
            };
            return (T) service;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /** A service by the simple name of its interface. */
    public static Object getService(String name) {
        if ("IAssociatedAccountService".equals(name)) {
            return new kd.fi.bd.business.service.AssociatedAccountServiceImpl();
        }
        throw new IllegalArgumentException("no service " + name);
    }
}
