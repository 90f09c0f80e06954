// Stand-in for the base module's account query service: the accounts of a table the orgs see, in force in a period.
package kd.fi.bd.interfaces.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IAccountQueryService {
    /** The chosen fields of the accounts of the table that the orgs see, in force at the period, passing the filters. */
    DataSet queryAccount(List<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, String selectFields);
}
