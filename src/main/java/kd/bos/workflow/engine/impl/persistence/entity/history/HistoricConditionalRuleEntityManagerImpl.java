/*
 * Stores and looks up past versions of conditional rules in the "wf_hiconditionalrulemodel"
 * entity, using the generic find, update and delete helpers inherited from AbstractEntityManager.
 * A history row is identified by its conditionalruleid column together with a version string.
 * setInvalidTime finds one version of a rule and stamps the time it stopped being valid.
 * getHistoricCondRulesByCondRuleId lists every version of a rule, and deletion removes them all at
 * once; getSelectFields names the columns each lookup loads.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;

public class HistoricConditionalRuleEntityManagerImpl extends AbstractEntityManager<HistoricConditionalRuleEntity> implements HistoricConditionalRuleEntityManager {

    public HistoricConditionalRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_hiconditionalrulemodel";
    }

    @Override
    public String getSelectFields() {
        return "id,procdefid,conditionalruleid,showtext,description,validtime,invalidtime,expression,plugin,version,modifierid,modifydate,createdate";
    }

    @Override
    public void setInvalidTime(Long condRuleId, String version, Date invalidTime) {
        QFilter filters[] = new QFilter[2];
        filters[0] = new QFilter("conditionalruleid", "=", condRuleId);
        filters[1] = new QFilter("version", "=", version);
        // Both filters must match, so one version of one rule is targeted; the result is used
        // without a null check, so a row for that rule id and version must already exist.
        HistoricConditionalRuleEntityImpl hisCondRule = (HistoricConditionalRuleEntityImpl) findOneByCondition(filters, getSelectFields(),null);

        hisCondRule.setInvalidTime(invalidTime);
        update(hisCondRule);
    }

    @Override
    public List<HistoricConditionalRuleEntity> getHistoricCondRulesByCondRuleId(Long condRuleId) {
        // Sorting by valid time descending returns the most recently valid version first.
        EntityQueryBuilder<HistoricConditionalRuleEntity> queryBuilder = createQueryBuilder().addFilter("conditionalruleid", condRuleId).orderBy(String.format("%s %s", ManagementConstants.VALIDTIME, "desc"));
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public void deleteHistoricCondRulesByCondRuleId(Long condRuleId) {
        logger.debug("begin delete historic conditionalrule by id: " + condRuleId);
        // Deletes every history row of the rule, whatever its version.
        deleteByFilters(new QFilter[] {new QFilter("conditionalruleid", "=", condRuleId)});
    }

    @Override
    public Class<? extends HistoricConditionalRuleEntity> getManagedEntityClass() {
        return HistoricConditionalRuleEntityImpl.class;
    }
}
