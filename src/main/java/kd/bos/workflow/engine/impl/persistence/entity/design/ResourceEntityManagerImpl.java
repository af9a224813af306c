/*
 * Stores and finds resources as ResourceEntityImpl instances. Lookups by deployment and by id set
 * go through findByQueryBuilder with a cache matcher, while the deployment-and-name lookup uses
 * plain query filters. The deployment delete and the model lookup run raw SQL on the workflow
 * database route against T_WF_GEBYTEARRAY, its _L table and T_WF_MODEL.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.constants.ModelDataJsonConstants;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ResourceByDeploymentIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ResourceEntityByIdMatcher;

public class ResourceEntityManagerImpl extends AbstractEntityManager<ResourceEntity> implements ResourceEntityManager {

    /**
     * 缓存匹配器 - 流程定义资源
     */
    private CachedEntityMatcher<ResourceEntity> resourceByIdMatcher = new ResourceEntityByIdMatcher();
    /**
     * 缓存匹配器 - 流程定义部署标识
     */
    protected CachedEntityMatcher<ResourceEntity> resourceByDeployIdMatcher = new ResourceByDeploymentIdMatcher();

    public ResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public void deleteResourcesByDeploymentId(Long deploymentId) {
        // Deletes rows directly by deployment id through DB.execute, outside the entity manager's
        // own methods.
        String sql = "delete from T_WF_GEBYTEARRAY where FDEPLOYMENTID = ?";
        DB.execute(DBRoute.workflow, sql, new Object[]{deploymentId});
    }

    @Override
    public ResourceEntity findResourceByDeploymentIdAndResourceName(Long deploymentId, Long resourceName) {

        QFilter deployIdFilter = new QFilter("deploymentId", "=", deploymentId);
        QFilter rsNameFilter = new QFilter("name", "=", resourceName);
        // Returns the first match, or null when none is found.
        List<ResourceEntity> ret = findByQueryFilters(new QFilter[]{deployIdFilter, rsNameFilter}, getSelectFields(), null);
        if (ret != null && ret.size() > 0) {
            return ret.get(0);
        }

        return null;
    }

    @Override
    public List<ResourceEntity> findResourcesByDeploymentId(Long deploymentId) {
        EntityQueryBuilder<ResourceEntity> queryBuilder = createQueryBuilder();
        // Results are sorted by name ascending and cached through resourceByDeployIdMatcher keyed
        // by deploymentId.
        queryBuilder.addFilter("deploymentId", deploymentId)
                .orderBy("name asc");
        return findByQueryBuilder(queryBuilder, resourceByDeployIdMatcher, deploymentId, true);
    }

    @Override
    public List<ResourceEntity> findResourcesByIds(Collection<Long> resourceIds) {
        // The whole id collection is the cache key handed to resourceByIdMatcher.
        EntityQueryBuilder<ResourceEntity> queryBuilder = createQueryBuilder().addFilter("id", "in", resourceIds);
        return findByQueryBuilder(queryBuilder, resourceByIdMatcher, resourceIds, true);
    }

    @Override
    public Class<? extends ResourceEntity> getManagedEntityClass() {
        return ResourceEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,name,content,deploymentId,generated,currentlanguage,data";
    }

    @Override
    public ResourceEntity findByModelIdAndType(Long modelId, String type) {
        // Picks which T_WF_MODEL column holds the resource id for the requested type:
        // MODEL_GRAPH_JSON reads FBPMNXMLID, MODEL_GRAPH_XML reads FGRAPHID and MODEL_SVG_XML
        // reads FPNGID. Any other type falls back to FBPMNXMLID.
        String field = "FBPMNXMLID";
        switch (type) {
            case ModelDataJsonConstants.MODEL_GRAPH_JSON:
                field = "FBPMNXMLID";
                break;
            case ModelDataJsonConstants.MODEL_GRAPH_XML:
                field = "FGRAPHID";
                break;
            case ModelDataJsonConstants.MODEL_SVG_XML:
                field = "FPNGID";
                break;
            default:
                break;
        }
        // Only the fixed column names above are formatted into the SQL, while modelId is bound as
        // a parameter. The left joins let a model without that resource still yield a row whose
        // resource columns are null. RL.FCONTENT comes from the _L table joined on the resource
        // id.
        String sql = String.format("SELECT R.FID,R.FNAME,R.FDEPLOYMENTID," +
                "R.FGENERATED,R.FCURRENTLANGUAGE,R.FCONTENT,RL.FCONTENT" +
                " FROM T_WF_MODEL M LEFT JOIN T_WF_GEBYTEARRAY R ON M.%s = R.FID" +
                " LEFT JOIN T_WF_GEBYTEARRAY_L RL ON R.FID = RL.FID WHERE M.FID = ? ", field);
        // Only the first row is used; the result is null when the model id matches no model.
        List<ResourceEntity> entity = this.findEntityBySQLFilter(sql, new Object[]{modelId});
        if (entity != null && entity.size() > 0) {
            return entity.get(0);
        }
        return null;
    }

}
