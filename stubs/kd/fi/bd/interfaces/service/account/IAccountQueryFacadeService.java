// Stand-in for the base module's account query facade: the latest versions of accounts below given long numbers.
package kd.fi.bd.interfaces.service.account;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public interface IAccountQueryFacadeService {
    /** Ids of the latest accounts of a table, visible to the orgs, whose long number starts with one of the given ones, that pass the filters. */
    Set<Long> queryAllSubordinateLatestId(List<Long> orgIds, Long accountTableId, List<QFilter> filters, List<String> longNumbers);

    /** The chosen fields of the accounts of a table the orgs see, in force in the period, that pass the other filters. */
    kd.bos.algo.DataSet query(String selectFields, java.util.Collection<Long> orgIds, Long accountTableId, Long periodId, List<QFilter> otherFilters);
}
