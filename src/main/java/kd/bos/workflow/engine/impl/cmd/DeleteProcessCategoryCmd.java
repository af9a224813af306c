/*
 * Deletes one process category and, when it is not a leaf, its direct children. The children are
 * found by parentid and removed through DeleteProcessCategoriesByIdsCmd in the same command
 * context.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;

public class DeleteProcessCategoryCmd implements Command<Void> {

	private ProcessCategoryEntity entity;

	public DeleteProcessCategoryCmd(ProcessCategoryEntity entity) {
		this.entity = entity;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		
		ProcessCategoryEntityManager manager = commandContext.getProcessCategoryEntityManager();
		manager.delete(entity);
		
		// The leaf flag decides whether children are looked up. The child query runs after the
		// parent is deleted and selects only ids.
		if(!entity.isLeaf()){
			EntityQueryBuilder<ProcessCategoryEntity> queryBuilder = manager.createQueryBuilder();
			queryBuilder.addFilter("parentid", entity.getId()).setSelectFields("id");
			List<ProcessCategoryEntity> children = manager.findByQueryBuilder(queryBuilder);
			
			// Returning here avoids calling DeleteProcessCategoriesByIdsCmd with an empty list,
			// which it rejects with an exception.
			if(children.isEmpty()){
				return null;
			}
			
			List<Long> categoryIds = new ArrayList<Long>(children.size());
			for(ProcessCategoryEntity child : children){
				categoryIds.add(child.getId());
			}
			new DeleteProcessCategoriesByIdsCmd(categoryIds).execute(commandContext);
		}
		
		return null;
	}
}
