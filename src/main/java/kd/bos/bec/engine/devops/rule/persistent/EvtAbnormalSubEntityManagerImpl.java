/*
 * Persists and queries abnormal-subscription records through the workflow engine's generic entity
 * manager, which builds its queries from the entity name, select fields and managed class returned
 * here. The lookups list all records newest id first, filter by subscription id, collect
 * subscription ids by deal option, or find manually relieved records in a date range.
 * moveToHistory hands a record to the historic manager and then deletes the live row, so the
 * history copy is written before the source disappears.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.bec.engine.EventConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtAbnormalSubEntityManagerImpl extends AbstractEntityManager<EvtAbnormalSubEntity> implements EvtAbnormalSubEntityManager {
    public EvtAbnormalSubEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getSelectFields() {
        // The same column list appears in the historic manager, so live and history records are
        // read with one row shape.
        return "id,regularid,eventid,eventnumber,eventname,subscriptionid,subscriptionnumber,subscriptionname,operatetype,dealoption,explain,createdate,relievedate,relievetype,substate,scene,errorlevel,creatorid,creatorname,relieverid,relievername";
    }

    @Override
    public Class<? extends EvtAbnormalSubEntity> getManagedEntityClass() {
        return EvtAbnormalSubEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EventConstants.EVT_ABNORMALSUBS;
    }

    @Override
    public List<EvtAbnormalSubEntity> findAllEvtAbnormalSubEntitys() {
        EntityQueryBuilder<EvtAbnormalSubEntity> queryBuilder = createQueryBuilder()
                .orderBy(String.format("%s desc", "id"));

        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<EvtAbnormalSubEntity> getEvtAbnormalSubBySubId(Long subscriptionId){
        // When WfUtils.isEmpty reports the id as empty, the result is null, not an empty list, so
        // callers must check for null.
        if (WfUtils.isEmpty(subscriptionId)){
            return null;
        }
        EntityQueryBuilder<EvtAbnormalSubEntity> queryBuilder = createQueryBuilder().addFilter("subscriptionId", "=", subscriptionId);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public void moveToHistory(EvtAbnormalSubEntity evtAbnormalSubEntity) {
        // The history insert must come before the delete; the other way round, the record is gone
        // from the live table before any copy of it exists.
        getHistoricEvtAbnormalSubEntityManager().add(evtAbnormalSubEntity);
        delete(evtAbnormalSubEntity);
    }

    @Override
    public List<Long> findAbnormalSubsIdByDealOption(String dealOption) {
        List<Long> result = new ArrayList<>(10);
        // An empty deal option gives an empty mutable list, never null, unlike
        // getEvtAbnormalSubBySubId.
        if (WfUtils.isEmpty(dealOption)) {
            return result;
        }
        // Only subscriptionId is selected, because the loop below reads nothing else from the
        // loaded entities.
        EntityQueryBuilder<EvtAbnormalSubEntity> queryBuilder = createQueryBuilder()
                .addFilter("dealOption", dealOption)
                .setSelectFields("subscriptionId");
        // For the suspend-subscription option, only rows whose subState is "1" count; every other
        // option matches on the deal option alone.
        if (EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB.equals(dealOption)) {
            queryBuilder.addFilter("subState", "=", "1");
        }
        List<EvtAbnormalSubEntity> entitys = findByQueryBuilder(queryBuilder);
        if (WfUtils.isNotEmptyForCollection(entitys)) {
            for (EvtAbnormalSubEntity entity : entitys) {
                // Ids are added in the order the query returns them, with no de-duplication, so a
                // subscription with two matching rows appears twice.
                result.add(entity.getSubscriptionId());
            }
        }
        return result;
    }

    @Override
    public List<EvtAbnormalSubEntity> findManualRelieveSubs(Set<Long> subscriptionIds, Date startDate, Date endDate) {
        // Both relieveDate bounds are inclusive, only manual reliefs match, and results come
        // newest id first; the historic manager runs the same query over the history table.
        EntityQueryBuilder<EvtAbnormalSubEntity> queryBuilder = createQueryBuilder()
                .addFilter("relieveDate", ">=", startDate)
                .addFilter("relieveDate","<=",endDate)
                .addFilter("relieveType","manual")
                .addFilter("subscriptionId","in",subscriptionIds)
                .orderBy(String.format("%s desc", "id"));
        return findByQueryBuilder(queryBuilder);
    }
}
