// Base module: the filters of a balance query: currencies, leaf accounts only, an account filter, assist groups.
package kd.fi.bd.service.balance;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class QueryParam {
    private Long[] currencyIds;
    private boolean onlyLeafAcctBal;
    private QFilter accountFilter;
    private Set<Long> assGrpIds;

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public Set<Long> getAssGrpIds() {
        return assGrpIds;
    }

    public void setAssGrpIds(Set<Long> assGrpIds) {
        this.assGrpIds = assGrpIds;
    }
}
