/*
 * Deletes process models by id through the model manager and logs each deletion with the model's
 * name, id and key. A null id array is rejected with WFIllegalArgumentException; an empty array
 * does nothing.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DeleteModelsCmd implements Command<Void>, Serializable{

	private static final long serialVersionUID = 1L;
	
	private Long[] modelIds;
	
	public DeleteModelsCmd(Long[] modelIds){
		this.modelIds = modelIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if(modelIds == null){
			throw new WFIllegalArgumentException("modelIds is null");
		}
		
		ModelEntityManager modelEntityManager = commandContext.getModelEntityManager();
		ModelEntity model = null;
		for(Long modelId : modelIds){
			// The model is loaded before the delete, so its name, key and type are still available
			// for the log entry.
			model = modelEntityManager.findById(modelId);
			
			modelEntityManager.delete(modelId);
			
			// BizFlow models are logged under the bpm app type, and all others under wf.
			String appType = "wf";
			if("BizFlow".equals(model.getType())) {
				appType = "bpm";
			}
			WfUtils.addLog(
					"wf_model", 
					ResManager.loadKDString("删除流程", 
							"DeleteModelsCmd_1", "bos-wf-engine"), 
					String.format(ResManager.loadKDString("流程名称：%1$s，流程ID：%2$s，流程编码：%3$s。", 
							"DeleteModelsCmd_2", "bos-wf-engine"), model.getName(),modelId,model.getKey()),
					appType	);
		}
		return null;
	}
}
