/*
 * Stores and queries the dynamic resources of process instances and keeps a historic copy in step
 * with each change. insert and update first run the inherited persistence logic and then report
 * the resulting entity to the history manager. delete removes the runtime row and then either
 * deletes its historic copy or marks that copy ended. Each lookup builds an EntityQueryBuilder
 * with equality filters on the constant keys. Two of the lookups also hand a CachedEntityMatcher
 * and its parameters to findByQueryBuilder, while the others query without one, and the
 * single-result finders return the first match or null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DynamicResourceByProcInstIdAndActivityIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DynamicResourceByProcessInstanceIdEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;

public class DynamicResourceEntityManagerImpl extends AbstractEntityManager<DynamicResourceEntity>
        implements DynamicResourceEntityManager {

    /**
     * Matcher passed to findByQueryBuilder in findByProcessInstanceId, together with the bare
     * processInstanceId.
     */
    protected CachedEntityMatcher<DynamicResourceEntity> dynamicResourceByProcessInstanceIdMatcher =
            new DynamicResourceByProcessInstanceIdEntityMatcher();

    /**
     * Matcher passed to findByQueryBuilder in findByActivityId, together with a map whose keys are
     * the processInstanceId and activityId constants.
     */
    protected CachedEntityMatcher<DynamicResourceEntity> dynamicResourceByProcInstIdAndActivityIdMatcher =
            new DynamicResourceByProcInstIdAndActivityIdEntityMatcher();

    public DynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DynamicResourceEntity> getManagedEntityClass() {
        return DynamicResourceEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Lists all nine keys of DynamicResourceEntityConstants plus id, createDate and
        // modifyDate; createDate is also the sort key used in findByProcessInstanceId.
        return "id,name,content,processDefineId,processInstanceId,activityId,activityInstanceId,createDate,modifyDate,type,ownerId,taskId";
    }

    @Override
    public void insert(DynamicResourceEntity dynamicResourceEntity, boolean fireCreateEvent) {
        super.insert(dynamicResourceEntity, fireCreateEvent);
        // History is recorded only after super.insert returns, so if the base insert throws, no
        // history record is written.
        getHistoryManager().recordDynResourceCreated(dynamicResourceEntity);
    }

    @Override
    public DynamicResourceEntity update(DynamicResourceEntity dynamicResourceEntity, boolean fireCreateEvent) {
        dynamicResourceEntity = super.update(dynamicResourceEntity, fireCreateEvent);
        // Records and returns the entity that super.update hands back, which can be a different
        // object from the argument, so history and caller see the same instance.
        getHistoryManager().recordDynResourceUpdated(dynamicResourceEntity);
        return dynamicResourceEntity;
    }

    @Override
    public List<DynamicResourceEntity> findByProcessInstanceId(Long processInstanceId) {
        // Results come back oldest first by createDate.
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter(DynamicResourceEntityConstants.PROCESSINSTANCEID, processInstanceId)
                .orderBy("createDate asc");
        return findByQueryBuilder(eb, dynamicResourceByProcessInstanceIdMatcher, processInstanceId, true);
    }

    @Override
    public String getEntityName() {
        return "wf_dynamicresource";
    }

    @Override
    public DynamicResourceEntity findByActivityId(Long processInstanceId, String activityId) {
        // Holds the same two values as the filters below, in the map form passed to the activity
        // matcher; a capacity of 2 fits exactly these entries.
        Map<String, Object> parameters = new HashMap<String, Object>(2);
        parameters.put(DynamicResourceEntityConstants.PROCESSINSTANCEID, processInstanceId);
        parameters.put(DynamicResourceEntityConstants.ACTIVITYID, activityId);
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter(DynamicResourceEntityConstants.PROCESSINSTANCEID, processInstanceId)
                .addFilter(DynamicResourceEntityConstants.ACTIVITYID, activityId);
        List<DynamicResourceEntity> list = findByQueryBuilder(eb,
                dynamicResourceByProcInstIdAndActivityIdMatcher, parameters, true);

        // If several resources share this instance and activity, only the first in the returned
        // order is used; a null or empty result gives null.
        return (list == null || list.size() == 0) ? null : list.get(0);
    }

    @Override
    public DynamicResourceEntity findByActivityIdAndType(Long processInstanceId, String activityId, String type) {
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter(DynamicResourceEntityConstants.PROCESSINSTANCEID, processInstanceId)
                .addFilter(DynamicResourceEntityConstants.ACTIVITYID, activityId)
                .addFilter(DynamicResourceEntityConstants.TYPE, type);
        // Unlike findByActivityId, no matcher is passed; the query adds the type filter and runs
        // directly.
        List<DynamicResourceEntity> list = findByQueryBuilder(eb);
        return (list == null || list.size() == 0) ? null : list.get(0);
    }

    @Override
    public DynamicResourceEntity findByActivityInstId(Long processInstanceId, Long activityInstId) {
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter(DynamicResourceEntityConstants.PROCESSINSTANCEID, processInstanceId)
                .addFilter(DynamicResourceEntityConstants.ACTIVITYINSTANCEID, activityInstId);
        List<DynamicResourceEntity> list = findByQueryBuilder(eb);
        return (list == null || list.size() == 0) ? null : list.get(0);
    }

    /**
     * Returns true when no resource matches the instance, type and activity, and false once at
     * least one exists; for example, a call made before any resource of that type is saved for
     * activity "a" yields true.
     */
    @Override
    public boolean hasAddFreeFlow(Long processInstanceId, String activityId, String type) {
        EntityQueryBuilder eb = createQueryBuilder()
                .addFilter(DynamicResourceEntityConstants.PROCESSINSTANCEID, processInstanceId)
                .addFilter(DynamicResourceEntityConstants.TYPE, type)
                .addFilter(DynamicResourceEntityConstants.ACTIVITYID, activityId);
        List<DynamicResourceEntity> list = findByQueryBuilder(eb);
        return CollectionUtils.isEmpty(list);
    }

    @Override
    public void delete(DynamicResourceEntity dynamicResource, String deleteReason, boolean cascade) {
        // Remove entity
        delete(dynamicResource);

        // The runtime row is removed first; the historic copy is looked up by the same id, read
        // from the in-memory entity after the removal.
        if (cascade) {
            getHistoricDynamicResourceEntityManager().delete(dynamicResource.getId());
        } else {
            // Without cascading the historic dynamic resource is kept and only marked as ended
            HistoricDynamicResourceEntity historicDynamicResource =
                    getHistoricDynamicResourceEntityManager().findById(dynamicResource.getId());
            // When no historic copy exists for that id, the non-cascade path stops here and
            // attempts no update.
            if (historicDynamicResource != null) {
                historicDynamicResource.markEnded(deleteReason);
                getHistoricDynamicResourceEntityManager().update(historicDynamicResource);
            }
        }
    }

    @Override
    public List<DynamicResourceEntity> findByProinstIds(List<Long> proinstIds) {
        // Runs one query with an "in" filter over all the given instance ids instead of one
        // findByProcessInstanceId call per id; no matcher and no sort order are applied.
        EntityQueryBuilder eb = createQueryBuilder().addFilter(DynamicResourceEntityConstants.PROCESSINSTANCEID,
                "in", proinstIds);
        return findByQueryBuilder(eb);
    }
}
