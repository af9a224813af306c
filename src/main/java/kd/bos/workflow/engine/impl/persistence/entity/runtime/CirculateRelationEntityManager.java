/*
 * Declares the persistence operations for circulation-relation entities on top of the generic
 * EntityManager. These cover recording a relation from an execution and flow element, reading
 * relations by process instance or by entity and key, and updating relations from a historic
 * activity instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Set;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {

    /**
     * 记录单据流转关系明细
     */
    void recordCirculateRelationShip(ExecutionEntity execution, FlowElement currentFlowElement);

    /**
     * 根据流程实例查询单据流转关系
     */
    List<BillRelation> getBillCirculateRelations(Long procInstId, String type);

    /**
     * 根据历史节点实例更新流转关系
     */
    void updateCriculateRelation(HistoricActivityInstanceEntity historicActivityInstanceEntity);

    /**
     * 根据实体编码和业务主键查询流转关系
     */
    List<CirculateRelationEntity> findCirculateRelationsByEntityAndBusinessKey(String entityNumber, String billHash);

    /**
     * Set-based lookup that takes several ids in one call and returns a list of relation entities.
     */
    List<CirculateRelationEntity> findCirculateRelationsByBusinessKeys(Set<String> billIds);

    /**
     * Takes an existing relation entity together with a BusinessObject and returns a relation
     * entity built from them.
     */
    CirculateRelationEntity createCirculateRelationEntity(CirculateRelationEntity circulateRelationEntity, BusinessObject business);
}
