/*
 * Drives a modal dialog that sets the parameters of one account formula and returns the finished
 * formula text to the parent form. On creation it fills the fields from the incoming formula text
 * and rebuilds the fetch type combo items. Two modal selectors fill the account and common-assist
 * fields through close callbacks. On confirm it checks required fields and the year and period
 * syntax, then joins the field values into the formula text. AcctFormulaParser supplies the
 * ordered parameter field keys, which are used both to split old text into fields and to join
 * field values back. The fetch type combo must be built before confirm, because the confirm check
 * compares the chosen value with the items the client currently holds.
 */
package kd.fi.gl.formplugin.acctformula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.gl.enums.acct.AcctFetchType;

import org.apache.commons.lang3.StringUtils;

/**
 * 科目公式配置参数设置插件
 */
public class AcctFormulaEditPlugin extends AbstractFormPlugin {
	/**
	 * Action ids for the two close callbacks; closedCallBack matches on them to decide which field
	 * receives the returned data.
	 */
	private static final String ACCOUNT_AND_ASSGRP_VALUE = "account_and_assgrp_value";
	private static final String COMASSIST_VALUE = "comassist_value";

    private static final String FETCHTYPE = "fetchtype";

    private static final String ACCOUNT = "account";

    private static final String COMMONASSIST = "commonassist";

    private static final String BTN_CONFIRM = "btn_confirm";

    private static final String ORG = "org";

    private static final String GL_ACCOUNTASSGRPF7 = "gl_accountassgrpf7";

    private static final String GL_COMASSISTF7 = "gl_commonassistf7";

    private static final String NUMBER = "number";

    private static final String FORMULA = "formula";

    private static final String ACCOUNTBOOKSTYPE = "accountbookstype";

	/**
	 * checkMustInput walks these in this order, so a missing account is reported before the fetch
	 * type.
	 */
	private static final String[] MUST_INPUT_FIELDS = new String[] { ACCOUNT, FETCHTYPE };
    private static final String FORMULA_TYPE = "formulatype";
    private static final String FY = "fy";

    private static final String PERIOD = "period";
    /**
     * Suffix a single period may carry; it is stripped before the number is parsed, while the
     * range pattern matches it in its own groups.
     */
    private static final String ADJUST_PERIOD_KEY = "T";

    /**
     * 年度范围模式：[2024,2025] - 支持四位或更多数字
     */
    private static final Pattern RANGE_YEAR_PATTERN = Pattern.compile("^\\[(\\d{4,}),(\\d{4,})\\]$");

    /**
     * 期间范围模式：[6,12] 或 [6T,12T]
     */
    private static final Pattern RANGE_PERIOD_PATTERN = Pattern.compile("^\\[(\\d+)(T?),(\\d+)(T?)\\]$");

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // Registering these keys sends clicks on the two fields and on the confirm button through
        // click(), which opens the selectors or builds the result.
        addClickListeners(ACCOUNT, COMMONASSIST, BTN_CONFIRM);
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fields are filled from the incoming formula first, and then the fetch type items are
        // replaced; the confirm check later depends on those items.
        super.afterCreateNewData(e);

