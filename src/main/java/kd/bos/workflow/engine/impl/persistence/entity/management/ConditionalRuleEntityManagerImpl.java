/*
 * Manages conditional rule persistence by type. insert, update and delete look up a concrete
 * manager for the entity's type through ConditionalRuleEntityManagerFactory and hand the call to
 * it, while the pure variants run the inherited AbstractEntityManager operations with no dispatch.
 * Concrete managers are built once per type string and kept in concreteManagerMap. Queries go
 * straight to the inherited finders, either with caller filters and the rule matcher or with a
 * fixed start-up filter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ConditionalRuleMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.util.QueryWrapper;
import kd.bos.workflow.engine.pojo.StartUpConditionText;

public class ConditionalRuleEntityManagerImpl extends AbstractEntityManager<ConditionalRuleEntity>
		implements ConditionalRuleEntityManager {
	/**
	 * The matcher is passed to findByQueryBuilder with each filtered query.
	 */
	protected CachedEntityMatcher<ConditionalRuleEntity> condRuleMatcher = new ConditionalRuleMatcher();

	/**
	 * Holds one concrete manager per rule type string, filled lazily by getConcreteManager and
	 * kept for this manager's lifetime.
	 */
	protected Map<String, ConditionalRuleEntityManagerImpl> concreteManagerMap = new HashMap<>();

	public ConditionalRuleEntityManagerImpl(ProcessEngineConfigurationImpl configuration) {
		super(configuration);
	}

	public Class<? extends ConditionalRuleEntity> getManagedEntityClass() {
		return ConditionalRuleEntityImpl.class;
	}

	/**
	 * Row columns carry the entryentity. prefix and use the same names that
	 * ConditionalRuleEntityImpl.getEntryentity reads from each row.
	 */
	public String getSelectFields() {
		return "id,procdefid,showtext,type,description,elementid,validtime,expression,plugin,version,creatorid,createdate,modifierid,modifydate,property,entryentity.id, entryentity.leftbracket, entryentity.paramnumber, entryentity.operation, entryentity.value, entryentity.rightbracket, entryentity.logic,entryentity.valuetype,entryentity.entitynumber,entryentity.seq";
	}

	/**
	 * The concrete manager chosen for entity.getType() does the work; update and delete are routed
	 * the same way.
	 */
	@Override
	public void insert(ConditionalRuleEntity entity, boolean fireCreateEvent) {
		getConcreteManager(entity.getType()).insert(entity, fireCreateEvent);
	}

	@Override
	public ConditionalRuleEntity update(ConditionalRuleEntity entity, boolean fireUpdateEvent) {
		return getConcreteManager(entity.getType()).update(entity, fireUpdateEvent);
	}

	@Override
	public void delete(ConditionalRuleEntity entity, boolean fireDeleteEvent) {
		getConcreteManager(entity.getType()).delete(entity, fireDeleteEvent);
	}

	/**
	 * Reaches the base-class insert, update and delete directly, skipping the type routing above.
	 */
	public void pureInsert(ConditionalRuleEntity entity, boolean fireCreateEvent) {
		super.insert(entity, fireCreateEvent);
	}

	public ConditionalRuleEntity pureUpdate(ConditionalRuleEntity entity, boolean fireUpdateEvent) {
		return super.update(entity, fireUpdateEvent);
	}

	public void pureDelete(ConditionalRuleEntity entity, boolean fireDeleteEvent) {
		super.delete(entity, fireDeleteEvent);
	}

	public List<ConditionalRuleEntity> findCondRulesByFilters(Map<String, Object> filters, Object parameter,
			boolean checkCache) {
		return findByQueryBuilder(createQueryBuilder(filters), this.condRuleMatcher, parameter, checkCache);
	}

	public EntityQueryBuilder<ConditionalRuleEntity> createQueryBuilder(Map<String, Object> filters) {
		EntityQueryBuilder<ConditionalRuleEntity> queryBuilder = createQueryBuilder();
		// Each map entry becomes one key and value filter. An empty map gives an unfiltered query,
		// and a null map throws NullPointerException.
		for (Map.Entry<String, Object> entry : filters.entrySet()) {
			queryBuilder.addFilter(entry.getKey(), entry.getValue());
		}
		return queryBuilder;
	}

	/**
	 * The snapshot takes the process definition, the rule id as conditionalRuleId, and the text,
	 * time, expression, plugin and version fields. Element id, type and rows are not copied.
	 */
	protected HistoricConditionalRuleEntity getHistoricCondRule(ConditionalRuleEntity entity) {
		HistoricConditionalRuleEntityImpl hisEntity = new HistoricConditionalRuleEntityImpl();
		hisEntity.setProcdefid(entity.getProcdefid());
		hisEntity.setConditionalRuleId(entity.getId());
		hisEntity.setShowtext(entity.getShowtext());
		hisEntity.setDescription(entity.getDescription());
		hisEntity.setValidtime(entity.getValidtime());
		hisEntity.setExpression(entity.getExpression());
		hisEntity.setPlugin(entity.getPlugin());
		hisEntity.setVersion(entity.getVersion());

		return hisEntity;
	}

	public void saveOrUpdateConditionRule(ConditionalRuleEntity condition) {
		// Always uses a new CommonCondRuleEntityManagerImpl, whatever the rule's type, and does
		// not go through concreteManagerMap.
		new CommonCondRuleEntityManagerImpl(this.processEngineConfiguration).saveOrUpdate(condition);
	}

	public List<StartUpConditionText> batchFindStartUpCondition(List<Long> processDefinitionId) {
		// Filters on procdefid in the given list and on type among the three start-up types. Each
		// rule found becomes a StartUpConditionText, in the order the query returns them.
		QFilter[] qFilters = new QueryWrapper().in("procdefid", processDefinitionId).in("type",
				Lists.newArrayList(new Serializable[] { ConditionalRuleType.processStartUp.name(),
						ConditionalRuleType.bpmProcStartUp.name(), ConditionalRuleType.eventStartUp.name() }))
				.getQFilters();
		return this.findByQueryFilters(qFilters).stream().map(StartUpConditionText::from)
				.collect(Collectors.toList());
	}

	protected ConditionalRuleEntityManagerImpl getConcreteManager(String type) {
		// computeIfAbsent creates a manager only the first time a type string is seen, and later
		// calls reuse it. An unregistered type gets a common manager and keeps it.
		return this.concreteManagerMap.computeIfAbsent(type, k -> ConditionalRuleEntityManagerFactory
				.getConcreteManagerImpl(type, this.processEngineConfiguration));
	}
}
