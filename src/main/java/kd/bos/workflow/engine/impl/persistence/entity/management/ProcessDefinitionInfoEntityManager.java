/*
 * Declares the queries and deletion for process definition extension records, looked up by process
 * definition id, entity number and operation, on top of the generic EntityManager for
 * ProcessDefinitionInfoEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessDefinitionInfoEntityManager extends EntityManager<ProcessDefinitionInfoEntity> {

    /**
     * 删除流程定义扩展信息
     * 
     * @param processDefinitionId
     */
    void deleteProcessDefinitionInfo(Long processDefinitionId);

    /**
     * 通过流程定义id获取扩展信息
     * 
     * @param processDefinitionId
     * @return
     */
    ProcessDefinitionInfoEntity findProcessDefinitionInfoByProcessDefinitionId(Long processDefinitionId);

    /**
     * 检测流程定义是否已存在
     * 
     * @param entityName
     * @return
     */
    boolean existProcess(String entityName, String operation);

    /**
     * 查找异常提交时打开流程定义扩展信息
     * 
     * @param entityName
     * @return
     */
    ProcessDefinitionInfoEntity findBillExceptionOperation(Long procDefId, String entityName, String operation);

    /**
     * 根据流程定义ID查询流程定义的所有操作
     * 
     * @param processDefinitionId
     * @return
     */
    List<String> findAllOperationsByDef(Long processDefinitionId);

    /**
     * 根据查询条件查询流程定义扩展表信息，并分页
     * 
     * @param start
     * @param pageSize
     * @param object
     * @param params
     * @return
     */
    public DynamicObjectCollection getProcessDefinitionInfosByPage(int start, int pageSize, String object,
        List<Object> params);

    public Set<String> getEntityNumberInProcess();

    /**
     * Takes the same object and params as getProcessDefinitionInfosByPage, so a caller can pair
     * each page with its total.
     */
    Long getProcessDefinitionInfosCount(String object, List<Object> params);

    public Map<String, Set<String>> findAllOperations(Set<String> entitiesNumbers);
    
    /**
     * Overload of the no-argument getEntityNumberInProcess that adds a boolean self flag.
     */
    public Set<String> getEntityNumberInProcess(boolean self);
    
    List<String> findProcessDefinitionInfos(Long procDefId);
    
    /**
     * The parameter order is operation first, then entityNumber, the reverse of existProcess and
     * findBillExceptionOperation, so call sites must follow this order.
     */
    public Set<Long> findProcDefIdsByEntityAndOperation(String operation, String entityNumber);

}
