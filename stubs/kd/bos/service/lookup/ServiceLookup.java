// Stand-in for the platform's service lookup: every app is served here, by a dispatch service of that app.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;

public class ServiceLookup {
    public static String getServiceAppId(String appId) {
        return appId;
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        if (type == DispatchService.class) {
            return (T) new DispatchService(appId);
        }
        throw new UnsupportedOperationException("no service " + type.getName());
    }
}
