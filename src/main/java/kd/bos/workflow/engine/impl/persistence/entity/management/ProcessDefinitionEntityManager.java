/*
 * Declares the lookup, count and delete operations for stored process definitions, on top of the
 * generic EntityManager for ProcessDefinitionEntity. Several finders return entities. Others
 * return only ids, string lists, raw maps, start-info models or DynamicObjectCollection pages, so
 * callers must read each return type rather than expect entities.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.repository.ProcessDefinition;

public interface ProcessDefinitionEntityManager extends EntityManager<ProcessDefinitionEntity> {

    ProcessDefinitionEntity findLatestProcessDefinitionByKey(String key);

    ProcessDefinitionEntity findLatestEnableProcessDefinitionByKey(String key);

    List<String> findOtherProcessEnableByEntrabillid(String entrabillid);

    /**
     * orgIds is passed as a single String, not as a list.
     */
    List<String> findOtherProcessEnableByEntrabillidAndOrg(String entrabillid, String orgIds);

    ProcessDefinitionEntity findLatestProcessDefinitionByModelId(Long modelId);

    ProcessDefinitionEntity findLatestProcessDefinitionByDeploymentId(Long deploymentId);

    ProcessDefinitionEntity findProcDefByModelIdAndVersion(Long modelId, String version);

    ProcessDefinitionEntity findProcessDefinitionByDeploymentAndKey(Long deploymentId, String processDefinitionKey);

    /**
     * Returns the read-only ProcessDefinition view, not the writable entity that the other
     * single-result finders return.
     */
    ProcessDefinition findProcessDefinitionByKeyAndVersion(String processDefinitionKey, String processDefinitionVersion);

    void deleteProcessDefinitionsByDeploymentId(Long deploymentId);

    List<Map<String, Object>> findLatestProcessDefinitionByEntityType(String entityType, String billId);

    Long getDifficultFilterCount(QFilter[] queryFilters);

    List<ProcessDefinitionStartInfo> findLatestEnabledProcessDefinitions(String entityType, String bosObjectId,
        Long currentUserId);

    /**
     * Paged query in which startRowIndex and fetchSize select the window;
     * getProcessInParticipateListDataCount takes only the filters and gives the matching total.
     */
    DynamicObjectCollection getProcessInParticipateListData(int startRowIndex, int fetchSize, List<QFilter> queryFilters,
        String entityNumber);

    Integer getProcessInParticipateListDataCount(List<QFilter> qFilters);

    List<ProcessDefinitionStartInfo> findEnabledHadBatchNumberBizFlowProcDefinitions(String entityType,
        String bosobject);

    Long getProcdefCountByEntityNumber(String entityNumber);

    /**
     * 根据实体名称查询挂接了指定操作类型的流程Id
     * 
     * @param protoType
     * @param operation
     * @return List<Long>
     */
    List<Long> getMountOperationProcdefIds(String protoType, String operation);

    Long getEnableProcessCount();

    Long getEnableProcessCountByType(String type);

}
