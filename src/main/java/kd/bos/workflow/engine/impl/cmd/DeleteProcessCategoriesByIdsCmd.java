/*
 * Deletes process categories by id, one at a time, and logs each deletion with the category's
 * name, id and number. A null or empty list is rejected with WFIllegalArgumentException, so
 * callers must check for emptiness first.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DeleteProcessCategoriesByIdsCmd implements Command<Void>, Serializable{

	private static final long serialVersionUID = 1L;
	
	private List<Long> categoryIds;
	
	public DeleteProcessCategoriesByIdsCmd(List<Long> categoryIds){
		this.categoryIds = categoryIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if(categoryIds == null || categoryIds.isEmpty()){
			throw new WFIllegalArgumentException("categoryIds is null");
		}
		
		ProcessCategoryEntityManager processCategoryEntityManager = commandContext.getProcessCategoryEntityManager();
		ProcessCategoryEntity processCategory = null;
		// Only the given ids are deleted; no child lookup happens here.
		for(Long categoryId : categoryIds){
			// Loaded before the delete, so the log still has the category's name and number.
			processCategory = processCategoryEntityManager.findById(categoryId);
			processCategoryEntityManager.delete(categoryId);
			
			// The log call passes no app type, unlike the one in DeleteModelsCmd.
			WfUtils.addLog(
					"wf_processcagetory", 
					ResManager.loadKDString("删除流程分类", 
							"DeleteProcessCategoriesByIdsCmd_1", "bos-wf-engine"), 
					String.format(ResManager.loadKDString("流程分类名称：%1$s，流程分类ID：%2$s，流程分类编码：%3$s。", 
							"DeleteProcessCategoriesByIdsCmd_2", "bos-wf-engine"), processCategory.getName(),categoryId,processCategory.getNumber()));
		}
		return null;
	}
}
