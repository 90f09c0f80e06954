// Stand-in for the base module's voucher filter enhancer: adds to or changes the enhanced filters.
package kd.fi.bd.service.balance;

public interface IVoucherFilterEnhancer {
    void enhance(VoucherEnhancedFilters enhancedFilters);
}
