/*
 * Persists task-center rules (entity wf_taskattributerule) and keeps each rule's optional
 * conditional rule in step with it. Insert, update and delete pass the conditional rule to the
 * conditional rule manager, set its type to taskCenter and copy its generated id into
 * conditionalruleid. The read methods reattach the conditional rule model by that id.
 * matchAutoTransferRule reads enabled Transfer expressions per user with raw SQL and evaluates
 * them against one task. While a user's expressions run, that user is exposed as the transient
 * variable taskRuleParticipant.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Every call to the conditional rule manager goes through processEngineConfiguration, which is
 * passed to the base class in the constructor.
 */
public class TaskCenterRuleEntityManagerImpl extends AbstractEntityManager<TaskCenterRuleEntity>
		implements TaskCenterRuleEntityManager {

	public TaskCenterRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
    }
	
    @Override
    public Class<? extends TaskCenterRuleEntity> getManagedEntityClass() {
        return TaskCenterRuleEntityImpl.class;
    }
    
	@Override
	public String getSelectFields() {
		// Comma-separated field list with no spaces; the dotted entries address fields of the
		// entryentity rows rather than the rule header.
		return "name,number,conditionalruleid,userid,activitstate,expression,type,entryentity.operationkey,entryentity.operateparams,modifydate,createdate,autoexenexttask";
	}
	
	@Override
	public String getEntityName() {
		return "wf_taskattributerule";
	}
	
	@Override
	public void insert(TaskCenterRuleEntity entity) {
		
		ConditionalRuleEntity crEntity = entity.getConditionalRuleModel();
		
		// With no conditional rule model, the rule is stored with whatever conditionalruleid it
		// already holds.
		if(crEntity!=null) {
			crEntity.setType(ConditionalRuleType.taskCenter.toString());
			// The conditional rule is inserted first, with events fired, so its id exists before
			// being copied onto the rule below.
			this.processEngineConfiguration.getConditionalRuleEntityManager().insert(crEntity, true);
			entity.setConditionalruleid(crEntity.getId());
		}
		// Runs after the id copy, so the stored row already references the new conditional rule.
		super.insert(entity);
	}
	
	@Override
	public TaskCenterRuleEntity findById(Long entityId) {
		TaskCenterRuleEntity entity =super.findById(entityId);
		// A missing row returns null without touching the conditional rule manager.
		if(entity==null) return null;
        Long conditionalruleid = entity.getConditionalruleid();
        ConditionalRuleEntity conditionalRule;
        if(WfUtils.isNotEmpty(conditionalruleid)) {
        	conditionalRule = this.processEngineConfiguration.getConditionalRuleEntityManager().findById(conditionalruleid);
        }else {
        	// With no id, an empty ConditionalRuleEntityImpl is attached instead of leaving the
        	// model unset.
        	conditionalRule = new ConditionalRuleEntityImpl();
        }
		entity.setConditionalRuleModel(conditionalRule);
		return entity;
	}
	
	@Override
    public TaskCenterRuleEntity update(final TaskCenterRuleEntity entity, final boolean fireUpdateEvent) {
    	ConditionalRuleEntity newCr = entity.getConditionalRuleModel();
    	// Read before any change, so the check below still sees the original value; a conditional
    	// rule inserted in the first branch is not updated again in the second.
    	Long conditionalruleid = entity.getConditionalruleid();
    	
    	// The cases are: no id and a model inserts it; an id and a model updates it; an id and no
    	// model deletes it and clears the link; no id and no model does nothing.
    	if(WfUtils.isEmpty(conditionalruleid) && newCr!=null) {
    		newCr.setType(ConditionalRuleType.taskCenter.toString());
    		this.processEngineConfiguration.getConditionalRuleEntityManager().insert(newCr, fireUpdateEvent);
    		entity.setConditionalruleid(newCr.getId());
    	}
    	
    	if(WfUtils.isNotEmpty(conditionalruleid)) {
    		if(newCr!=null) {
    			newCr.setType(ConditionalRuleType.taskCenter.toString());
    			this.processEngineConfiguration.getConditionalRuleEntityManager().update(newCr, fireUpdateEvent);
    		}else {
    			this.processEngineConfiguration.getConditionalRuleEntityManager().delete(conditionalruleid);
    			entity.setConditionalruleid(null);
    		}
    	}
    	
    	// Saves the rule with conditionalruleid as set or cleared above.
    	return super.update(entity, fireUpdateEvent);
    	
    }
	
	@Override
	public void delete(TaskCenterRuleEntity entity, boolean fireDeleteEvent) {
        // The linked conditional rule is removed before the rule row itself.
        this.processEngineConfiguration.getConditionalRuleEntityManager().delete(entity.getConditionalruleid());
		super.delete(entity, fireDeleteEvent);
	}

	@Override
	public List<TaskCenterRuleEntity> getTaskCenterRulesByUserId(Long userId) {
		EntityQueryBuilder<TaskCenterRuleEntity> eb = createQueryBuilder().addFilter("userid", "=", userId);
		List<TaskCenterRuleEntity> taskCenterRuleEntitys = findByQueryBuilder(eb);
		for(TaskCenterRuleEntity entity :taskCenterRuleEntitys) {
			Long conditionalRuleId = entity.getConditionalruleid();
			// Only ids above zero are looked up; other rules get no model from this method,
			// whereas findById attaches an empty one.
			if(conditionalRuleId != null && conditionalRuleId > 0) {
				ConditionalRuleEntity conditionalRuleModel = this.processEngineConfiguration.getConditionalRuleEntityManager().findById(conditionalRuleId);
				entity.setConditionalRuleModel(conditionalRuleModel);
			}
		}
		
		return taskCenterRuleEntitys;
	}

	@Override
    public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId) {
        EntityQueryBuilder<TaskCenterRuleEntity> eb =
            createQueryBuilder().addFilter("userid", "=", userId).addFilter("type", "!=", "folder");
        List<TaskCenterRuleEntity> taskCenterRuleEntitys = findByQueryBuilder(eb);
        for (TaskCenterRuleEntity entity : taskCenterRuleEntitys) {
            Long conditionalRuleId = entity.getConditionalruleid();
            if (conditionalRuleId != null && conditionalRuleId > 0) {
                ConditionalRuleEntity conditionalRuleModel = this.processEngineConfiguration
						.getConditionalRuleEntityManager().findById(conditionalRuleId);
                entity.setConditionalRuleModel(conditionalRuleModel);
            }
        }

        return taskCenterRuleEntitys;
    }
    
    @Override
	public Map<Long, Boolean> matchAutoTransferRule(TaskEntity taskInstanceEntity, List<Long> sourceOwnerIds) {
		// Returns an empty immutable map without running the query.
		if (sourceOwnerIds == null || sourceOwnerIds.isEmpty() || taskInstanceEntity == null) {
			return Collections.emptyMap();
		}
		// The owner ids are joined and put directly into the IN list, e.g. [1001, 1002] gives "in
		// (1001,1002)"; only the state and operation key are bound as parameters.
		String ids = WfUtils.listToString(sourceOwnerIds, ",");
		String sql = String.format(
				"select fexpression,fuserid from t_wf_taskattributerule a,t_wf_taskoperationmeta b where a.fid=b.fid and a.fuserid in (%s) and factivitstate = ? and b.foperationkey = ?",
				ids);
		Map<Long, List<String>> expressions = DB.query(WfUtils.WFS, sql, new Object[] { "enable", "Transfer" },
				new ResultSetHandler<Map<Long, List<String>>>() {

					@Override
					public Map<Long, List<String>> handle(ResultSet rs) throws Exception {
						// Groups expressions by fuserid; a user matched by several rule rows gets
						// all their expressions in result order.
						Map<Long, List<String>> expressions = new HashMap<>();
						while (rs.next()) {
							Long id = rs.getLong("fuserid");
							List<String> exps = expressions.get(id);
							if (exps == null) {
								exps = new ArrayList<>();
								expressions.put(id, exps);
							}
							exps.add(rs.getString("fexpression"));
						}
						return expressions;
					}

				});
		// Users with no enabled Transfer rule are absent from the result rather than mapped to
		// false.
		if (expressions==null || expressions.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, Boolean> ret = new HashMap<>(sourceOwnerIds.size());
		Iterator<Map.Entry<Long, List<String>>> iter = expressions.entrySet().iterator();
		while (iter.hasNext()) {
			boolean pass = false;
			Map.Entry<Long, List<String>> entry = iter.next();
			// The condition key joins task id and user id, e.g. task 500 and user 1001 give
			// "500_1001", under the taskAutoRule prefix.
			String key = ConditionUtil.getConInstKey(taskInstanceEntity.getId() + "_" + entry.getKey(), "taskAutoRule");
			try {
				// Lets the expressions read the candidate user. The finally block removes it so it
				// cannot carry over to the next user's evaluation.
				taskInstanceEntity.setTransientVariable("taskRuleParticipant", entry.getKey());
				// The expressions act as an OR: the first true one passes the user and stops the
				// loop.
				for (String express : entry.getValue()) {
					if (ConditionUtil.hasTrueCondition(express, taskInstanceEntity, key)) {
						pass = true;
						break;
					}
				}
			} catch (Exception e) {
				logger.info(String.format("error occur for rule[%s],exception is [%s]", entry.getValue(),
						e.getMessage()));
			} finally {
				taskInstanceEntity.removeTransientVariable("taskRuleParticipant");
			}
			// Every user who has at least one rule ends up in the map, with true or false.
			ret.put(entry.getKey(), pass);
		}
		return ret;
	}

}
