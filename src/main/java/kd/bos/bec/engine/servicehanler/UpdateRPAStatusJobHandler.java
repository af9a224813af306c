/*
 * Restores an event dispatch context from the job configuration and reads an RPA task id and
 * status from its JSON payload. It then writes a localized status text into a new comment and
 * passes that comment, with the task id, to the workflow service. getType returns the key that
 * identifies this handler. An empty payload ends the job quietly. Any exception is logged with its
 * stack trace and then rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * RPA执行状态更新
 *
 */
public class UpdateRPAStatusJobHandler extends AbstractEventServiceJobHandler{
    /**
     * Key returned by getType to identify this handler.
     */
    public final static String TYPE = "update-RPA-status";

    @Override
    public String getType() {
        return TYPE;
    }


    /**
     * 从configuration里还原edContext，读取其中的json（rpa_taskid、rpa_status），
     * 并将RPA状态更新到对应的审批意见中
     */
    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
                        CommandContext commandContext) {
        try{
            EventDispatchContext edContext = restoreEventContext(configuration);
            String json = edContext.getJson();
            // An empty payload is not an error: the job returns after a debug log carrying the job
            // id, and no comment is written.
            if (WfUtils.isEmpty(json)){
                log.debug(String.format("json is null. %s", job.getId()));
                return;
            }
            // Both keys are read as strings; a missing key yields null from getString.
            JSONObject jsonParam = JSON.parseObject(json);
            String rpaTaskId = jsonParam.getString("rpa_taskid");
            String rpaStatus = jsonParam.getString("rpa_status");
            WorkflowService service = ServiceFactory.getService(WorkflowService.class);
            // A fresh comment is created for each run, and only its message is set before it is
            // handed over.
            Comment comment = service.createNewComment();
            comment.setMessage(getStatus(rpaStatus));
            // The task id from the payload selects the record whose comment the service updates.
            service.updateTrdRelatedProcComment(rpaTaskId, comment);
        }catch (Exception e){
            // 记录错误日志
            log.error(WfUtils.getExceptionStacktrace(e));
            // Rethrowing after logging lets the job framework see the failure instead of treating
            // the job as done.
            throw e;
        }
    }

    /**
     * Maps the seven known status codes to localized prompt words, each with its own resource key.
     * Any other code is wrapped unchanged, so "paused" becomes a LocaleString whose text is
     * "paused".
     */
    private ILocaleString getStatus(String rpaStatus) {
        switch (rpaStatus){
            case "running":
                return WfUtils.getPromptWordLocaleString("正在运行", "UpdateRPAStatusJobHandler_1", "bos-wf-engine");
            case "pending":
                return WfUtils.getPromptWordLocaleString("待执行", "UpdateRPAStatusJobHandler_2", "bos-wf-engine");
            case "success":
                return WfUtils.getPromptWordLocaleString("运行成功", "UpdateRPAStatusJobHandler_3", "bos-wf-engine");
            case "failed":
                return WfUtils.getPromptWordLocaleString("运行失败", "UpdateRPAStatusJobHandler_4", "bos-wf-engine");
            case "stopping":
                return WfUtils.getPromptWordLocaleString("准备停止", "UpdateRPAStatusJobHandler_5", "bos-wf-engine");
            case "stopped":
                return WfUtils.getPromptWordLocaleString("已停止", "UpdateRPAStatusJobHandler_6", "bos-wf-engine");
            case "pendout":
                return WfUtils.getPromptWordLocaleString("等待超时", "UpdateRPAStatusJobHandler_7", "bos-wf-engine");
            default:
                return new LocaleString(rpaStatus);
        }
    }

}
