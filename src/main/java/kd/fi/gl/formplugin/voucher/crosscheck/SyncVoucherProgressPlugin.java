/*
 * Runs a voucher sync in a background thread while this dialog polls for progress, and closes the
 * dialog when the work is done. afterBindData starts the bar and reads the action, org id and
 * voucher map from the show parameters. It then hands the map to a one-shot pool task, which
 * processes it in batches of up to 1000. Each batch either writes bill numbers to the paired
 * tenant or syncs bill status. The worker and the UI share state only through the page cache: the
 * worker writes progress, handlecount, completed and failed, the back-end button writes progress and
 * completed, and onProgress reads them to refresh or close the view.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import com.google.common.collect.ImmutableMap;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.voucher.multenant.MulTenantVoucherUtil;

/**
 * @Description 同步单据状态进度条
 */
public class SyncVoucherProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(SyncVoucherProgressPlugin.class.getName());
    /**
     * 中止
     */
    private static final String KEY_BTNABORT = "btnabort";
    /**
     * 转入后台
     */
    private static final String KEY_BTNBACKEND = "btnbackend";
    /**
     * 进度条
     */
    public static final String KEY_PROGRESSBAR = "progressbar";
    /**
     * Page-cache key for the polling session's id; it stays blank until the first onProgress call
     * stores one.
     */
    private static final String TASKID = "taskid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给页面控件绑定事件
        this.addClickListeners(new String[]{KEY_BTNABORT, KEY_BTNBACKEND});
        ProgressBar bar = this.getView().getControl("progressbar");
        bar.addProgressListener(this);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case KEY_BTNABORT:
                // 中途废除
                this.getView().getPageCache().put("isAbort", "true");
                break;
            case KEY_BTNBACKEND:
                // 转入后台：设置100%表示进度完成
                this.getView().getPageCache().put("progress", "100");
                this.getView().getPageCache().put("completed", "true");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        ProgressBar bar = this.getView().getControl("progressbar");
        // The bar starts before the null check below, so polling runs even with no vouchers; the
        // second tick then finds no progress value and closes the dialog.
        bar.start();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String action = (String) customParams.get("actionId");
        // String.valueOf turns a missing orgId into "null", which makes parseLong throw.
        Long orgId = Long.parseLong(String.valueOf(customParams.get("orgId")));
        Map<Long, Map<String, Object>> updateVoucherInfoMap = (Map<Long, Map<String, Object>>) customParams.get("voucherInfos");

        if (DebugTrace.enable()) {
            log.info("SyncVoucherProgressPlugin.afterBindData: updateVoucherInfoMap:{}", updateVoucherInfoMap);
        }

        if (Objects.isNull(updateVoucherInfoMap)) {
            return;
        }

        // The size is taken before the worker removes entries, so it stays the fixed denominator
        // for percentages; the loop body only runs when there is at least one entry, so it is
        // never zero there.
        int allCount = updateVoucherInfoMap.size();
        Label allcount = getControl("allcount");
        allcount.setText(String.valueOf(allCount));
        this.getPageCache().put("progress", "0");

        // The iterator is created here and consumed in the worker; its remove calls empty the
        // caller's map as entries are processed.
        Iterator<Map.Entry<Long, Map<String, Object>>> iterator = updateVoucherInfoMap.entrySet().iterator();

        ThreadPools.executeOnce("SyncVoucherProgress", () -> {
            if (DebugTrace.enable()) {
                log.info("SyncVoucherProgressPlugin.afterBindData: iterator:{}", iterator);
            }
            // Batch buffer, reused across batches and cleared only after a submission returns
            // without throwing.
            Map<Long, Map<String, Object>> tarId2Num = new HashMap<>(128);
            double handlecount = 0D;
            boolean mainTenant = MulTenantUtil.isMainTenant();
            while(iterator.hasNext()) {
                Map.Entry<Long, Map<String, Object>> next = iterator.next();

                  // On the main tenant, the target voucher id is paired with the source bill
                  // number; on any other tenant, the source voucher id is paired with the target
                  // bill number.
                  if("syncbillno".equals(action)){
                    Map<String, Object> value = next.getValue();
                    Long voucherId = mainTenant ?  Long.parseLong(String.valueOf(value.get("e_tarvoucherid"))) : Long.parseLong(String.valueOf(value.get("e_srcvoucherid")));
                    String billno = mainTenant ? String.valueOf(value.get("e_srcbillno")) : String.valueOf(value.get("e_tarbillno"));
                    tarId2Num.put(voucherId,  ImmutableMap.of("billno",billno));
                }else {
                    tarId2Num.put(next.getKey(), next.getValue());
                }

                handlecount++;
                iterator.remove();

                // 每满1000条或最后一批时提交处理
                if (!(tarId2Num.size() > 999 || !iterator.hasNext())) {
                    continue;
                }

                try {
                    if (DebugTrace.enable()) {
                        log.info("SyncVoucherProgressPlugin.afterBindData: orgId:{}, action:{},tarId2Num:{}", orgId, action, tarId2Num);
                    }
                    if("syncbillno".equals(action)){
                        CtsyTenant ctsyTenant = MulTenantUtil.getCtsyTenant(orgId);
                        if (DebugTrace.enable()) {
                            log.info("SyncVoucherProgressPlugin.afterBindData: ctsyTenant:{}", ctsyTenant);
                        }
                        if (Objects.nonNull(ctsyTenant)) {
                            MulTenantVoucherUtil.updateVchInfo(tarId2Num,ctsyTenant);
                        }
                    }else {
                          syncBillStatus(orgId, tarId2Num);
                    }
                    // If submission throws, this is skipped, and those entries stay in the buffer
                    // and are submitted again with the next batch.
                    tarId2Num.clear();
                } catch (Exception ex) {
                    log.error(ex);
                } finally {
                    this.getPageCache().put("handlecount", String.valueOf((long) handlecount));
                    // Written in finally, so progress advances even when a batch fails; for
                    // example, 1000 handled of 2500 gives (int)(1000*100/2500) = 40.
                    this.getPageCache().put("progress", String.valueOf((int) (handlecount * 100 / allCount)));
                }
            }
            // Entries still in the buffer were in a submission that failed, with none after it to
            // take them again.
            if (!tarId2Num.isEmpty()) {
                this.getPageCache().put("failed", "true");
            }
            // Set only after the loop ends; onProgress then closes the view whatever the progress
            // value is, unless a submission failed.
            this.getPageCache().put("completed", "true");
        });

    }

    @Override
    public void onProgress(ProgressEvent e) {
        // The first tick only creates and stores a task id; progress is read and shown from the
        // second tick on.
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            taskId = DBServiceHelper.genStringId();
            setTaskId(taskId);
        } else {
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            String progress = getPageCache().get("progress");
            String completed = getPageCache().get("completed");

            if (Objects.equals(completed, "true")) {
                e.setProgress(100);
                bar.stop();
                // A failed sync keeps the dialog open with the error; its close refreshes the list.
                if (Objects.equals(getPageCache().get("failed"), "true")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("凭证同步失败，请查看日志。",
                            "SyncVoucherProgressPlugin_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                this.getView().close();
            } else if (Objects.isNull(progress) || "100".equals(progress) || Integer.parseInt(progress) >= 100){
                e.setProgress(100);
                bar.stop();
                this.getView().close();
            }else {
                // While work is under way, show the running handled count and pass the integer
                // percent to the bar.
                Label handlecount = getControl("handlecount");
                handlecount.setText(getPageCache().get("handlecount"));
                e.setProgress(Integer.parseInt(progress));
            }
        }
    }

    protected void setTaskId(String taskId) {
        this.getView().getPageCache().put(TASKID, taskId);
    }

    protected String getTaskId() {
        return this.getView().getPageCache().get(TASKID);
    }

    /**
     * Passes each source/target voucher pair of one batch to a single SyncStatusUpdate, then calls
     * syncStatus once for the org. The ids are cast to String before parsing, so they must arrive
     * as strings; an ispost value of "1" means posted.
     */
    protected void syncBillStatus(Long orgId, Map<Long, Map<String, Object>> tarId2Num) {

        SyncStatusUpdate syncStatusUpdate = new SyncStatusUpdate();

        for (Map.Entry<Long, Map<String, Object>> entry : tarId2Num.entrySet()) {
            Map<String, Object> value = entry.getValue();

            long srcVoucherId = Long.parseLong((String) value.get("e_srcvoucherid"));
            String srcBillstatus = (String) value.get("e_srcbillstatus");
            boolean srcIsPost = "1".equals(value.get("e_srcispost"));

            long tarVoucherId = Long.parseLong((String) value.get("e_tarvoucherid"));
            String tarBillstatus = (String) value.get("e_tarbillstatus");
            boolean tarIsPost = "1".equals(value.get("e_tarispost"));

            syncStatusUpdate.statusHandle(srcVoucherId, srcBillstatus, srcIsPost, tarVoucherId, tarBillstatus, tarIsPost);
        }
        syncStatusUpdate.syncStatus(orgId);
    }

}
