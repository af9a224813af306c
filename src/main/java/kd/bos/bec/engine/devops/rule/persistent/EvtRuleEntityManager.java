/*
 * Declares rule lookups: enabled rules for one trigger stage, and the distinct overtime durations
 * configured on overtime rules.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtRuleEntityManager extends EntityManager<EvtRuleEntity> {

    /**
     * 根据触发阶段获取启用状态的质量规则
     * @param triggerTime 触发阶段
     * @return 质量规则集合
     */
    List<EvtRuleEntity> findRuleByTriggerTime(String triggerTime);

    List<Long> findOvertimeDurations();

}
