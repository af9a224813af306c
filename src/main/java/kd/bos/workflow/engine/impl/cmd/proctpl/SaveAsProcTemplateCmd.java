/*
 * Saves a process model as a new process template. The constructor takes the model's ID from the
 * passed template's resource ID and then clears it, and the parent class copies fields and the
 * BPMN resource from that model. The field-name methods tell the parent which ModelEntity fields
 * supply the resource, org, number, identification, name and description.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

public class SaveAsProcTemplateCmd extends AbstractCreateProcTemplateByTemplateCmd<ModelEntity> {

    protected Long modelId;

    public SaveAsProcTemplateCmd(DynamicObject procTplDynObj) {
        super(procTplDynObj);
        // The incoming resource ID is the source model's ID. Clearing it keeps that model ID from
        // being stored as the new template's resource.
        this.modelId = this.template.getResourceId();
        this.template.setResourceId(null);
    }

    @Override
    protected String getNewTemplateResourceData(CommandContext commandContext) {
        return this.getCopiedResourceData(commandContext);
    }

    @Override
    protected BpmnModel getCopiedBpmnModel(CommandContext commandContext) {
        BpmnModel copiedBpmnModel = super.getCopiedBpmnModel(commandContext);
        // A missing model or main process is returned unchanged.
        if (copiedBpmnModel == null || copiedBpmnModel.getMainProcess() == null) {
            return copiedBpmnModel;
        }
        // remove decision options that only apply to sub processes
        Process process = copiedBpmnModel.getMainProcess();
        // converted sub process into main process
        process.setSubProcess(false);
        List<FlowElement> flowElementList = process.getFlowElementList();
        // Only AuditTask elements lose decision options; all other elements stay as copied.
        flowElementList.forEach(element -> {
            if (element instanceof AuditTask) {
                // delete reject-to-parent and terminate-main-process decision options
                AuditTask auditTask = (AuditTask) element;
                List<DecisionOption> decisionOptions = auditTask.getDecisionOptions();
                decisionOptions
                        .removeIf(option -> option.isRejectToParentProcessScene() || option.isTerminateMainProcessScene());
            }
        });
        return copiedBpmnModel;
    }

    @Override
    protected ModelEntity getBeCopiedEntity(CommandContext commandContext, String fields) {
        // Loads only the requested fields of the model whose ID the constructor saved.
        return commandContext.getModelEntityManager().findById(this.modelId, fields);
    }

    @Override
    protected String getBeCopiedEntityResourceField() {
        return "bpmnxmlid";
    }

    @Override
    protected String getBeCopiedEntityOrgField() {
        return "orgunitid";
    }

    @Override
    protected String getBeCopiedEntityNumberField() {
        // The template number is read from the model's key field, and the identification below
        // from its businessid field.
        return "key";
    }

    @Override
    protected String getBeCopiedEntityIdentificationField() {
        return "businessid";
    }

    @Override
    protected String getBeCopiedEntityNameField() {
        return "name";
    }

    @Override
    protected String getBeCopiedEntityDescriptionField() {
        return "description";
    }
}
