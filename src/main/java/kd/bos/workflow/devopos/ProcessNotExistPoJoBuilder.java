/*
 * Builds a ProcessNotExistPoJo that records why no single process could start for a business
 * object after a process lookup. The static build copies its six arguments into a new builder, so
 * each call has its own state. The private build then picks the case. It returns a blank object
 * when there is no model, no lookup result, or an entered process. Otherwise it fills the shared
 * fields from the model and job and marks the result NOT_FIND, or CONFLICT with the clashing
 * process keys as payload.
 */
package kd.bos.workflow.devopos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.system.entity.HandlerConfig;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

public class ProcessNotExistPoJoBuilder {
    private static final Log logger = LogFactory.getLog(ProcessNotExistPoJoBuilder.class);

    private DynamicObject businessModel;

    private String entityNumber;

    private JobEntity job;

    private AddressProcedure addressProcedure;

    private Map<String, Object> variables;

    private String op;

    /**
     * A builder made without this method has a null model, so its build would only return a blank
     * object.
     */
    public static ProcessNotExistPoJo build(DynamicObject businessModel, String entityNumber, JobEntity job, AddressProcedure addressProcedure,
                                            Map<String, Object> variables, String op) {
        ProcessNotExistPoJoBuilder builder = new ProcessNotExistPoJoBuilder();
        builder.businessModel = businessModel;
        builder.entityNumber = entityNumber;
        builder.job = job;
        builder.addressProcedure = addressProcedure;
        builder.variables = variables;
        builder.op = op;
        return builder.build();
    }

    /**
     * not found
     * Submitting the person, application number, application time,
     * the name of the original form, the main form variable, and the business operation
     * 1. a matching model is not available.
     * 2. There are model conflicts
     * <p>
     * payload:
     * Structured data for error reporting
     * Condition optional process list, no condition information
     */
    private ProcessNotExistPoJo build() {
        // All three early exits return a blank object with no entity, reason or payload set: a
        // null model, a null lookup result, or an entered process that has a real definition id.
        if (null == businessModel) {
            return new ProcessNotExistPoJo();
        }
        if (null == this.addressProcedure) {
            return new ProcessNotExistPoJo();
        }
        AlternativeProcess enteredProcess = this.addressProcedure.getEnteredProcess();
        // A definition id of null and a definition id of 0 both mean no process was entered, so
        // only a non-zero id ends the build here.
        if (null == enteredProcess
                || null == enteredProcess.getProcessDefinitionId()
                || 0L == enteredProcess.getProcessDefinitionId()) {
            //looking for
        } else {
            //found
            return new ProcessNotExistPoJo();
        }
        //start building not found data
        ProcessNotExistPoJo processNotExistPoJo = this.fillFromModelAndJob();
        // Only an explicit TRUE leads on to the conflict check; false or null goes straight to
        // NOT_FIND.
        if (!Boolean.TRUE.equals(this.addressProcedure.getFindTheOnlyProcessStatus())) {
            // no found
            return buildNotFind(processNotExistPoJo);
        }
        //conflict state
        List<AlternativeProcess> alternativeProcesses = this.addressProcedure.getAlternativeProcesses();
        if (null == alternativeProcesses || alternativeProcesses.isEmpty()) {
            // no found
            return buildNotFind(processNotExistPoJo);
        }
        return buildConflict(processNotExistPoJo, alternativeProcesses);
    }

    /**
     * Each setter runs in order inside one try block. If a step throws, for example when the
     * creator property exists but holds null, the message is logged at info. The object is then
     * returned with only the fields set before that step.
     */
    private ProcessNotExistPoJo fillFromModelAndJob() {
        ProcessNotExistPoJo poJo = new ProcessNotExistPoJo();
        try {
            poJo.setEntityNumber(this.entityNumber);
            poJo.setOperate(this.op);
            poJo.setBusinessKey(this.businessModel.getPkValue().toString());
            // The submitter is the creator's primary key, cast to Long, when the entity has a
            // creator property; otherwise it is the initiator resolved from the job's handler
            // configuration.
            if (this.businessModel.containsProperty("creator")) {
                DynamicObject creator = (DynamicObject) this.businessModel.get("creator");
                poJo.setSubmitterId((Long) creator.getPkValue());
            } else {
                Long initiator = HandlerConfig.build(job).acquireInitiator();
                poJo.setSubmitterId(initiator);
            }
            String billNo = TaskBehaviorUtil.getTaskBillNo(this.entityNumber, businessModel);
            poJo.setBillno(billNo);
            // The submit time is the moment this builder runs, not a time read from the model.
            poJo.setSubmitTime(WfUtils.now());
            poJo.setEntraBillName(this.businessModel.getDataEntityType().getDisplayName());
            poJo.setVariables(SerializationUtils.toJsonString(this.variables));
        } catch (Exception e) {
            logger.info("I have been try my best to build it......" + e.getMessage());
        }
        return poJo;
    }

    private ProcessNotExistPoJo buildNotFind(ProcessNotExistPoJo poJo) {
        poJo.setErrorReason(ProcessNotExistReasonEnum.NOT_FIND);
        return poJo;
    }

    /**
     * Processes with and without a start condition are judged apart, and the conditioned ones are
     * checked first. Example: A (condition, TRUE), B (condition, FALSE), and C and D with no
     * condition. The enabled list is [A], size 1, so the check falls to [C, D], size 2, and the
     * result is CONFLICT with the keys of C and D. One enabled conditioned process plus one
     * unconditioned process gives NOT_FIND.
     */
    private ProcessNotExistPoJo buildConflict(ProcessNotExistPoJo poJo, List<AlternativeProcess> alternativeProcesses) {
        List<AlternativeProcess> hasConditionProcessList = new ArrayList<>();
        List<AlternativeProcess> noConditionProcessList = new ArrayList<>();
        for (AlternativeProcess item : alternativeProcesses) {
            if (StringUtils.isEmpty(item.getStartCondition())) {
                noConditionProcessList.add(item);
            } else {
                hasConditionProcessList.add(item);
            }
        }
        // start condition is satisfied and the number of processes is greater than 1
        List<AlternativeProcess> enableProcessList = hasConditionProcessList.stream().filter(item -> Boolean.TRUE.equals(item.getStartConditionStatus())).collect(Collectors.toList());
        if (enableProcessList.size() > 1) {
            List<String> payload = enableProcessList.stream().map(AlternativeProcess::getProcessKey).collect(Collectors.toList());
            ReasonPayload<List<String>> reasonPayload = new ReasonPayload<>();
            reasonPayload.setReason(ProcessNotExistReasonEnum.CONFLICT);
            reasonPayload.setData(payload);
            poJo.setPayload(reasonPayload);
            poJo.setErrorReason(ProcessNotExistReasonEnum.CONFLICT);
            return poJo;
        }
        //no starting conditions and more than 1 process
        if (noConditionProcessList.size() > 1) {
            List<String> payload = noConditionProcessList.stream().map(AlternativeProcess::getProcessKey).collect(Collectors.toList());
            ReasonPayload<List<String>> reasonPayload = new ReasonPayload<>();
            reasonPayload.setReason(ProcessNotExistReasonEnum.CONFLICT);
            reasonPayload.setData(payload);
            poJo.setPayload(reasonPayload);
            poJo.setErrorReason(ProcessNotExistReasonEnum.CONFLICT);
            return poJo;
        }
        return buildNotFind(poJo);
    }
}
