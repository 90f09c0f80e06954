// Stand-in for the base module's common-dimension caches.
package kd.fi.bd.interfaces.service.comassist;

import kd.fi.bd.interfaces.service.CacheService;

public interface ICommonAssistCacheService {
    CacheService<String, Boolean> getAccountTableCacheService();
}
