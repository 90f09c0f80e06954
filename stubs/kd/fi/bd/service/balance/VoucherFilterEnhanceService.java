// Stand-in for the base module's voucher filter enhancement: splits the filters into their and-ed parts, records the ids that org, book type and period parts name (= or in), then runs the added enhancers in turn.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class VoucherFilterEnhanceService {
    private final List<IVoucherFilterEnhancer> enhancers;

    private VoucherFilterEnhanceService(List<IVoucherFilterEnhancer> enhancers) {
        this.enhancers = enhancers;
    }

    public VoucherEnhancedFilters enhancFilters(QFilter[] filters) {
        VoucherEnhancedFilters enhanced = new VoucherEnhancedFilters();
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            for (QFilter part : filter.recombine()) {
                enhanced.getFilters().add(part);
                for (VoucherFilterProp prop : VoucherFilterProp.values()) {
                    if ((prop.getProperty().equals(part.getProperty()) || (prop.getProperty() + ".id").equals(part.getProperty()))
                        && ("=".equals(part.getCP()) || "in".equals(part.getCP()))) {
                        enhanced.getValues().put(prop, new VoucherFilterValue<>(ids(part.getValue())));
                    }
                }
            }
        }
        enhancers.forEach(enhancer -> enhancer.enhance(enhanced));
        return enhanced;
    }

    private static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        values.stream().filter(v -> v != null && v.toString().matches("-?\\d+")).forEach(v -> ids.add(Long.valueOf(v.toString())));
        return ids;
    }

    /** Builds the service with the enhancers to run after the common recording. */
    public static class Builder {
        private final List<IVoucherFilterEnhancer> enhancers = new ArrayList<>();

        public static Builder commonBuilder() {
            return new Builder();
        }

        public Builder addEnhancer(IVoucherFilterEnhancer enhancer) {
            enhancers.add(enhancer);
            return this;
        }

        public VoucherFilterEnhanceService build() {
            return new VoucherFilterEnhanceService(enhancers);
        }
    }
}
