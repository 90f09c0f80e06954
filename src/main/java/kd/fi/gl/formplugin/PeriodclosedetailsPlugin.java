/*
 * Backs a period-close details page: when the form is created it reads a close-state record id
 * from the show parameters and loads the newest matching check-item record. It splits that
 * record's entries into a failed grid and a passed grid, and fills the header labels with the
 * company, elapsed time, counts, period and year. initCheckItemCard stores the book, org and
 * period ids in the page cache, and click later uses them to open follow-up forms for the selected
 * failed row, chosen by its form number. A progress bar keeps refreshing the clock labels. The
 * toolbar close button marks the close-state record with linestate "2", saves it and returns the
 * company key to the parent.
 */
package kd.fi.gl.formplugin;

import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLApp;

/**
 * One instance handles button clicks, toolbar item clicks and progress ticks; registerListener and
 * initialize attach it to those controls.
 */
public class PeriodclosedetailsPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, ProgresssListener{
	/**
	 * Entry grid of failed check items; click acts only on its first selected row.
	 */
	private static final String FAIL_ENTRY_KEY = "entryentity_err";
	/**
	 * Field keys of the failed-grid rows, written by genErrItemCard in the same field order as
	 * addRow.
	 */
	private static final String FAIL_CARD_KEY_MESSAGE_CARD = "message_card";
	private static final String FAIL_CARD_KEY_FORMQUERY_CARD = "formquery_card";
	private static final String FAIL_CARD_KEY_FORMNUMBER_CARD = "formnumber_card";
	
	private static final String BTN_HANDLE = "handlebtn";
	private static final String BTN_DETAILS = "detailsbtn";
	private static final String CUSTOM_PARAMS_KEY_MODEL = "model";
	/**
	 * Page cache keys, filled by initCheckItemCard as String.valueOf of the ids and parsed back in
	 * click.
	 */
	private static final String PAGE_CACHE_ORG_ID = "orgId";
	private static final String PAGE_CACHE_ACCOUNTBOOKS = "accountbooks";
	private static final String PAGE_CACHE_PERIOD = "period";
	/**
	 * Reconciliation result forms are opened with the row's query string passed as the "model"
	 * custom parameter, from either button.
	 */
	private static final String AI_RECONCILIATION_RST_FST = "ai_reconciliation_rst_fst";
	private static final String FMR_RECONCILIATION_RST_FST = "frm_reconciliation_rst_fst";
	
