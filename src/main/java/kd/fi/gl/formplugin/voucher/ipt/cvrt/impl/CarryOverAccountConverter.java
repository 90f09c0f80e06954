/*
 * For vouchers whose sourcetype is "c", replaces each entry's account id with an account chosen by
 * account number, assist-item flex fields and booked date. The collect phase records account
 * numbers grouped by org and account table. The first convert loads all of them in bulk through
 * IAccountQueryFacadeService into a cache keyed "org-table-number". Each convert then picks one
 * cached account. Numbers collected after that first convert are never loaded.
 */
package kd.fi.gl.formplugin.voucher.ipt.cvrt.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.IEntryConverter;

/**
 * 科目转换器
 *
 */
public class CarryOverAccountConverter implements IEntryConverter {

    private static final Log extLogger = ExtLogFactory.getLog(CarryOverAccountConverter.class);

    /**
     * 待加载的账号，key为机构id-账表id，value为科目code
     */
    private final Multimap<String, String> collectedAccounts = HashMultimap.create();

    /**
     * key为机构id-账表id-科目编码，value为科目
     */
    private final Multimap<String, AccountInfo> loadedAccountInfo = HashMultimap.create();

    private boolean hasLoadedData = false;

    private IAccountQueryFacadeService accountQueryFacadeService;

    public CarryOverAccountConverter() {
        this.accountQueryFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
    }

    @Override
    public boolean isEnabled(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        // 仅来源类型为余额结转的凭证启用；来源系统须为EAS，否则报错
        boolean isCarryOver = "c".equals(voucher.getSourceDataInfoMap().get("sourcetype"));
        if (!isCarryOver) {
            return false;
        }
        // The check is a case-insensitive substring match on the source system number. The throw
        // aborts the import for the whole voucher, in the collect and convert phases alike.
        boolean isFromEAS = voucher.getSourceSystemTypeNumber().toUpperCase(Locale.ROOT).contains("EAS");
        if (!isFromEAS) {
            throw new KDBizException(ResManager.loadKDString("未指定来源系统，无法导入余额结转凭证。", "CarryOverAccountConverter_0", "fi-gl-formplugin"));
        }

        // Entries without a positive org, account table or account id are skipped in both phases.
        return voucher.getOrgId() > 0L && voucher.getAccountTableId() > 0L && entry.getAccountId() > 0L;
    }

    @Override
    public void collect(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        // For example, org 100 and table 7 give "100-7". Both ids are positive here, so
        // loadAllAccountData can split the key on "-" safely.
        String orgTableKey = voucher.getOrgId() + "-" + voucher.getAccountTableId();
        collectedAccounts.put(orgTableKey, entry.getAccountNumber());
    }

    @Override
    public void convert(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        if (!hasLoadedData) {
            loadAllAccountData();
            hasLoadedData = true;
        }

        // 目前根据key从缓存中获取对应的科目
        String cacheKey = buildCacheKey(voucher, entry.getAccountNumber());
        // An unknown key yields an empty collection, which leads to an empty match and leaves the
        // entry's account id unchanged.
        Collection<AccountInfo> accountInfos = loadedAccountInfo.get(cacheKey);

        // Only the flex field names matter for matching; their values are ignored.
        Set<String> entryFlexFields = entry.getAssgrp().getFlexFieldValueMap().keySet();

        Optional<AccountInfo> matchedAccountInfo = matchAccountInfoByFlexFields(accountInfos, entryFlexFields, voucher.getBookedDate());

        matchedAccountInfo.ifPresent(accountInfo -> entry.setAccountId(accountInfo.accountId));
    }


    /**
     * 根据存在协助核算项的key来匹配科目数据，并根据过账日期再次筛选
     * @param accountInfos 同一编码的科目数据
     * @param targetFlexFields 要匹配的科目的flexFields
     * @param bookedDate 过账日期
     * @return 存在匹配结果时，返回结果。否则返回空
     */
    private Optional<AccountInfo> matchAccountInfoByFlexFields(Collection<AccountInfo> accountInfos, Set<String> targetFlexFields, Date bookedDate) {
        // 协助核算项完全相同的
        List<AccountInfo> assistFullEqualsAccountInfos = accountInfos.stream()
            .filter(accountInfo -> accountInfo.flexFields.equals(targetFlexFields))
            .collect(Collectors.toList());
        Optional<AccountInfo> resultBuf;
        // A non-empty list always produces a result here, because the date step falls back to the
        // nearest end date. So the superset tier runs only when no account has exactly the entry's
        // fields.
        if ((resultBuf = getAccountInfoByBookedDate(assistFullEqualsAccountInfos, bookedDate)).isPresent()) {
            return resultBuf;
        }

        // 协助核算项存在包含关系的
        List<AccountInfo> assistContainsAccountInfos = accountInfos.stream()
            .filter(accountInfo -> accountInfo.flexFields.containsAll(targetFlexFields))
            .collect(Collectors.toList());
        // A superset match applies: if the entry has {a} and the account has {a,b}, the account
        // qualifies. An entry with no flex fields matches every account here.
        if ((resultBuf = getAccountInfoByBookedDate(assistContainsAccountInfos, bookedDate)).isPresent()) {
            return resultBuf;
        }
        return Optional.empty();
    }

