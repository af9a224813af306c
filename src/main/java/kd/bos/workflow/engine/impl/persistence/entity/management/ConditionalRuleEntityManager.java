/*
 * Declares conditional rule persistence on top of the generic entity manager: lookup by a filter
 * map with a scope and force flag, combined save-or-update, and start-up condition text for many
 * process definitions at once.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.pojo.StartUpConditionText;

public interface ConditionalRuleEntityManager extends EntityManager<ConditionalRuleEntity> {

	List<ConditionalRuleEntity> findCondRulesByFilters(Map<String, Object> filters, Object scope, boolean forceDB);

	void saveOrUpdateConditionRule(ConditionalRuleEntity condition);

	List<StartUpConditionText> batchFindStartUpCondition(List<Long> processDefinitionId);
}
