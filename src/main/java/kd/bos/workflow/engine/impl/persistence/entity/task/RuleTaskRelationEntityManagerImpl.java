/*
 * Manages wf_ruletaskrelation rows as RuleTaskRelationEntityImpl objects. Lookups filter on task,
 * rule type and users, or on all five key fields, and pass the query with a field-to-value map and
 * a cache matcher to getList. The one-argument insert skips a relation that already exists, fills
 * subject and process instance from the task, then calls the two-argument insert that writes and
 * fires ENTITY_CREATED. Every bulk delete loads matching rows and deletes them one by one through
 * the same event path.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByFieldTypeMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByTaskIdAndTypeMatcher;

public class RuleTaskRelationEntityManagerImpl extends AbstractEntityManager<RuleTaskRelationEntity> implements RuleTaskRelationEntityManager{

	/**
	 * Matcher for the task, rule type and user lookups; the insert matcher below serves the
	 * five-field duplicate check.
	 */
	protected CachedEntityMatcher<RuleTaskRelationEntity> cachedEntityMatcher=new RuleTaskRelationsByTaskIdAndTypeMatcher();
	
	protected CachedEntityMatcher<RuleTaskRelationEntity> insertCachedEntityMatcher=new RuleTaskRelationsByFieldTypeMatcher();
	
	public RuleTaskRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends RuleTaskRelationEntity> getManagedEntityClass() {
		return RuleTaskRelationEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "taskid,ruleid,ruletype,markid,userid,priority,currentsubject,processinstanceid";
	}

	@Override
	public String getEntityName() {
		return "wf_ruletaskrelation";
	}

	@Override
	public RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId, String type,Long userId) {
		List<Long> userIds=new ArrayList<Long>();
		// Wraps the single user id in a list to reuse the multi-user lookup; when several
		// relations match, the first one returned wins, and no match yields null.
		userIds.add(userId);
		List<RuleTaskRelationEntity> entitys=getRelationEntitysByTaskIdAndType(taskId,type,userIds);
		if(entitys!=null && entitys.size()>0) {
			return entitys.get(0);
		}
		return null;
	}

	@Override
	public List<RuleTaskRelationEntity> getRelationEntitysByTaskIdAndType(Long taskId, String type,List<Long> userIds) {
		EntityQueryBuilder<RuleTaskRelationEntity> eb = createQueryBuilder().addFilter("taskid","=",taskId).addFilter("ruletype", "=", type).addFilter("userid", "in", userIds);
		// Repeats the filter values keyed by field name and is passed with the matcher to getList;
		// userid maps to the whole list.
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("taskid", taskId);
		map.put("ruletype", type);
		map.put("userid", userIds);
		List<RuleTaskRelationEntity> entitys=getList(eb, cachedEntityMatcher,map, true);
		return entitys;
	}

	@Override
	public List<RuleTaskRelationEntity> getRelationEntityByParams(String type, Long taskId, Long markid, Long userid,
			Long ruleid) {
		EntityQueryBuilder<RuleTaskRelationEntity> eb = createQueryBuilder().addFilter("taskid","=",taskId).addFilter("userid","=",userid).addFilter("ruleid","=",ruleid).addFilter("ruletype","=",type).addFilter("markid","=",markid);
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("taskid", taskId);
		map.put("ruletype", type);
		map.put("markid", markid);
		map.put("userid", userid);
		map.put("ruleid", ruleid);
		List<RuleTaskRelationEntity> entitys=getList(eb, insertCachedEntityMatcher, map, true);
		return entitys;
	}
	
	@Override
	public void insert(RuleTaskRelationEntity entity,boolean fireCreateEvent) {
		getDbSqlSession().insert(entity);
	    ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
	    
	    // ENTITY_CREATED is sent whenever the dispatcher is enabled, without consulting
	    // fireCreateEvent, and this overload writes without the duplicate check done by the
	    // one-argument insert.
	    if (eventDispatcher.isEnabled()) {
	    	eventDispatcher.dispatchEvent(
	          ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
	    }
	}
	
	@Override
	public void insert(RuleTaskRelationEntity entity) {
		// Duplicate check on rule type, task, mark, user and rule: when a relation with the same
		// five values already exists, the call returns without inserting or changing the entity.
		List<RuleTaskRelationEntity> entitys=getRelationEntityByParams(entity.getRuletype(),entity.getTaskid(),entity.getMarkid(),entity.getUserid(),entity.getRuleid());
		if(entitys==null || entitys.isEmpty()) {
			if(WfUtils.isNotEmpty(entity.getTaskid())){
				TaskEntity task = getTaskEntityManager().findById(entity.getTaskid());
				// Subject and process instance are copied from the task only when the entity lacks
				// them and the task is found; a missing task leaves both as they are and the
				// insert still happens.
				if(task!=null&&WfUtils.isEmpty(entity.getCurrentSubject())){
					entity.setCurrentSubject(task.getSubject());
				}
				if(task!=null&&WfUtils.isEmpty(entity.getProcinstId())){
					entity.setProcinstId(task.getProcessInstanceId());
				}
			}
			insert(entity,true);
		}
	}
	
	@Override
	public void delete(Long id) {
		// An id with no stored relation is ignored rather than treated as an error.
		RuleTaskRelationEntity entity=findById(id);

		if (entity != null) {
			delete(entity);
		}
	}
	
	@Override
	public void delete(RuleTaskRelationEntity entity) {
		delete(entity,true);
	}
	
	@Override
	public void delete(RuleTaskRelationEntity entity,boolean fireDeleteEvent) {
		if (entity == null) {
			return;
		}
		// Read before the session delete so the check reflects the state on entry; an entity
		// already marked deleted is deleted again without a second ENTITY_DELETED event, and
		// fireDeleteEvent does not affect dispatch.
		boolean isTwiceDelete = entity.isDeleted();
	    getDbSqlSession().delete(entity);
	    ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
	    if ((getEventDispatcher().isEnabled()) && (!isTwiceDelete)) {
	    	eventDispatcher.dispatchEvent(
	          ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
	    }
	}

	@Override
	public void deleteByFilters(QFilter[] qFilters) {
		innerDelete(qFilters);
	}

	@Override
	public void deleteEntitiesByTaskIdAndType(Long taskId, String type) {
		QFilter[] qFilters = new QFilter[] {
				new QFilter("taskid", "=", taskId),
				new QFilter("ruletype","=",type),
			};
		innerDelete(qFilters);
	}

	@Override
	public void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long> uids) {
		QFilter[] qFilters = new QFilter[] {
				new QFilter("taskid","=",taskId),
				new QFilter("userid","in",uids),
			};
		innerDelete(qFilters);
	}

	@Override
	public void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String uid) {
		QFilter[] qFilters = new QFilter[] {
				new QFilter("taskid", "=", taskId),
				new QFilter("ruletype","=",type),
				new QFilter("userid","=",Long.valueOf(uid)),
			};
		innerDelete(qFilters);
	}

	@Override
	public void deleteEntitiesByTaskIdAndUserId(Long taskId,  String uid) {
		QFilter[] qFilters = new QFilter[] {
				new QFilter("taskid", "=", taskId),
				new QFilter("userid","=",Long.valueOf(uid)),
			};
		innerDelete(qFilters);
	}
	
	private void innerDelete(QFilter[] qFilters) {
		// Rows are loaded and deleted individually, so each goes through delete(entity, true) and
		// its event; an empty result deletes nothing.
		List<RuleTaskRelationEntity> ruleTaskRelationEntities=findByQueryFilters(qFilters);
		if(ruleTaskRelationEntities!=null && !ruleTaskRelationEntities.isEmpty()) {
			for(RuleTaskRelationEntity ruleTaskRelationEntity:ruleTaskRelationEntities) {
				delete(ruleTaskRelationEntity,true);
			}
		}
	}
	
}
