/*
 * Drives a form that recalculates general-ledger balances for one account book, either for a
 * single period or for a period and every later one. A button click writes a start log entry,
 * hands a RecalBalThread to GLThreadService and starts the progress bar. The thread stores
 * percentages in the view's page cache under "progress", and onProgress polls that key to move the
 * bar and the label. When the value reaches 100, onProgress writes the end log entry and stops the
 * bar; when the thread marks the run as failed, it stops the bar as failed. The "clearlock"
 * button resets the book's calculating marker directly.
 */
package kd.fi.gl.formplugin.accountbook;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.balance.IBalanceVoucherService;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.AppLogHelper;

/**
 * Registered as its own progress bar's listener, so the framework calls onProgress repeatedly
 * while the bar is started.
 */
public class BalanceRecalculateFormPlugin extends AbstractFormPlugin implements ProgresssListener {
	private static final String PROGRESS = "progress";
	/**
	 * Percent shown as soon as a run starts, and whenever the worker thread has not yet written
	 * any progress.
	 */
	private static final int INIT_PROGRESS = 5;
	private static final String PROGRESSBARAP = "progressbarap";



	public void registerListener(EventObject event) {
		super.registerListener(event);
		this.addClickListeners(new String[]{"recal", "recalall", "clearlock" });
		BasedataEdit startperiod = (BasedataEdit)this.getControl("period");
		// Before the period picker opens, the list is narrowed to periods of the book's period
		// type whose id is not below the book's start period.
		startperiod.addBeforeF7SelectListener(f7Event -> {
			ListShowParameter show = (ListShowParameter)f7Event.getFormShowParameter();
			long periodType = (long)getModel().getValue("periodtype_id");
			long startPeriod = (long)getModel().getValue("startperiod_id");
			QFilter ftypeId = new QFilter("periodtype", "=", periodType);
			QFilter fid2 = new QFilter("id", ">=", startPeriod);
			show.getListFilterParameter().getQFilters().add(fid2.and(ftypeId));
		});
		ProgressBar bar = (ProgressBar)this.getControl(PROGRESSBARAP);
		bar.addProgressListener( this);
	}


	@Override
	public void afterCreateNewData(EventObject args){
		// The caller passes account book ids as "bookid" and only the first one is used; an absent
		// or empty list leaves the form unfilled.
		Object ids = getView().getFormShowParameter().getCustomParam("bookid");
		if (ids != null){
			List<Long> list = (List<Long>)ids;
			if (list.isEmpty()) {
				return;
			}
			long id = list.get(0);
			QFilter filter = new QFilter("id","=",id);
			// The book row supplies every default. The editable "period" starts at the book's
			// start period, while "startperiod" and "curperiod" feed the picker filter and the
			// "recalall" bound.
			DynamicObject book = QueryServiceHelper.queryOne( "gl_accountbook","org,bookstype,startperiod,curperiod,periodtype",new QFilter[]{filter});
			IDataModel model = getModel();
			model.setValue("org",book.getLong("org"));
			model.setValue("booktype",book.getLong( "bookstype"));
			model.setValue("period",book.getLong("startperiod"));
			model.setValue("startperiod",book.getLong("startperiod"));
			model.setValue("curperiod",book.getLong( "curperiod"));
			model.setValue("periodtype",book.getLong( "periodtype"));

		}
	}


	public void click(EventObject event) {
		super.click(event);
		Control control = (Control)event.getSource();
		String key = control.getKey();
		// These values are read for every button, including "clearlock", so org, book type and
		// period must be filled before any click.
		long orgId = (long)getModel().getValue("org_id");
		long bookTypeId = (long)getModel().getValue("booktype_id");
		long periodId = (long)getModel().getValue("period_id");
		// Kept in the page cache so onProgress can write the matching "_end" entry once the
		// asynchronous run finishes.
		getPageCache().put("operation_key", key);
		if (key.equals("recal")) {
			getPageCache().remove(PROGRESS);
			getPageCache().remove(RecalBalThread.FAILED);
			writeOperationLog(key + "_start", orgId, bookTypeId, periodId);
			// For a single period, periodType and curperiodId are passed as 0 because the thread
			// reads them only when recalAll is true.
			GLThreadService.ayncCallBalance("BalanceRecalculate",
					new RecalBalThread(orgId, bookTypeId, periodId, 0L, 0L, this.getView(), false));
			ProgressBar bar = (ProgressBar)this.getControl(PROGRESSBARAP);
			bar.setPercent(INIT_PROGRESS);
			bar.start();
			setLabel( INIT_PROGRESS);
		} else if (key.equals("recalall")) {
			long periodType = (long)getModel().getValue("periodtype_id");
			long curperiodId = (long)getModel().getValue("curperiod_id");
			getPageCache().remove(PROGRESS);
			getPageCache().remove(RecalBalThread.FAILED);
			// curperiodId is logged and given to the thread, which uses it to find the last period
			// that has balances.
			writeOperationLog(key + "_start", orgId, bookTypeId, periodId, curperiodId);
			GLThreadService.ayncCallBalance("BalanceRecalculate",
					new RecalBalThread(orgId, bookTypeId, periodId, periodType, curperiodId,  this.getView(), true));
			ProgressBar bar = (ProgressBar)this.getControl(PROGRESSBARAP);
			bar.setPercent(INIT_PROGRESS);
			bar.start();
			setLabel(INIT_PROGRESS);
		} else if (key.equals("clearlock")) {
			IBalanceVoucherService service = (IBalanceVoucherService) GLServiceFactory.getService(IBalanceVoucherService.class);
			// Writing 0 clears the calculating marker, the same value RecalBalThread writes in its
			// finally block. This releases a book left marked by a run that did not finish.
			service.setCalculatingInfo(orgId, bookTypeId, 0L);
			getView().showSuccessNotification("clear success. ");
		}
	}

