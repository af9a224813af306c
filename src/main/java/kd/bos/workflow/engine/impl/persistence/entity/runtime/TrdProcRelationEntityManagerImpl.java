/*
 * Implements the relation lookups on top of AbstractEntityManager: each finder builds a query from
 * createQueryBuilder, filters on two properties, sorts by id descending and runs it through
 * findByQueryBuilder. getSelectFields names the columns loaded into each entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 第三方关联表实体管理器实现
 *
 */
public class TrdProcRelationEntityManagerImpl extends AbstractEntityManager<TrdProcRelationEntity>
    implements TrdProcRelationEntityManager {

    /**
     * Both finders use this, so the record with the highest id comes first in each result list.
     */
    private static final String SORT_ID_DESC = "id desc";

    public TrdProcRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TrdProcRelationEntity> getManagedEntityClass() {
        return TrdProcRelationEntityImpl.class;
    }

    @Override
    public List<TrdProcRelationEntity> findTrdProcRelationByRelationValAndType(String relationValue, String type) {
        EntityQueryBuilder<TrdProcRelationEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter(TrdProcRelationEntityConstants.RELATIONVALUE, relationValue);
        queryBuilder.addFilter(TrdProcRelationEntityConstants.TYPE, type);
        queryBuilder.orderBy(SORT_ID_DESC);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<TrdProcRelationEntity> findTrdProcRelationByProcInstIdAndActInstId(Long  procInstId,Long actInstId){
        // Both ids are filtered together, so a record must match the process instance and the
        // activity instance.
        EntityQueryBuilder<TrdProcRelationEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter(TrdProcRelationEntityConstants.PROCINSTID, procInstId);
        queryBuilder.addFilter(TrdProcRelationEntityConstants.ACTINSTID, actInstId);
        queryBuilder.orderBy(SORT_ID_DESC);
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public String getSelectFields() {
        // Nine %s placeholders take nine names in order, giving
        // id,procinstid,relationvalue,type,entitynumber,businesskey,commentid,actinstid,activityid;
        // adding a field needs a new placeholder and a new argument together.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s", "id",
            TrdProcRelationEntityConstants.PROCINSTID, TrdProcRelationEntityConstants.RELATIONVALUE,
            TrdProcRelationEntityConstants.TYPE, TrdProcRelationEntityConstants.ENTITYNUMBER,
            TrdProcRelationEntityConstants.BUSINESSKEY, TrdProcRelationEntityConstants.COMMENTID,
            TrdProcRelationEntityConstants.ACTINSTID, TrdProcRelationEntityConstants.ACTIVITYID);
    }

}
