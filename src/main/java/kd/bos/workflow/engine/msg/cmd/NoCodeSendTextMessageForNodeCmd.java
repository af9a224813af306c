/*
 * For a no-code-platform node, extends the base node message command by adding SMS and email
 * messages sent to phone numbers and addresses configured on the flow element. buildSendModelInfo
 * first takes the base class's message list and reads the node's "extData.noCode_phones" and
 * "extData.noCode_emails" attributes. It then checks that the first model's notify type names sms
 * or email and that the channel is enabled, and appends extra messages for each model. Recipient
 * expressions are evaluated against the execution and the business object, and content and titles
 * are rendered per language through ExpressionCalculatorUtil.
 */
package kd.bos.workflow.engine.msg.cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * 无代码平台消息发送.
 */
public class NoCodeSendTextMessageForNodeCmd extends SendTextMessageForNodeCmd {
    private transient Log log = LogFactory.getLog(getClass());

    public NoCodeSendTextMessageForNodeCmd(DelegateExecution execution, String activityId,
        List<MessageSendModel> messageModel, String sendEvt, boolean async) {
        super(execution, activityId, messageModel, sendEvt, async);
    }

    @Override
    protected List<MessageInfo> buildSendModelInfo(CommandContext commandContext,
        List<MessageSendModel> models) {
        // The base list is the one returned; the extra messages are appended to it.
        List<MessageInfo> modelInfos = super.buildSendModelInfo(commandContext, models);
        String businessKey = execution.getBusinessKey();
        String entityNumber = execution.getEntityNumber();
        ExecutionEntity executionEntity = (ExecutionEntity)execution;
        // The model is resolved from definition, scheme and process instance so the node is looked
        // up within this execution's own process model.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(executionEntity.getProcessDefinitionId(),
                executionEntity.getSchemeId(), executionEntity.getProcessInstanceId());
        FlowElement flowElement = bpmnModel.getFlowElement(activityId);
        String phones = flowElement.getAttributeValue("extData.noCode_phones");
        String emails = flowElement.getAttributeValue("extData.noCode_emails");
        
        List<String> phoneList = new ArrayList<>();
        if (WfUtils.isNotEmpty(phones)) {
            // Entries are separated by ";", so "a;b" gives two expressions; the fixed-size list is
            // only read afterwards.
            phoneList = Arrays.asList(phones.split(";"));
        }
        List<String> emailList = new ArrayList<>();
        if (WfUtils.isNotEmpty(emails)) {
            emailList = Arrays.asList(emails.split(";"));
        }
        if (phoneList.isEmpty() && emailList.isEmpty()) {
            return modelInfos;
        }
        
        // Only the first model's notify type decides, and contains is a substring test, so "sms"
        // anywhere in that string counts.
        String notifyType = null;
        if (models != null && !models.isEmpty()) {
            final MessageSendModel model = models.get(0);
            notifyType = model.getNotifytype();
        }
        // A null type becomes "", so both contains checks fail and the method returns the base
        // list below.
        notifyType = (notifyType != null ? notifyType : "");
        
        final String smsType = "sms";
        final String emailType = "email";
        
        boolean enableSms = false;
        boolean enableEmail = false;
        if (notifyType.contains(smsType)) {
            MsgChannelInfo smsConfig = MessageChannelUtils.getChannelConfig(smsType);
            if (smsConfig != null && smsConfig.isEnable()) {
                enableSms = true;
            } else {
                log.debug("Sms not enabled.");
            }
        }
        
        if (notifyType.contains(emailType)) {
            MsgChannelInfo emailConfig = MessageChannelUtils.getChannelConfig(emailType);
            if (emailConfig != null && emailConfig.isEnable()) {
                enableEmail = true;
            } else {
                log.debug("Email not enabled.");
            }
        }
        
        // Reaching past this point means a notify type was found, so models is non-null and
        // non-empty for the loop below.
        if (!enableSms && !enableEmail) {
            log.debug("Sms or Email not enabled.");
            return modelInfos;
        }
        
