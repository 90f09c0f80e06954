/*
 * Get/set contract for the org id list, book type id list and group id that a list's common search
 * remembers.
 */
package kd.fi.gl.formplugin.comassist.cache;

import java.util.List;

public interface ICommonAssistListCache {
    List<Long> getCommonSearchOrgIds();

    void setCommonSearchOrgIds(List<Long> orgIds);

    List<Long> getCommonSearchBookTypeIds();

    void setCommonSearchBookTypeIds(List<Long> bookTypeIds);

    String getCommonSearchGroupId();

    void setCommonSearchGroupId(String groupId);
}