        // 回显公式配置
        showFormula();
        // 设置取值类型
        setFeatchTypeValuesByAcct();
    }

    @Override
	public void click(EventObject evt) {
		super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_CONFIRM:
                this.callBackFormual();
                break;
            case ACCOUNT:
                this.showAcctAndAssgrpF7();
                break;
            case COMMONASSIST:
                this.showComAssistF7();
                break;
            default:
                break;
        }
    }

	/**
	 * 按已启用的本位币设置取值类型comboItem
	 */
    private void setFeatchTypeValuesByAcct() {
    	// Items follow a fixed order: foreign currency, then local currency, then group, second
    	// and third local currency, each only when its number is among the enabled currencies, and
    	// finally quantity.
    	ComboEdit fetchtype = (ComboEdit) this.getControl("fetchtype");
    	List<ComboItem> items = new ArrayList<>(36);
    	List<AcctFetchType> acctFetchTypeList = new ArrayList<>(64);
    	
    	acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getForCurrencyFetchType()));
    	acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getLocalCurrencyFetchType()));
    	List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
		Set<String> mulNumbers = voList.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
		// If none of these three currencies is enabled, only the foreign currency, local currency
		// and quantity types are offered.
		if (mulNumbers.contains("GrpLocalCurrency")) {
			acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getGrpLocalCurrencyFetchType()));
		}
		if (mulNumbers.contains("SecLocalCurrency")) {
			acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getSecLocalCurrencyFetchType()));
		}
		if (mulNumbers.contains("TrdLocalCurrency")) {
			acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getTrdLocalCurrencyFetchType()));
		}

    	acctFetchTypeList.addAll(Arrays.asList(AcctFetchType.getQuantityFetchType()));
    	items.addAll(this.getFetchTypeComboItems(acctFetchTypeList));
    	// Replaces the combo's items wholesale; checkMustInput later reads them back from the
    	// client state to validate the chosen value.
    	fetchtype.setComboItems(items);
    }
    
    /**
     * 从枚举变量列表转换为comboItem列表
     */
    private List<ComboItem> getFetchTypeComboItems(List<AcctFetchType> acctFetchTypes) {
    	List<ComboItem> comboItems = new ArrayList<>(16);

		for (AcctFetchType acctFetchType : acctFetchTypes) {
			// One item per enum entry, in list order: the caption is the enum name and the stored
			// value is its fetch type code.
			comboItems.add(new ComboItem(new LocaleString(acctFetchType.getName()), acctFetchType.getFetchType()));
		}
		return comboItems;
	}

    /**
     * 打开科目及核算维度选择界面
     */
	protected void showAcctAndAssgrpF7() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(GL_ACCOUNTASSGRPF7);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Org and book type are forwarded as strings only when set and non-zero; otherwise those
		// parameters are left absent.
		Long org = (Long) this.getModel().getValue("org_id");
		Long accountBookType = (Long) this.getModel().getValue("accountbookstype_id");
		if (org != null && org != 0L) {
			parameter.setCustomParam(ORG, String.valueOf(org));
		}
		if (accountBookType!= null && accountBookType != 0L) {
			parameter.setCustomParam(ACCOUNTBOOKSTYPE, String.valueOf(accountBookType));
		}
		// The current account value is handed to the selector as a parameter when one is set.
		Object account = this.getModel().getValue(ACCOUNT);
		if (Objects.nonNull(account)) {
			parameter.setCustomParam(ACCOUNT, account);
		}
		// Marks the request as an account formula; the common-assist selector is opened without
		// this parameter.
		parameter.setCustomParam(FORMULA_TYPE, "acct");
		// This callback id routes the selector's result to the account field in closedCallBack.
		parameter.setCloseCallBack(new CloseCallBack(this, ACCOUNT_AND_ASSGRP_VALUE));
		this.getView().showForm(parameter);
	}

    /**
     * 打开通用辅助维度选择界面
     */
    private void showComAssistF7(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GL_COMASSISTF7);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Long org = (Long) this.getModel().getValue("org_id");
        Long accountBookType = (Long) this.getModel().getValue("accountbookstype_id");
        if (org != null && org != 0L) {
            parameter.setCustomParam(ORG, String.valueOf(org));
        }
		if (accountBookType!= null && accountBookType != 0L) {
            parameter.setCustomParam(ACCOUNTBOOKSTYPE, String.valueOf(accountBookType));
        }
        // The current common-assist value is passed on in the same way as the account value in
        // showAcctAndAssgrpF7.
        Object comassist = this.getModel().getValue(COMMONASSIST);
        if (Objects.nonNull(comassist)) {
            parameter.setCustomParam(COMMONASSIST, comassist);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, COMASSIST_VALUE));
        this.getView().showForm(parameter);
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The account selector's result is a map whose returnData entry is stored, while the
		// common-assist result is stored as is; a null result leaves the field unchanged.
		if (ACCOUNT_AND_ASSGRP_VALUE.equals(e.getActionId()) && Objects.nonNull(e.getReturnData())) {
			this.getModel().setValue("account", ((Map) e.getReturnData()).get("returnData"));
		} else if (COMASSIST_VALUE.equals(e.getActionId()) && Objects.nonNull(e.getReturnData())) {
			this.getModel().setValue(COMMONASSIST, e.getReturnData());
        }
	}

    /**
     * 1.进行必输校验
     * 2.获取参数定义
     */
    private void callBackFormual() {
        // Order matters: required fields are checked first, then the year and period syntax, and
        // only then is the parser built, which calls a business service.
        if (!this.checkMustInput()) {
            return;
        }

        // 年度和期间公式配置校验
        if (!this.validateYearAndPeriod()) {
            return;
        }

        // This is the same formula number that showFormula used, so both directions share one
        // parameter list.
        String formulaNumber = this.getFormulaNumber();
        AcctFormulaParser parser = new AcctFormulaParser(formulaNumber);
        List<String> numbers = parser.getParamNumbers();
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        List<String> valueList = new ArrayList<>(16);
        // Values are collected in the parser's parameter order, which is also the order
        // showFormula relies on when it splits the text back into fields.
        for (String field : numbers) {
            IDataEntityProperty property = properties.get(field);
            String value = this.getFieldValueByType(property);
            valueList.add(value);
        }
        final String format = "=%s(%s)";
        // Example: formula number acct with a basedata value numbered 1001 and an integer 3 gives
        // =acct("1001",3).
        String result = String.format(format, formulaNumber, String.join(",", valueList));
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 校验会计年度和会计期间的公式配置是否正确
     *
     * @return true表示校验通过，false表示校验失败
     */
    private boolean validateYearAndPeriod() {
        IDataModel model = this.getModel();

        // 获取并校验会计年度
        Object yearValue = model.getValue(FY);
        // A null year becomes empty text, which passes validation.
        String yearStr = (yearValue == null) ? "" : String.valueOf(yearValue).trim();
        // The year is checked before the period, so only the first failing field is reported.
        if (!this.isValidYearFormat(yearStr)) {
            getView().showTipNotification(
                    ResManager.loadKDString("会计年度格式不正确，请设置为单年（如2025）或范围年（如[2025,2026]）。",
                    "AcctFormulaEditPlugin_101", "fi-gl-formplugin"));
            return false;
        }

        // 获取并校验会计期间
        Object periodValue = model.getValue(PERIOD);
        String periodStr = (periodValue == null) ? "" : String.valueOf(periodValue).trim();
        if (!this.isValidPeriodFormat(periodStr)) {
            getView().showTipNotification(
                    ResManager.loadKDString("会计期间格式不正确，请设置为单期（如9）或范围期（如[6,12]）。",
                    "AcctFormulaEditPlugin_102", "fi-gl-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 校验会计年度是否为正确的格式
     * <p>
     * 正确的格式：单年（如2025）或范围年（如[2025,2026]）
     *
     * @param yearStr 年度字符串
     * @return true表示格式正确，false表示格式不正确
     */
    boolean isValidYearFormat(String yearStr) {
        // Blank and 0 both mean that no year is set, and both pass.
        if (StringUtils.isBlank(yearStr) || "0".equals(yearStr)) {
            return true;
        }

        // 范围年：[start,end]
        if (yearStr.startsWith("[") && yearStr.endsWith("]")) {
            Matcher matcher = RANGE_YEAR_PATTERN.matcher(yearStr);
            if (!matcher.matches()) {
                return false;
            }

            try {
                // Each bound has at least four digits, so a very long one can overflow int and is
                // rejected through the catch. [2025,2026] passes, and [2026,2025] fails the
                // start<=end check.
                int startYear = Integer.parseInt(matcher.group(1));
                int endYear = Integer.parseInt(matcher.group(2));
                return startYear > 1000 && endYear > 1000 && startYear <= endYear;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            // 单年：纯数字
            try {
                // No bound is checked on a single year; only the range form requires both years to
                // be above 1000.
                Integer.parseInt(yearStr);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * 校验会计期间是否为正确的格式
     * <p>
     * 正确的格式：
     * 单期（如9）或范围期（如[6,12]）
     * 支持末期标记T（如9T或[6T,12T]）
     *
     * @param periodStr 期间字符串
     * @return true表示格式正确，false表示格式不正确
     */
    boolean isValidPeriodFormat(String periodStr) {
        // Blank and 0 mean that no period is set and pass, but 0T does not, because it parses to
        // 0.
        if (StringUtils.isBlank(periodStr) || "0".equals(periodStr)) {
            return true;
        }

        // 范围期：[start,end]，可能包含T
        if (periodStr.startsWith("[") && periodStr.endsWith("]")) {
            Matcher matcher = RANGE_PERIOD_PATTERN.matcher(periodStr);
            if (!matcher.matches()) {
                return false;
            }

            try {
                // Only the numbers decide the outcome: [6,12T] passes like [6T,12T], [12,6] fails
                // the order check, and [0,3] fails the positive check.
                int startPeriod = Integer.parseInt(matcher.group(1));
                String startAdjust = matcher.group(2);
                int endPeriod = Integer.parseInt(matcher.group(3));
                String endAdjust = matcher.group(4);

                return startPeriod > 0 && endPeriod > 0 && startPeriod <= endPeriod;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            // 单期：纯数字或带T的数字
            if (periodStr.endsWith(ADJUST_PERIOD_KEY)) {
                // 移除T后验证是否为有效数字
                String numStr = periodStr.substring(0, periodStr.length() - 1);
                // For example, 9T leaves 9 and passes, while a lone T leaves an empty string that
                // fails to parse.
                try {
                    int period = Integer.parseInt(numStr);
                    return period > 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            } else {
                try {
                    // Without the suffix the text must parse as a positive int; a lowercase t or
                    // any other text fails.
                    int period = Integer.parseInt(periodStr);
                    return period > 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
    }

    private boolean checkMustInput() {
        List<String> checkFieldList = new ArrayList<>(Arrays.asList(MUST_INPUT_FIELDS));
        IDataModel model = this.getModel();
        for (String mustInputField : checkFieldList) {
            Object value = model.getValue(mustInputField);
            // 取值类型的单独校验，看是否在可选列表中
			if (FETCHTYPE.equals(mustInputField)) {
				// The fetch type must also be one of the items the client holds. Each entry of the
				// control's st state is a list whose first element is an item value, and a value
				// not among them is reported the same way as a missing one.
				IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
				Map<String, Object> fetchtypeMap = viewProxy.getControlMetaState(FETCHTYPE);
				List<List<Object>> st = (List) fetchtypeMap.get("st");
				boolean fetchtypeValid = Boolean.FALSE;
				for (List<Object> fetchtypeLst : st) {
					Object fetchtype = fetchtypeLst.get(0);
					if (Objects.nonNull(value) && value.equals(fetchtype)) {
						fetchtypeValid = Boolean.TRUE;
						break;
					}
				}
				if (!fetchtypeValid) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("“%1$s”不能为空。", "AcctFormulaEditPlugin_100",
									"fi-gl-formplugin", new Object[0]),
									model.getDataEntityType().findProperty(mustInputField).getDisplayName()
											.getLocaleValue()));
					return false;
				}
			}
			// Applies to both fields: a null value, or blank text for strings, fails with the
			// field's display name in the message.
			if (Objects.isNull(value) || (value instanceof String && StringUtils.isBlank((String) value))) {

            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%1$s”不能为空。", "AcctFormulaEditPlugin_100", "fi-gl-formplugin", new Object[0]),
                            model.getDataEntityType().findProperty(mustInputField).getDisplayName().getLocaleValue()));
            return false;
        }
        }
        return true;
    }

    /**
     * 获取控件值
     */
    private String getFieldValueByType(IDataEntityProperty property) {
        // A null value still yields a quoted empty string, so every parameter keeps its position
        // in the output.
        Object fieldValue = this.getModel().getValue(property.getName());
        if (Objects.isNull(fieldValue)) {
            return escapeValue("");
        }
        // Basedata is written by its number and integers are written bare; combos and all other
        // types become quoted text.
        if (property instanceof BasedataProp) {
            DynamicObject dyObj = (DynamicObject) fieldValue;
            return escapeValue(dyObj.getString(NUMBER));
        } else if (property instanceof ComboProp) {
            return escapeValue(String.valueOf(fieldValue));
        } else if (property instanceof IntegerProp) {
            return String.valueOf(fieldValue);
        }
        return escapeValue(String.valueOf(fieldValue));
    }

    private String escapeValue(String value) {
        // Quoting lets AcctFormulaParser read the value back as one parameter even when it holds
        // commas, since commas between quotes do not split.
        return "\"" + value + "\"";
    }

    /**
     * 回显公式配置参数
     */
    private void showFormula() {
        String formulaNumber = this.getFormulaNumber();
        // Without a formula number there is no parameter list to map, so the fields are left as
        // created.
        if (Objects.isNull(formulaNumber)) {
            return;
        }

        // The incoming text may be null; the parser then returns an empty map and no field is set.
        String formulaStr = (String) this.getView().getFormShowParameter().getCustomParam(FORMULA);
        AcctFormulaParser parse = new AcctFormulaParser(formulaNumber);
        Map<String, String> fieldValues = parse.explainFormulaValue(formulaStr);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        fieldValues.forEach((fieldKey, value) -> {
            IDataEntityProperty property = properties.get(fieldKey);
            // Empty values are skipped, so a parameter written as "" leaves its field untouched.
            if (StringUtils.isNotEmpty(value)) {
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    // Basedata values are numbers, possibly comma-separated, and are turned into
                    // primary keys. Only the first key returned is set, so 1001,1002 can find two
                    // records but assigns one.
                    List<Object> baseDataIds = this.getBaseDataIds(value, baseEntityId);
                    if (baseDataIds.size() > 0) {
                        this.getModel().setValue(property.getName(), baseDataIds.get(0));
                    }
                } else {
                    this.getModel().setValue(property.getName(), value);
                }
            }
        });
    }

    private List<Object> getBaseDataIds(String paramValue, String baseEntityId) {
        // Looks up the ids of all records in the given entity whose number is any of the
        // comma-separated values.
        return QueryServiceHelper.queryPrimaryKeys(baseEntityId, new QFilter[] { new QFilter(NUMBER, "in", paramValue.split(",")) }, null, -1);
    }

    private String getFormulaNumber() {
        // The formula number comes from the accttype custom parameter; null means the dialog was
        // opened without one.
        return (String) this.getView().getFormShowParameter().getCustomParam("accttype");
    }
}
