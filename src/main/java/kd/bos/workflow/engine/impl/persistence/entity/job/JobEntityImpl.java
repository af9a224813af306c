/*
 * Implements a workflow job entity whose fields all live in an underlying DynamicObject, read and
 * written by string key. The constructors either build an empty DynamicObject for a named entity
 * type or wrap an existing one, and they record the type name. getPersistentState adds the lock,
 * status and result fields to the superclass's snapshot map. setExecution also adds the job to the
 * execution's job list. getRepeatJobModel rebuilds lock settings from the JSON job handler
 * configuration.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * jobentity的默认实现,通用的job和timer
 */
public class JobEntityImpl extends AbstractWfJobEntityImpl implements JobEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by the second and third constructors; when not empty it takes precedence over the
	 * superclass's type name in getDynObjTypeName.
	 */
	private String dynObjTypeName;// 运行字段

	public static final int MAX_EXCEPTION_MESSAGE_LENGTH = 255;

	// job类型常量维护
	public static final boolean DEFAULT_EXCLUSIVE = true;// 默认值

	public static final String JOB_CONFIGURATION = "_CONFIGURATIONID_";// 配置记录标识

	// job类型
	public static final String JOB_TYPE_EVENT = "event";// 事件job
	public static final String JOB_TYPE_MESSAGE = "message";// 消息job
	public static final String JOB_TYPE_TIMER = "timer";// 定时器job
	public static final String JOB_TYPE_TASK_MESSAGE = "taskMessage";// 任务（节点单据消息job）
	public static final String JOB_TYPE_TASK_TIMER = "taskTimer";// 任务（节点单据定时器job）

	public JobEntityImpl() {
		super();
	}

	/**
	 * Creates an empty DynamicObject of the named type from EntityMetadataCache. If the lookup or
	 * construction throws, only the exception message is logged at info level and no new
	 * DynamicObject is assigned.
	 */
	public JobEntityImpl(String dynObjTypeName) {
		this.dynObjTypeName = dynObjTypeName;
		try {
			// The field is assigned before this call, so the given name is used whenever
			// WfUtils.isNotEmpty accepts it.
			DynamicObjectType type = EntityMetadataCache
				.getDataEntityType(getDynObjTypeName());
			dynamicObject = new DynamicObject(type);
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
	}

	/**
	 * Wraps the existing object and takes the type name from its data entity type, so
	 * getDynObjTypeName reports that type.
	 */
	public JobEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
		this.dynObjTypeName = dynamicObject.getDataEntityType().getName();
	}

	@Override
	public String getDynObjTypeName() {
		if (WfUtils.isNotEmpty(dynObjTypeName)) {
			return dynObjTypeName;
		}
		return super.getDynObjTypeName();
	}

	@Override
	public Object getPersistentState() {
		@SuppressWarnings("unchecked")
		Map<String, Object> persistentState = (Map<String, Object>)super.getPersistentState();
		persistentState.put("lockOwnerId", getLockOwnerId());
		persistentState.put("lockExpirationTime", getLockExpirationTime());
		persistentState.put("state", getState());
		persistentState.put("executor", getExecutor());
		persistentState.put("success", isSuccess());
		persistentState.put("endTime", getEndTime());
		persistentState.put("duration", getDuration());
		persistentState.put("source", getSource());
		persistentState.put("rootJobId", getRootJobId());
		return persistentState;
	}

	@Override
	public void setExecution(ExecutionEntity execution) {
		super.setExecution(execution);
		// Runs after the superclass call and dereferences execution directly, so execution must
		// not be null.
		execution.getJobs().add(this);
	}

	/**
	 * In each getter/setter pair below, the SimplePropertyAttribute name is the same string as the
	 * DynamicObject key it reads and writes.
	 */
	@Override
	@SimplePropertyAttribute(name = "lockOwnerId")
	public String getLockOwnerId() {
		return dynamicObject.getString("lockOwnerId");
	}

	@Override
	public void setLockOwnerId(String lockOwnerId) {
		dynamicObject.set("lockOwnerId", lockOwnerId);
	}

	@Override
	@SimplePropertyAttribute(name = "lockExpirationTime")
	public Date getLockExpirationTime() {
		return dynamicObject.getDate("lockExpirationTime");
	}

	@Override
	public void setLockExpirationTime(Date claimedUntil) {
		dynamicObject.set("lockExpirationTime", claimedUntil);
	}

	@Override
	@SimplePropertyAttribute(name = "executor")
	public String getExecutor() {
		return dynamicObject.getString("executor");
	}

	@Override
	public void setExecutor(String executor) {
		dynamicObject.set("executor", executor);
	}

	@Override
	@SimplePropertyAttribute(name = "success")
	public boolean isSuccess() {
		return dynamicObject.getBoolean("success");
	}

	@Override
	public void setSuccess(boolean success) {
		dynamicObject.set("success", success);
	}

	@Override
	@SimplePropertyAttribute(name = "endTime")
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}

	@Override
	public void setEndTime(Date endTime) {
		dynamicObject.set("endTime", endTime);
	}

	@Override
	@SimplePropertyAttribute(name = "duration")
	public long getDuration() {
		return dynamicObject.getLong("duration");
	}

	@Override
	public void setDuration(long duration) {
		dynamicObject.set("duration", duration);
	}

	@Override
	@SimplePropertyAttribute(name = "state")
	public String getState() {
		return dynamicObject.getString("state");
	}

	@Override
	public void setState(String state) {
		dynamicObject.set("state", state);
	}

	@Override
	public void setSource(String source) {
		dynamicObject.set("source", source);
	}

	@Override
	@SimplePropertyAttribute(name = "source")
	public String getSource() {
		return dynamicObject.getString("source");
	}

	@Override
	public void setRootJobId(Long messageid) {
		dynamicObject.set("rootJobId", messageid);
	}

	@Override
	@SimplePropertyAttribute(name = "rootJobId")
	public Long getRootJobId() {
		// The raw long is passed through the superclass's normalizeId before it is returned.
		return normalizeId(dynamicObject.getLong("rootJobId"));
	}

	@Override
	public String toString() {
		return "JobEntity [id=" + getId() + "]";
	}

	/**
	 * Example: a configuration holding "_lockKey_" with a lock key, a strategy name and a type
	 * yields a RepeatJobModel built from those three values. The method returns null when the
	 * configuration is empty, has no "_lockKey_" entry, or that entry is an empty map. Enum
	 * valueOf throws if the strategy is missing or is not a JobLockedStrategy constant.
	 */
	@Override
	public RepeatJobModel getRepeatJobModel() {
		if (WfUtils.isNotEmpty(getJobHandlerConfiguration())) {
			@SuppressWarnings("unchecked")
			Map<String, Object> payload = (Map<String, Object>)SerializationUtils.fromJsonString(getJobHandlerConfiguration(),
				Map.class);
			if (payload != null && payload.get("_lockKey_") != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> lockInfo = (Map<String, Object>)payload.get("_lockKey_");
				if (lockInfo != null && !lockInfo.isEmpty()) {
					String strategy = (String)lockInfo.get(RepeatJobModel.REPEATJOBSTRATEGYKEY);
					String type = (String)lockInfo.get(RepeatJobModel.TYPE);
					return new RepeatJobModel((String)lockInfo.get(RepeatJobModel.LOCKKEY),
						RepeatJobModel.JobLockedStrategy.valueOf(strategy), type);
				}
			}
		}
		return null;
	}

	@Override
	public Long getEventId() {
		// The event id is the processInstanceId stored on this job; 0 is returned only when no
		// DynamicObject exists.
		if (this.dynamicObject != null) {
			return this.dynamicObject.getLong("processInstanceId");
		}
		return 0L;
	}

	@Override
	public void setOrgUnitId(Long id) {
		dynamicObject.set("orgUnitId", id);
	}

	@Override
	@SimplePropertyAttribute(name = "orgUnitId")
	public Long getOrgUnitId() {
		return dynamicObject.getLong("orgUnitId");
	}

	/**
	 * The key is stored in lower case as "orgviewid"; the setter below must use the same spelling.
	 */
	@Override
	@SimplePropertyAttribute(name = "orgviewid")
	public String getOrgViewId() {
		return dynamicObject.getString("orgviewid");
	}

	@Override
	public void setOrgViewId(String orgViewId) {
		dynamicObject.set("orgviewid", orgViewId);
	}
}
