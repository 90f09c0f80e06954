// Base module: the description suites (multi-dimension accounting items) accounts are associated with.
package kd.fi.bd.interfaces.service;

import java.util.Map;
import java.util.Set;

public interface IAssociatedAccountService {
    /** By org, then by account: the associated description suite (gl_descflexes). */
    Map<Long, Map<Long, Long>> queryAssociatedAccounts(Set<Long> orgIds, Set<Long> accountIds);
}
