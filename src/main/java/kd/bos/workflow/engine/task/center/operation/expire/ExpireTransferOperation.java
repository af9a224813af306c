/*
 * Transfers a timed-out task to other users. execute copies the configured params into one
 * participant model, resolves it to user ids with ParticipantCalculator against the task's
 * execution, and passes the task id, the ids and the optional opinion to AdminTransferTaskCmd. An
 * empty resolution throws KDException, so no transfer to nobody is attempted.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * @Description: 超时操作-转办
 */
public class ExpireTransferOperation implements IExpireOperation {

    private static final String VALUE = "value";

    //转办的配置参数定义
    public static final String OPINION = "opinion";
    public static final String TRANSFER_PERSION = "transferpersion";
    public static final Long EXPIRE_TRANSFERERID = -1L;

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {
        if (params == null ) {
            return;
        }

        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
        if (task == null) {
            return;
        }

        // Only non-empty params are copied, and absent keys leave the model's defaults unchanged.
        List<ParticipantModelEntityImpl> pmes = new ArrayList<>();
        ParticipantModelEntityImpl p = new ParticipantModelEntityImpl();
        if (WfUtils.isNotEmptyString(params.get("reportType"))) {
            p.setReportType((String) params.get("reportType"));
        }
        if (WfUtils.isNotEmptyString(params.get("valueshowtext"))) {
            p.setShowValue((String) params.get("valueshowtext"));
        }
        if (WfUtils.isNotEmptyString(params.get("referencePerson"))) {
            p.setReferencePerson((String) params.get("referencePerson"));
        }
        if (WfUtils.isNotEmptyString(params.get("type"))) {
            p.setType((String) params.get("type"));
        }
        if (WfUtils.isNotEmptyString(params.get(VALUE))) {
            p.setValue((String) params.get(VALUE));
        }
        if (WfUtils.isNotEmptyString(params.get("personRelation"))) {
            p.setPersonRelation((String) params.get("personRelation"));
        }
        if (WfUtils.isNotEmptyString(params.get("businessOrgField"))) {
            p.setBusinessOrgField((String) params.get("businessOrgField"));
        }
        if (WfUtils.isNotEmptyString(params.get("roleId"))) {
            // Parsed through string concatenation, so "123" and 123 both become 123L; a
            // non-numeric value throws NumberFormatException.
            p.setRoleId(Long.valueOf(params.get("roleId") + ""));
        }
        if (!WfUtils.isNullObject(params.get("orgUnitId"))) {
            p.setOrgUnitId(Long.valueOf(params.get("orgUnitId") + ""));
        }
        // reportTo is used only when reportType is "position".
        if ("position".equals(params.get("reportType")) && WfUtils.isNotNullObject(params.get("reportTo"))) {
            p.setReportTo((String) params.get("reportTo"));
        }

        pmes.add(p);

        ParticipantCalculator participantCalculator = Context.getProcessEngineConfiguration().getParticipantCalculator();
        // The business key comes from the context, while the execution comes from the task fetched
        // again by id.
        List<Long> userIds = participantCalculator.getUserIds(context.getBusinessKey(),
                Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId()).getExecution(), pmes);

        if (userIds.isEmpty()) {
            throw new KDException(WFErrorCode.participantParseError(), ResManager.loadKDString("参与人解析结果为空。", "ExpireTransferOperation_1", "bos-wf-engine"));
        }

        // Each id is followed by a comma, e.g. [5,7] becomes "5,7,", matching the "taskId," form
        // built for taskIds.
        StringBuilder transferIds = new StringBuilder();
        for (Long userId : userIds) {
            transferIds.append(String.valueOf(userId)).append(',');
        }
        // A missing or empty opinion becomes an empty suggestion.
        String suggestion = WfUtils.isEmptyString(params.get(OPINION)) ? "" : params.get(OPINION).toString();
        Long taskId = context.getTaskId();
        String taskIds = String.format("%s,",String.valueOf(taskId));
        new AdminTransferTaskCmd(taskIds,
                transferIds.toString(),
                new LocaleString(suggestion), false, true)
                .execute(Context.getCommandContext());
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("value", "transferExpire");
        //通过配置类获取名称
        meta.put("name", WfConfigurationUtil.getTransferName());
        meta.put("formId","wf_transferoperation");
        return meta;
    }
}
