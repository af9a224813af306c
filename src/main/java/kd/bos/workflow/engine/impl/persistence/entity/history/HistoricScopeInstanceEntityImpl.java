/*
 * Base for historic scope records whose data lives in the wrapped dynamicObject, with each
 * accessor reading or writing one named property on it. markEnded is the closing step. It merges
 * the delete reason, stamps the end time from the engine clock, derives the wall-clock duration
 * from the creation date, and then hands off to the subclass hook calRealDuration.
 * getPersistentState exposes the end time, both durations and the delete reason.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * historic作用域实例基类
 */
public abstract class HistoricScopeInstanceEntityImpl extends AbstractEntity implements HistoricScopeInstanceEntity, Serializable {

    private static final long serialVersionUID = 1L;

	public HistoricScopeInstanceEntityImpl() {
	}
	
	/**
	 * Hands the loaded DynamicObject to the base class; every accessor below reads and writes that
	 * dynamicObject field.
	 */
	public HistoricScopeInstanceEntityImpl(DynamicObject data) {
        super(data);
	}

	public void markEnded(String deleteReason) {
           String beforeReason = this.dynamicObject.getString("deleteReason");
           // The old reason is read before it is overwritten. When it equals
           // DeleteReason.TERMINATE_WITHDRAW_BILL, the new reason is appended after a slash, so
           // old reason R and new reason X are stored as R/X. In every other case, including an
           // empty old reason, the new reason replaces it.
           if (WfUtils.isNotEmpty(beforeReason) && DeleteReason.TERMINATE_WITHDRAW_BILL.equals(beforeReason)) {
               this.dynamicObject.set("deleteReason", beforeReason + "/" + deleteReason);
           } else {
               this.dynamicObject.set("deleteReason", deleteReason);
           }
           // The clock comes from the engine configuration held in Context, so markEnded needs an
           // active engine context when it is called.
           ProcessEngineConfigurationImpl processEngineConfigurationImpl = Context.getProcessEngineConfiguration();
           
           //结束时间计算
           setEndTime(processEngineConfigurationImpl.getClock().getCurrentTime());
           // Duration is end minus creation, floored at zero. A record created at 1000 ms and
           // ended at 4500 ms gets 3500. A clock reading earlier than the creation date gives 0
           // instead of a negative value.
           long endTime    = getEndTime().getTime();
           long startTime  = getCreateDate().getTime();
           long durationInMillis = 0l;
           if (endTime>startTime) {
               durationInMillis = endTime - startTime;
           }
           setDurationInMillis(durationInMillis);
           
           // Runs last so that a subclass sees the end time, delete reason and plain duration
           // already stored.
           calRealDuration();
         
    }
	
	/**
	 * Subclass hook invoked at the end of markEnded, after the end time and durationInMillis are
	 * set.
	 */
	public abstract void calRealDuration();
    
    /**
     * The map keys match the property names the accessors use, including the lowercase
     * realdurationinmillis.
     */
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("endTime", getEndTime());
        persistentState.put("durationInMillis", getDurationInMillis());
        persistentState.put("realdurationinmillis", getRealDurationInMillis());
        persistentState.put("deleteReason", getDeleteReason());
        return persistentState;
    }

	public @SimplePropertyAttribute(name = "processInstanceId")
	Long getProcessInstanceId() {
		return this.normalizeId(dynamicObject.getLong("processInstanceId"));
	}

	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set("processInstanceId", processInstanceId);
	}

	public @SimplePropertyAttribute(name = "processDefinitionId")
	Long getProcessDefinitionId() {
		return this.normalizeId(dynamicObject.getLong("processDefinitionId"));
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		dynamicObject.set("processDefinitionId", processDefinitionId);
	}

	public @SimplePropertyAttribute(name = "endTime")
	Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}

	public void setEndTime(Date endTime) {
		dynamicObject.set("endTime", endTime);
	}

	public @SimplePropertyAttribute(name = "durationInMillis")
	Long getDurationInMillis() {
		return dynamicObject.getLong("durationInMillis");
	}

	public void setDurationInMillis(Long duringInMillis) {
		dynamicObject.set("durationInMillis", duringInMillis);
	}


	public @SimplePropertyAttribute(name = "realdurationinmillis")
	Long getRealDurationInMillis() {
		return dynamicObject.getLong("realdurationinmillis");
	}

	public void setRealDurationInMillis(Long realDuringInMillis) {
		dynamicObject.set("realdurationinmillis", realDuringInMillis);
	}

	/**
	 * Holds either a single reason or the combined slash-joined form built by markEnded.
	 */
	public @SimplePropertyAttribute(name = "deleteReason")
	String getDeleteReason() {
		return dynamicObject.getString("deleteReason");
	}

	public void setDeleteReason(String deleteReason) {
		dynamicObject.set("deleteReason", deleteReason);
	}
}
