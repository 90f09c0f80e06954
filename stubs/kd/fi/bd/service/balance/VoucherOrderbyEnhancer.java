// Stand-in for the base module's voucher ordering: whether enhanced ordering (by number, period or booked date) is on (GL bill parameter fi.gl.voucher.list.enhanceorder, default off) and the order of a sort text.
package kd.fi.bd.service.balance;

import kd.fi.bd.util.BillParamUtil;

public class VoucherOrderbyEnhancer {
    public enum OrderEnhancerEnum {
        NUMBER_ORDER, PERIOD_ORDER, BOOKEDDATE_ORDER, NONE
    }

    public static boolean isEnhanceOrderEnable() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.list.enhanceorder", false);
    }

    /**
     * A voucher sort with the dimensions vouchers are numbered in put first: org (the direction the sort gives it, else
     * descending), then booked date and period where forced (or sorted by: their direction kept), then the rest of the
     * sort; with entry rows, each voucher's rows stay together (by id).
     */
    public static String enhanceOrderby(OrderEnhanceParam param) {
        java.util.Map<String, String> given = new java.util.LinkedHashMap<>();
        if (param.getOrderBys() != null) {
            for (String orderBy : param.getOrderBys().split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    given.putIfAbsent(parts[0], parts.length > 1 ? parts[1].toLowerCase(java.util.Locale.ROOT) : "asc");
                }
            }
        }
        java.util.List<String> order = new java.util.ArrayList<>();
        order.add("org " + given.getOrDefault("org", "desc"));
        java.util.List<OrderEnhancerEnum> forced = java.util.Arrays.asList(param.getForceEnhancers());
        if (forced.contains(OrderEnhancerEnum.BOOKEDDATE_ORDER) || given.containsKey("bookeddate")) {
            order.add("bookeddate " + given.getOrDefault("bookeddate", "desc"));
        }
        if (forced.contains(OrderEnhancerEnum.PERIOD_ORDER) || given.containsKey("period")) {
            order.add("period " + given.getOrDefault("period", "desc"));
        }
        given.forEach((field, direction) -> {
            if (!"org".equals(field) && !"bookeddate".equals(field) && !"period".equals(field)) {
                order.add(field + " " + direction);
            }
        });
        if (param.isSelectEntry() && !given.containsKey("id")) {
            order.add("id desc");
        }
        return String.join(",", order);
    }

    /** The enhanced order a list sort ("field [asc|desc], ...") starts with. */
    public static OrderEnhancerEnum getOrderType(String orderBy) {
        String first = orderBy == null ? "" : orderBy.trim().split("[\\s,]+")[0];
        switch (first) {
            case "billno":
                return OrderEnhancerEnum.NUMBER_ORDER;
            case "period":
            case "period.number":
                return OrderEnhancerEnum.PERIOD_ORDER;
            case "bookeddate":
                return OrderEnhancerEnum.BOOKEDDATE_ORDER;
            default:
                return OrderEnhancerEnum.NONE;
        }
    }
}