        // The business object is loaded once and shared by every recipient expression of every
        // model.
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        // Each model yields at most one SMS and one email message; each carries the full resolved
        // recipient list in its params.
        for (MessageSendModel model : models) {
            if (enableSms && !phoneList.isEmpty()) {
                MessageInfo info = createMessageInfo(businessKey, entityNumber, model);
                info.setNotifyType(smsType);
                info.getParams().put("phone", getRealValueList(phoneList, dynObj));
                modelInfos.add(info);
            }
            if (enableEmail && !emailList.isEmpty()) {
                // The notify type taken from the model inside createMessageInfo is replaced by the
                // single channel.
                MessageInfo info = createMessageInfo(businessKey, entityNumber, model);
                info.setSignleEmail(true);
                info.setNotifyType(emailType);
                info.getParams().put("email", getRealValueList(emailList, dynObj));
                modelInfos.add(info);
            }
        }
        return modelInfos;
    }
    
    /**
     * Evaluates each expression and collects string results split on commas with single quotes
     * removed; for example, a value "'123','456'" yields "123" and "456". Null results, non-string
     * results and expressions that throw are dropped, and the order of the remaining values is
     * kept.
     */
    private List<String> getRealValueList(List<String> list, DynamicObject dynObj) {
        List<String> ret = new ArrayList<>(list.size());
        for (String item : list) {
            Object value = null;
            try {
                // Removes the "$" before a "{proc....}" reference, so "${proc.x}" becomes
                // "{proc.x}". The lazy match stops at the first closing brace.
                item = item.replaceAll("\\$(\\{\\s*proc\\..+?\\})", "$1"); //替换掉$
                value = NoCodeFlowUtil.parseNoCodeCommonExpression(item, execution, false, dynObj);
            } catch (Exception e) {
                log.error(String.format("parse email or phone failed, %s", WfUtils.getExceptionStacktrace(e)));
            }
            if (value == null) {
                continue;
            } else if (value instanceof String) {
                String[] arr = ((String) value).split(",");
                for (String realValue : arr) {
                    ret.add(realValue.replace("'", ""));
                }
            } else {
                log.debug(String.format("Incorrect format. expression: %s  value: %s", item, value));
            }
        }
        
        return ret;
    }
    
    /**
     * Builds a fresh message from one send model. Content and title are rendered per language from
     * the model's data, and the title only when the notify subject is a JSON object. The source
     * "wfNode" leads buildMessage to an empty entity number unless the process is no-code, where
     * the source is replaced.
     */
    private MessageInfo createMessageInfo(String businessKey, String entityNumber, MessageSendModel model) {
        MessageInfo info = new MessageInfo();
        if (WfUtils.isNotEmpty(model.getContent())) {
            ILocaleString content = handleData(model.getContent());
            ILocaleString messageContent = new LocaleString();
            for (Map.Entry<String, String> entry : content.entrySet()) {
                String lang = entry.getKey();
                String value = entry.getValue();
                messageContent.put(lang, ExpressionCalculatorUtil.contentParser(value,
                    businessKey, entityNumber, execution, lang, true));
            }
            info.setMessageContent(messageContent);
        }
        if (WfUtils.isJSONObject(model.getNotifysubject())) {
            ILocaleString title = handleData(model.getNotifysubject());
            ILocaleString messageTitle = new LocaleString();
            for (Map.Entry<String, String> entry : title.entrySet()) {
                String lang = entry.getKey();
                String value = entry.getValue();
                messageTitle.put(lang, ExpressionCalculatorUtil.contentParser(value,
                    businessKey, entityNumber, execution, lang, true));
            }
            info.setMessageTitle(messageTitle);
        }
        info.setSendEvt(model.getSendevt());
        info.setMessageType(model.getMessagetype());
        info.setNotifyType(model.getNotifytype());
        info.setNotify(model.isNotify());
        info.setTemplateNumber(model.getTemplateid());
        info.setSource("wfNode");
        return info;
    }

}
