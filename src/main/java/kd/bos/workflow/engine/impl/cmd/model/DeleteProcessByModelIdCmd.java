/*
 * Deletes a process model by id, along with the resource it points to and its participant model
 * records, and returns true when none of the calls throws.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

public class DeleteProcessByModelIdCmd implements Command<Boolean> {

    private Long modelId;

    public DeleteProcessByModelIdCmd(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {

    	// The model is loaded with the "bpmnxmlid" field selected, which the resource id is read
    	// from.
    	ModelEntity model = commandContext.getModelEntityManager().findById(modelId, "bpmnxmlid");
    	// The resource id must be read before the model row is deleted, because it cannot be
    	// looked up afterwards.
    	Long resourceId = model.getResourceId();
    	
    	//delete resource
    	commandContext.getResourceEntityManager().delete(resourceId);
    	//delete model participant
    	commandContext.getParticipantModelEntityManager().deleteByModelId(modelId);
    	//delete model
    	commandContext.getModelEntityManager().delete(modelId);
    	
        return true;
    }

}
