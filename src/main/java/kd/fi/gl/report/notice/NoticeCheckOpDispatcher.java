/*
 * Runs a notice operation in the background behind a real-time job progress form and reports the
 * result back to the report page that started it. dispatch puts the option's variables, plus
 * reserved keys for the report page id, operation key, localized operation name, entity number and
 * JSON-serialized notice ids, into the job parameters and opens the job form. NoticeCheckTask
 * removes those reserved keys and turns every remaining parameter back into an option variable. It
 * then runs the operation and writes the success message into that page's cache. When the form
 * closes with action "complete", CheckTaskCallBack refreshes the report and shows the cached
 * message.
 */
package kd.fi.gl.report.notice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.mvc.SessionManager;
import kd.bos.report.IReportView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.util.GLApp;

public class NoticeCheckOpDispatcher {

    /**
     * Parameter keys shared by dispatch and NoticeCheckTask; the task removes each of them before
     * copying the leftover parameters into the operate option, so they never reach the operation
     * as variables.
     */
    protected static final String PARAM_OP_NAME = "opName";

    protected static final String PARAM_ENTITY_ID = "entityId";

    protected static final String PARAM_OP = "op";

    protected static final String PARAM_NOTICE_ID = "noticeIds";

    public static void dispatch(final IFormView view, final List<Long> noticeIds, final String entityNumber,
        final String operationKey, final OperateOption option) {

        final JobInfo jobInfo = new JobInfo();

        // 设置appId
        jobInfo.setAppId("gl");
        jobInfo.setRunByLang(Lang.get());
        // 设置运行时类型
        jobInfo.setJobType(JobType.REALTIME);

        // 设置显示名称用相应Form的名称
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        // The job's display name comes from the entity of the calling view, not from entityNumber,
        // so it names the report form.
        jobInfo.setlName(entityType.getDisplayName());

        // 设置异步执行类
        jobInfo.setTaskClassname(NoticeCheckTask.class.getName());
        RequestContext context = RequestContext.getOrCreate();
        jobInfo.setRunByUserId(context.getCurrUserId());
        jobInfo.setRunByLang(context.getLang());
        // A new map is built so the reserved keys added below do not touch the caller's option;
        // where an option variable has the same name as a reserved key, the reserved value wins.
        final Map<String, Object> params = new HashMap<>(option.getVariables());

        // 传递当前报表的pageId，供异步任务把结果信息写回报表页面缓存
        params.put("pageId", view.getPageId());
        // The operation is looked up on the view's entity, so operationKey must be defined on the
        // report form, and the cast requires it to be a FormOperate.
        final FormOperate formOperation = (FormOperate)FormMetadataCache.getFormOperation(view.getEntityId(), operationKey);
        params.put(PARAM_OP_NAME, formOperation.getOperateName().getLocaleValue());
        params.put(PARAM_ENTITY_ID, entityNumber);
        params.put(PARAM_OP, operationKey);
        // Ids travel as a JSON string in the job parameters; the task turns them back into a list
        // before running the operation.
        params.put(PARAM_NOTICE_ID, SerializationUtils.toJsonString(noticeIds));
        jobInfo.setParams(params);
        final JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The action id "complete" is the one value CheckTaskCallBack reacts to.
        jobFormInfo.setCloseCallBack(new CloseCallBack(CheckTaskCallBack.class.getName(), "complete"));
        // 运行中不可最小化
        jobFormInfo.setCanBackground(false);
        // 运行过程不可停止
        jobFormInfo.setCanStop(false);
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * Job body that runs the operation off the request thread and reports progress to the job
     * form.
     */
    public static class NoticeCheckTask extends AbstractTask {

        @Override
        public void execute(final RequestContext context, final Map<String, Object> params) throws KDException {
            // Each reserved key is removed rather than read, so the forEach below only sees the
            // caller's original option variables; a missing key becomes the text "null".
            final String opName = Objects.toString(params.remove(PARAM_OP_NAME));
            feedbackProgress(50,
                String.format(
                    ResManager.loadKDString("正在执行“%1$s”。", "VchBreakPointList_12", GLApp.instance.formpluginModule(), new Object[0]),
                    opName), new HashMap<>());
            final String operationKey = Objects.toString(params.remove(PARAM_OP));
            final String entityNumber = Objects.toString(params.remove(PARAM_ENTITY_ID));
            final String pageId = Objects.toString(params.remove("pageId"));
            @SuppressWarnings("unchecked")
            final List<Long> noticeIds = (List<Long>)SerializationUtils.fromJsonString((String)params.remove(PARAM_NOTICE_ID),
                List.class);
            // All leftover values are stringified, so an option variable is always a string once
            // it reaches the operation.
            final OperateOption option = OperateOption.create();
            params.forEach((x, y) -> option.setVariableValue(x, Objects.toString(y)));
            final OperationResult operationResult =
                OperationServiceHelper.executeOperate(operationKey, entityNumber, noticeIds.toArray(), option);
            final List<Object> successPkIds = operationResult.getSuccessPkIds();
            final String successMsg = String.format(
                ResManager.loadKDString("操作成功%1$s条“通知单”。", "NoticeRptFormHelper_4", "fi-gl-formplugin", new Object[0]),
                successPkIds.size());
            // The report view is found by page id in the current session; if it is not found,
            // nothing is cached and the callback shows whatever "successMsg" already holds.
            final IFormView rptView = SessionManager.getCurrent().getView(pageId);
            if (rptView != null) {
                final IPageCache pageCache = rptView.getPageCache();
                pageCache.put("successMsg", successMsg);
                pageCache.saveChanges();
            }
            feedbackProgress(100, successMsg, new HashMap<>());
        }

        @Override
        public void feedbackProgress(final int progress, final String desc, final Map<String, Object> customData) {
            super.feedbackProgress(progress, desc, customData);
        }

    }

    /**
     * Close callback registered by dispatch; the closing view is cast to IReportView, so dispatch
     * must be called from a report page.
     */
    public static final class CheckTaskCallBack implements ICloseCallBack {

        @Override
        public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
            if ("complete".equals(closedCallBackEvent.getActionId())) {
                final IReportView rptView = (IReportView)closedCallBackEvent.getView();
                // Refresh comes first so the lists show the new check status before the message
                // written by the task is shown.
                rptView.refresh();
                rptView.showSuccessNotification(rptView.getPageCache().get("successMsg"));
            }
        }
    }

}
