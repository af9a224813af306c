/*
 * Supplies the localized texts and icon path used to show an unattended robot in approval records,
 * and writes operation-log rows for comments the robot produced. createViewLogLink asks a remote
 * business service for a run-log URL and wraps it as one link; it returns an empty list when the
 * task id is blank or "0", or when anything fails. The two recordOperationLog overloads share one
 * path: the two-argument form reads the process definition id from the historic process instance
 * and passes it to the three-argument form. That form copies the comment's fields into a new log
 * entity, marks it "auto", computes its step and inserts it.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class RPAUtil {

    private RPAUtil() {

    }

    /**
     * Shared logger; createViewLogLink logs remote-call failures here instead of rethrowing them.
     */
    private static Log log = LogFactory.getLog(RPAUtil.class);
    /**
     * 机器人名称
     *
     * @return ILocaleString
     */
    public static ILocaleString getRobotName() {
        return WfUtils.getPromptWordLocaleString("无人值守机器人", "RPAUtil_1", "bos-wf-engine");
    }

    /**
     * 发送启动流程的text
     *
     * @return ILocaleString
     */
    public static ILocaleString getSendStartRPAProcMsgText() {
        return WfUtils.getPromptWordLocaleString("成功发送启动RPA流程的消息。", "RPAUtil_2", "bos-wf-engine");
    }

    /**
     * 成功启动RPA流程
     *
     * @return ILocaleString
     */
    public static ILocaleString getStartRPAProcText() {
        return WfUtils.getPromptWordLocaleString("成功启动RPA流程。", "RPAUtil_3", "bos-wf-engine");
    }


    /**
     * Relative icon resource path, returned unchanged by getRPAApprovalRecordAvatar.
     */
    private static final String ICON_RPA = "/icons/pc/application/RPA2_48_48.png";

    /**
     * 生成跳转RPA的系统服务访问路径
     *
     * @param taskId
     * @return List<CustomizeLink>
     */
    public static List<CustomizeLink> createViewLogLink(String taskId) {
        List<CustomizeLink> links = new ArrayList<>();
        // A null or empty id, or the literal "0", counts as having no task: the empty list is
        // returned and the remote service is not called.
        if (WfUtils.isEmpty(taskId) || "0".equals(taskId)) {
            return links;
        }
        try {
            // Calls getTaskLogUrl on RpaService in app "rpacp" of cloud "rpac" with the task id as
            // its only argument. A reply that is not a String fails the cast, which the catch
            // below handles.
            String url = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getTaskLogUrl", new Object[]{taskId});
            CustomizeLink link = new CustomizeLink();
            link.setUrl(url);
            link.setText(ResManager.loadKDString("查看运行日志", "RPAUtil_4", "bos-wf-engine"));
            links.add(link);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return links;
    }

    /**
     * 记录操作日志，流程定义id从历史流程实例中查询
     * @param commandContext
     * @param commentEntity
     */
    public static void recordOperationLog(CommandContext commandContext, CommentEntity commentEntity) {
        // The second argument limits the load to the processDefinitionId field of the historic
        // instance, keyed by the comment's process instance id.
        HistoricProcessInstanceEntity procInstEntity = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(commentEntity.getProcessInstanceId(),"processDefinitionId");
        recordOperationLog(commandContext, commentEntity, procInstEntity.getProcessDefinitionId());
    }

    /**
     * 记录操作日志，使用传入的流程定义id
     * @param commandContext
     * @param commentEntity
     * @param procDefId
     */
    public static void recordOperationLog(CommandContext commandContext, CommentEntity commentEntity,Long procDefId) {
        Long procInstId = commentEntity.getProcessInstanceId();
        OperationLogEntityManager operationLogManager = commandContext
                .getOperationLogEntityManager();
        // The entity exists only in memory until the insert at the end of this method.
        OperationLogEntity operationLog = operationLogManager.create();
        operationLog.setProcInstId(procInstId);
        operationLog.setProcDefId(procDefId);
        operationLog.setCommentId(commentEntity.getId());
        operationLog.setBusinessKey(commentEntity.getBusinessKey());
        operationLog.setBillNo(commentEntity.getBillNo());
        operationLog.setActivityId(commentEntity.getActivityId());
        operationLog.setActivityName(commentEntity.getNodeName());
        // Owner and assignee both take the comment's task assignee.
        operationLog.setOwner(commentEntity.getTaskAssignee());
        operationLog.setAssignee(commentEntity.getTaskAssignee());
        operationLog.setNOpinion(commentEntity.getCommentMessage());
        // Create and modify dates both take the comment's time, not the time of the insert.
        operationLog.setCreateDate(commentEntity.getTime());
        operationLog.setModifyDate(commentEntity.getTime());
        operationLog.setTerminalWay(commentEntity.getTerminalWay());
        operationLog.setType("auto");
        // The step is computed for this process instance and set before insert, the last call, so
        // the entity is complete when it is stored.
        operationLog.setStep(operationLogManager
                .calculateLogStep(procInstId));
        operationLogManager.insert(operationLog);
    }

    /**
     * 提供机器人图标引入路径
     *
     * @return String
     */
    public static String getRPAApprovalRecordAvatar() {
        return ICON_RPA;
    }
}
