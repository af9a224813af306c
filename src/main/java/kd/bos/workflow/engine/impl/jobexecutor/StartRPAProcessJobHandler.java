/*
 * Starts an RPA process for the RPA task element that a job points at. execute reads the procedure
 * code, robot id and parameter definitions from the process's BPMN model, and getRPAProcParams
 * turns each definition into a name/value map. The maps go to the remote addTask service, and the
 * RPA task id it returns is passed to updateTrdProcRelationAndComment. That method stores the id
 * on the third-party process relation record for the activity instance and on that record's
 * comment, stamps the comment with the current time and a start message, and writes an operation
 * log. Any exception in execute is logged with its stack trace and rethrown as a WFRPAException.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.RPAProcParam;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFRPAException;

public class StartRPAProcessJobHandler extends AbstractJobHandler {

    public final static String TYPE = "start-rpa-process";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        try {
            String elementId = job.getElementId();
            Long processInstanceId = job.getProcessInstanceId();
            Long processDefinitionId = job.getProcessDefinitionId();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
            // The cast requires the element at the job's element id to be an RPATask; any other
            // element type throws, and the catch block below wraps that error.
            RPATask rpaTask = (RPATask) bpmnModel.getFlowElement(elementId);
            String procCode = rpaTask.getRpaProcCode();
            String robotId = rpaTask.getRpaRobotId();
            List<Map<String, String>> params = getRPAProcParams(execution, job.getBusinessKey(), rpaTask);
            Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);
            // actInstId from the job configuration selects which relation record, together with
            // the job's process instance, gets the RPA task id after the remote call.
            Long actInstId = (Long) payload.get("actInstId");
            log.debug(String.format("invoke rpaService addTask, procCode: %s, robotId: %s", procCode, robotId));
            // Arguments go in this order: procedure code, robot id, an empty string, then the
            // parameter maps. The result is cast to String and taken as the new RPA task id.
            String rpaTaskId = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask",
                    new Object[]{ procCode,robotId,"",params});
            updateTrdProcRelationAndComment(commandContext, job, actInstId, rpaTaskId);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            // The original exception is kept as the cause, and its message, which may be null,
            // becomes the error detail.
            throw new WFRPAException(e, WFErrorCode.startRPAProcessError(), e.getMessage());
        }
    }

    /**
     * Looks up relations by both process instance id and activity instance id and updates only the
     * first match. If there is no match, it only writes a debug line, so the RPA task has already
     * been created but nothing records its id.
     */
    private void updateTrdProcRelationAndComment(CommandContext commandContext, JobEntity job, Long actInstId, String rpaTaskId) {
        Long procInstId = job.getProcessInstanceId();
        TrdProcRelationEntityManager manager = commandContext.getTrdProcRelationEntityManager();
        EntityQueryBuilder<TrdProcRelationEntity> queryBuilder = manager.createQueryBuilder();
        queryBuilder.addFilter("procinstid", procInstId);
        queryBuilder.addFilter("actinstid", actInstId);
        List<TrdProcRelationEntity> relations = manager.findByQueryBuilder(queryBuilder);
        if (!relations.isEmpty()) {
            TrdProcRelationEntity relation = relations.get(0);
            relation.setRelationValue(rpaTaskId);
            manager.update(relation);
            CommentEntityManager commentManager = commandContext.getCommentEntityManager();
            // The comment is found through the relation's comment id. Its group id is set to the
            // RPA task id, which links the comment to the remote task.
            CommentEntity commentEntity = commentManager.findById(relation.getCommentId());
            commentEntity.setTime(WfUtils.now());
            commentEntity.setMessage(RPAUtil.getStartRPAProcText());
            commentEntity.setGroupId(rpaTaskId);
            commentManager.update(commentEntity);
            RPAUtil.recordOperationLog(commandContext, commentEntity);
        } else {
            log.debug(String.format("relation not found. procInstId: %s, actInstId: %s", procInstId, actInstId));
        }
    }

    /**
     * Returns an empty list when the task defines no parameters, and in that case the business
     * object is never loaded.
     */
    private List<Map<String, String>> getRPAProcParams(ExecutionEntity execution, String businessKey, RPATask rpaTask) {
        List<Map<String, String>> params = new ArrayList<>(16);
        List<RPAProcParam> rpaProcParams = rpaTask.getRpaProcParams();
        if (rpaProcParams == null || rpaProcParams.isEmpty()) {
            return params;
        }
        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, rpaTask.getEntityNumber());
        VariableScope variableScope = null;
        // Expressions are evaluated against the running execution when there is one; otherwise a
        // scope built over the business object supplies the variables.
        if (execution != null) {
            variableScope = execution;
        } else {
            variableScope = new BusinessModelVariableScope(dynamicObject);
        }

        for (RPAProcParam procParam : rpaProcParams) {
            Map<String, String> param = new HashMap<>();
            param.put("Name", procParam.getName());
            param.put("Desc", procParam.getDesc());
            param.put("Type", procParam.getType());
            // IsEmpty carries the parameter's required flag as the string "1" for required and "0"
            // otherwise.
            param.put("IsEmpty", procParam.isRequired() ? "1" : "0");
            String expression = procParam.getExpression();
            String expressionValue = null;
            // A non-empty expression is wrapped as an EL expression before evaluation: for
            // example, "amount" becomes "${amount}". A null result leaves Value null; any other
            // result is turned into a string. Without an expression, the constant is used as it
            // is, even if null.
            if (WfUtils.isNotEmpty(expression)) {
                Object value = ExpressionCalculatorUtil.parseValue(dynamicObject,
                        variableScope, String.format("${%s}", expression), null);
                if (value != null)
                    expressionValue = String.valueOf(value);
            } else {
                expressionValue = procParam.getConstant();
            }
            param.put("Value", expressionValue);
            params.add(param);
        }

        return params;
    }
}
