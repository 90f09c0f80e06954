/*
 * Runs the balance recalculation off the UI thread for one org and book type. run picks the period
 * ids, then calls calculate once for the balance log and once for the cash-flow log, each pass
 * under its own lock. Progress goes into the form view's page cache, 0–50 for the first pass and
 * 50–100 for the second, where the form's progress listener reads it. A run that throws marks
 * the cache as failed instead.
 */
package kd.fi.gl.formplugin.accountbook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.AcctBalanceCalculator;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.balance.IBalanceVoucherService;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.schedule.metrics.MetricCode;
import kd.fi.gl.util.BalanceCheckHelper;

class RecalBalThread implements Runnable {
	private static final String PROGRESS = "progress";
	static final String FAILED = "recal_failed";
	/**
	 * Set by the form: false recalculates only periodId, while true recalculates every period of
	 * periodTypeId from periodId up to the last balance period.
	 */
	boolean recalAll = false;
	long orgId = 0L;
	long bookTypeId = 0L;
	long periodId = 0L;
	long curperiodId = 0L;
	long periodTypeId = 0L;
	IFormView view;
	Log log = LogFactory.getLog("RecalBalThread");
	/**
	 * Held as strings because the page cache stores strings. Fifty is both the halfway mark and
	 * the span each pass covers.
	 */
	String fifty = "50";
	String hundred = "100";

	public RecalBalThread(long orgId, long bookTypeId, long periodId, long periodTypeId, long curperiodId, IFormView view, boolean recalAll) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.periodId = periodId;
		this.periodTypeId = periodTypeId;
		this.curperiodId = curperiodId;
		this.view = view;
		this.recalAll = recalAll;
	}

	public void run() {
		try {
			if (recalAll) {
				// The upper bound comes from BalanceCheckHelper using the current period. Periods
				// are then selected by id range and type and sorted by id, so they are
				// recalculated in ascending order.
				long endperiodid = BalanceCheckHelper.getMaxBalPeriodId(this.orgId, this.bookTypeId, this.curperiodId);
				QFilter ftypeId = new QFilter("periodtype", "=", periodTypeId);
				QFilter fid1 = new QFilter("id", ">=", this.periodId);
				QFilter fid2 = new QFilter("id", "<=", endperiodid);
				DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id",
						new QFilter[]{ fid1, fid2, ftypeId }, "id");
				if (!col.isEmpty()) {
					List<Long> ids = (List<Long>)col.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
					calculateInLock(orgId,bookTypeId, ids, "gl_balance_log");
					view.getPageCache().put( PROGRESS,fifty);
					calculateInLock(orgId,bookTypeId, ids, "gl_cashflow_log");
					this.view.getPageCache().put(PROGRESS, hundred);
				} else {
					this.view.getPageCache().put(PROGRESS, hundred);
				}
			} else {

				List<Long> ids = new ArrayList(1);
				ids.add(this.periodId);
				this.calculateInLock(orgId, bookTypeId, ids, "gl_balance_log");
				view.getPageCache().put( PROGRESS,fifty);
				this.calculateInLock(orgId,bookTypeId, ids, "gl_cashflow_log");
				view.getPageCache().put( PROGRESS,hundred);
			}

		} catch (Exception ex) {
			// The form's progress listener stops the bar as failed when it finds this key.
			view.getPageCache().put(FAILED, "true");
			this.log.error(ex);
		}

	}

	/**
	 * Runs calculate and fails when its lock was not acquired, so the run ends as failed with no end
	 * log.
	 */
	private void calculateInLock(long orgId, long bookTypeId, List<Long> periodIds, String tableName) {
		if (!calculate(orgId, bookTypeId, periodIds, tableName)) {
			throw new IllegalStateException("Calculation lock not acquired: " + tableName);
		}
	}

	/**
	 * Returns Lock.tryLock's result for this org, book type and lock key; the body runs inside
	 * that lock.
	 */
	private boolean calculate(long orgId, long bookTypeId, List<Long> periodIds, String tableName) {
		GLBizMetricsServiceHelper.bizMetrics("balancerecalculate_count", new Date(),
				Collections.singletonMap(MetricCode.BALANCE_RECALCULATION_COUNT.getCode(),"1"),10D);
		// The balance and cash-flow passes take different lock keys.
		LockKey lockKey = "gl_balance_log".equals(tableName) ? LockKey.BalanceCal : LockKey.CashflowCal;
		return Lock.tryLock( orgId, bookTypeId, lockKey,  () -> {
			try {
				IBalanceVoucherService service = (IBalanceVoucherService)GLServiceFactory
						.getService(IBalanceVoucherService.class);
				// Marks the book as calculating with MAX_PERIOD; the finally block resets the
				// marker to 0 however the pass ends.
				service.setCalculatingInfo(orgId, bookTypeId, PeriodUtil.MAX_PERIOD);

					ICalculator calculator = "gl_balance_log".equals(tableName)
							? CalculatorFactory.createBalanceCalculator()
							: CalculatorFactory.createCashflowCalculator();
					AcctBalanceCalculator acctCalculator = new AcctBalanceCalculator();

					int cnt;
					// Each call runs in a fresh transaction, and the loop repeats until calculate
					// returns 0, before any period is recalculated.
					do {
						try(TXHandle txh = TX.requiresNew()) {
							cnt = calculator.calculate(orgId, bookTypeId);
						}
					} while(cnt > 0);

					if (!periodIds.isEmpty()) {
						BigDecimal total = new BigDecimal(periodIds.size());
						// The cash-flow pass starts its span at 50 so its percentages follow the
						// balance pass.
						BigDecimal init = "gl_balance_log".equals(tableName) ? BigDecimal.ZERO : new BigDecimal(fifty);
						int index = 1;

						for(long periodId : periodIds) {
							// Each period commits in its own transaction. A failure rolls back
							// only that period and rethrows, which ends the loop while earlier
							// periods stay committed.
							try(TXHandle txh = TX.requiresNew()) {
								try {
									calculator.reCalculate(orgId, bookTypeId, periodId);
									if ("gl_balance_log".equals(tableName)) {
										acctCalculator.reCalculateAcct(orgId, bookTypeId, periodId);
									}

									// progress of this table is mapped onto a 50-point span starting at init
									BigDecimal percent = new BigDecimal(index).divide(total, 2, RoundingMode.HALF_UP);
									// With 3 periods, index 1 gives 1/3 = 0.33, and 0.33 × 50 =
									// 16.50 rounds to 17. In the cash-flow pass, the last period
									// gives 1.00 × 50 + 50 = 100.
									percent = percent.multiply(new BigDecimal(fifty)).setScale(0, RoundingMode.HALF_UP).add(init);
									view.getPageCache().put(PROGRESS, percent.toPlainString());
									index++;
								} catch (Exception ex) {
									txh.markRollback();
									throw ex;
								}
							}
						}
					}
				} finally {
					IBalanceVoucherService service = (IBalanceVoucherService)GLServiceFactory
							.getService(IBalanceVoucherService.class);
					service.setCalculatingInfo(orgId, bookTypeId, 0L);
				}
		});

	}
}
