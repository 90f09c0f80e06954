// Stand-in for the platform's service lookup: every app runs in this one process, which dispatches to the named factory.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;

public class ServiceLookup {
    public static String getServiceAppId(String appId) {
        return appId;
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        DispatchService dispatch = (factoryName, serviceName, methodName, args) -> {
            if (!kd.bos.ext.fi.servicehelper.ServiceFactory.class.getName().equals(factoryName)) {
                throw new UnsupportedOperationException("no service factory " + factoryName);
            }
            return kd.bos.ext.fi.servicehelper.ServiceFactory.invoke(serviceName, methodName, args);
        };
        return (T) dispatch;
    }
}
