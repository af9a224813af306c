/*
 * Loads and saves task-center navigation nodes and keeps each node's optional TaskCenterRuleEntity
 * in step through the rule manager from the engine configuration. Reads attach the rule by its
 * stored id; insert, update and delete create, change or remove the rule alongside the node, and
 * delete also removes rule-task relation rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskCenterNavigationEntityManagerImpl extends AbstractEntityManager<TaskCenterNavigationEntity>
        implements TaskCenterNavigationEntityManager {

    public TaskCenterNavigationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskCenterNavigationEntity> getManagedEntityClass() {
        return TaskCenterNavigationEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
		// Columns fetched for each queried node; icons, count and children are not among them.
		return "number,name,userid,parentid,taskcenterruleid,activitstate,createDate,modifyDate";
	}

	@Override
    public String getEntityName() {
        return "wf_tasknavigation";
    }
    
    @Override
    public TaskCenterNavigationEntity findById(Long entityId) {
        // Returns null when no node has this id; otherwise the linked rule is loaded and attached
        // only if the stored rule id passes WfUtils.isNotEmpty.
        TaskCenterNavigationEntity entity = super.findById(entityId);
        if(entity == null) {
            return null;
        }
        Long taskCenterRuleId = entity.getTaskcenterruleid();
        if(WfUtils.isNotEmpty(taskCenterRuleId)) {
            TaskCenterRuleEntity ruleEntity = processEngineConfiguration.getTaskCenterRuleEntityManager().findById(taskCenterRuleId);
            entity.setTaskCenterRuleEntity(ruleEntity);
        }
        return entity;
    }

    @Override
    public void insert(TaskCenterNavigationEntity entity) {
        // The rule is read before the node is inserted and saved after it, so the node's id exists
        // when the rule's first operation is pointed at it; e.g. node id 1001 gives operateparams
        // {"folderId":"1001"}.
        TaskCenterRuleEntity taskCenterRule = entity.getTaskCenterRuleEntity();
        super.insert(entity);
        if (taskCenterRule != null) {
            // insert the rule bound to this navigation folder
            processEngineConfiguration.getTaskCenterRuleEntityManager().insert(taskCenterRule);
            // getOperationMetas parses the entry rows into new objects, so the edited first
            // operation reaches the rows only through setOperationMetas; the rule must carry at
            // least one operation for get(0).
            List<TaskCenterOperationMetaEntity> operationMetas = taskCenterRule.getOperationMetas();
            String operateparams = "{\"folderId\":\"" + entity.getId() + "\"}";
            operationMetas.get(0).setOperateparams(operateparams);
            taskCenterRule.setOperationMetas(operationMetas);
            entity.setTaskcenterruleid(taskCenterRule.getId());
        }
    }

    @Override
    public TaskCenterNavigationEntity update(TaskCenterNavigationEntity entity) {
        // The rule id is captured before any insert, so the cases stay apart: no id with a rule
        // object inserts and links the rule; an id with a rule object updates it; an id without
        // one deletes the rule and clears the link; no id and no rule touches nothing.
        Long taskCenterRuleId = entity.getTaskcenterruleid();
        TaskCenterRuleEntityManager manager = processEngineConfiguration.getTaskCenterRuleEntityManager();
        TaskCenterRuleEntity taskCenterRule = entity.getTaskCenterRuleEntity();
        if(WfUtils.isEmpty(taskCenterRuleId) && taskCenterRule != null) {
            manager.insert(taskCenterRule);
            entity.setTaskcenterruleid(taskCenterRule.getId());
        }
        if(WfUtils.isNotEmpty(taskCenterRuleId)) {
            if(taskCenterRule != null) {
                manager.update(taskCenterRule,true);
            }else {
                manager.delete(taskCenterRuleId);
                entity.setTaskcenterruleid(null);
            }
        }
        return super.update(entity);
    }
    
    @Override
    public void delete(Long id) {
        // Loading through findById makes a missing node a no-op; the linked rule goes first, then
        // relation rows whose ruleid equals this node id, then the node.
        TaskCenterNavigationEntity entity = findById(id);
        if(entity == null) {
            return;
        }
        Long taskCenterRuleId = entity.getTaskcenterruleid();
        if(WfUtils.isNotEmpty(taskCenterRuleId)) {
            processEngineConfiguration.getTaskCenterRuleEntityManager().delete(taskCenterRuleId);
        }
        QFilter filter = new QFilter("ruleid", "=", id);
        processEngineConfiguration.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{filter});
        super.delete(id);
    }
    
    @Override
    public List<TaskCenterNavigationEntity> getNavigationByUserid(long userId) {
        EntityQueryBuilder<TaskCenterNavigationEntity> eb = createQueryBuilder().addFilter(TaskCenterNavigationEntityImpl.USERID, "=", Long.valueOf(userId));
        List<TaskCenterNavigationEntity> entitys = findByQueryBuilder(eb);
        
        for (TaskCenterNavigationEntity entity : entitys) {
            // 查询导航关联的规则
            Long taskCenterRuleId = entity.getTaskcenterruleid();
            // Each remaining node costs one findById on the rule manager, so n linked nodes mean n
            // extra lookups.
            if (taskCenterRuleId == null || taskCenterRuleId <= 0) {
                // 该导航节点下没有关联规则
                continue;
            }
            TaskCenterRuleEntity taskCenterRuleEntity = processEngineConfiguration
                    .getTaskCenterRuleEntityManager().findById(taskCenterRuleId);
            entity.setTaskCenterRuleEntity(taskCenterRuleEntity);
        }
        return entitys;
    }
}
