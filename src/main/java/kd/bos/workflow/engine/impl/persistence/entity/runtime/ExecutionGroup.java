/*
 * Gathers the executions that belong to one flow into a single object: the process instance, the
 * bill execution, optional boundary and compensate executions, and two lists of child and execute
 * executions. Setting the process instance also fills procInstId and procdefId, and setting the
 * bill execution fills busiensskey, so those scalar fields follow the entities assigned.
 * Single-entity adds to either list skip an entity whose id is already present. isActivie reports
 * whether any listed execution is active.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * 按照ExecutionId分组的汇总数据模型
 * 考虑到实际使用中，过多的关联标识及实体数据，可能导致占据的内存较大
 * 所以，一般情况下，建议不要使用该类来进行较大单据相关的流程业务
 */
public class ExecutionGroup {
    /**
     * Written by its own setter and by setProcInstance, which fills it together with procdefId.
     */
    private Long procInstId;
    /**
     * Copied from the bill execution's business key whenever setBillExecution gets a non-null
     * entity.
     */
    private String busiensskey;
	/**
	 * Set only through its own setter; no other entity assignment derives it.
	 */
	private String entityNumber;
    private Long procdefId;
    private ExecutionEntity procInstance;
    private ExecutionEntity billExecution;
    private ExecutionEntity boundaryExecution;
    private ExecutionEntity compensateExecution;
    /**
     * Both lists start empty. The list setter swaps in the caller's list reference, so later adds
     * go into that same list object.
     */
    private List<ExecutionEntity> multiChildExecution = new ArrayList<>();
    private List<ExecutionEntity> executeExecutions = new ArrayList<>();
    
	public Long getProcInstId() {
		return procInstId;
	}
	public void setProcInstId(Long procInstId) {
		this.procInstId = procInstId;
	}
	public String getBusiensskey() {
		return busiensskey;
	}
	public void setBusiensskey(String busiensskey) {
		this.busiensskey = busiensskey;
	}
	public String getEntityNumber() {
		return entityNumber;
	}
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	public Long getProcdefId() {
		return procdefId;
	}
	public void setProcdefId(Long procdefId) {
		this.procdefId = procdefId;
	}
	public ExecutionEntity getProcInstance() {
		return procInstance;
	}
	/**
	 * A null argument clears procInstance but leaves procInstId and procdefId at their earlier
	 * values.
	 */
	public void setProcInstance(ExecutionEntity procInstance) {
		this.procInstance = procInstance;
		if(procInstance != null){
			setProcInstId(procInstance.getId());
			setProcdefId(procInstance.getProcessDefinitionId());
		}
	}
	public ExecutionEntity getBillExecution() {
		return billExecution;
	}
	public void setBillExecution(ExecutionEntity billExecution) {
		this.billExecution = billExecution;
		// A null bill execution likewise keeps the previous busiensskey.
		if(billExecution != null){
			setBusiensskey(billExecution.getBusinessKey());
		}
	}
	public List<ExecutionEntity> getMultiChildExecution() {
		// Returns the live list, so changes made by callers alter this group directly.
		return multiChildExecution;
	}
	public void setMultiChildExecution(List<ExecutionEntity> multiChildExecution) {
		this.multiChildExecution = multiChildExecution;
	}
	/**
	 * Adds by id. If ids 5 and 7 are already present, adding another entity with id 7 changes
	 * nothing, while id 9 is appended. Each stored element needs a non-null id because equals is
	 * called on it, and the scan is linear in the list size.
	 */
	public void setMultiChildExecution(ExecutionEntity multiChildExecution) {
	    boolean contains = false;
        for (ExecutionEntity e : this.multiChildExecution) {
            contains = e.getId().equals(multiChildExecution.getId());
            if (contains) {
                break;
            }
        }
        if (!contains) {
            this.multiChildExecution.add(multiChildExecution);
        }
    }
	public ExecutionEntity getBoundaryExecution() {
		return boundaryExecution;
	}
	public void setBoundaryExecution(ExecutionEntity boundaryExecution) {
		this.boundaryExecution = boundaryExecution;
	}
	public List<ExecutionEntity> getExecuteExecutions() {
		return executeExecutions;
	}
	/**
	 * Applies the same id-based duplicate check as the single-entity setMultiChildExecution, but
	 * to executeExecutions.
	 */
	public void setExecuteExecution(ExecutionEntity executeExecution) {
	    boolean contains = false;
        for (ExecutionEntity e : executeExecutions) {
            contains = e.getId().equals(executeExecution.getId());
            if (contains) {
                break;
            }
        }
        if (!contains) {
            executeExecutions.add(executeExecution);
        }
    }
	/**
	 * Returns true at the first active entity found, checking multiChildExecution first and then
	 * executeExecutions. procInstance, billExecution, boundaryExecution and compensateExecution
	 * are never consulted. With both lists empty the result is false.
	 */
	public boolean isActivie(){
		for (ExecutionEntity executionEntity : multiChildExecution) {
			if(executionEntity.isActive())return true;
		}
		for (ExecutionEntity executionEntity : executeExecutions) {
			if(executionEntity.isActive())return true;
		}
		return false;
	}
	public ExecutionEntity getCompensateExecution() {
		return compensateExecution;
	}
	public void setCompensateExecution(ExecutionEntity compensateExecution) {
		this.compensateExecution = compensateExecution;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each child execution is followed by a comma, while executeExecutions is appended through
		// the list's own toString.
		for (ExecutionEntity e : multiChildExecution) {
			sb.append(e).append(",");
		}
		StringBuilder sb2 = new StringBuilder();
		for (ExecutionEntity e : executeExecutions) {
			sb2.append(e).append(",");
		}
		return "ExecutionGroup [procInstId=" + procInstId + ", busiensskey=" + busiensskey + ", entityNumber=" + entityNumber + ", procdefId=" + procdefId
				+ ", procInstance=" + procInstance + ", billExecution=" + billExecution + ", boundaryExecution=" + boundaryExecution + ", compensateExecution="
						+ compensateExecution + ", multiChildExecution=" + sb
				+ ", executeExecutions=" + executeExecutions + "]";
	}
    
}