    /**
     * 根据日期来筛选科目数据
     */
    private Optional<AccountInfo> getAccountInfoByBookedDate(List<AccountInfo> accountInfoList, Date bookedDate) {
        // 存在区间匹配的，先取第一笔
        Optional<AccountInfo> match = accountInfoList.stream()
            .filter(accountInfo ->
                !bookedDate.before(accountInfo.startDate) && !bookedDate.after(accountInfo.endDate))
            .findFirst();
        // The range check is inclusive at both ends. When several ranges fit, the collection's
        // iteration order decides which one is picked.
        if (match.isPresent()) {
            return match;
        }

        // 不存在区间匹配的，找停用日期最近的
        return accountInfoList.stream()
            .min(Comparator.comparingLong(accountInfo ->
                Math.abs(accountInfo.endDate.getTime() - bookedDate.getTime())));
    }

    void loadAllAccountData() {
        // Issues one query per org-table key, covering all of that key's collected numbers.
        for (String orgTableKey : collectedAccounts.keySet()) {
            Collection<String> accountNumbers = collectedAccounts.get(orgTableKey);
            if (accountNumbers.isEmpty()) {
                continue;
            }

            String[] parts = orgTableKey.split("-");
            long orgId = Long.parseLong(parts[0]);
            long accountTableId = Long.parseLong(parts[1]);

            Multimap<String, AccountInfo> accountInfoMultimap = batchQueryAccountsFromDB(orgId, accountTableId, accountNumbers);

            // The cache key is built in the same format as buildCacheKey, so convert can find
            // these entries.
            accountInfoMultimap.forEach((accountNumber, accountInfo) -> {
                String cacheKey = orgId + "-" + accountTableId + "-" + accountNumber;
                loadedAccountInfo.put(cacheKey, accountInfo);
            });
        }
        extLogger.info("loadedAccountInfo = {}", loadedAccountInfo);
    }

    /**
     *  将数据库查询到的 AccountId - Number - FlexField - start_date - end_date 转换为科目信息
     * @return key为科目code
     */
    Multimap<String, AccountInfo> batchQueryAccountsFromDB(long orgId, long accountTableId, Collection<String> accountNumbers) {
        Multimap<String, AccountInfo> result = HashMultimap.create();
        String fields = "id,number,startdate,enddate,checkitementry.asstactitem.flexfield";
        QFilter accountFilter = new QFilter("number", "in", accountNumbers);

        // The query returns one row per account and assist item. The rows of one account must
        // arrive consecutively to be merged into a single AccountInfo. -1 marks "no account yet".
        long currentAccountId = -1;
        AccountInfo currentAccount = null;

        try (DataSet dataSet = accountQueryFacadeService.query(
            fields,
            Lists.newArrayList(orgId),
            accountTableId,
            0L,
            Lists.newArrayList(accountFilter))
        ) {
            for (Row row: dataSet) {
                Long accountId = row.getLong("id");

                // 如果是新的科目，保存之前的科目
                if (accountId != currentAccountId) {
                    if (currentAccount != null) {
                        result.put(currentAccount.accountNumber, currentAccount);
                    }
                    currentAccount = new AccountInfo(accountId, row.getString("number"), row.getDate("startdate"), row.getDate("enddate"));
                    currentAccountId = accountId;
                }

                // 添加协助核算项flexField
                String flexField = row.getString("checkitementry.asstactitem.flexfield");
                // Blank flex fields are skipped, so an account with no assist items keeps an empty
                // set.
                if (flexField != null && !flexField.trim().isEmpty()) {
                    currentAccount.flexFields.add(flexField.trim());
                }
            }

            // 保存最后一个科目
            if (currentAccount != null) {
                // The loop stores an account only when the next id appears, so the last account is
                // stored here.
                result.put(currentAccount.accountNumber, currentAccount);
            }
        }
        return result;
    }

    /**
     * Must match the "org-table-number" format used in loadAllAccountData.
     */
    private String buildCacheKey(VoucherImportInfo voucher, String accountNumber) {
        return voucher.getOrgId() + "-" + voucher.getAccountTableId() + "-" + accountNumber;
    }

    /**
     * 科目基本信息包括：核算维度组合
     */
    static class AccountInfo {

        long accountId;

        String accountNumber;

        /**
         * Filled after construction, while consecutive rows of the same account are grouped.
         */
        Set<String> flexFields = new HashSet<>();

        /**
         * 科目启用日期
         */
        Date startDate;

        /**
         * 科目停用日期
         */
        Date endDate;

        public AccountInfo(long accountId, String accountNumber, Date startDate, Date endDate) {
            this.accountId = accountId;
            this.accountNumber = accountNumber;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

}
