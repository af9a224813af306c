/*
 * Manages bill dynamic-info entities through the inherited entity-manager machinery. It names the
 * managed class, the entity name and the selected columns. It answers lookups by process
 * definition and activity by handing a filtered query, a cache matcher and the criteria map to the
 * base class's getList.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.BillDynInfoMatcher;

public class BillDynInfoEntityManagerImpl extends AbstractEntityManager<BillDynInfoEntity> implements BillDynInfoEntityManager {

    /**
     * This single matcher is shared by every lookup on this manager and is handed to getList
     * together with the query.
     */
    protected CachedEntityMatcher<BillDynInfoEntity> condRuleMatcher = new BillDynInfoMatcher();

    public BillDynInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BillDynInfoEntity> getManagedEntityClass() {
        return BillDynInfoEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Lists the id, each accessor's property and the two date columns, using the same names
        // the entity reads.
        return "id,processDefinitionId,activityId,formkey,mobileFormkey,subject,operationWhenSave,fieldModified,creatorId,createDate,modifierId,modifyDate";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<BillDynInfoEntity> findEntitysByProcdefidAndTaskdefid(final Long procdefId, final String taskDefId, final boolean isRenew) {
        // The same two criteria go into this map and into the query filters, so the matcher and
        // the query select on identical keys and values.
        Map<String, Object> cachedResult = new HashMap<>();
        cachedResult.put("processDefinitionId", procdefId);
        cachedResult.put("activityId", taskDefId);
        EntityQueryBuilder<BillDynInfoEntity> qb = createQueryBuilder() //
            .addFilter("processDefinitionId", procdefId) //
            .addFilter("activityId", taskDefId);
        return getList(qb, condRuleMatcher, cachedResult, isRenew);
    }
	
	@Override
	public String getEntityName() {
        return "wf_billdyninfomodel";
    }
}
