package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * The message centre service registered in {@code ServiceFactory} under "MessageCenterService" /
 * {@link IMessageCenterService}: stores messages in wf_msg_message, circulates and transfers
 * business tasks through the engine's task service, and gives list fields and bill links.
 */
public class MessageCenterServiceImpl implements IMessageCenterService {

    private static final Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);

    private static final String ENTITY_MESSAGE = "wf_msg_message";

    private static final List<String> TASK_FIELDS = Arrays.asList("id", "subject", "billno", "entityname",
            "entitynumber", "businesskey", "startname", "createdate", "name");

    private static final List<String> HANDLED_FIELDS = Arrays.asList("id", "subject", "billno", "entityname",
            "entitynumber", "businesskey", "startname", "createdate", "endtime", "name");

    private static final List<String> APPLYED_FIELDS = Arrays.asList("id", "subject", "billno", "entityname",
            "entitynumber", "businesskey", "createdate", "endtime");

    private static final List<String> MESSAGE_FIELDS = Arrays.asList("id", "title", "content", "sendername",
            "entitynumber", "createdate", "tplscene");

    private TaskService getTaskService() {
        return ProcessEngines.getDefaultProcessEngine().getTaskService();
    }

    @Override
    public void saveMessage(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject(ENTITY_MESSAGE);
        Date now = new Date();
        message.set("title", messageInfo.getTitle());
        message.set("content", messageInfo.getContent());
        message.set("sendername", messageInfo.getSenderName());
        message.set("entitynumber", messageInfo.getEntityNumber());
        message.set("channels", messageInfo.getNotifyType());
        message.set("tplscene", messageInfo.getTplScene());
        message.set("createdate", messageInfo.getSendTime() == null ? now : messageInfo.getSendTime());
        message.set("modifydate", now);
        Object[] saved = SaveServiceHelper.save(new DynamicObject[] { message });
        if (saved != null && saved.length > 0 && saved[0] instanceof DynamicObject && messageInfo.getId() == null) {
            Object id = ((DynamicObject) saved[0]).getPkValue();
            if (id instanceof Long) {
                messageInfo.setId((Long) id);
            }
        }
    }

    @Override
    public BatchOperateResult circulateBizTask(CirculateOperationParam param) {
        BatchOperateResult result = new BatchOperateResult();
        if (param == null || WfUtils.isEmptyForCollection(param.getTaskIds())) {
            return result;
        }
        int success = 0;
        int failed = 0;
        StringBuilder msg = new StringBuilder();
        for (Long taskId : param.getTaskIds()) {
            try {
                getTaskService().taskCirculation(taskId, param.getCirculateUserIds(), param.getCirculateMsg(), null);
                success++;
            } catch (RuntimeException e) {
                failed++;
                logger.warn(String.format("circulate business task %s failed: %s", taskId, e.getMessage()), e);
                msg.append(taskId).append(':').append(e.getMessage()).append(';');
            }
        }
        result.setSucessCount(success);
        result.setFailedCount(failed);
        result.setValidateMsg(msg.toString());
        return result;
    }

    @Override
    public BatchOperateResult transferBizTask(TransferOperationParam param) {
        BatchOperateResult result = new BatchOperateResult();
        if (param == null || WfUtils.isEmptyForCollection(param.getTaskIds())) {
            return result;
        }
        int success = 0;
        int failed = 0;
        StringBuilder msg = new StringBuilder();
        for (Long taskId : param.getTaskIds()) {
            try {
                getTaskService().taskTransfer(taskId, param.getOperaterId(), param.getTransferOpinion(), Boolean.FALSE,
                        param.getTransfererId(), param.getTransferSubscribe());
                success++;
            } catch (RuntimeException e) {
                failed++;
                logger.warn(String.format("transfer business task %s failed: %s", taskId, e.getMessage()), e);
                msg.append(taskId).append(':').append(e.getMessage()).append(';');
            }
        }
        result.setSucessCount(success);
        result.setFailedCount(failed);
        result.setValidateMsg(msg.toString());
        return result;
    }

    @Override
    public List<Map<String, String>> getTaskAndMessageFields(String queryType) {
        List<String> keys;
        if ("handled".equalsIgnoreCase(queryType)) {
            keys = HANDLED_FIELDS;
        } else if ("applyed".equalsIgnoreCase(queryType) || "toapply".equalsIgnoreCase(queryType)) {
            keys = APPLYED_FIELDS;
        } else if ("message".equalsIgnoreCase(queryType) || "notice".equalsIgnoreCase(queryType)
                || "warning".equalsIgnoreCase(queryType) || "alarm".equalsIgnoreCase(queryType)) {
            keys = MESSAGE_FIELDS;
        } else {
            keys = TASK_FIELDS;
        }
        List<Map<String, String>> fields = new ArrayList<>(keys.size());
        for (String key : keys) {
            Map<String, String> field = new HashMap<>(2);
            field.put("fieldKey", key);
            fields.add(field);
        }
        return fields;
    }

    @Override
    public Map<String, Object> builMessageUrl(String formId, String mobileFormId, Long billId, Map<String, Object> params) {
        String clientUrl = UrlService.getDomainContextUrl();
        StringBuilder url = new StringBuilder(clientUrl == null ? "" : clientUrl);
        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        url.append("integration/yzjShareOpen.do?formId=").append(formId)
                .append("&mb_formId=").append(mobileFormId)
                .append("&pkId=").append(billId);
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getAccountId() != null) {
            url.append("&accountId=").append(rc.getAccountId());
        }
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                url.append('&').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", url.toString());
        return result;
    }
}
