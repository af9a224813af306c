/*
 * Processor that stores nothing and changes no model. Both process variants end in the empty
 * procDefId variant, and updateBpmnModel is empty too. It reports the same entity number and
 * process-definition field as BillSettingProcessor.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.impl.context.ModelProcessorContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class BillSubjectProcessor extends AbstractProcessor {

	@Override
	public void process(ModelProcessorContext context, Long modelId, DynamicModelPartial partial) {
	}

	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial dynPartial, Long procDefId) {
	}

	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial partial, Long procDefId, Long schemeId) {
		// The scheme id is dropped and the call goes to the empty procDefId variant, so it does
		// nothing.
		process(context, partial, procDefId);
	}
	
	@Override
	public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entities) {
	}

	@Override
	public String getEntityNumber() {
		return "wf_billdyninfomodel";
	}

	@Override
	public String getProcessDefinitionField() {
		return "processDefinitionId";
	}

}