	/**
	 * Starting the bar makes onProgress fire on each tick, so the time and date labels keep
	 * updating while the page is open.
	 */
	public void initialize() {
		super.initialize();
		ProgressBar bar = (ProgressBar) this.getControl("clockprogress");
		bar.addProgressListener(this);// 进度条监听事件
		bar.start();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only handlebtn and detailsbtn have branches in click; any other key passes the row
		// checks and then does nothing.
		this.addClickListeners("buttonap","handlebtn","detailsbtn");
		this.addItemClickListeners("toolbarap");//参数是toolbar值为保留项
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if(!(source instanceof Control)){
			return ;
		}
		Control control = (Control)source;
		String key = control.getKey();
		EntryGrid billList = (EntryGrid) this.getControl(PeriodclosedetailsPlugin.FAIL_ENTRY_KEY);
		int[] selectRows = billList.getEntryState().getSelectedRows();
		// A value of -1 in the first slot also means nothing is selected.
		if(selectRows.length <= 0 || selectRows[0] == -1){
			return;
		}
		DynamicObject dyn = this.getModel().getEntryRowEntity(PeriodclosedetailsPlugin.FAIL_ENTRY_KEY, selectRows[0]);
		if(dyn ==null){
			return ;
		}
		String periodStr = (String)this.getPageCache().get(PeriodclosedetailsPlugin.PAGE_CACHE_PERIOD);
		// The period falls back to 0 when none was cached, for example when initCheckItemCard
		// stopped before reaching its cache writes.
		Long periodId = StringUtils.isBlank(periodStr) ? 0l : Long.parseLong(periodStr);
		String formNumber = dyn.getString(PeriodclosedetailsPlugin.FAIL_CARD_KEY_FORMNUMBER_CARD);
		String queryContitions = dyn.getString(PeriodclosedetailsPlugin.FAIL_CARD_KEY_FORMQUERY_CARD);
		// The handle button picks a target by form number: voucher breakpoint, reconciliation
		// forms, voucher list, or a generic jump for anything else.
		if(key.equals(PeriodclosedetailsPlugin.BTN_HANDLE)){
			if("gl_voucherbreakpoint".equals(formNumber)){
				String bookStr = (String)this.getPageCache().get(PeriodclosedetailsPlugin.PAGE_CACHE_ACCOUNTBOOKS);
				String orgStr = (String)this.getPageCache().get(PeriodclosedetailsPlugin.PAGE_CACHE_ORG_ID);
				// The breakpoint form opens only when both the book and org ids were cached;
				// otherwise the click is silently ignored.
				if(StringUtils.isNotBlank(bookStr) && StringUtils.isNotBlank(orgStr)){
					ClosePeriodUtils.createVoucherBreakPoingOnCloseDetail(Long.valueOf(bookStr), Long.valueOf(orgStr), periodId, this.getView());
				}
			} else if(PeriodclosedetailsPlugin.AI_RECONCILIATION_RST_FST.equals(formNumber)
					|| PeriodclosedetailsPlugin.FMR_RECONCILIATION_RST_FST.equals(formNumber)){
				Map<String, Object> customParams = new HashMap<String, Object>(1);
				customParams.put(PeriodclosedetailsPlugin.CUSTOM_PARAMS_KEY_MODEL, queryContitions);
				ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, this.getView());
			}else if("gl_voucher".equals(formNumber)){
				QFilter filter = null;
				try {
					// For voucher rows the stored query is a serialized QFilter; any parse failure
					// is rethrown as a GLException with a localized message.
					filter = QFilter.fromSerializedString(queryContitions);
				}catch (Exception e) {
					throw new GLException(GLErrorCode.common, 
							ResManager.loadKDString("跳转凭证列表的过滤条件不存在。","PeriodclosedetailsPlugin_0","fi-gl-formplugin"));
				}
				ClosePeriodUtils.createVoucherListOnCloseDetail(filter, periodId, this.getView());
			} else {
				// Unknown form numbers receive the raw query string unparsed.
				ClosePeriodUtils.createJumpInterfaceOnCloseDetail(formNumber, queryContitions, this.getView());
			}
		} else if(key.equals(PeriodclosedetailsPlugin.BTN_DETAILS)){
			if(PeriodclosedetailsPlugin.AI_RECONCILIATION_RST_FST.equals(formNumber)
				||PeriodclosedetailsPlugin.FMR_RECONCILIATION_RST_FST.equals(formNumber)){
				Map<String, Object> customParams = new HashMap<String, Object>(1);
				customParams.put(PeriodclosedetailsPlugin.CUSTOM_PARAMS_KEY_MODEL, queryContitions);
				ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, this.getView());
			}else{
				this.getView().showMessage(dyn.getString(PeriodclosedetailsPlugin.FAIL_CARD_KEY_MESSAGE_CARD));
			}
		}

	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if("periodclosebtn".equals(itemKey)){
			// Relies on accountId having been cached by initCheckItemCard; afterCreateNewData
			// hides this button whenever that step returned no period.
			String accountId = (String)this.getPageCache().get("accountId");
			QFilter filter = new QFilter("id", "=",Long.valueOf(accountId));
			QFilter[] filters = { filter };
			DynamicObject[] accountingentityColl = BusinessDataServiceHelper.load(
					"gl_closestate", 
					"id, company, thisclosetime, linestate,entryentity.checkitem, entryentity.checkstate, entryentity.formquery, entryentity.formnumber, entryentity.message, entryentity.menuid",
					filters);
			if(accountingentityColl != null && accountingentityColl.length > 0){
				// linestate "2" is saved, and the parent then receives the company primary key;
				// the view closes even when no record matched.
				accountingentityColl[0].set("linestate", "2");
				SaveServiceHelper.save(accountingentityColl);
				//返回数据给结账主页面
				this.getView().returnDataToParent(accountingentityColl[0].getDynamicObject("company").getPkValue());
			} 
			this.getView().close();
		}
	}
	
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		// Fills the clock labels before any data exists, so they are not blank until the first
		// progress tick.
		this.setCurDate();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);	
		// initCheckItemCard returns 0 when no accountId was passed and null when the close-state
		// or check-item data is missing; both cases hide the close button and show a retry
		// notification.
		Long period = initCheckItemCard();
		if(period == null || period.longValue() ==0){
			//找不到对应的结账期间的时候不显示按钮
			this.getView().setVisible(false, new String[]{"periodclosebtn"});
			this.getView().showErrorNotification(ResManager.loadKDString("结账操作未执行完成，请稍后再试。", "PeriodclosedetailsPlugin_9",
					GLApp.instance.formpluginModule()));
			return;
		}
		this.setCurPeriod(period);
		// 空提示信息
		int rowcount_err = this.getModel().getEntryRowCount(PeriodclosedetailsPlugin.FAIL_ENTRY_KEY);
		int rowcount_suc = this.getModel().getEntryRowCount("entryentity_suc");
		if(rowcount_err == 0){
			this.getView().setVisible(true, new String[]{"default_mid"});
			this.getView().setVisible(false, new String[]{"errcheckflex"});
		}
		if(rowcount_suc == 0){
			this.getView().setVisible(true, new String[]{"default_but"});
			this.getView().setVisible(false, new String[]{"succheckflex"});
		}
		// Any checkItems custom parameter hides the close button, even when the checks loaded
		// normally.
		if(this.getView().getFormShowParameter().getCustomParam("checkItems")!=null){
			this.getView().setVisible(false, new String[]{"periodclosebtn"});
		}
	}
	
	/**
	 * Wraps the list overload for one id and returns an empty map when the list is empty; because
	 * that overload always returns an empty list, callers' icon lookups get null.
	 */
	private Map<String,String> getMenuInfo(String menuId){
		List<String> menuIDList = new ArrayList<String>(1);
		menuIDList.add(menuId);
		List<Map<String, String>> list = getMenuInfo(menuIDList);
		return list.isEmpty() ? new HashMap<String,String>() : list.get(0);
	}
	
	//不加载菜单信息，始终返回空列表
	private List<Map<String, String>> getMenuInfo(List<String> menuIdList){
		List<Map<String, String>> menuInfoList = new ArrayList<Map<String, String>>(menuIdList.size());
		return menuInfoList;
	}
	
	//设置当期期间
	private void setCurPeriod(Long period){
		QFilter filter = new QFilter("id", "=", period);
		QFilter[] filters = {filter};
		DynamicObjectCollection periodColl = QueryServiceHelper.query(
				"bd_period",
				"id,begindate,enddate,periodyear,periodnumber",
				filters);
		int periodyear = (int) periodColl.get(0).get("periodyear");
		int periodnumber = (int) periodColl.get(0).get("periodnumber");
		// 为期间和年度控件赋值
		Label periodLabe = this.getControl("periodlabe");
		Label yearLabe = this.getControl("yearlabe");
		periodLabe.setText(String.format(ResManager.loadKDString("%s期", "PeriodclosedetailsPlugin_1", 
				"fi-gl-formplugin"),"" + periodnumber));
		yearLabe.setText(String.format(ResManager.loadKDString("%s年", "PeriodclosedetailsPlugin_2", 
				"fi-gl-formplugin"),"" + periodyear));
	}
	
	/**
	 * Full weekday name ("EEEE"); the locale is China for zh_CN, Taiwan for zh_TW and US
	 * otherwise, so the default gives names such as "Monday".
	 */
	public String getWeek(Date date) {
		Lang lang = RequestContext.get().getLang();
		Locale locale = Locale.US;
		if (Lang.zh_CN.equals(lang)) {
			locale = Locale.CHINA;
		} else if (Lang.zh_TW.equals(lang)) {
			locale = Locale.TAIWAN;
		}
		return new SimpleDateFormat("EEEE",locale).format(date);
	}

	/**
	 * Reads day first, then month, then a four-digit year; parsing with a ParsePosition makes bad
	 * input return null instead of throwing.
	 */
	public Date strToDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}
	
	/**
	 * Each progress tick re-reads the current time, so the clock labels track the wall clock.
	 */
	public void onProgress(ProgressEvent evt) {
		this.setCurDate();
	}

	//设置日期
	private void setCurDate(){
		Date date = new Date();
		Long userID = Long.valueOf(RequestContext.get().getUserId());
		FormatObject formatObject = InteServiceHelper.getUserFormat(userID);// 获取当前用户的格式设置
		Format formatter2 = FormatFactory.get(FormatTypes.Date).getFormat(formatObject);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String hms = formatter.format(date);
		String hms2 = formatter2.format(date);
		String day = getWeek(date);
		Label timeLabe = this.getControl("timelabe");
		Label dateLabe = this.getControl("datelabe");
		timeLabe.setText(hms);
		dateLabe.setText(hms2 + "  " + day);
	}
	
	//初始化卡片内容
	private Long initCheckItemCard() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> map = parameter.getCustomParams();
		Object obj = map.get("accountId");
		
		if(obj == null){
			return 0l;
		}
		
		// 缓存结账状态id，供结账按钮使用
		this.getPageCache().put("accountId", String.valueOf(obj));
		
		QFilter filter = new QFilter("id", "=", Long.parseLong(obj.toString()));
		DynamicObjectCollection closestateColl = QueryServiceHelper.query(
				"gl_closestate", 
				"id, company, subsysformnum, accountbooks, period, thisclosetime",
				filter.toArray());
		if(closestateColl.size() == 0 ){
			return null;
		}
		
		Long companyid = closestateColl.get(0).getLong("company");
		Long period = closestateColl.get(0).getLong("period");
		// Check items must match the close state's company, period and sub-system form number with
		// optype "1"; the book filter is added only for a non-zero book id.
		List<QFilter> clitemFilter = new ArrayList<QFilter>(4);
		clitemFilter.add(new QFilter("company", "=", companyid));
		clitemFilter.add(new QFilter("period", "=", period));
		clitemFilter.add(new QFilter("optype", "=", "1"));
		Long accountBooksId = closestateColl.get(0).getLong("accountbooks");
		if(accountBooksId != null && 0 != accountBooksId) {
			clitemFilter.add(new QFilter("accountbooks", "=", String.valueOf(accountBooksId)));
		}
		clitemFilter.add(new QFilter("subsysformnum","=", closestateColl.get(0).getString("subsysformnum")));
		// Sorting by starttime descending makes element 0 the newest check run; only that run's
		// entries are shown.
		DynamicObject[] checkItemArr = BusinessDataServiceHelper.load(
				"bd_closecheckitem", 
				"entryentity.checkitem,entryentity.menuid,entryentity.checkstate,entryentity.message,entryentity.formquery,entryentity.formnumber",
				clitemFilter.toArray(new QFilter[0]),"starttime desc");
		if(checkItemArr == null || checkItemArr.length == 0){
			return null;
		}
		DynamicObjectCollection checkItemColl = checkItemArr[0].getDynamicObjectCollection("entryentity");
		if(checkItemColl.size() == 0){
			return null;
		}
		// A curperiod parameter replaces the period used for the labels and the cache, but the
		// check-item filter above has already used the close-state period.
		Object curPeriod = this.getView().getFormShowParameter().getCustomParam("curperiod");
		if(StringUtils.isNotBlank(curPeriod)){
			period = Long.parseLong(curPeriod.toString());
		}
		this.getPageCache().put(PeriodclosedetailsPlugin.PAGE_CACHE_ACCOUNTBOOKS, String.valueOf(accountBooksId));
		this.getPageCache().put(PeriodclosedetailsPlugin.PAGE_CACHE_ORG_ID, String.valueOf(companyid));
		this.getPageCache().put(PeriodclosedetailsPlugin.PAGE_CACHE_PERIOD, String.valueOf(period));
		QFilter comFilter = new QFilter("id", "=", companyid);
		QFilter[] comFilters = {comFilter};
		DynamicObject companyObj = QueryServiceHelper.queryOne("bos_org", "id, name", comFilters);
		String companyName = companyObj.getString("name");
		Long thisclosetime = closestateColl.get(0).getLong("thisclosetime");
		// thisclosetime is treated as a duration in milliseconds and shown as hh:mm:ss.
		String time = converLongTimeToStr(thisclosetime);
		int itemNum = checkItemColl.size();
		int errNum = 0, sucNum = 0;
		for(int i = 0; i < checkItemColl.size(); i++){
			DynamicObject checkItemObj = checkItemColl.get(i);
			String checkstate = checkItemObj.getString("checkstate");
			// State "0" goes to the failed grid and "1" to the passed grid; any other state is
			// counted only in the total. Example: 5 entries with two "0", two "1" and one other
			// show 5 checked, 2 with problems, 2 without.
			if("0".equals(checkstate)){
				genErrItemCard(checkItemObj);
				errNum++ ;
			} else if ("1".equals(checkstate)){
				genSucItemCard(checkItemObj);
				sucNum++ ;
			} 
		}
		setLabe(companyName, time, itemNum + "", errNum + "", sucNum + "");
		
		return period;
	}

	//生成检查不通过实体
	private void genErrItemCard(DynamicObject closestateObj){
		String checkname = closestateObj.getString("checkitem");
		String formquery = closestateObj.getString("formquery");
		String formnumber = closestateObj.getString("formnumber");
		String message = closestateObj.getString("message");
		String menuid = closestateObj.getString("menuid");
		Map<String, String> map = getMenuInfo(menuid);
		String url = map.get("icon");
		String url3 = map.get("picon");
		if(kd.bos.util.StringUtils.isEmpty(url)){
			url = url3;
		}
		String rootUrl = UrlService.getDomainContextUrl();
		// A trailing slash on the root is dropped so that menu ids with or without a leading slash
		// both join with exactly one slash: root "R/" and menu id "m" or "/m" both give "R/m".
		if(rootUrl.endsWith("/")){
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
		if(menuid.startsWith("/")){
			menuid = rootUrl + menuid;
		} else {
			menuid = rootUrl + "/" + menuid;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The row is created between beginInit and endInit, and updateView then refreshes the grid
        // on the page.
        model.beginInit();
        // The fields added here must stay in the same order as the values passed to addRow.
        final TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("checkname_err", new Object[0]);
        vs.addField("formquery_card", new Object[0]);
        vs.addField("formnumber_card", new Object[0]);
        vs.addField("message_card", new Object[0]);
        vs.addField("icon_err", new Object[0]);
        vs.addRow(new Object[] { checkname, formquery, formnumber, message, menuid });
        model.batchCreateNewEntryRow("entryentity_err", vs);
        model.endInit();
        this.getView().updateView("entryentity_err");
	}
	
	//生成检查通过实体
	private void genSucItemCard(DynamicObject closestateObj){
		String checkname = closestateObj.getString("checkitem");
		String menuid = closestateObj.getString("menuid");
		Map<String, String> map = getMenuInfo(menuid);
		String url = map.get("icon");
		String url3 = map.get("picon");
		if(kd.bos.util.StringUtils.isEmpty(url)){
			url = url3;
		}
		String rootUrl = UrlService.getDomainContextUrl();
		if(rootUrl.endsWith("/")){
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
		if(menuid.startsWith("/")){
			menuid = rootUrl + menuid;
		} else {
			menuid = rootUrl + "/" + menuid;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        final TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("checkname_suc", new Object[0]);
        vs.addField("icon_suc", new Object[0]);
        vs.addRow(new Object[] { checkname, menuid });
        model.batchCreateNewEntryRow("entryentity_suc", vs);
        model.endInit();
        this.getView().updateView("entryentity_suc");
	}
	
	/*
	 * 从存放检查项点击事件拿出来的字符串转成Map
	 */
	public Map<String, String> mapStringToMap(String str) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			str = str.substring(1, str.length() - 1);
			String[] strs = str.split(",");
			for(String string : strs) {
				String key = string.split("=")[0];
				String value = "";
				try {
					value = string.split("=")[1];
					if("!".equals(value) || "<".equals(value) || ">".equals(value)) {
						value += "=";
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					value = "=";
				}
				map.put(key.trim(), value.trim());
			}
		} catch(Exception e){
			this.getView().showMessage(ResManager.loadKDString("过滤条件有误，打开表单失败。", "PeriodclosedetailsPlugin_3",
					"fi-gl-formplugin"));
		}
		return map;
	}
	
	//设置拉取信息
	private void setLabe(String companyName, String time, String itemNum, String errNum, String sucNum) {
		Label orgindex = this.getControl("orgindex");
		orgindex.setText(companyName);
		Label timeconsuminglabel = this.getControl("timeconsuminglabel");
		timeconsuminglabel.setText(time);
		Label errorlabe = this.getControl("errorlabe");
		errorlabe.setText(String.format(ResManager.loadKDString("共检查%1$s项内容，以下%2$s项有问题",
				 "PeriodclosedetailsPlugin_4", "fi-gl-formplugin"), itemNum, errNum));
		Label suclabe = this.getControl("suclabe");
		suclabe.setText(String.format(ResManager.loadKDString("以下%s项无问题", "PeriodclosedetailsPlugin_7", 
				"fi-gl-formplugin"), sucNum));
	}
	
    /**
     * Splits milliseconds into hours, minutes and seconds, padding each part to two digits.
     * Example: 3723000 gives 1 hour, 123000 ms left gives 2 minutes, and 3000 ms left gives 3
     * seconds, so the result is "01:02:03". Hours do not wrap at 24 and can exceed two digits.
     */
    public static String converLongTimeToStr(long time) {  
        int ss = 1000;
        int mi = ss * 60;
        int hh = mi * 60;

        long hour = (time) / hh;
        long minute = (time - hour * hh) / mi;
        long second = (time - hour * hh - minute * mi) / ss;
        String strHour = hour < 10 ? ("0" + hour) : ("" + hour);
        String strMinute = minute < 10 ? ("0" + minute) : ("" + minute);
        String strSecond = second < 10 ? ("0" + second) : ("" + second);
        return strHour + ":" + strMinute + ":" + strSecond;
    }
}
