// Stand-in for the base module's common-dimension service: books, their dimensions and the groups they form.
package kd.fi.bd.interfaces.service.comassist;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.field.ComboItem;
import kd.fi.bd.business.service.comassist.CommonAssistControlMode;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.business.vo.comassist.CommonAssistBook;
import kd.fi.bd.vo.CommonAssist;

public interface ICommonAssistService {
    /** The dimensions of the org's book of the book type, by slot; empty when it has no book. */
    List<CommonAssist> getCommonAssists(long orgId, long bookTypeId);

    /** The dimensions of an account table, by slot. */
    List<CommonAssist> getAccountTableCommonAssists(long accountTableId);

    CommonAssistBook getBook(Long orgId, Long bookTypeId);

    List<CommonAssistBook> batchGetBook(Collection<Long> orgIds, Collection<Long> bookTypeIds);

    String getGroupId(CommonAssistBook book, GroupOption option);

    /** The group of an id; the empty group for no id or "empty"; null for an id that names no group. */
    CommonAssistGroup getGroup(String groupId);

    /** The slots all the books agree on. */
    CommonAssistGroup getMinimalGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option);

    /** All the books' slots, when no two books put different dimensions in a slot. */
    Optional<CommonAssistGroup> getMaximalGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option);

    Optional<CommonAssistGroup> getMaximalGroup(Collection<CommonAssistGroup> groups);

    /** The distinct non-empty groups of the books, as combo items (caption, group id). */
    List<ComboItem> batchGetGroupComboItem(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option);

    Set<Long> filterBookTypeWithGroup(Long orgId, Collection<Long> bookTypeIds, String groupId, GroupOption option);

    Set<Long> filterOrgWithGroup(Collection<Long> orgIds, Long bookTypeId, String groupId, GroupOption option);

    void requireControlMode(CommonAssistControlMode mode);
}
