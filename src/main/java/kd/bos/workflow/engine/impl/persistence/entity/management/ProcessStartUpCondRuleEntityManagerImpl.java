/*
 * Keeps a process's start-condition rule in step with its process config. Each insert or update of
 * a rule also writes the rule's condition and id onto the config of the rule's process definition,
 * creating that config when none exists. Deleting a rule also removes the config data tied to the
 * rule's id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 流程启动条件规则管理类
 *
 */
public class ProcessStartUpCondRuleEntityManagerImpl extends CommonCondRuleEntityManagerImpl {

    public ProcessStartUpCondRuleEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
        super(configuration);

    }

    @Override
    public void insert(ConditionalRuleEntity entity, boolean fireCreateEvent) {
        saveOrUpdate(entity, fireCreateEvent, true);
    }

    @Override
    public ConditionalRuleEntity update(ConditionalRuleEntity entity, boolean fireUpdateEvent) {
        return saveOrUpdate(entity, fireUpdateEvent, false);
    }

    @Override
    public void delete(ConditionalRuleEntity entity, boolean fireDeleteEvent) {
        logger.debug("--：begin delete ConditionalRuleEntity! " + entity);
        super.delete(entity, fireDeleteEvent);
        logger.debug("--：begin delete ProcessConfig! " + entity);
        // Runs after the rule row is deleted and uses the id still held on the entity object.
        this.getProcessConfigEntityManager().deleteProcessConfigByCondRuleId(entity.getId());
    }

    /**
     * Shared by insert and update: the insert flag picks the parent call that stores the rule, and
     * fireCreateEvent is passed on as the event flag in both cases. The config is fetched or
     * created before the rule is written. The condition is the expression when it is not empty,
     * otherwise the plugin, so a rule that has both keeps only the expression.
     */
    protected ConditionalRuleEntity saveOrUpdate(ConditionalRuleEntity entity, boolean fireCreateEvent, boolean insert){

        ProcessConfigEntityManager procConfManager = getProcessConfigEntityManager();

        ProcessConfigEntity processConfig = procConfManager.getOrCreateProcessConfig(entity.getProcdefid());
        // 条件更新流程配置属性
        String condition = WfUtils.isNotEmpty(entity.getExpression()) ? entity.getExpression() : entity.getPlugin();

        if(insert){
            logger.debug("--：begin insert ConditionalRuleEntity! " + entity);
            super.insert(entity, fireCreateEvent);
            logger.debug("--：after insert ProcessConfigEntity! " + processConfig);
        }else{
            logger.debug("--：begin update ConditionalRuleEntity! " + entity);
            super.update(entity, fireCreateEvent);
            logger.debug("--：after update ProcessConfigEntity! " + processConfig);
        }
        // Set only after the rule is written, so the config gets the rule's id as it stands after
        // the insert or update.
        processConfig.setStartCondition(condition);
        processConfig.setCondRuleId(entity.getId());
        procConfManager.update(processConfig);
        return entity;

    }


}
