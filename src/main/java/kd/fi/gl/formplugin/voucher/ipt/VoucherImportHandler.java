/*
 * Validates imported voucher rows and prepares them for saving. initImportData first resolves each
 * voucher's header values: org, book type, book, period and account table, all looked up through
 * the shared VoucherImportContext. It then batches the account and main cash-flow item lookups by
 * composite string keys. Next it fills in each entry's account, cash-flow item, currency, rate,
 * due date and associated-account id, and finally runs the converters in two passes: collect
 * across every voucher first, then convert. beforeImportData initialises a row on its own if that
 * row was not prepared in a batch, and returns localised error messages. afterImportData fills
 * default source fields once a row has been imported.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.EntryConverterProxy;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.voucher.importing.VoucherImportSourcePolicy;

/**
 * 凭证导入处理类
 */
public class VoucherImportHandler {

    private static final Log LOG = LogFactory.getLog(VoucherImportHandler.class);

    /**
     * Resource-bundle project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String FI_GL_FORMPLUGIN = "fi-gl-formplugin";

    /**是否启用导入时银行账号编码转id*/
    public final Boolean isEnableAccountBankNumberToId = BillParamUtil.getBooleanValue(
            "83bfebc8000017ac", "fi.gl.voucher.import.accountBankTransId.enable", true);

    public VoucherImportHandler() {
        // The flag is an instance field, so the bill parameter is read again each time a handler
        // is constructed; within this class it is only logged.
        LOG.info("voucher_import account bank trans id enable:" + isEnableAccountBankNumberToId);
    }

    /**
     * 导入完毕后事件处理
     * @param e
     * @param voucherEditModel
     */
    public void afterImportData(ImportDataEventArgs e, IDataModel voucherEditModel) {
        VoucherImportSourcePolicy sourcePolicy = new VoucherImportSourcePolicy();
        // A new voucher with no source tenant keeps its imported source type only if the policy
        // allows it, otherwise the type is forced to "8". Vouchers loaded from the database are
        // never touched here. Because this runs before the blank check below, a blank type that
        // the policy rejects ends up as "8", not "0".
        if (Objects.isNull(voucherEditModel.getValue("sourcetenant")) &&
                !voucherEditModel.getDataEntity().getDataEntityState().getFromDatabase() &&
                !sourcePolicy.isAllowed((String) voucherEditModel.getValue("sourcetype"))) {
            voucherEditModel.setValue("sourcetype", "8");
        }
        // 来源为空时默认为录入
        if (StringUtils.isBlank((Object) voucherEditModel.getValue("sourcetype"))) {
            voucherEditModel.setValue("sourcetype", "0");
        }
        // 来源单据为空时默认为会计凭证
        if (StringUtils.isBlank((Object) voucherEditModel.getValue("sourcebilltype"))) {
            voucherEditModel.setValue("sourcebilltype", "gl_voucher");
        }
        // 来源系统为空时默认为总账
        if (StringUtils.isBlank((Object) voucherEditModel.getValue("sourcesys"))) {
            voucherEditModel.setValue("sourcesys", "83bfebc8000017ac");
        }
    }