	private void setLabel(int percent){
		Label label =  (Label)this.getControl("labelap");
		// For example, 13 renders as "calculating... 13 %".
		label.setText(String.format("calculating... %s ",percent ) +"%");
	}
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Reads the value the worker thread last stored; before its first write the bar shows 5.
		int percent = getPageCache().get("progress") == null ? INIT_PROGRESS : Integer.parseInt(getPageCache().get("progress"));
		progressEvent.setProgress( percent);
		if (getPageCache().get(RecalBalThread.FAILED) != null) {
			Label label =  (Label)this.getControl("labelap");
			label.setText("calculate failed");
			ProgressBar bar = (ProgressBar)this.getControl(PROGRESSBARAP);
			bar.stop();
			return;
		}
		setLabel( percent);
		// The thread writes exactly "100" as its last step, so this branch runs after both passes
		// end, or at once when no periods matched.
		if (percent >= 100){
			writeOperationLog( getPageCache().get("operation_key") + "_end");
			Label label =  (Label)this.getControl("labelap");
			label.setText("calculate complete");
			ProgressBar bar = (ProgressBar)this.getControl(PROGRESSBARAP);
			bar.setPercent( percent);
			bar.stop();
		}
	}

	/**
	 * Builds one batch log entry on the account book. Start entries pass their ids, which are
	 * joined as keywords such as "1 | 2 | 3". End entries pass none, so the ids are reloaded from
	 * the model and the description also names the org.
	 */
	private void writeOperationLog(String opKey, long... filters){
		IDataModel model = getModel();
		List<String> collected = Arrays.stream(filters)
				.mapToObj(String::valueOf) // 将每个 long 转换为 String
				.collect(Collectors.toList());
		String opKeyWord =  String.join(" | ", collected);
		MultiLangEnumBridge opDescBridge;
		String[] descParams;
		if (filters != null && filters.length != 0){
			opDescBridge = new MultiLangEnumBridge("余额重算成功。重算条件：%1$s。", "BalanceRecalculateFormPlugin_5", "fi-gl-formplugin");
			descParams = new String[]{opKeyWord};
		}
		else {
			filters = new long[4];
			filters[0] =  (long)model.getValue("org_id");
			filters[1] =  (long)model.getValue("booktype_id");
			filters[2] =  (long)model.getValue("period_id");
			// Slot 3 holds the current period only for "recalall" and otherwise stays 0.
			if (opKey.startsWith("recalall")){
				filters[3] =  (long)model.getValue("curperiod_id");
			}
			opKeyWord = Arrays.stream(filters).mapToObj(String::valueOf).collect(Collectors.joining(" | "));
			opDescBridge = new MultiLangEnumBridge("组织【%1$s】余额重算成功。重算条件：【%2$s】。", "BalanceRecalculateFormPlugin_0", "fi-gl-formplugin");
			descParams = new String[]{ ((DynamicObject)model.getValue("org")).getString("name"), opKeyWord};
		}
		// The org id is always the first value, matching the order click passes them.
		Long orgId = filters[0];

		MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge();;
		// Maps the operation key to a localized operation name. "recalall_start" is logged under
		// key "recal_start", and an unmatched key keeps the empty bridge.
		if (opKey.equals("recal_start")) {
			opKey = "recal_start";
			opNameBridge = new MultiLangEnumBridge("重算开始。", "BalanceRecalculateFormPlugin_1", "fi-gl-formplugin");
		}
		else if (opKey.equals("recalall_start")){
			opKey = "recal_start";
			opNameBridge = new MultiLangEnumBridge("重算期间及后期开始。", "BalanceRecalculateFormPlugin_2", "fi-gl-formplugin");
		}
		else if (opKey.equals("recal_end")){
			opKey = "recal_end";
			opNameBridge = new MultiLangEnumBridge("重算结束。", "BalanceRecalculateFormPlugin_3", "fi-gl-formplugin");
		}
		else if (opKey.equals("recalall_end")){
			opKey = "recalall_end";
			opNameBridge = new MultiLangEnumBridge("重算期间及后期结束。", "BalanceRecalculateFormPlugin_4", "fi-gl-formplugin");
		}
		AppLogHelper.addBatchLog( orgId,"gl_accountbook",opKeyWord, opKey, opNameBridge, opDescBridge, descParams);
	}
}
