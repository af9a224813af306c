/*
 * Stores abnormal-subscription records after they leave the live table, reading them with the same
 * column list as the live manager. add builds a fresh history entity, copies the live record's
 * fields one by one (keeping its id) and inserts it. The live manager's moveToHistory calls add
 * before deleting the source row. findManualRelieveSubs runs the live manager's manual-relief
 * query against this table.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.bec.engine.EventConstants;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricEvtAbnormalSubEntityManagerImpl extends AbstractEntityManager<HistoricEvtAbnormalSubEntity> implements
        HistoricEvtAbnormalSubEntityManager {
    public HistoricEvtAbnormalSubEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getSelectFields() {
        return "id,regularid,eventid,eventnumber,eventname,subscriptionid,subscriptionnumber,subscriptionname,operatetype,dealoption,explain,createdate,relievedate,relievetype,substate,scene,errorlevel,creatorid,creatorname,relieverid,relievername";
    }

    @Override
    public Class<? extends HistoricEvtAbnormalSubEntity> getManagedEntityClass() {
        return HistoricEvtAbnormalSubEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return EventConstants.EVT_HIABNORMALSUBS;
    }

    @Override
    public void add(EvtAbnormalSubEntity evtAbnormalSubEntity) {
        // Fields are copied explicitly, so any field added to the entity must also be copied here
        // or it is lost when the record moves to history.
        HistoricEvtAbnormalSubEntity hiEntity = create();

        // The history row keeps the id of the live row it came from rather than getting a new one.
        hiEntity.setId(evtAbnormalSubEntity.getId());
        hiEntity.setRegularId(evtAbnormalSubEntity.getRegularId());
        hiEntity.setCreateDate(evtAbnormalSubEntity.getCreateDate());
        hiEntity.setSubscriptionId(evtAbnormalSubEntity.getSubscriptionId());
        hiEntity.setSubscriptionNumber(evtAbnormalSubEntity.getSubscriptionNumber());
        hiEntity.setSubscriptionName(evtAbnormalSubEntity.getSubscriptionName());
        hiEntity.setEventId(evtAbnormalSubEntity.getEventId());
        hiEntity.setEventNumber(evtAbnormalSubEntity.getEventNumber());
        hiEntity.setEventName(evtAbnormalSubEntity.getEventName());
        hiEntity.setOperateType(evtAbnormalSubEntity.getOperateType());
        hiEntity.setDealOption(evtAbnormalSubEntity.getDealOption());
        hiEntity.setExplain(evtAbnormalSubEntity.getExplain());
        hiEntity.setRelieveDate(evtAbnormalSubEntity.getRelieveDate());
        // Relieve date and type are carried over so that findManualRelieveSubs can still find the
        // record once it is in history.
        hiEntity.setRelieveType(evtAbnormalSubEntity.getRelieveType());
        hiEntity.setSubState(evtAbnormalSubEntity.getSubState());
        hiEntity.setCreatorId(evtAbnormalSubEntity.getCreatorId());
        hiEntity.setCreatorName(evtAbnormalSubEntity.getCreatorName());
        hiEntity.setRelieverId(evtAbnormalSubEntity.getRelieverId());
        hiEntity.setRelieverName(evtAbnormalSubEntity.getRelieverName());
        hiEntity.setErrorLevel(evtAbnormalSubEntity.getErrorLevel());
        hiEntity.setScene(evtAbnormalSubEntity.getScene());

        insert(hiEntity);
    }

    @Override
    public List<HistoricEvtAbnormalSubEntity> findManualRelieveSubs(Set<Long> subscriptionIds, Date startDate, Date endDate) {
        // Both date bounds are inclusive and results come newest id first; the contents of
        // subscriptionIds decide which subscriptions match through the in filter.
        EntityQueryBuilder<HistoricEvtAbnormalSubEntity> queryBuilder = createQueryBuilder()
                .addFilter("relieveDate", ">=", startDate)
                .addFilter("relieveDate","<=",endDate)
                .addFilter("relieveType","manual")
                .addFilter("subscriptionId","in",subscriptionIds)
                .orderBy(String.format("%s desc", "id"));
        return findByQueryBuilder(queryBuilder);
    }
}
