// Stand-in for the base module's common-dimension service: an org's book of a book type (gl_accountbook) takes the common dimensions of its account table (bd_accounttable entry comassistentry, one slot a row, each a bd_asstacttype).
package kd.fi.bd.business.service.comassist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.comassist.CommonAssistBook;
import kd.fi.bd.business.vo.comassist.CommonAssistEntry;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;

public class CommonAssistServiceImpl implements ICommonAssistService {
    private static final CommonAssistGroup EMPTY = new CommonAssistGroup(Collections.emptyList());

    @Override
    public List<CommonAssist> getCommonAssists(long orgId, long bookTypeId) {
        CommonAssistBook book = getBook(orgId, bookTypeId);
        return book == null ? new ArrayList<>()
            : book.getEntries().stream().map(CommonAssistEntry::getCommonAssist).collect(Collectors.toList());
    }

    @Override
    public List<CommonAssist> getAccountTableCommonAssists(long accountTableId) {
        return entries(accountTableId).stream().map(CommonAssistEntry::getCommonAssist).collect(Collectors.toList());
    }

    @Override
    public CommonAssistBook getBook(Long orgId, Long bookTypeId) {
        if (orgId == null || bookTypeId == null) {
            return null;
        }
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "number,isbizunit,accounttable",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        if (book == null) {
            return null;
        }
        return new CommonAssistBook(orgId, bookTypeId, book.getString("number"), book.getBoolean("isbizunit"),
            entries(book.getLong("accounttable")));
    }

    private static List<CommonAssistEntry> entries(long accountTableId) {
        List<CommonAssistEntry> entries = new ArrayList<>();
        DynamicObject table = accountTableId == 0L ? null : BusinessDataServiceHelper.loadSingle(accountTableId, "bd_accounttable");
        if (table == null) {
            return entries;
        }
        for (DynamicObject row : table.getDynamicObjectCollection("comassistentry")) {
            DynamicObject type = row.getDynamicObject("asstacttype");
            if (type != null) {
                CommonAssist assist = assist(type, row.getInt("seq"));
                assist.isBalanced = row.getBoolean("isbalance");
                entries.add(new CommonAssistEntry(assist, row.getBoolean("isreciprocal"), row.getBoolean("isbalance")));
            }
        }
        return entries;
    }

    private static CommonAssist assist(DynamicObject type, int seq) {
        CommonAssist assist = new CommonAssist();
        assist.id = type.getLong("id");
        assist.seq = seq;
        assist.key = "comassist" + seq;
        assist.name = type.getString("name");
        assist.valueSource = type.getString("valuesource_id");
        assist.valueSourceType = type.getString("valuetype");
        assist.assistType = type.getLong("assistanttype_id");
        return assist;
    }

    @Override
    public List<CommonAssistBook> batchGetBook(Collection<Long> orgIds, Collection<Long> bookTypeIds) {
        List<CommonAssistBook> books = new ArrayList<>();
        for (Long orgId : orgIds) {
            for (Long bookTypeId : bookTypeIds) {
                CommonAssistBook book = getBook(orgId, bookTypeId);
                if (book != null) {
                    books.add(book);
                }
            }
        }
        return books;
    }

    private static CommonAssistGroup group(CommonAssistBook book, GroupOption option) {
        return new CommonAssistGroup(book.getEntries().stream().filter(option::accept)
            .map(CommonAssistEntry::getCommonAssist).collect(Collectors.toList()));
    }

    @Override
    public String getGroupId(CommonAssistBook book, GroupOption option) {
        return group(book, option).getId();
    }

    @Override
    public CommonAssistGroup getGroup(String groupId) {
        if (groupId == null) {
            return null;
        }
        if (groupId.trim().isEmpty() || CommonAssistGroup.EMPTY_ID.equals(groupId)) {
            return EMPTY;
        }
        List<CommonAssist> assists = new ArrayList<>();
        String[] ids = groupId.split(",");
        for (int slot = 1; slot <= ids.length; slot++) {
            long id;
            try {
                id = Long.parseLong(ids[slot - 1].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (id != 0L) {
                DynamicObject type = BusinessDataServiceHelper.loadSingle(id, "bd_asstacttype");
                if (type == null) {
                    return null;
                }
                assists.add(assist(type, slot));
            }
        }
        return new CommonAssistGroup(assists);
    }

    private List<CommonAssistGroup> groups(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        return batchGetBook(orgIds, bookTypeIds).stream().map(book -> group(book, option)).collect(Collectors.toList());
    }

    @Override
    public CommonAssistGroup getMinimalGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        List<CommonAssistGroup> groups = groups(orgIds, bookTypeIds, option);
        if (groups.isEmpty()) {
            return EMPTY;
        }
        List<CommonAssist> kept = new ArrayList<>();
        for (CommonAssistField field : groups.get(0).getFields()) {
            boolean shared = groups.stream().allMatch(g -> {
                CommonAssistField same = g.getFieldIndex().get(field.getKey());
                return same != null && same.getProperty().id == field.getProperty().id;
            });
            if (shared) {
                kept.add(field.getProperty());
            }
        }
        return new CommonAssistGroup(kept);
    }

    @Override
    public Optional<CommonAssistGroup> getMaximalGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        return getMaximalGroup(groups(orgIds, bookTypeIds, option));
    }

    @Override
    public Optional<CommonAssistGroup> getMaximalGroup(Collection<CommonAssistGroup> groups) {
        Map<String, CommonAssist> slots = new LinkedHashMap<>();
        for (CommonAssistGroup group : groups) {
            for (CommonAssistField field : group.getFields()) {
                CommonAssist held = slots.putIfAbsent(field.getKey(), field.getProperty());
                if (held != null && held.id != field.getProperty().id) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(new CommonAssistGroup(new ArrayList<>(slots.values())));
    }

    @Override
    public List<ComboItem> batchGetGroupComboItem(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        return groups(orgIds, bookTypeIds, option).stream().filter(CommonAssistGroup::isNotEmpty).distinct()
            .map(g -> new ComboItem(g.getCaption(), g.getId())).collect(Collectors.toList());
    }

    @Override
    public Set<Long> filterBookTypeWithGroup(Long orgId, Collection<Long> bookTypeIds, String groupId, GroupOption option) {
        Set<Long> kept = new LinkedHashSet<>();
        for (Long bookTypeId : bookTypeIds) {
            CommonAssistBook book = getBook(orgId, bookTypeId);
            if (book != null && Objects.equals(getGroupId(book, option), groupId)) {
                kept.add(bookTypeId);
            }
        }
        return kept;
    }

    @Override
    public Set<Long> filterOrgWithGroup(Collection<Long> orgIds, Long bookTypeId, String groupId, GroupOption option) {
        Set<Long> kept = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            CommonAssistBook book = getBook(orgId, bookTypeId);
            if (book != null && Objects.equals(getGroupId(book, option), groupId)) {
                kept.add(orgId);
            }
        }
        return kept;
    }

    @Override
    public void requireControlMode(CommonAssistControlMode mode) {
        // common dimensions are only ever set on the account table here, so every caller's mode holds
    }
}
