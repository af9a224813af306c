/*
 * Loads quality rules through the generic entity manager, which builds queries from the entity
 * name, column list and entity class given here. findRuleByTriggerTime returns the enabled rules
 * of one trigger stage, highest priority first. findOvertimeDurations gathers the distinct
 * durations from overtime rules' param JSON, sorted ascending.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.EventConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtRuleEntityManagerImpl extends AbstractEntityManager<EvtRuleEntity> implements
        EvtRuleEntityManager {
    public EvtRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getSelectFields() {
        return "id,number,name,triggertime,explain,scene,errorlevel,dealoption,ispreset,status,priority,param,plugin,shieldsubs,subscriptionid";
    }

    @Override
    public Class<? extends EvtRuleEntity> getManagedEntityClass() {
        return EvtRuleEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EventConstants.EVT_RULE;
    }

    @Override
    public List<EvtRuleEntity> findRuleByTriggerTime(String triggerTime) {
        // Status "1" keeps enabled rules only; rules of equal priority come back in no defined
        // order.
        EntityQueryBuilder<EvtRuleEntity> queryBuilder = createQueryBuilder()
                .addFilter(EventRuleConstants.TRIGGERTIME, triggerTime)
                .addFilter("status", "1")
                .orderBy(String.format("%s desc", "priority"));
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<Long> findOvertimeDurations() {
        // Only param is selected, since getOvertimeDuration reads nothing else; status is not
        // filtered, so disabled overtime rules count too.
        EntityQueryBuilder<EvtRuleEntity> queryBuilder = createQueryBuilder().addFilter("scene", "overtime")
                .setSelectFields("param");
        List<EvtRuleEntity> rules = findByQueryBuilder(queryBuilder);
        List<Long> result = new ArrayList<>(10);
        if (WfUtils.isEmptyForCollection(rules)){
            return result;
        }
        for (EvtRuleEntity rule : rules){
            // A rule without the overtimeDuration key contributes -1 like any other value.
            if (!result.contains(rule.getOvertimeDuration())){
                result.add(rule.getOvertimeDuration());
            }
        }
        // Example: durations 30, -1 and 30 give [-1, 30], with the unset marker sorting first.
        result.sort((a,b)->a.compareTo(b));
        return result;
    }
}
