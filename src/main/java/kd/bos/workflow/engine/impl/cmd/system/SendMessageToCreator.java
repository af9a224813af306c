/*
 * Sends a notice to the user who started a process whose job has become a dead letter, but only if
 * that process's main model has the remind-submitter flag set. execute reads the flag through the
 * definition id carried by the exception. It then parses the job's handler configuration into
 * HandlerConfig to get the initiator's user id, and builds a localized title and body from the
 * dead-letter job's subject, bill type name and bill number. Delivery channels come from message
 * templates of the alarmNotation scene. A missing definition id, an unparsable configuration or a
 * non-numeric initiator each end the command with no message and a null result.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.QueryWrapper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.runtime.Job;
import kd.bos.workflow.exception.WFEngineException;

public class SendMessageToCreator implements Command<Void> {
    private static final Log log = LogFactory.getLog(SendMessageToCreator.class);
    /**
     * The failed job. Its handler configuration gives the recipient, its id becomes the message's
     * business data id, and its business key selects the bill whose number is shown.
     */
    private final Job job;
    private final WFEngineException exception;
    public static final String EMPTY = "empty";
    /**
     * May be null, in which case buildContent uses an empty subject, bill type and bill number.
     */
    DeadLetterJobEntity deadLetterJob;

    public SendMessageToCreator(Job job, DeadLetterJobEntity deadLetterJob,
                                WFEngineException exception) {
        this.job = job;
        this.exception = exception;
        this.deadLetterJob = deadLetterJob;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The definition id comes from the exception, not from the job. Without it the remind flag
        // cannot be read, so nothing is sent.
        Long processDefId = exception.getProcessDefId();
        if (processDefId == null) {
            return null;
        }
        if (!isRemind(processDefId)) {
            return null;
        }
        String configuration = job.getJobHandlerConfiguration();
        ObjectMapper JSON = new ObjectMapper();
        // Configuration keys that HandlerConfig does not map are skipped rather than failing the
        // parse.
        JSON.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        HandlerConfig handlerConfig = new HandlerConfig();
        try {
            handlerConfig = JSON.readValue(configuration, HandlerConfig.class);
        } catch (JsonProcessingException e) {
            log.debug("json解析异常，尚未覆盖当前场景");
            return null;
        }

        // The variables' initiator takes priority over the request context's user id. With neither
        // present the value stays empty, and the parse below then fails.
        String initiator = "";
        if (handlerConfig.getVariables() != null && handlerConfig.getVariables().getInitiator() != null) {
            initiator = handlerConfig.getVariables().getInitiator();
        } else if (handlerConfig.getRequestcontext() != null) {
            initiator = handlerConfig.getRequestcontext().getUserid();
        }
        Long initiatorId;
        try {
            initiatorId = Long.valueOf(initiator);
        } catch (NumberFormatException e) {
            log.debug("initiator is not a valid user id, no message is sent");
            return null;
        }
        MessageInfo messageInfo = new MessageInfo();
        String channels = findTplChannel("alarmNotation");
        ILocaleString content = buildContent();
        messageInfo.setMessageTitle(content);
        messageInfo.setMessageContent(content);
        // With no template, the message goes to the message center alone and no template scene is
        // set. Otherwise every template channel is used and the scene is set so the templates
        // apply.
        if (EMPTY.equals(channels)) {
            messageInfo.setNotifyType("mcenter");
        } else {
            messageInfo.setNotifyType(channels);
            messageInfo.setTplScene("alarmNotation");
            // This is a substring match on the comma-joined list, so it holds if any channel name
            // contains that text.
            if (channels.contains("yunzhijia")) {
                messageInfo.setPubaccNumber("flowassist");
            }
        }
        messageInfo.setEntityNumber("wf_deadletterjob");
        // The message points at this job's own id in the dead-letter entity, while
        // SendMessageToStartUser uses the root job id.
        messageInfo.setBizDataId(job.getId());
        // An initiator that stays "" or is not numeric ends the command above without a message;
        // unlike HandlerConfig.acquireInitiator there is no fallback to 0.
        messageInfo.setUserIds(Lists.newArrayList(initiatorId));
        messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流","MessageScheduleHelper_1","bos-wf-engine"));
        MessageCenterServiceHelper.sendMessage(messageInfo);
        return null;
    }

    /** 是否被处理通知*/
    private boolean isRemind(Long processDefinitionId) {
        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, null, null).getMainProcess().getSuspendRemindSubmitter();
    }

    /**
     * Fills the three parts one at a time, so a failure partway keeps whatever was already read.
     * For example, if the bill type loads but the business key is not numeric, the text carries
     * the subject and bill type with an empty bill number.
     */
    private ILocaleString buildContent() {
        ILocaleString subject = new LocaleString("");
        ILocaleString billType = new LocaleString("");
        String billno = "";
        if (deadLetterJob == null) {
            return DefaultMessageBuilder.build(subject, billType, billno);
        }
        try {
            subject = deadLetterJob.getSubject();
            String entityNumber = deadLetterJob.getEntityNumber();
            // Looks up the entity's display name by its number. If no row matches, the next line
            // throws and the catch below falls back to the parts gathered so far.
            DynamicObject billDef = BusinessDataServiceHelper.loadSingle("bos_entityobject",
                    "name",
                    new QFilter[]{new QFilter("number", "=", entityNumber)});
            billType = billDef.getLocaleString("name");
            DynamicObject billInstance = BusinessDataServiceHelper.loadSingle(entityNumber,
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(job.getBusinessKey()))});
            billno = billInstance.getString("billno");
            return DefaultMessageBuilder.build(subject, billType, billno);
        } catch (Exception e) {
            return DefaultMessageBuilder.build(subject, billType, billno);
        }
    }

    /**
     * Joins the msgchannel values of every message-type template for the scene with commas. Two
     * templates with channels a and b give "a,b", and a channel used by two templates appears
     * twice.
     */
    private String findTplChannel(String TplScene) {
        QFilter[] qFilters = new QueryWrapper().eq("msgscene", TplScene).eq("msgtype", "message").getQFilters();
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_template", "msgchannel", qFilters);
        if (channels.isEmpty()) {
            return EMPTY;
        }
        List<String> msgChannels = channels.stream().map(item -> item.getString("msgchannel")).collect(Collectors.toList());
        return Joiner.on(',').join(msgChannels);
    }
}
