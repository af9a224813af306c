/*
 * Looks up to-do group records stored under the "wf_tohandlegroup" entity, reading only number,
 * name and rule and turning rows into TaskToDoGroupEntityImpl instances. Each lookup builds a
 * query with one equality filter and runs it through the inherited findByQueryBuilder.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 *  taskToDoGroup entity 实现类
 *
 */
public class TaskToDoGroupEntityManagerImpl extends AbstractEntityManager<TaskToDoGroupEntity> implements TaskToDoGroupEntityManager {

    public TaskToDoGroupEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }


    @Override
    public Class<? extends TaskToDoGroupEntity> getManagedEntityClass() {
        return TaskToDoGroupEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "number,name,rule";
    }


    @Override
    public String getEntityName() {
        return "wf_tohandlegroup";
    }


    @Override
    public TaskToDoGroupEntity getTaskToDoGroupEntityByNumber(Long number) {
        EntityQueryBuilder<TaskToDoGroupEntity> eb = createQueryBuilder()
                .addFilter("number", "=", number);
        List<TaskToDoGroupEntity> entitys = findByQueryBuilder(eb);
        // When several rows share the number, only the first one returned is used; a null or empty
        // result gives null.
        if (entitys != null && entitys.size() > 0) {
            return entitys.get(0);
        }
        return null;
    }


    @Override
    public List<TaskToDoGroupEntity> getTaskToDoGroupEntityByRule(String rule) {
        EntityQueryBuilder<TaskToDoGroupEntity> eb = createQueryBuilder()
                .addFilter("rule", "=", rule);
        // No null or empty check here, so callers get whatever findByQueryBuilder returns when no
        // group matches.
        return findByQueryBuilder(eb);
    }

}