    /**
     * Returns the error messages for one source row; an empty list means the row passed. Header
     * problems (org, book type, book) are gathered together and returned before the period and
     * entry checks, because those checks depend on valid header ids.
     */
    public List<String> beforeImportData(BeforeImportDataEventArgs e) {
        List<String> errorMsgList = new ArrayList<>(10);
        Map<String, Object> sourceData = e.getSourceData();
        VoucherImportInfo voucherImportInfo = new VoucherImportInfo(sourceData);
        // A row that was not prepared by a batch initImportData call is initialised on its own
        // here. The info object is then rebuilt from the same source map so that it sees the
        // initialised values.
        if (Boolean.FALSE.equals(voucherImportInfo.isInited())) {
            initImportData(Collections.singletonList(sourceData));
            voucherImportInfo = new VoucherImportInfo(sourceData);
        }
        long orgId = voucherImportInfo.getOrgId();
        // Zero means the org number was not resolved: initHeadInfo stores 0 via getOrDefault when
        // the number is missing from the context's org map.
        if (orgId == 0L) {
            errorMsgList.add(String.format(
                    ResManager.loadKDString("找不到编码为：%s的组织，或者该组织没有凭证的查看权限。", "VoucherImportHandler_0", FI_GL_FORMPLUGIN),
                    voucherImportInfo.getOrgNumber()));
        }
        long bookTypeId = voucherImportInfo.getBookTypeId();
        // Zero here also covers a blank book-type number when the context has no main book type to
        // fall back on.
        if (bookTypeId == 0L) {
            errorMsgList.add(String.format(ResManager.loadKDString("找不到编码为：%s的账簿类型。", "VoucherImportHandler_1", FI_GL_FORMPLUGIN),
                    voucherImportInfo.getBookTypeNumber()));
        }
        long bookId = voucherImportInfo.getBookId();
        if (bookId == 0L) {
            errorMsgList.add(String.format(
                    ResManager.loadKDString("找不到组织：%1$s,账簿类型：%2$s对应的实体账簿，请前往基础资料维护账簿。", "VoucherImportHandler_2",
                            FI_GL_FORMPLUGIN),
                    voucherImportInfo.getOrgNumber(), voucherImportInfo.getBookTypeNumber()));
        }
        // The period and entry checks below need a valid org, book type and book, so header errors
        // stop the checks here.
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }
        VoucherImportPeriodInfo periodInfo = voucherImportInfo.getPeriodInfo();
        // initHeadInfo leaves the period null when no open or current-or-later period covers the
        // booked date, or when an explicit period lies before the current period and is not
        // opened. Both this case and a zero id produce the same message.
        if (null == periodInfo) {
            errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。", "VoucherImportHandler_3", FI_GL_FORMPLUGIN));
        } else if (periodInfo.getId() == 0L) {
            errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。", "VoucherImportHandler_3", FI_GL_FORMPLUGIN));
        } else {
            Date bookedDate = voucherImportInfo.getBookedDate();
            if (null == bookedDate) {
                errorMsgList.add(ResManager.loadKDString("记账日期未填写。", "VoucherImportHandler_4", FI_GL_FORMPLUGIN));
            } else {
                Date beginDate = periodInfo.getBeginDate();
                Date endDate = periodInfo.getEndDate();
                // The range check is inclusive at both ends and is skipped when either bound is
                // missing. For example, a booked date equal to the period end date passes.
                if (beginDate != null) {
                    if (endDate != null) {
                        if (bookedDate.compareTo(beginDate) < 0 || bookedDate.compareTo(endDate) > 0) {
                            errorMsgList.add(ResManager.loadKDString("记账日期不在期间的范围内。", "VoucherImportHandler_5", FI_GL_FORMPLUGIN));
                        }
                    }
                }
            }
        }
        // Entry checks are only meaningful once a valid period is known, so period errors end the
        // checks here.
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }
        // 凭证分录校验
        final boolean checkAssistMustInput = (boolean) SystemParamHelper.getBooleanParam("checkassgrpinput", orgId, Boolean.FALSE);
        VoucherImportEntryInfoCollection voucherImportEntryInfoCollection = voucherImportInfo.getVoucherImportEntryInfoCollection();
        // A 1-based row number used in messages. It is incremented at the end of every iteration,
        // so rows that have errors are still counted.
        int index = 1;
        for (VoucherImportEntryInfo entryInfo : voucherImportEntryInfoCollection) {
            long accountId = entryInfo.getAccountId();
            // Zero when no account matched this number for the voucher's org, account table and
            // period. Outside API calls, accounts not flagged ismanual are excluded from that
            // lookup, so they also give zero.
            if (accountId == 0L) {
                errorMsgList.add(
                        String.format(ResManager.loadKDString("第%1$d行根据科目编码：%2$s找不到可以使用的明细科目，或者该科目不支持手工录入。", "VoucherImportHandler_6", FI_GL_FORMPLUGIN), index,
                                entryInfo.getAccountNumber()));
            }

            // Reported only when a number was actually given; a blank main cash-flow item number
            // with id 0 is accepted as not filled.
            if (entryInfo.getMainCFItemId() == 0L && StringUtils.isNotBlank(entryInfo.getMainCFItemNumber())) {
                errorMsgList.add(
                        String.format(ResManager.loadKDString("第%1$d行根据主表项目编码“%2$s”找不到可以使用的明细主表项目。", "VoucherImportHandler_10", FI_GL_FORMPLUGIN), index,
                                entryInfo.getMainCFItemNumber()));
            }

            // All dimension keys with no matching dimension type are joined with "、" into a single
            // message per row.
            List<String> notFoundFlexKeys = entryInfo.getAssgrp().getNotFoundFlexKeys();
            if (!notFoundFlexKeys.isEmpty()) {
                errorMsgList.add(String.format(
                        ResManager.loadKDString("第%1$s行核算维度“%2$s”，无匹配的核算维度类型。", "VoucherImportHandler_8", FI_GL_FORMPLUGIN),
                        index, String.join("、", notFoundFlexKeys)));
            }
            // The dimension values are built against this row's account. A value that is a map
            // carries an id and the number the user typed.
            Map<String, Object> assgrpInfo = entryInfo.getAssgrp().getFlexFieldValueMap(entryInfo.getAccountInfo());
            for (Map.Entry<String, Object> entry : assgrpInfo.entrySet()) {
                Object v = entry.getValue();
                if (v instanceof Map) {
                    @SuppressWarnings("unchecked")
					Map<String, Object> valMap = (Map<String, Object>) v;
                    Object id = valMap.get("id");
                    // 核算维度值根据编码找不到可用数据时提示用户
                    if (id instanceof Long && ((Long) id) == 0L) {
                        errorMsgList.add(String.format(
                                ResManager.loadKDString("第%1$s行%2$s根据编码%3$s找不到可以使用的值，请检查数据状态是否可用。", "VoucherImportHandler_9", FI_GL_FORMPLUGIN),
                                index, FlexUtils.getFlexPropertyLocalName(FlexUtils.getFlexProperty(entry.getKey())), valMap.get("number")));
                    }
                }
            }
            // For each dimension the account marks as required, a null or absent value in the
            // dimension map is an error. When the flex property cannot be resolved, the raw field
            // name is shown instead of its local name.
            if (checkAssistMustInput) {
                Map<String, Boolean> flexMustInputMap = entryInfo.getAccountInfo().getFlexMustInputMap();
                for (Map.Entry<String, Boolean> flexMustInput : flexMustInputMap.entrySet()) {
                    String flexField = flexMustInput.getKey();
                    boolean mustInput = flexMustInput.getValue();
                    if (mustInput) {
                        Object assgrpValue = assgrpInfo.get(flexField);
                        if (null == assgrpValue) {
                            FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
                            errorMsgList.add(
                                    String.format(ResManager.loadKDString("第%1$d行核算维度%2$s为必录项。", "VoucherImportHandler_7", FI_GL_FORMPLUGIN),
                                            index,
                                            flexProperty == null ? flexField :
                                                    FlexUtils.getFlexPropertyLocalName(flexProperty)));
                        }
                    }
                }
            }
            index++;
        }
        return errorMsgList;
    }


    /**
     * 初始化导入数据
     *
     * @param sourceDataList 源数据
     * @return 初始化后的数据列表
     */
    public List<Map<String, Object>> initImportData(List<Map<String, Object>> sourceDataList) {
        // 数据转换、核算维度映射、处理
        VoucherImportDataCollection vouchers = new VoucherImportDataCollection(sourceDataList);

        // 凭证上下文初始化，后续初始化都会用到
        VoucherImportContext ctx = VoucherImportContext.getOrCreate();
        // Must run before the loops below: initHeadInfo reads the same context through
        // VoucherImportContext.get() and expects the org, book, period and opened-period maps to
        // be filled.
        ctx.init(vouchers);

        //key：组织id-科目表id-期间id，value：科目编码集合
        Map<String, Set<String>> accountNumberMap = new HashMap<>(ctx.getOrgNumberIdMap().size());
        //存储表项字段映射关系key：组织id-期间id
        Multimap<String, String> mainCFItemNumberMap = HashMultimap.create();
        // The first pass resolves each header and groups account numbers by org-table-period and
        // main cash-flow numbers by org-period, so each distinct key is queried once. For example,
        // two vouchers for org 1, table 5 and period 9 with accounts {1001} and {1001, 2202} give
        // one key "1-5-9" mapped to {1001, 2202}.
        for (VoucherImportInfo voucher : vouchers) {
            // 头部数据初始化
            initHeadInfo(voucher);

            final long orgId = voucher.getOrgId();
            String accountInfoMapKey = getAccountInfoMapKey(voucher.getOrgId(), voucher.getAccountTableId(),
                    voucher.getPeriodId());
            // 搜集表项字段
            mainCFItemNumberMap.putAll(getMainCFItemInfoMapKey(orgId, voucher.getPeriodId()), voucher.getVoucherImportEntryInfoCollection().getMainCFItemNumberSet());
            // compute creates the set on first use and merges later vouchers with the same key
            // into it.
            accountNumberMap.compute(accountInfoMapKey, (k, v) -> {
                if (null == v) {
                    v = new HashSet<>(voucher.getVoucherImportEntryInfoCollection().getAccountNumberSet().size());
                }
                v.addAll(voucher.getVoucherImportEntryInfoCollection().getAccountNumberSet());
                return v;
            });
        }
        //查询科目信息
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap = getAccountInfoMap(accountNumberMap, ctx.getPeriodIdEndDateMap());
        // 查询 表项字段信息
        Map<String, Map<String, CashFlowItemVO>> mainCFItemInfoMap = getMainCFItemInfoMap(mainCFItemNumberMap);

        // 多维度核算项
        Map<Long, Map<Long, Long>> descFlexesInfos = getDescFlexesInfos(accountInfoMap);

        // One proxy serves both passes. fireCollect runs for every entry of every voucher before
        // any fireConvert call, so all collecting is finished before converting starts.
        EntryConverterProxy entryConverterProxy = new EntryConverterProxy();
        for (VoucherImportInfo voucher : vouchers) {
            String accountInfoMapKey = getAccountInfoMapKey(voucher.getOrgId(), voucher.getAccountTableId(),
                    voucher.getPeriodId());
            // May be null when getAccountInfoMap skipped this key (a zero id or a missing period
            // end date); it is passed to setAccountInfo as is.
            Map<String, VoucherImportAccountInfo> accountNumberInfoMap = accountInfoMap.get(accountInfoMapKey);
            // Null when the org or period id is zero, because getMainCFItemInfoMap skips those
            // keys.
            Map<String, CashFlowItemVO> curMainCFItemInfoMap = mainCFItemInfoMap.get(getMainCFItemInfoMapKey(voucher.getOrgId(), voucher.getPeriodId()));
            VoucherImportEntryInfoCollection entries = voucher.getVoucherImportEntryInfoCollection();
            //设置科目id
            entries.setAccountInfo(accountNumberInfoMap);
            entries.setMainCFItemId(curMainCFItemInfoMap);
            long orgId = voucher.getOrgId();
            // Orgs with no associated-account result get an empty map, so the lookup below yields
            // null.
            final Map<Long, Long> descFlexesIds = descFlexesInfos.getOrDefault(orgId, new HashMap<>(1));
            // Queried once per voucher, from its org, book type and period, rather than once per
            // entry.
            boolean enableCFOri = enableCFOriginal(voucher);
            for (VoucherImportEntryInfo entry : entries) {
                // Clearing happens before initEntryInfo and the converters, so neither sees
                // original-currency cash-flow values when the feature is off.
                clearCFOriIfUnable(entry, enableCFOri);
                // 分录级别的初始化（货币、汇率、截止日期等）
                initEntryInfo(voucher, entry);
                Long descFlexesId = descFlexesIds.get(entry.getAccountId());
                // Only a non-null, non-zero associated id is written; otherwise the entry keeps
                // whatever it already had.
                if (descFlexesId != null && descFlexesId != 0l) {
                    entry.setDescFlexesId(descFlexesId);
                }
                entryConverterProxy.fireCollect(voucher, entry);
            }
        }
        // The second pass runs the conversions, then marks each voucher as initialised so
        // beforeImportData does not initialise it again.
        for (VoucherImportInfo voucher : vouchers) {
            VoucherImportEntryInfoCollection entries = voucher.getVoucherImportEntryInfoCollection();
            for (VoucherImportEntryInfo entry : entries) {
                entryConverterProxy.fireConvert(voucher, entry);
            }

            voucher.setInited();
        }
        return vouchers.getSourceDataList();
    }

    private boolean enableCFOriginal(VoucherImportInfo voucher) {
        // The state depends on org, book type and period, so vouchers in the same batch can get
        // different answers.
        return ((ICashFlowOriginalCurrencyService) GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class)).enableState(voucher.getOrgId(), voucher.getBookTypeId(), voucher.getPeriodId());
    }

    private void clearCFOriIfUnable(VoucherImportEntryInfo entry, boolean enbaleCFOriginal) {
        if (!enbaleCFOriginal) {
            // Removes the main currency, main original amount and supplementary original amount
            // keys from the entry's source map, so those imported values are dropped.
            Map<String, Object> entryInfoMap = entry.getSourceEntryMap();
            entryInfoMap.remove("maincfcurrency");
            entryInfoMap.remove("maincforiamount");
            entryInfoMap.remove("suppcforiamount");
        }
    }

    /**
     * 设置初始化信息
     * 包含：组织、账簿、期间、会计日期
     *
     * @param voucherImportInfo 凭证导入基本信息
     */
    private void initHeadInfo(VoucherImportInfo voucherImportInfo) {
        // Relies on initImportData having run init on the context first; this method reads it and
        // does not initialise it.
        VoucherImportContext voucherImportContext = VoucherImportContext.get();
        //组织
        Long orgId = voucherImportContext.getOrgNumberIdMap().getOrDefault(voucherImportInfo.getOrgNumber(), 0L);
        voucherImportInfo.setOrgId(orgId);
        //账簿类型
        String bookTypeNumber = voucherImportInfo.getBookTypeNumber();
        long bookTypeId = 0L;
        // A blank book-type number falls back to the context's main book type, and that number is
        // written back so later messages can show it. With no main book type, the id stays 0.
        if (StringUtils.isBlank(bookTypeNumber)) {
            Tuple<String, Long> mainBookType = voucherImportContext.getMainBookType();
            if (mainBookType != null) {
                voucherImportInfo.setBookTypeNumber(mainBookType.item1);
                bookTypeId = mainBookType.item2;
            }
        } else {
            bookTypeId = voucherImportContext.getBookTypeNumberIdMap().getOrDefault(bookTypeNumber, 0L);
        }
        voucherImportInfo.setBookTypeId(bookTypeId);

        //账簿实体信息
        voucherImportInfo.setBookInfo(voucherImportContext.getBookInfoMap().getOrDefault(orgId, Collections.emptyMap()).get(bookTypeId));

        //期间 根据期间编码取期间
        VoucherImportPeriodInfo periodInfo = voucherImportContext.getPeriodNumberTypeInfoMap().getOrDefault(voucherImportInfo.getPeriodNumber(), Collections.emptyMap()).get(voucherImportInfo.getPeriodTypeId());
        // Null when the org or book type is unresolved, since the book map lookup above finds
        // nothing.
        VoucherImportBookInfo bookInfo = voucherImportInfo.getBookInfo();
        // Ids of the periods opened for this org and book type; an empty set when there are none.
        Set<Long> openPeriodIdSet = voucherImportContext.getOpenedPeriodIdMap().getOrDefault(orgId, Collections.emptyMap()).getOrDefault(bookTypeId, Collections.emptySet());
        // With no match on period number and period type, the period is chosen from the booked
        // date instead.
        if (periodInfo == null) {
            // 有可能为零 期间编码不存在或无权限
            List<VoucherImportPeriodInfo> importPeriodInfoList = voucherImportContext.getPeriodTypePeriodInfoMap().get(voucherImportInfo.getPeriodTypeId());
            VoucherImportPeriodInfo actualPeriodInfo = matchActualPeriod(importPeriodInfoList, openPeriodIdSet, bookInfo, voucherImportInfo.getBookedDate());
            //根据日期匹配期间
            voucherImportInfo.setPeriodInfo(actualPeriodInfo);
        } else {
            long curPeriodId = bookInfo.getCurPeriodId();
            // An explicit period earlier than the book's current period is accepted only if it was
            // opened. For example, with current id 120, period 118 that is not opened gives null,
            // while 125 is accepted.
            if (periodInfo.getId() < curPeriodId && !openPeriodIdSet.contains(periodInfo.getId())) {
                voucherImportInfo.setPeriodInfo(null);
            } else {
                voucherImportInfo.setPeriodInfo(periodInfo);
            }
        }
        // The account table depends on the period, so it is looked up only after the period has
        // been settled; getPeriodId is then used for the account grouping key.
        voucherImportInfo.setAccountTableId(AccountRefUtils.getCurPeriodAccountTableId(voucherImportInfo.getOrgId(), voucherImportInfo.getBookTypeId(), voucherImportInfo.getPeriodId()));
    }

    /**
     * 初始化凭证分录信息
     * 主要初始化内容：币别 汇率 到期日
     *
     * @param voucherImportInfo 凭证导入基本信息
     * @param entryInfo         凭证分录信息
     */
    private void initEntryInfo(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entryInfo) {
        // 币别设置
        boolean isCurrencyEmpty = (entryInfo.getCurrencyId() == 0 && StringUtils.isBlank(entryInfo.getCurrencyNumber()));
        // A default currency is applied only when both the id and the number are empty; either one
        // alone is kept as given.
        if (isCurrencyEmpty) {
            entryInfo.setCurrencyId(voucherImportInfo.getBaseCurrencyId());
            entryInfo.setCurrencyNumber(voucherImportInfo.getBaseCurrcncyNumber());
        }

        // 汇率设置：如果币别为本位币则汇率设置为1
        boolean isBaseCurrency = (entryInfo.getCurrencyId() == voucherImportInfo.getBaseCurrencyId() || entryInfo.getCurrencyNumber().equals(voucherImportInfo.getBaseCurrcncyNumber()));
        // A match on either the base-currency id or the base-currency number forces the rate to 1,
        // overriding any imported rate.
        if (isBaseCurrency) {
            entryInfo.setRate(BigDecimal.ONE);
        }

        // 科目为accheck且到期日未填写时按参数自动填充
        boolean isNeedDueDate = (entryInfo.getAccountInfo().isAccheck() && null == entryInfo.getDueDate());
        // Only entries whose account has accheck set and whose due date is empty get a due date,
        // derived from the org's expire-date option.
        if (isNeedDueDate) {
            VoucherExpireDateOption dueDateOption = VoucherEditArgHelper.getExpireDateOption(voucherImportInfo.getOrgId());
            entryInfo.setDueDate(parseDateByOption(dueDateOption, voucherImportInfo, entryInfo));
        }
    }

    /**
     * Matches the period in two stages, taking the first match in list order, with both date
     * bounds inclusive. It first looks for opened periods containing the booked date, then for
     * periods whose id is at or after the book's current period. For example, with opened {118}
     * and current 120, a date inside 118 picks 118; otherwise it picks the first period from 120
     * onwards that contains the date. It returns null for an empty list, a null date or a missing
     * book.
     */
    private VoucherImportPeriodInfo matchActualPeriod(List<VoucherImportPeriodInfo> periodInfoList, Set<Long> openedPeriodIds, VoucherImportBookInfo bookInfo, Date bookedDate) {
        if (CollectionUtils.isEmpty(periodInfoList) || bookedDate == null || bookInfo == null) {
            return null;
        } else {
            Optional<VoucherImportPeriodInfo> result;
            if (CollectionUtils.isNotEmpty(openedPeriodIds) && (result = periodInfoList.stream().filter((periodInfo) -> openedPeriodIds.contains(periodInfo.getId()) && periodInfo.getBeginDate().compareTo(bookedDate) <= 0 && periodInfo.getEndDate().compareTo(bookedDate) >= 0).findFirst()).isPresent()) {
                return (VoucherImportPeriodInfo) result.get();
            } else {
                Optional<VoucherImportPeriodInfo> result1;
                return (result1 = periodInfoList.stream().filter((periodInfo) -> periodInfo.getId() >= bookInfo.getCurPeriodId() && periodInfo.getBeginDate().compareTo(bookedDate) <= 0 && periodInfo.getEndDate().compareTo(bookedDate) >= 0).findFirst()).isPresent() ? (VoucherImportPeriodInfo) result1.get() : null;
            }
        }
    }

    /**
     * Runs one account query per org-table-period key; keys that are skipped get no map at all.
     */
    private Map<String, Map<String, VoucherImportAccountInfo>> getAccountInfoMap(Map<String, Set<String>> accountNumberMap, Map<Long, Date> periodIdEndDateMap) {
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap = new HashMap<>(accountNumberMap.size());
        for (Map.Entry<String, Set<String>> entry : accountNumberMap.entrySet()) {
            // Keys are built by getAccountInfoMapKey, so three parts are expected; anything else
            // is ignored.
            String[] keySplit = entry.getKey().split("-");
            if (keySplit.length != 3) {
                continue;
            }
            long orgId = Long.parseLong(keySplit[0]);
            long accountTableId = Long.parseLong(keySplit[1]);
            long periodId = Long.parseLong(keySplit[2]);
            Date endDate = periodIdEndDateMap.get(periodId);
            if (orgId == 0L || accountTableId == 0L || periodId == 0L || endDate == null) {
                continue;
            }
            Set<String> accountNumberSet = entry.getValue();
            if (accountNumberSet.isEmpty()) {
                continue;
            }
            QFilter customFilter = new QFilter("number", "in", accountNumberSet);
            // 非API调用时只取允许手工录入的科目
            boolean isFromApi = RequestContext.get().getClient().equals("api");
            if (!isFromApi) {
                customFilter.and(new QFilter("ismanual", "=", Boolean.TRUE));
            }
            // Dotted paths into the account's check-item entries: the dimension field and its
            // required flag.
            String flexKey = String.join(".", "checkitementry", "asstactitem", "flexfield");
            String flexMustInput = String.join(".", "checkitementry", "isrequire");
            try (DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, accountTableId, endDate, Boolean.TRUE, customFilter,
                    new String[]{"id", "number", "accheck", flexKey, flexMustInput})) {
                Map<String, VoucherImportAccountInfo> accountNumberInfoMap = new HashMap<>(accountNumberSet.size());
                // The data set has one row per check-item entry, so one account number can appear
                // on several rows; these are merged into a single info object keyed by number.
                for (Row row : accountDataSet) {
                    VoucherImportAccountInfo accountInfo = accountNumberInfoMap.get(row.getString("number"));
                    Long accountId = row.getLong("id");
                    String flexField = row.getString(flexKey);
                    Boolean mustInput = row.getBoolean(flexMustInput);
                    if (accountInfo == null) {
                        Map<String, Boolean> flexMustInputMap = new HashMap<>(1);
                        // A blank dimension field means the row carries no check item, so the
                        // account gets an empty must-input map.
                        if (StringUtils.isNotBlank(flexField)) {
                            flexMustInputMap.put(flexField, mustInput);
                        }
                        accountNumberInfoMap.put(row.getString("number"), new VoucherImportAccountInfo(accountId, row.getBoolean("accheck"), flexMustInputMap));
                    } else {
                        // Later rows add dimensions only when they belong to the same account id
                        // as the first row seen for that number; rows with another id under the
                        // same number are dropped.
                        if (accountInfo.getId() == accountId) {
                            if (StringUtils.isNotBlank(flexField)) {
                                accountInfo.getFlexMustInputMap().put(flexField, mustInput);
                            }
                        }
                    }
                }
                accountInfoMap.put(entry.getKey(), accountNumberInfoMap);
            }
        }
        return accountInfoMap;
    }

    /**
     * Loads cash-flow items once per org-period key, passing CashFlowItemVO::getLeaf to the helper
     * for the given numbers.
     */
    private Map<String, Map<String, CashFlowItemVO>> getMainCFItemInfoMap(Multimap<String, String> mainCFItemNumberMap) {
        Map<String, Map<String, CashFlowItemVO>> result = new HashMap<>(mainCFItemNumberMap.size());
        for (Map.Entry<String, Collection<String>> entry : mainCFItemNumberMap.asMap().entrySet()) {
            String[] keySplit = entry.getKey().split("-");
            long orgId = Long.parseLong(keySplit[0]);
            long periodId = Long.parseLong(keySplit[1]);
            // Keys with a zero org or period are skipped, so vouchers under them receive a null
            // map.
            if (orgId == 0 || periodId == 0) {
                continue;
            }
            result.put(entry.getKey(), CashFlowItemHelper.loadForVersion(entry.getValue().toArray(new String[]{}), orgId, periodId, CashFlowItemVO::getLeaf));
        }
        return result;
    }

    public static Map<String, Long> getBankAccountNumberIdMap(Set<String> bankAccountNumberSet, long orgId, long bookTypeId) {
        // Uses the default bank-account entity by passing a null entity id.
        return getBankAccountNumberIdMap(null, bankAccountNumberSet, orgId, bookTypeId);
    }

    public static Map<String, Long> getBankAccountNumberIdMap(String entityId, Set<String> bankAccountNumberSet, long orgId, long bookTypeId) {
        // Returns an immutable empty map without querying when there are no numbers.
        if (CollectionUtils.isEmpty(bankAccountNumberSet)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isEmpty(entityId)) {
            entityId = "bd_accountbanks";
        }
        QFilter numberFilter = new QFilter("number", "in", bankAccountNumberSet);
        // When the flex filter utility supplies a filter for this org and book type, it narrows
        // the number filter.
        FilterInfo filterInfo = FlexFilterUtil.getBankQFilter(orgId, bookTypeId, entityId, SourceType.bill, null, Collections.emptyList());
        if (filterInfo != null) {
            numberFilter.and(filterInfo.getFilter());
        }
        Map<Object, DynamicObject> bankAccountFromDb = BusinessDataServiceHelper.loadFromCache(entityId, "id,number,masterid", numberFilter.toArray());
        // 优先取masterid，否则取id
        return bankAccountFromDb.values().stream().collect(Collectors.toMap(x -> x.getString("number"), x -> {
                    long masterId = x.getLong("masterid");
                    if (masterId > 0) {
                        return masterId;
                    } else {
                        return x.getLong("id");
                    }
                },
                (oldVal, newVal) -> newVal));
    }

    // 组织id-科目表id-期间id
    private String getAccountInfoMapKey(long orgId, long accountTableId, long periodId) {
        // For example, 1, 5 and 9 give "1-5-9". getAccountInfoMap and getDescFlexesInfos split on
        // "-", so this works for non-negative ids only.
        return StringUtils.join(new Object[]{orgId, accountTableId, periodId}, "-");
    }

    private Date parseDateByOption(VoucherExpireDateOption option, VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entryInfo) {
        // Any option not listed, including the booked-date one, falls back to the voucher's booked
        // date.
        switch (option) {
            case FROM_BIZDATE:
                return voucherImportInfo.getBizDate();
            case FROM_SYSDATE:
                // The system date is truncated to the start of today.
                return DateUtil.makeDateOnDayStrart(new Date());
            case FROM_ENTRY_BIZDATE:
                // The entry's own business date wins, and the voucher's business date is used when
                // it is absent.
                return entryInfo.getBizDate() == null ? voucherImportInfo.getBizDate() : entryInfo.getBizDate();
            default:
                return voucherImportInfo.getBookedDate();
        }
    }

    // 组织id-期间id
    private String getMainCFItemInfoMapKey(long orgId, long periodId) {
        // For example, org 1 and period 9 give "1-9"; getMainCFItemInfoMap parses the two parts
        // back out.
        return StringUtils.join(new Object[]{orgId, periodId}, "-");
    }

    private Map<Long, Map<Long, Long>> getDescFlexesInfos(Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap) {
        // The org prefix of each key and every resolved account id are collected into two flat
        // sets, so a single service call covers the whole batch.
        Set<Long> orgIds = new HashSet<>(accountInfoMap.size());
        Set<Long> accountIds = new HashSet<>(accountInfoMap.size() * 2);
        for (Map.Entry<String, Map<String, VoucherImportAccountInfo>> entry : accountInfoMap.entrySet()) {
            String[] keySplit = entry.getKey().split("-");
            long orgId = Long.parseLong(keySplit[0]);
            orgIds.add(orgId);
            for (Map.Entry<String, VoucherImportAccountInfo> v : entry.getValue().entrySet()) {
                accountIds.add(v.getValue().getId());
            }
        }
        IAssociatedAccountService associatedAccountService = (IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService");
        // The result maps org id to a map from account id to associated id; initImportData reads
        // it per voucher org and per entry account.
        return associatedAccountService.queryAssociatedAccounts(orgIds, accountIds);
    }
}
