/*
 * Reshapes voucher print data for the gl_voucher print source. Before loading, it adds currency,
 * cash-flow, measure-unit and auxiliary fields to the main and entries queries. After loading, it
 * reads the current user's custom print setting. It can then merge entries by a key, drop all-zero
 * lines, round amounts to currency precision with symbol and code, number the kept lines, and copy
 * assgrp, descassgrp and common-assist display values onto each row. Common-assist definitions are
 * loaded once per org and book type pair, and each pair gets a group id; the replacer is finished
 * only after every row is registered.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.util.FlexFormatUtil;
import kd.fi.gl.util.PrintUtil;
import kd.fi.gl.util.replace.CommonAssistValueReplacer;

public class VoucherPrintNew extends AbstractVoucherPrintPlugin {

    /**
     * User setting key read by getPrintConfig; its stored value is either a JSON map or a bare sum
     * type string.
     */
    private static final String CONFIG_CUSTOM = "gl_voucher_customprintsetting";

    /* sum types of the custom print setting */
    private static final String SUMBYACCT = "1";
    private static final String SUMBYACCTWITHASSGRP = "2";
    private static final String SUMBYACCTWTIHCF = "3";

    private static final Log log = LogFactory.getLog(VoucherPrintNew.class);

    /**
     * Voucher header fields added to the main data source query.
     */
    private static final String[] VOUCHER_FIELD = {
            // 要复制的主单据字段
            "localcur.amtprecision", "localcur.number", "localcur.sign", "booktype.id"};

    /**
     * Query key for the entry's auxiliary text; putAssgrpIfExists copies it to "assgrp" after
     * load.
     */
    private static final String ASSGRP_ASSGRP = "assgrp.assgrp";
    /**
     * Query key for the entry's auxiliary description text; putDescAssgrpIfExists copies it to
     * "descassgrp".
     */
    private static final String DESCASSGRP_DESCASSGRP = "descassgrp.descassgrp";

    /**
     * Entry fields added to the entry data source query. The assgrp fields are
     * only added when the print template already queries an assgrp field.
     */
    private static final String[] ENTRY_FIELD = {
            // 要复制的分录字段
            "maincfitem.number", "measureunit.number", "entrydc", "creditori", "debitori", "currency.amtprecision",
            "currency.number", "currency.sign", "assgrp.assgrp", "descassgrp.descassgrp"

    };

    /**
     * To obtain data in the custom fields of data inside the print template,
     * specify the fields for custom print template query
     * 如果要在打印插件里，打印自定义单据字段、分录字段，需要在此配置，否则自定义字段为空
     *
     * @param evt
     */
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        // The parent plugin runs first, so these fields are added on top of whatever it has
        // already set up.
        super.beforeLoadData(evt);
        // add custom entry data fields to enter query
        addCustomField(evt);
    }

    /**
     * Add custom entry data fields to enter query
     *
     * @param evt
     */
    @SuppressWarnings("unchecked")
    void addCustomField(final BeforeLoadDataEvent evt) {
        // Only the main data source named gl_voucher is changed, compared case-insensitively;
        // every other source passes through untouched.
        if (evt.getDataSource() instanceof MainDataSource) {
            if ("gl_voucher".equalsIgnoreCase(evt.getDataSource().getDsName())) {
                final MainDataSource dataSource = (MainDataSource)evt.getDataSource();

                for (final String vchField : VOUCHER_FIELD) {
                    dataSource.addField(vchField);
                }

                // Entry child sources are named "gl_voucher.entries", so this is the name the
                // children are matched against.
                final String ekDs = String.join(".", "gl_voucher", "entries");

                final List<PrtDataSource> collectEntry =
                    (List<PrtDataSource>)dataSource.getChildrenDs().stream().filter(ds -> ekDs.equalsIgnoreCase(ds.getDsName())).collect(
                        Collectors.toList());

                // add default entry fields
                if (CollectionUtils.isNotEmpty(collectEntry)) {
                    // Only the first matching child source receives the extra entry fields.
                    PrtDataSource prtDataSource = collectEntry.get(0);

                    // Only a query field that begins with "assgrp" counts here. For example, if
                    // the template queries "assgrp.name", then "assgrp.assgrp" is added too. If it
                    // queries none, "assgrp.assgrp" is skipped, but "descassgrp.descassgrp" is
                    // still always added because it does not begin with "assgrp".
                    final List<String> collect =
                        prtDataSource.getQueryField().stream().filter(key -> key.startsWith("assgrp")).collect(Collectors.toList());

                    // 如果分录查询字段里没有任何assgrp字段
                    final boolean hasNotAssgrp = CollectionUtils.isEmpty(collect);

                    for (final String enField : ENTRY_FIELD) {
                        if (hasNotAssgrp && enField.startsWith("assgrp")) {
                            // do nothing
                        } else {
                            prtDataSource.addField(enField);
                        }
                    }

                }
            }
        }
    }

    /**
     * 打印插件, 设置凭证分录合并规则
     *
     * @param evt
     */
    @Override
    public void afterLoadData(final AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        // Other data sources keep only the parent's processing.
        if (!"gl_voucher".equalsIgnoreCase(evt.getDataSource().getDsName())) {
            return;
        }
        final List<DataRowSet> voucherdataRowSets = evt.getDataRowSets();
        // print: no data
        if (voucherdataRowSets == null || voucherdataRowSets.isEmpty()) {
            return;
        }
        // 获取打印配置：合并规则、是否排除零金额行
        final PrintConfig printConfig = getPrintConfig();

        // Taken from the first child source, which decides below whether assgrp, descassgrp and
        // common-assist values are written to rows.
        final List<String> entryFields = getEntryFields(evt.getDataSource());

        final boolean containAssgrp = checkContainAssgrp(entryFields);

        final boolean containDescAssgrp = checkContainDescAssgrp(entryFields);

        CommonAssistValueReplacer<DataRowSet> commonAssistValueReplacer = null;
        Map<String, Integer> orgBookTypeKey2GroupIdMap = new HashMap<>(8);
        // Common assists are handled only when some queried entry field begins with "comassist".
        if (containsCommonAssist(entryFields)) {
            Map<String, List<CommonAssist>> orgBookType2CommonAssistsMap = new HashMap<>(8);
            for (DataRowSet voucherData : voucherdataRowSets) {
                Long orgId = (Long)voucherData.getField("org.id").getValue();
                Long bookTypeId = (Long)voucherData.getField("booktype.id").getValue();
                String orgBookTypeKey = getOrgBookTypeKey(orgId, bookTypeId);
                // Each org and book type pair is loaded from ComAssistTable once, however many
                // vouchers share it.
                if (!orgBookType2CommonAssistsMap.containsKey(orgBookTypeKey)) {
                    List<CommonAssist> commonAssists = ComAssistTable.load(orgId, bookTypeId).getCommonAssists();
                    orgBookType2CommonAssistsMap.put(orgBookTypeKey, commonAssists);
                }
            }
            // Group ids run from 1 to n in HashMap key order. For example, pairs "100_1" and
            // "100_2" get ids 1 and 2 in whatever order keySet yields them.
            List<String> orgBookTypeKeys = new ArrayList<>(orgBookType2CommonAssistsMap.keySet());
            for (int i = 1; i <= orgBookTypeKeys.size(); i++) {
                orgBookTypeKey2GroupIdMap.put(orgBookTypeKeys.get(i - 1), i);
            }
            commonAssistValueReplacer = createCommonAssistValueReplacer(orgBookType2CommonAssistsMap, orgBookTypeKey2GroupIdMap);
        }

        // Read once and reused both for merging multi-local amounts and for the zero-line test.
        MulLocalConfig[] configs = MulLocalConfig.enabledConfigs();

        // 删除为零的行以及合并分录
        for (DataRowSet voucherData : voucherdataRowSets) {
            Field id = voucherData.getField("id");
            long voucherId = ((Long)id.getValue()).longValue();
            // A zero voucher id returns from the whole method, not just this iteration.
            if (voucherId == 0) {
                return;
            }
            // 本位币金额精度
            int amtprecision = ((IntegerField)voucherData.getField("localcur.amtprecision")).getValue();
            String localCurrencyNumber = (String)((TextField)voucherData.getField("localcur.number")).getValue();
            String localCurrencySign = (String)((TextField)voucherData.getField("localcur.sign")).getValue();
            CollectionField entries = (CollectionField)voucherData.getCollectionField("entries");
            List<DataRowSet> valueList = entries.getValue();

            // Sum the data based on config: criteria of merging entries
            List<DataRowSet> summed = sumDataByConfig(valueList, printConfig.getSumfilter(), configs);

            // Counts only rows that survive filtering, so removed lines leave no gaps in the
            // printed sequence.
            int seq = 1;
            Iterator<DataRowSet> iterator = summed.iterator();
            while (iterator.hasNext()) {
                DataRowSet next = iterator.next();
                int precision = ((IntegerField)next.getField("currency.amtprecision")).getValue();
                String currencyNumber = (String)((TextField)next.getField("currency.number")).getValue();
                String currencySign = (String)((TextField)next.getField("currency.sign")).getValue();

                BigDecimal crLoc = ((DecimalField)next.getField("creditlocal")).getValue();
                BigDecimal drLoc = ((DecimalField)next.getField("debitlocal")).getValue();

                BigDecimal crOri = ((DecimalField)next.getField("creditori")).getValue();
                BigDecimal drOri = ((DecimalField)next.getField("debitori")).getValue();

                // filter entry which is 0
                if ("1".equals(printConfig.getExcludezero()) // option: exclude
                    // lines with a
                    // debit and credit
                    // of 0
                    /*
        * not only consider the localcr and localdr of
        * voucher entry but also consider the local amount of
        * multi-currency local
        */
                    && crLoc.compareTo(BigDecimal.ZERO) == 0 && drLoc.compareTo(BigDecimal.ZERO) == 0
                    && !isExistsLocalAmountNonZero(next, configs)) {
                    // Removing through the iterator lets the list shrink safely during the walk.
                    iterator.remove();
                    continue;
                }

                // Local amounts use the voucher's local currency precision with HALF_UP rounding;
                // 12.345 at precision 2 becomes 12.35.
                DecimalField crLocField = new DecimalField(crLoc.setScale(amtprecision, BigDecimal.ROUND_HALF_UP));
                crLocField.setSymbol(localCurrencySign);
                crLocField.setCode(localCurrencyNumber);

                DecimalField drLocField = new DecimalField(drLoc.setScale(amtprecision, BigDecimal.ROUND_HALF_UP));
                drLocField.setSymbol(localCurrencySign);
                drLocField.setCode(localCurrencyNumber);

                // entry ori amount
                DecimalField crOriField = new DecimalField(crOri.setScale(precision, BigDecimal.ROUND_HALF_UP));
                crOriField.setSymbol(currencySign);
                crOriField.setCode(currencyNumber);

                DecimalField drOriField = new DecimalField(drOri.setScale(precision, BigDecimal.ROUND_HALF_UP));
                drOriField.setSymbol(currencySign);
                drOriField.setCode(currencyNumber);

                next.put("creditlocal", crLocField);
                next.put("debitlocal", drLocField);
                next.put("creditori", crOriField);
                next.put("debitori", drOriField);

                // The credit side is chosen unless the credit is zero. For example, credit 0 and
                // debit 50 gives the debit field; if both are non-zero, the credit field is used.
                DecimalField oriAmountField = crOri.compareTo(BigDecimal.ZERO) == 0 ? drOriField : crOriField;
                next.put("oriamount", oriAmountField);
                next.put("seq", new IntegerField(seq++)); // sequence number of
                // entries
                // print
                if (containAssgrp) {
                    // Done only when the entry query asked for assgrp.assgrp; otherwise the row
                    // would have no such field to read.
                    putAssgrpIfExists(next);
                }

                if (containDescAssgrp) {
                    putDescAssgrpIfExists(next);
                }
                // Each surviving row is registered with its entry id, voucher id and the group id
                // of its org and book type pair. The values are written when finish runs.
                if (commonAssistValueReplacer != null) {
                    Long orgId = (Long)voucherData.getField("org.id").getValue();
                    Long bookTypeId = (Long)voucherData.getField("booktype.id").getValue();
                    commonAssistValueReplacer.addReplace(next, (Long)next.getField("id").getValue(), voucherId,
                        orgBookTypeKey2GroupIdMap.get(getOrgBookTypeKey(orgId, bookTypeId)));
                }
            }
            // The entries field is replaced with the merged and filtered list, renumbered from 1.
            voucherData.put("entries", new CollectionField(summed));
        }
        // Runs once after all vouchers, so the replacer can handle every registered row together.
        if (commonAssistValueReplacer != null) {
            commonAssistValueReplacer.finish();
        }
    }

    /**
     *
     * @direction put FlexFormatUtil#replaceDisplayValueSeparator before return
     *            the value
     * @param newEntryDataRowSet
     */
    void putAssgrpIfExists(final DataRowSet newEntryDataRowSet) {

        // If the field holds no value, the row's "assgrp" key is left as it was.
        final TextField assGrpAssGrpField = (TextField)newEntryDataRowSet.getField(ASSGRP_ASSGRP);

        if (assGrpAssGrpField.getValue() == null) {
            return;
        }
        // When the voucher flex print parameter is on, display separators become line breaks, so
        // each auxiliary dimension prints on its own line.
        if (GLBillParamEnum.VOUCHER_FLEX_PRINTLN.getBooleanValue()) {
            assGrpAssGrpField.setValue(FlexFormatUtil.replaceDisplayValueSeparator((String)assGrpAssGrpField.getValue(), "\n"));
        }
        // The same field object, now modified, is exposed under the short "assgrp" key that the
        // template reads.
        newEntryDataRowSet.put("assgrp", assGrpAssGrpField);
    }

    /**
     *
     * @direction put FlexFormatUtil#replaceDisplayValueSeparator before return
     *            the value
     * @param newEntryDataRowSet
     */
    void putDescAssgrpIfExists(DataRowSet newEntryDataRowSet) {

        // Mirrors putAssgrpIfExists for the description text; a null value leaves "descassgrp"
        // unchanged.
        TextField descAssGrpAssGrpField = (TextField)newEntryDataRowSet.getField(DESCASSGRP_DESCASSGRP);

        if (descAssGrpAssGrpField.getValue() == null) {
            return;
        }
        if (GLBillParamEnum.VOUCHER_FLEX_PRINTLN.getBooleanValue()) {
            descAssGrpAssGrpField
                .setValue(FlexFormatUtil.replaceDisplayValueSeparator((String)descAssGrpAssGrpField.getValue(), "\n"));
        }
        // Exposed under the short "descassgrp" key that the template reads.
        newEntryDataRowSet.put("descassgrp", descAssGrpAssGrpField);
    }

    /**
     * 存在非零本位币金额
     * 
     * @param row
     * @param configs
     * @return
     */
    boolean isExistsLocalAmountNonZero(final DataRowSet row, final MulLocalConfig[] configs) {
        // With no enabled multi-local configs, only the standard local debit and credit decide
        // whether a row is zero.
        if (configs.length == 0) {
            return false;
        }
        // True when any enabled config has a debit or credit field in the row with a non-zero
        // value. Fields the row lacks are skipped rather than treated as zero.
        return Arrays.stream(configs).anyMatch(x -> (row.containerKey(x.getDebitField())
            && ((DecimalField)row.getField(x.getDebitField())).getValue().signum() != 0)
            || (row.containerKey(x.getCreditField())
                && ((DecimalField)row.getField(x.getCreditField())).getValue().signum() != 0));
    }

    /**
     * 获取分录查询标识
     * 
     * @param dataSource
     * @return
     */
    List<String> getEntryFields(final PrtDataSource dataSource) {
        final List<String> entryFields;
        // Called only after the gl_voucher name check, so the source is expected to be the main
        // one.
        final MainDataSource mainDataSource = (MainDataSource)dataSource;
        final List<PrtDataSource> childrenDs = mainDataSource.getChildrenDs();
        if (CollectionUtils.isNotEmpty(childrenDs)) {
            // The HashSet removes duplicate keys but loses the template's field order; only the
            // first child source is read.
            entryFields = new ArrayList<>(new HashSet<>(mainDataSource.getChildrenDs().get(0).getQueryField()));
        } else {
            entryFields = new ArrayList<>(0);
        }
        log.info("entryFields: {}", entryFields);
        return entryFields;
    }

    List<DataRowSet> sumDataByConfig(List<DataRowSet> entries, String sumFilter, MulLocalConfig[] configs) {
        // A null or empty sum type leaves the entries unmerged, and the same list is returned.
        if (StringUtils.isNotEmpty(sumFilter)) {
            return sumData(entries, sumFilter, configs);
        }
        return entries;
    }

    /**
     * 获取打印配置
     * 
     * @return
     */
    PrintConfig getPrintConfig() {
        PrintConfig printConfig = new PrintConfig();
        /* obtain user-defined print configuration */
        String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), CONFIG_CUSTOM);
        try {
            // Current format: a JSON map holding "sumfilter" and "excludezero".
            Map<String, String> cusdata = SerializationUtils.fromJsonString(settingData, Map.class);
            printConfig.setSumfilter(cusdata.get("sumfilter"));
            printConfig.setExcludezero(cusdata.get("excludezero"));
        } catch (Exception ex) {
            // 兼容旧的配置
            printConfig.setSumfilter(settingData);
        }
        return printConfig;
    }

    /**
     * 是否存在辅助项字段
     * 
     * @param entryFields
     * @return
     */
    boolean checkContainAssgrp(List<String> entryFields) {
        // 是否存在辅助项字段
        return entryFields.stream().anyMatch(field -> field.equalsIgnoreCase(ASSGRP_ASSGRP));
    }

    /**
     * 是否存在辅助项描述字段
     *
     * @param entryFields
     * @return
     */
    boolean checkContainDescAssgrp(List<String> entryFields) {
        // 是否存辅助项描述字段
        return entryFields.stream().anyMatch(field -> field.equalsIgnoreCase(DESCASSGRP_DESCASSGRP));
    }

    boolean containsCommonAssist(List<String> entryFields) {
        // Matches by prefix, so any field under a "comassist" key turns common-assist replacement
        // on.
        return entryFields.stream().anyMatch(field -> field.startsWith("comassist"));
    }

    CommonAssistValueReplacer<DataRowSet> createCommonAssistValueReplacer(Map<String, List<CommonAssist>> orgBookType2CommonAssistsMap, Map<String, Integer> orgBookTypeKey2GroupIdMap) {
        // The callback writes, for each common-assist property, a "<key>.number" and a
        // "<key>.name" text field onto the row, where the template can read them.
        return new CommonAssistValueReplacer<>(orgBookType2CommonAssistsMap, orgBookTypeKey2GroupIdMap,
                (commonAssistProperties, dataRowSet) -> {
                        for (CommonAssistValueReplacer.CommonAssistProperties commonAssistProperty : commonAssistProperties) {
                            dataRowSet.put(commonAssistProperty.getCommonAssist().key + ".number", new TextField(commonAssistProperty.getNumber()));
                            dataRowSet.put(commonAssistProperty.getCommonAssist().key + ".name", new TextField(commonAssistProperty.getName()));
                        }
                });
    }

    /**
     * 对凭证分录的金额和数量进行汇总
     * 
     * @param values 需要汇总的分录数据
     * @param sumType 汇总类型
     * @param configs
     * @return 汇总后的分录数据
     */
    List<DataRowSet> sumData(final List<DataRowSet> values, final String sumType, final MulLocalConfig[] configs) {
        // 汇总键
        String key = "";
        // 汇总键 -> 合并后的分录
        Map<String, DataRowSet> map = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in first-occurrence order. For example, two rows with the
        // same account, currency, unit and direction, with debits of 10 and 5, become one row with
        // a debit of 15 at the first row's position.
        for (DataRowSet row : values) {
            // The sum types are "1" for account, "2" for account plus auxiliary text, and "3" for
            // account plus main cash-flow item. All three also key on currency, unit and
            // direction, so debit and credit lines never merge.
            switch (sumType) {
                case SUMBYACCT:
                    key = getSumKey(row, "account.id", "currency.id", "measureunit.id", "entrydc");
                    break;
                case SUMBYACCTWITHASSGRP:
                    key = getSumKey(row, "account.id", "assgrp.assgrp", "currency.id", "measureunit.id", "entrydc");
                    break;
                case SUMBYACCTWTIHCF:
                    key = getSumKey(row, "account.id", "maincfitem.id", "currency.id", "measureunit.id", "entrydc");
                    break;
            }

            // The first row of a group is kept as the accumulator, so its other fields, such as
            // description, are what prints for the merged line.
            if (map.containsKey(key)) {
                DataRowSet newRow = map.get(key);
                // merge numbers
                newRow.put("creditori", new DecimalField(((DecimalField)row.getField("creditori")).getValue()
                    .add(((DecimalField)newRow.getField("creditori")).getValue())));
                newRow.put("debitori", new DecimalField(((DecimalField)row.getField("debitori")).getValue()
                    .add(((DecimalField)newRow.getField("debitori")).getValue())));
                newRow.put("creditlocal", new DecimalField(((DecimalField)row.getField("creditlocal")).getValue()
                    .add(((DecimalField)newRow.getField("creditlocal")).getValue())));
                newRow.put("debitlocal", new DecimalField(((DecimalField)row.getField("debitlocal")).getValue()
                    .add(((DecimalField)newRow.getField("debitlocal")).getValue())));

                // quantity
                newRow.put("quantity", new DecimalField(sumQty(newRow, row)));

                // merge multiple local amount
                for (MulLocalConfig config : configs) {
                    // A multi-local amount is added only when the incoming row carries that
                    // config's field.
                    if (row.containerKey(config.getDebitField())) {
                        newRow.put(config.getDebitField()
                                , new DecimalField(((DecimalField)row.getField(config.getDebitField())).getValue()
                                        .add(((DecimalField)newRow.getField(config.getDebitField())).getValue())));
                    }

                    if (row.containerKey(config.getCreditField())) {
                        newRow.put(config.getCreditField()
                                , new DecimalField(((DecimalField)row.getField(config.getCreditField())).getValue()
                                        .add(((DecimalField)newRow.getField(config.getCreditField())).getValue())));
                    }
                }

                map.put(key, newRow);
            } else {
                // Per-line detail that the key ignores is cleared on the group's first row. Type
                // "1" clears assgrp and maincfitem, and type "3" clears assgrp; type "2" keeps
                // both because they are part of its key.
                if (sumType.equals(SUMBYACCT)) {
                    row.put("assgrp", null);
                    row.put("assgrp.assgrp", null);
                    row.put("maincfitem", null);
                } else if (sumType.equals(SUMBYACCTWTIHCF)) {
                    row.put("assgrp", null);
                    row.put("assgrp.assgrp", null);
                }
                map.put(key, row);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * 添加自定义列字段
     * 
     * @param valueList
     * @param vchId
     * @return
     */
    List<DataRowSet> addCustomColumns(final List<DataRowSet> valueList, final QFilter vchId) {
        // Looks up the auxiliary id of each entry of the vouchers matched by the filter.
        final DynamicObjectCollection entryCollection = QueryServiceHelper.query("gl_voucher",
            String.join(",", "entries.assgrp", "entries.id"), vchId.toArray());

        // Collectors.toMap throws IllegalStateException if the query returns the same entry id
        // twice.
        final Map<Long, Long> entryIdToAssgrp = entryCollection.stream().collect(
            Collectors.toMap(entry -> entry.getLong("entries.id"), entry -> entry.getLong("entries.assgrp")));

        return valueList.stream().peek(entry -> {
            ((LongField)entry.getField("id")).getValue();
            // Entries whose id is not in the query result get a LongField holding null.
            entry.put("assgrp.id", new LongField(entryIdToAssgrp.get(((LongField)entry.getField("id")).getValue())));
        }).collect(Collectors.toList());
    }

    /**
     * 获取汇总键值
     * 
     * @param row
     * @param fieldKeys
     * @return
     */
    String getSumKey(final DataRowSet row, final String... fieldKeys) {
        // Joins the field values with "-", so values 1001, 7, null and "1" give the key
        // "1001-7-null-1". A null value takes part in the key as the text "null".
        final StringBuilder stringBuilder = new StringBuilder();
        for (final String fieldKey : fieldKeys) {
            stringBuilder.append(row.getField(fieldKey).getValue()).append("-");
        }
        // Drops the trailing separator left by the loop.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Sum the quantities of two merging entries.
     * 
     * @param e1
     * @param e2
     * @return the sum of the quantities, or the non-null one if the other is null
     */
    BigDecimal sumQty(final DataRowSet e1, DataRowSet e2) {
        // Quantities are read through PrintUtil, and the null checks below cover a missing side;
        // if both are missing, the result is null.
        BigDecimal qty1 = PrintUtil.safeGetDecimalFieldValue(e1.getField("quantity"));
        BigDecimal qty2 = PrintUtil.safeGetDecimalFieldValue(e2.getField("quantity"));
        if (qty1 == null) {
            return qty2;
        }
        if (qty2 == null) {
            return qty1;
        }
        return qty1.add(qty2);
    }

    /**
     * 打印合并、配置
     * 
     */
    static class PrintConfig {
        /**
         * The sum type, "1", "2" or "3"; null or empty means no merging.
         */
        private String sumfilter;
        /**
         * Zero lines are excluded only when this is "1".
         */
        private String excludezero;

        public String getSumfilter() {
            return sumfilter;
        }

        public void setSumfilter(String sumfilter) {
            this.sumfilter = sumfilter;
        }

        public String getExcludezero() {
            return excludezero;
        }

        public void setExcludezero(String excludezero) {
            this.excludezero = excludezero;
        }
    }

    /**
     * Builds the map key for an org and book type pair; org 100 with book type 7 gives "100_7".
     * The boxed ids from the row are unboxed at the call.
     */
    private String getOrgBookTypeKey(long orgId, long bookTypeId) {
        return orgId + "_" + bookTypeId;
    }
}
