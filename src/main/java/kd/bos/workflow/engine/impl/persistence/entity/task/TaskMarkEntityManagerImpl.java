/*
 * Looks up wf_taskmark marks. Each lookup filters on a single column, either categorynumber or
 * number, and runs through the base manager's findByQueryBuilder.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskMarkEntityManagerImpl extends AbstractEntityManager<TaskMarkEntity> implements TaskMarkEntityManager {

	public TaskMarkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends TaskMarkEntity> getManagedEntityClass() {
		return TaskMarkEntityImpl.class;
	}
	
	@Override
	public String getSelectFields() {
        return "userid,name,number,categoryname,categorynumber,color,icon,value";
	}

	@Override
	public String getEntityName() {
		return "wf_taskmark";
	}
	
	@Override
	public List<TaskMarkEntity> getTaskMarksByUserIdAndType(Long userId, String categorynumber){
		// Filters on categorynumber and returns every matching mark.
		final EntityQueryBuilder<TaskMarkEntity> eb = createQueryBuilder().addFilter("categorynumber", "=", categorynumber);
		return this.findByQueryBuilder(eb);
	}
	
	@Override
	public TaskMarkEntity getReminderMark(String categorynumber) {
		final EntityQueryBuilder<TaskMarkEntity> eb = createQueryBuilder().addFilter("categorynumber", "=", categorynumber);
		// No order is set, so when several marks share the category, the one returned is whichever
		// the query yields first; null when none match.
		List<TaskMarkEntity> entitys = this.findByQueryBuilder(eb);
		if(entitys != null && entitys.size() > 0) {
			return entitys.get(0);
		}
		return null;
	}

	@Override
	public TaskMarkEntity getTaskMarkEntityByNumber(String number) {
		final EntityQueryBuilder<TaskMarkEntity> eb = createQueryBuilder().addFilter("number", "=", number);
		// The same first-match rule applies, by mark number; null when no mark has that number.
		List<TaskMarkEntity> entitys = this.findByQueryBuilder(eb);
		if(entitys != null && entitys.size() > 0) {
			return entitys.get(0);
		}
		return null;
	}
	
}
