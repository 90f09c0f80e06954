// Stand-in for the platform's cross-tenant API tenant: a tenant by its id and the account (data centre) it works in.
package kd.bos.ctsy.api;

import java.util.Objects;

public class CtsyTenant {
    private final String tenantId;
    private final Long accountId;

    public CtsyTenant(String tenantId, Long accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Long getAccountId() {
        return accountId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CtsyTenant && Objects.equals(tenantId, ((CtsyTenant) o).tenantId)
            && Objects.equals(accountId, ((CtsyTenant) o).accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId);
    }

    @Override
    public String toString() {
        return tenantId + "/" + accountId;
    }
}
