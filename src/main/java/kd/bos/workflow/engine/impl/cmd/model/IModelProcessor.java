/*
 * Contract for processors that apply a dynamic model partial within a ModelProcessorContext,
 * update a BpmnModel from a list of entities, and report an entity number and a process definition
 * field name.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.impl.context.ModelProcessorContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public interface IModelProcessor {

	/**
	 * The three process overloads differ only in parameter order and count, so with two Long
	 * arguments the position decides which id is which.
	 */
	void process(ModelProcessorContext context, Long flowObjectId, DynamicModelPartial modelPartial);

	void process(ModelProcessorContext context, DynamicModelPartial modelPartial, Long flowObjectId);

	void process(ModelProcessorContext context, DynamicModelPartial modelPartial, Long dynObjId,
			Long flowObjectId);

	void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> entityList);

	String getEntityNumber();

	String getProcessDefinitionField();

}
