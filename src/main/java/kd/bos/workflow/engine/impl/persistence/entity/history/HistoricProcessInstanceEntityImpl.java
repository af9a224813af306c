/*
 * Keeps the history record of one process instance in a DynamicObject of type "wf_hiprocinst", and
 * reads and writes most properties straight through that object. The definition key, name,
 * version, deployment id and queried variables are kept in plain Java fields instead, so they are
 * never written into the object. One constructor fills the record from a running ExecutionEntity.
 * getPersistentState adds this class's keys to the superclass map. calRealDuration computes
 * elapsed time minus suspended time, using the work calendar when it is enabled.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.workCalendar.WorkCalendarUtil;

public class HistoricProcessInstanceEntityImpl extends HistoricScopeInstanceEntityImpl implements HistoricProcessInstanceEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * These four definition fields sit outside dynamicObject, so the DynamicObject constructor
	 * leaves them null and getPersistentState never reports them; only the ExecutionEntity
	 * constructor or the setters fill them.
	 */
	protected String processDefinitionKey;
	protected String processDefinitionName;
	protected Integer processDefinitionVersion;
	protected Long deploymentId;
	/**
	 * Read only by getProcessVariables; while it is null that method returns an empty map.
	 */
	protected List<HistoricVariableInstanceEntity> queryVariables;

	public HistoricProcessInstanceEntityImpl() {
		super();
	}

	public HistoricProcessInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	/**
	 * Writes into dynamicObject without creating it, so the implicit no-argument superclass
	 * constructor must already have supplied it.
	 */
	public HistoricProcessInstanceEntityImpl(ExecutionEntity processInstance) {
		this.dynamicObject.set("id", processInstance.getId());
		this.dynamicObject.set("processInstanceId", processInstance.getId());
		this.dynamicObject.set("businessKey", processInstance.getBusinessKey());
		this.dynamicObject.set("processDefinitionId", processInstance.getProcessDefinitionId());
		this.processDefinitionKey = processInstance.getProcessDefinitionKey();
		this.processDefinitionName = processInstance.getProcessDefinitionName();
		this.processDefinitionVersion = processInstance.getProcessDefinitionVersion();
		this.deploymentId = processInstance.getDeploymentId();
		this.dynamicObject.set("startActivityId", processInstance.getActivityId());
		// A top-level instance has no super execution, so superProcessInstanceId is set to null; a
		// sub-process gets its parent execution's process instance id.
		this.dynamicObject.set("superProcessInstanceId",
				processInstance.getSuperExecution() != null ? processInstance.getSuperExecution().getProcessInstanceId()
						: null);
		this.dynamicObject.set("rootProcessInstanceId", processInstance.getRootProcessInstanceId());
		this.dynamicObject.set("entraBillName", processInstance.getEntraBillName());
		this.dynamicObject.set("name", processInstance.getName());
		this.dynamicObject.set("starUserNameFormat", processInstance.getStarUserNameFormat());
		this.dynamicObject.set("businessId", processInstance.getBusinessId());
		this.dynamicObject.set("biztraceno", processInstance.getBizTraceNo());
		this.dynamicObject.set("processtype", processInstance.getProcessType());
		this.dynamicObject.set("mainOrgId",	processInstance.getMainOrgId());
		this.dynamicObject.set("orgviewid", processInstance.getOrgViewId());
		// startName and startUserId are written only while getStartUserId, after normalizeId,
		// reports no start user. The name is looked up from the instance's start user id and cut
		// with the same 190 limit that setStartName uses.
		if(this.getStartUserId() == null){
			this.dynamicObject.set("startName",
					WfUtils.subILocaleString(WfUtils.findUserName(processInstance.getStartUserId()), 190));
			this.dynamicObject.set("startUserId", processInstance.getStartUserId());
		}
		this.dynamicObject.set("billno", processInstance.getBillNo());
		this.dynamicObject.set("entitynumber", processInstance.getEntityNumber());
		this.dynamicObject.set("mainOrgId", processInstance.getMainOrgId());
		this.dynamicObject.set("orgviewid", processInstance.getOrgViewId());
		this.dynamicObject.set("creatorid", processInstance.getCreatorId());
		this.dynamicObject.set("modifierid", processInstance.getModifierId());
		this.dynamicObject.set("schemeId", processInstance.getSchemeId());

		if(WfUtils.isNotEmpty(processInstance.getTestingPlanId()))//为空时不保存
			this.dynamicObject.set("testingPlanId",processInstance.getTestingPlanId());

		//按消息参数决定单据类型取实体编码还是单据类型
		if("bybillname".equals(MessageSystemParamterUtils.getTaskType())){
			// With the "bybillname" task type, billType holds the entity number, the same value
			// also written to entitynumber above.
			this.dynamicObject.set("billType", processInstance.getEntityNumber());
		}else{
			this.dynamicObject.set("billType", processInstance.getBillType());
		}
		this.dynamicObject.set("businessId", processInstance.getBusinessId());
		// Overwrites the uncut value written earlier in this constructor, so the stored
		// starUserNameFormat is the copy cut to 490, matching setStarUserNameFormat.
		this.dynamicObject.set("starUserNameFormat", WfUtils.subILocaleString(processInstance.getStarUserNameFormat(), 490));
	}

	@Override
	public String getDynObjTypeName() {
		// Names the DynamicObject type that backs this entity.
		return "wf_hiprocinst";
	}

	/**
	 * Suspended time comes from the duration detail manager for this instance's id. The elapsed
	 * time is either work-calendar time from the create date to now, or the stored
	 * durationInMillis. The result is elapsed minus suspended, floored at 0. Example: elapsed
	 * 10,000 ms and suspended 3,000 ms gives 7,000; suspended 12,000 ms gives 0 instead of a
	 * negative value.
	 */
	@Override
	public void calRealDuration() {
		// 扣除暂停时长后计算实际时长
		ProcessEngineConfigurationImpl processEngineConfigurationImpl = Context.getProcessEngineConfiguration();
		DurationDetailEntityManager durationDetailEntityManager = processEngineConfigurationImpl.getDurationDetailEntityManager();
		Long suspendTime = durationDetailEntityManager.getSuspendDurationForUndoSuspendedByProcInstId(getId());
		long realDurationInMillis = 0;
		// Both switches must be on; if either is off, the plain stored duration is used.
		if (WfConfigurationUtil.getIsOpenWorkCalendar() && WfConfigurationUtil.enableWorkCalendar()){
			// 计算工作日内的时长
			Date createDate = getCreateDate();
			// The end point is the engine clock at call time, not a stored end time, so this
			// branch measures up to the moment calRealDuration runs.
			Date endDate = processEngineConfigurationImpl.getClock().getCurrentTime();
			Long workCalendarDuration = WorkCalendarUtil.getRealDuration(createDate, endDate);

			if (workCalendarDuration > suspendTime) {
				realDurationInMillis = workCalendarDuration - suspendTime;
			}
		}else {
			// This branch relies on durationInMillis already being set on the record before
			// calRealDuration is called.
			Long durationInMillis = getDurationInMillis();
			if (durationInMillis > suspendTime)
				realDurationInMillis = durationInMillis - suspendTime;
		}
		setRealDurationInMillis(realDurationInMillis);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getPersistentState() {

		// The superclass state is cast to a mutable Map and extended in place. Properties such as
		// billno, billType, startName, endtype and priorityshow are not added to it.
		Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
		persistentState.put("businessKey", getBusinessKey());
		persistentState.put("name", getName());
		persistentState.put("endActivityId", this.getEndActivityId());
		persistentState.put("superProcessInstanceId", getSuperProcessInstanceId());
		persistentState.put("processDefinitionId", getProcessDefinitionId());

		persistentState.put("subject",getSubject());//主题
		persistentState.put("activityName", getActivityName());//当前活动名称
		persistentState.put("entraBillName", getEntraBillName());//单据信息
		persistentState.put("startActivityId", getStartActivityId());
		persistentState.put("description", getDescription());
		persistentState.put("schemeId", getSchemeId());
		persistentState.put("testingPlanId", getTestingPlanId());
		persistentState.put("businessId", getBusinessId());
		// The map key here is "fstartnameformat", while the property it mirrors is stored under
		// "starUserNameFormat".
		persistentState.put("fstartnameformat", getStarUserNameFormat());
		persistentState.put("biztraceno", getBizTraceNo());
		persistentState.put("processtype", getProcessType());
		persistentState.put("mainOrgId", getMainOrgId());
		persistentState.put("orgviewid",	getOrgViewId());
		persistentState.put("rootProcessInstanceId", getRootProcessInstanceId());

		return persistentState;
	}

    @Override
    @SimplePropertyAttribute(name = "endActivityId")
	public String getEndActivityId() {
    	
		return this.dynamicObject.getString("endActivityId");
	}

	@Override
	public void setEndActivityId(String endActivityId) {

		this.dynamicObject.set("endActivityId", endActivityId);
	}

	@Override
	@SimplePropertyAttribute(name = "businessKey")
	public String getBusinessKey() {

		return this.dynamicObject.getString("businessKey");
	}

	@Override
	public void setBusinessKey(String businessKey) {

		this.dynamicObject.set("businessKey", businessKey);
	}

	@Override
	@SimplePropertyAttribute(name = "startUserId")
	public final Long getStartUserId() {

		// Declared final, so the call in the ExecutionEntity constructor always runs this version.
		// normalizeId is applied as in the other id getters.
		return normalizeId(this.dynamicObject.getLong("startUserId"));
	}

	@Override
	public void setStartUserId(Long startUserId) {

		this.dynamicObject.set("startUserId", startUserId);
	}

	@Override
	@SimplePropertyAttribute(name = "startActivityId")
	public String getStartActivityId() {

		return this.dynamicObject.getString("startActivityId");
	}

	@Override
	public void setStartActivityId(String startActivityId) {

		this.dynamicObject.set("startActivityId", startActivityId);
	}

	@Override
	@SimplePropertyAttribute(name = "superProcessInstanceId")
	public Long getSuperProcessInstanceId() {
		return normalizeId(this.dynamicObject.getLong("superProcessInstanceId"));
	}

	@Override
	public void setSuperProcessInstanceId(Long superProcessInstanceId) {

		this.dynamicObject.set("superProcessInstanceId", superProcessInstanceId);
	}

	@Override
	public void setRootProcessInstanceId(Long rootProcessInstanceId) {

		this.dynamicObject.set("rootProcessInstanceId", rootProcessInstanceId);
	}

	@Override
	public Long getRootProcessInstanceId() {

		// Unlike the other id getters, this value is returned without passing through normalizeId.
		return this.dynamicObject.getLong("rootProcessInstanceId");
	}

	@Override
	@SimplePropertyAttribute(name = "billno")
	public String getBillNo() {

		return this.dynamicObject.getString("billno");
	}

	@Override
	public void setBillNo(String billNo) {

		this.dynamicObject.set("billno", billNo);
	}

	@Override
	@SimplePropertyAttribute(name = "entitynumber")
	public String getEntitynumber() {

		return this.dynamicObject.getString("entitynumber");
	}

	@Override
	public void setEntitynumber(String entitynumber) {

		this.dynamicObject.set("entitynumber", entitynumber);
	}

    
    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
    	return this.dynamicObject.getLocaleString("name");
    }
	@Override
    public void setName(ILocaleString name) {
    	// The name is cut to 490 by subILocaleString. activityName, entraBillName and description
    	// are stored as given, with no cut.
    	this.dynamicObject.set("name", WfUtils.subILocaleString(name, 490));
    }
	@Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
    	return this.dynamicObject.getLocaleString("description");
    }
	@Override
	public void setActivityName(ILocaleString activityName) {
		this.dynamicObject.set("activityName", activityName);
	}
	@Override
    @SimplePropertyAttribute(name = "activityName")
    public ILocaleString getActivityName() {
    	return this.dynamicObject.getLocaleString("activityName");
    }
	@Override
	public void setSubject(ILocaleString subject) {
		// The subject is shortened by BPMNUtil.subStringSubject rather than by a fixed limit in
		// this class.
		this.dynamicObject.set("subject", BPMNUtil.subStringSubject(subject));
	}
	@Override
    @SimplePropertyAttribute(name = "subject")
    public ILocaleString getSubject() {
    	return this.dynamicObject.getLocaleString("subject");
    }
	@Override
	public void setEntraBillName(ILocaleString entraBillName) {
		this.dynamicObject.set("entraBillName", entraBillName);
	}
	@Override
    @SimplePropertyAttribute(name = "entraBillName")
    public ILocaleString getEntraBillName() {
    	return this.dynamicObject.getLocaleString("entraBillName");
    }
	@Override
    public void setDescription(ILocaleString description) {
    	this.dynamicObject.set("description", description);
    }
	@Override
	public String getProcessDefinitionKey() {
		return processDefinitionKey;
	}

	@Override
	public void setProcessDefinitionKey(String processDefinitionKey) {
		this.processDefinitionKey = processDefinitionKey;
	}

	@Override
	public String getProcessDefinitionName() {
		return processDefinitionName;
	}

	@Override
	public void setProcessDefinitionName(String processDefinitionName) {
		this.processDefinitionName = processDefinitionName;
	}

	@Override
	public Integer getProcessDefinitionVersion() {
		return processDefinitionVersion;
	}

	@Override
	public void setProcessDefinitionVersion(Integer processDefinitionVersion) {
		this.processDefinitionVersion = processDefinitionVersion;
	}

	@Override
	public Long getDeploymentId() {
		return deploymentId;
	}

	@Override
	public void setDeploymentId(Long deploymentId) {
		this.deploymentId = deploymentId;
	}

	/**
	 * Returns a new map built on every call, holding only the process-level variables. An entry is
	 * kept when it has an id and no task id, and it is keyed by getName_2. If two entries share a
	 * name, the later one in queryVariables wins. Example: entries (id 1, no task, "a"=5) and (id
	 * 2, task 9, "b"=6) give {a=5}.
	 */
	@Override
	public Map<String, Object> getProcessVariables() {

		Map<String, Object> variables = new HashMap<String, Object>();
		if (queryVariables != null) {
			for (HistoricVariableInstanceEntity variableInstance : queryVariables) {
				if (variableInstance.getId() != null && variableInstance.getTaskId() == null) {
					variables.put(variableInstance.getName_2(), variableInstance.getValue());
				}
			}
		}
		return variables;
	}

	@Override
	public String toString() {
		// Shows only the superProcessInstanceId, read through the normalizing getter.
		return "HistoricProcessInstanceEntity[superProcessInstanceId=" + getSuperProcessInstanceId() + "]";
	}

	@Override
	public void setSchemeId(Long schemeId) {
		this.dynamicObject.set("schemeId", schemeId);
	}

	@Override
	@SimplePropertyAttribute(name = "schemeId")
	public Long getSchemeId() {
    	return normalizeId(this.dynamicObject.getLong("schemeId"));
    }

	@Override
	public void setMainOrgId(Long mainOrgId) {
		this.dynamicObject.set("mainOrgId", mainOrgId);
	}

	@Override
	@SimplePropertyAttribute(name = "mainOrgId")
	public Long getMainOrgId() {
		return normalizeId(this.dynamicObject.getLong("mainOrgId"));
	}

	@Override
	@SimplePropertyAttribute(name = "orgviewid")
	public String getOrgViewId() {
		return this.dynamicObject.getString("orgviewid");
	}

	@Override
	public void setOrgViewId(String orgViewId) {
		this.dynamicObject.set("orgviewid", orgViewId);
	}

	@Override
	@SimplePropertyAttribute(name = "startName")
	public ILocaleString getStartName() {
		return this.dynamicObject.getLocaleString("startName");
	}

	@Override
	public void setStartName(ILocaleString startName) {
		// Uses the same 190 limit as the ExecutionEntity constructor.
		this.dynamicObject.set("startName", WfUtils.subILocaleString(startName, 190));
	}

	@Override
	public void setTestingPlanId(Long testingPlanId){
		this.dynamicObject.set("testingPlanId", testingPlanId);
	}

    @Override
    @SimplePropertyAttribute(name = "testingPlanId")
    public Long getTestingPlanId(){
    	return normalizeId(this.dynamicObject.getLong("testingPlanId"));
    }

    
    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
    	// creatorid may hold a loaded referenced DynamicObject, whose "id" is then read, or a raw
    	// id as written by setCreatorId and the constructor. Both forms give the same Long.
    	Object creator = this.dynamicObject.get("creatorid");
    	if(creator instanceof DynamicObject)
			return normalizeId(((DynamicObject)creator).getLong("id"));
    	else
    		return normalizeId(this.dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
    	this.dynamicObject.set("creatorid", creatorId);
    }

    
    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public Long getModifierId() {
    	// Handles both forms of modifierid the same way getCreatorId does: a referenced object's
    	// "id", or the raw stored value.
    	Object modifier = this.dynamicObject.get("modifierid");
    	if(modifier instanceof DynamicObject)
			return normalizeId(((DynamicObject)modifier).getLong("id"));
    	else
    		return normalizeId(this.dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
    	this.dynamicObject.set("modifierid", modifierId);
    }

    @Override
	@SimplePropertyAttribute(name = "endtype")
	public String getEndType() {
    	return this.dynamicObject.getString("endtype");
    }
    
    @Override
    public void setEndType(String endType) {
    	this.dynamicObject.set("endtype", endType);
    }
    
    @Override
    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
    	return this.dynamicObject.getString("biztraceno");
    }
    
    @Override
    public void setBizTraceNo(String bizTraceNo) {
    	this.dynamicObject.set("biztraceno", bizTraceNo);
    }
    
    @Override
    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
    	return this.dynamicObject.getString("processtype");
    }
    
    @Override
    public void setProcessType(String processType) {
    	this.dynamicObject.set("processtype", processType);
    }

    
    @Override
    @SimplePropertyAttribute(name = "billType")
    public String getBillType() {
		return this.dynamicObject.getString("billType");
	}
    
    @Override
    public void setBillType(String billType) {
    	this.dynamicObject.set("billType", billType);
    }
    
	@Override
	public String getBusinessId() {
		return this.dynamicObject.getString("businessId");
	}

	@Override
	public void setBusinessId(String businessId) {
		this.dynamicObject.set("businessId", businessId);
	}
    
	@Override
	@SimplePropertyAttribute(name = "starUserNameFormat")
	public ILocaleString getStarUserNameFormat() {
		return this.dynamicObject.getLocaleString("starUserNameFormat");
	}

	@Override
	public void setStarUserNameFormat(ILocaleString starUserNameFormat) {
		this.dynamicObject.set("starUserNameFormat", WfUtils.subILocaleString(starUserNameFormat, 490));
	}
	
	
	@Override
	@SimplePropertyAttribute(name = "priorityshow")
	public String getPriorityShow() {
		return this.dynamicObject.getString("priorityshow");
	}

	@Override
	public void setPriorityShow(String priorityShow) {
		this.dynamicObject.set("priorityshow",priorityShow);
	}
}
