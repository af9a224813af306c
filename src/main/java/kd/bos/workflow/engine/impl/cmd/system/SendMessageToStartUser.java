/*
 * Sends the same alarm notice as SendMessageToCreator, but for a job whose process instance still
 * has an execution, and addresses it to a start user. execute loads the execution for the job's
 * process instance. buildUserIdAndProcessInstance then chooses whose start user to notify and
 * which instance's model to check, and the remind flag is read from that instance's model. The
 * text comes straight from the execution's subject, bill name and bill number. Channels come from
 * templates of the alarmNotation scene.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.entity.UserIdAndProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.QueryWrapper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class SendMessageToStartUser implements Command<Void> {
    public static final String EMPTY = "empty";
    private final JobEntity job;

    public SendMessageToStartUser(JobEntity job) {
        this.job = job;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        MessageInfo messageInfo = new MessageInfo();
        Long processInstanceId = job.getProcessInstanceId();
        // If no execution matches the job's process instance id, no message is sent.
        ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(processInstanceId);
        if (executionEntity == null) {
            return null;
        }
        UserIdAndProcessInstance userIdAndProcessInstance = this.buildUserIdAndProcessInstance(executionEntity);
        // The flag is read from the instance chosen above. For a child of an audit flow, that is
        // the parent's instance, not the job's own.
        if (!this.isRemind(userIdAndProcessInstance.getProcessInstance())) {
            return null;
        }

        messageInfo.setUserIds(userIdAndProcessInstance.getUserId());
        String channels = this.findTplChannel("alarmNotation");
        ILocaleString build = DefaultMessageBuilder.build(executionEntity.getSubject(), executionEntity.getEntraBillName(), executionEntity.getBillNo());
        messageInfo.setMessageContent(build);
        messageInfo.setMessageTitle(build);
        // findTplChannel returns EMPTY when no template exists.
        if (EMPTY.equals(channels)) {
            messageInfo.setNotifyType("mcenter");
        } else {
            messageInfo.setTplScene("alarmNotation");
            messageInfo.setNotifyType(channels);
            if (channels.contains("yunzhijia")) {
                messageInfo.setPubaccNumber("flowassist");
            }
        }

        messageInfo.setEntityNumber("wf_deadletterjob");
        // Refers to the root job id rather than this job's id.
        messageInfo.setBizDataId(this.job.getRootJobId());
        messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流","MessageScheduleHelper_1","bos-wf-engine"));
        MessageCenterServiceHelper.sendMessage(messageInfo);
        return null;
    }

    /** 是否被处理通知*/
    private boolean isRemind(Long processInstanceId) {
        return ProcessDefinitionUtil.getBpmnModel(null, null, processInstanceId).getMainProcess().getSuspendRemindSubmitter();
    }

    private String findTplChannel(String TplScene) {
        QFilter[] qFilters = (new QueryWrapper()).eq("msgscene", TplScene).eq("msgtype", "message").getQFilters();
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_template", "msgchannel", qFilters);
        if (channels.isEmpty()) {
            return EMPTY;
        } else {
            List<String> msgChannels = channels.stream().map((item) -> {
                return item.getString("msgchannel");
            }).collect(Collectors.toList());
            return Joiner.on(',').join(msgChannels);
        }
    }

    /**
     * Only a parent of type AuditFlow changes the result: it then yields the parent's start user
     * and process instance. A BizFlow parent, a parent of any other type, or no parent all yield
     * the execution's own start user and instance, so the BizFlow branch gives the same result as
     * the fallback.
     */
    private UserIdAndProcessInstance buildUserIdAndProcessInstance(ExecutionEntity execution) {
        UserIdAndProcessInstance result = new UserIdAndProcessInstance();
        ExecutionEntity superExecution = execution.getSuperExecution();
        if (superExecution != null) {
            String processType = superExecution.getProcessType();
            if (ModelType.AuditFlow.name().equals(processType)) {
                result.setUserId(Lists.newArrayList(superExecution.getStartUserId()));
                result.setProcessInstance(superExecution.getProcessInstanceId());
                return result;
            }

            if (ModelType.BizFlow.name().equals(processType)) {
                result.setUserId(Lists.newArrayList(execution.getStartUserId()));
                result.setProcessInstance(execution.getProcessInstanceId());
                return result;
            }
        }

        result.setUserId(Lists.newArrayList(execution.getStartUserId()));
        result.setProcessInstance(execution.getProcessInstanceId());
        return result;
    }
}
