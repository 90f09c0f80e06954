/*
 * Keeps the common-search org ids, book type ids and group id in the list's page cache, with one
 * field per value that holds the copy last read or written. The id lists are stored as JSON
 * strings and parsed back into Long lists, while the group id is stored as it is. Setters write
 * both the field and the page cache. Getters read the page cache only while their field is still
 * null.
 */
package kd.fi.gl.formplugin.comassist.cache.impl;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.gl.formplugin.comassist.cache.ICommonAssistListCache;

public class CommonAssistListPageCache implements ICommonAssistListCache {
    private final IPageCache listPageCache;

    private List<Long> orgIds;
    private List<Long> bookTypeIds;
    private String groupId;

    public CommonAssistListPageCache(IPageCache listPageCache) {
        this.listPageCache = listPageCache;
    }

    @Override
    public List<Long> getCommonSearchOrgIds() {
        // A non-empty stored string is parsed once. An absent or empty one leaves the field null,
        // so the page cache is read again on the next call.
        if (orgIds == null) {
            String commonSearchOrgIds = listPageCache.get("CommonSearchOrgIds");
            if (StringUtils.isNotEmpty(commonSearchOrgIds)) {
                orgIds = SerializationUtils.fromJsonStringToList(commonSearchOrgIds, Long.class);
            }
        }
        return orgIds;
    }

    @Override
    public void setCommonSearchOrgIds(List<Long> orgIds) {
        // The field and the page cache are updated together, so later getter calls on this
        // instance return the new list without reading the cache again.
        this.orgIds = orgIds;
        listPageCache.put("CommonSearchOrgIds", SerializationUtils.toJsonString(orgIds));
    }

    @Override
    public List<Long> getCommonSearchBookTypeIds() {
        if (bookTypeIds == null) {
            String commonSearchBookTypeIds = listPageCache.get("CommonSearchBookTypeIds");
            if (StringUtils.isNotEmpty(commonSearchBookTypeIds)) {
                bookTypeIds = SerializationUtils.fromJsonStringToList(commonSearchBookTypeIds, Long.class);
            }
        }
        return bookTypeIds;
    }

    @Override
    public void setCommonSearchBookTypeIds(List<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
        listPageCache.put("CommonSearchBookTypeIds", SerializationUtils.toJsonString(bookTypeIds));
    }

    @Override
    public String getCommonSearchGroupId() {
        if (groupId == null) {
            String commonSearchBookTypeIds = listPageCache.get("CommonSearchGroupId");
            if (StringUtils.isNotEmpty(commonSearchBookTypeIds)) {
                groupId = commonSearchBookTypeIds;
            }
        }
        return groupId;
    }

    @Override
    public void setCommonSearchGroupId(String groupId) {
        this.groupId = groupId;
        listPageCache.put("CommonSearchGroupId", groupId);
    }
}
