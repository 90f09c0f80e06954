/*
 * Wraps one enabled local-currency configuration and derives from its number the names of its
 * debit, credit and exchange-rate fields on voucher entries. Instances come only from the static
 * factories, which convert the enabled configurations either across all books or for one org and
 * book type.
 */
package kd.fi.gl.business.service.voucher.mc;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * 多本位币配置：一个启用的本位币（如集团本位币）在凭证分录上的借方、贷方金额和汇率字段（以其编码去掉 LocalCurrency 后的小写为后缀：
 * GrpLocalCurrency 为 debitgrp、creditgrp、exrategrp）
 */
public class MulLocalConfig {

    private final LocalCurrencyConfigVO config;

    private final String suffix;

    private MulLocalConfig(LocalCurrencyConfigVO config) {
        this.config = config;
        // The suffix is the number with every occurrence of LocalCurrency removed, lower-cased
        // with the root locale so the result does not depend on the server's language settings.
        this.suffix = config.getNumber().replace("LocalCurrency", "").toLowerCase(Locale.ROOT);
    }

    /**
     * 启用的本位币配置（其在各账簿的币别、汇率表）
     */
    LocalCurrencyConfigVO getConfig() {
        return config;
    }

    public String getDebitField() {
        return "debit" + suffix;
    }

    public String getCreditField() {
        return "credit" + suffix;
    }

    public String getExRateField() {
        return "exrate" + suffix;
    }

    /**
     * 所有启用的多本位币配置
     */
    public static MulLocalConfig[] enabledConfigs() {
        // Not narrowed to any book, so it covers every enabled configuration.
        return toConfigs(LocalCurrencyConfigService.queryEnableCurrencies());
    }

    /**
     * 账簿启用的多本位币配置
     */
    public static MulLocalConfig[] enabledConfigs(long orgId, long bookTypeId) {
        return toConfigs(LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId));
    }

    /**
     * 所有启用配置的分录字段（借方、贷方、汇率）
     */
    public static String[] getEnabledEntryFieldKeys() {
        // Three keys per configuration, in the order debit, credit, exchange rate; with no
        // configuration enabled the array is empty.
        return Arrays.stream(enabledConfigs())
                .flatMap(config -> Arrays.stream(new String[]{config.getDebitField(), config.getCreditField(), config.getExRateField()}))
                .toArray(String[]::new);
    }

    private static MulLocalConfig[] toConfigs(List<LocalCurrencyConfigVO> configs) {
        return configs.stream().map(MulLocalConfig::new).toArray(MulLocalConfig[]::new);
    }
}
