// Stand-in for the base module's service factory for the general ledger: its services by interface.
package kd.fi.bd.business;

import kd.fi.bd.business.service.comassist.CommonAssistServiceImpl;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;

public class BDGLServiceFactory {
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ICommonAssistService.class) {
            return serviceClass.cast(new CommonAssistServiceImpl());
        }
        throw new UnsupportedOperationException("no base-module service " + serviceClass.getName());
    }
}
