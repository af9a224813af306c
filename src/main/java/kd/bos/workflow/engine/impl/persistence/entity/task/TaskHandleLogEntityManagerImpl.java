/*
 * Stores and queries task handle logs (the wf_taskhandlelog entity) through the engine's DB
 * session. Before a log is written, fields are filled in from its linked task and from the
 * identity link of the log's owner. Inserts and deletes dispatch entity events when the dispatcher
 * is enabled. Read methods build filtered, ordered queries, and the transfer lookups walk logs of
 * type transfer to find who handed a task to whom. Bulk updates copy changed task attributes,
 * passed in as modify records, onto every log of a task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

public class TaskHandleLogEntityManagerImpl extends AbstractEntityManager<TaskHandleLogEntity> implements TaskHandleLogEntityManager {

	public TaskHandleLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

	@Override
	public Class<? extends TaskHandleLogEntity> getManagedEntityClass() {
		return TaskHandleLogEntityImpl.class;
	}

	@Override
    public String getSelectFields() {
        return "id,ownerId,assigneeid,opinion,taskId,assignee,type,status,scenes,createDate,modifyDate,subscribe,processDefinitionId,processInstanceId,businessKey,billNo,activityid,activityname,bizidentifykey,note,terminalway,owner,ownerformat,assigneeformat,isadminforward,currentsubject,originalparticipant,entityname,groupnumber,biztraceno,startname,startnameformat,presentassignee,endtime,display,endtype,processtype,executiontype,priority,compositetaskid,sendername,sendernameformat,taskstate,source,biztype,delegateid,sourcename";
    }
	/**
	 * 执行实体名称
	 */
	@Override
	public String getEntityName() {
		return "wf_taskhandlelog";
	}
	/**
	 * 保存用户执行操作历史
	 */
	@Override
	public void insert(TaskHandleLogEntity entity) {
		insert(entity, true);
	}
	
	@Override
	public void insert(TaskHandleLogEntity entity, boolean fireCreateEvent) {
		// Only logs tied to a task are filled in; when the task id is empty or no task is found,
		// the entity is written with just the fields the caller set.
		if(WfUtils.isNotEmpty(entity.getTaskId())) {
			TaskEntity task = this.getTaskEntityManager().findById(entity.getTaskId());
			if(task != null) {
				// A subject the caller already supplied is kept, but every other field copied
				// below overwrites the caller's value.
				if(WfUtils.isEmpty(entity.getCurrentSubject())) {
					entity.setCurrentSubject(task.getSubject());
				}
				entity.setEntityName(task.getEntityName());
				entity.setStartName(task.getStartName());
				entity.setStartNameFormat(task.getStartNameFormat());
				entity.setDisplay(task.isDisplay());
				entity.setEndType(task.getEndType());
				entity.setProcessType(task.getProcessType());
				entity.setExecutionType(task.getExecutionType());
				entity.setSenderName(task.getSenderName()); 
				entity.setSenderNameFormat(task.getSenderNameFormat());
				entity.setTaskState(task.getTaskState());
				//任务来源信息
				entity.setSource(task.getSource());
				entity.setSourceName(task.getSourceName());
				entity.setBizType(task.getYzjGroupId());
				entity.setBizTraceNo(task.getBizTraceNo());
				entity.setGroupNumber(task.getGroupNumber());

				// Priority and composite task id come from the identity link that matches this
				// task and the log's owner. When several match, the first one returned is used,
				// and when none match both fields keep what the caller set.
				List<IdentityLinkEntity> linkEntities = getIdentityLinkEntityManager().findByQueryFilters(new QFilter[]{
						new QFilter("taskid", "=", entity.getTaskId()),
						new QFilter("userid", "=", entity.getOwnerId())});
				if(linkEntities!= null && linkEntities.size() > 0){
					entity.setPriority(linkEntities.get(0).getPriority_2());
					entity.setCompositeTaskId(linkEntities.get(0).getCompositeTaskId());
				}
			}
		}
		// Empty scenes default to task.
		if(WfUtils.isEmpty(entity.getScenes())) {
			entity.setScenes("task");
		}
		
		getDbSqlSession().insert(entity);
		// ENTITY_CREATED is dispatched after the session insert, and only when the dispatcher is
		// enabled.
		ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
          eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
        }
	}
	/**
	 * 通过taskId和type获得taskHandleLog
	 * @param taskId
	 * @param type
	 * @return
	 */
	@Override
	public List<TaskHandleLogEntity> findEntitiesByTaskIdAndType(Long taskId, String type) {
		// Sorted by createDate alone, so logs with equal timestamps come back in no fixed order.
		EntityQueryBuilder<TaskHandleLogEntity> eb = createQueryBuilder()
				.addFilter("taskId", "=", taskId)
				.addFilter("type", "=", type).orderBy("createDate");
		return findByQueryBuilder(eb);
	}
	
	/**
	 * 获取任务待办的执行记录
	 * @param taskId 待办ID
	 * @param orderBy 排序方式
	 * @param types 任务类型
	 * @return
	 */
	@Override
	public List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String orderBy, String... types) {
		// Admin forward records are excluded whatever orderBy and types are passed.
		EntityQueryBuilder<TaskHandleLogEntity> queryBuilder = createQueryBuilder()
				.addFilter("taskId", "=", taskId).addFilter("isadminforward", "=", Boolean.FALSE);
		if(WfUtils.isEmpty(orderBy)) {
			// The default order is oldest first, with id breaking ties between logs created at the
			// same instant.
			queryBuilder.orderBy(String.format("%s ASC, %s ASC", "createDate", "id"));
		} else {
			// A caller-supplied orderBy is passed through unchanged and replaces the default
			// entirely.
			queryBuilder.orderBy(orderBy);
		}
		
		// Null or empty types adds no type filter. One type uses equality and several use an in
		// filter; for example ("transfer") gives type = transfer.
		if(types != null && types.length > 0) {
			//追加任务类型
			if(types.length == 1) {
				queryBuilder.addFilter("type", "=", types[0]);
			} else {
				queryBuilder.addFilter("type", "in", types);
			}
		}
		return findByQueryBuilder(queryBuilder);
	}

	/**
	 * 获取用户在任务上的转办记录，沿转办链向前追溯
	 * @param taskId
	 * @param userId
	 * @return
	 */
	@Override
	public List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId) {
		// Newest first, which the chain walk below depends on because it follows transfers
		// backwards in time.
		EntityQueryBuilder<TaskHandleLogEntity> queryBuilder = createQueryBuilder()
				.addFilter("taskId", taskId)
				.addFilter("type", "transfer")
				.addFilter(TaskHandleLogEntityImpl.ISADMINFORWARD, Boolean.FALSE)
				.orderBy(String.format("%s DESC, %s DESC", "createDate", "id"));
		boolean hasUserId = WfUtils.isNotEmpty(userId);
		// The task scene filter is added only when a user is given. Without a user, transfer logs
		// of every scene are returned as queried, with no chain walk.
		if(hasUserId){
			queryBuilder.addFilter(TaskHandleLogEntityImpl.SCENES, TaskHandleLogEntityImpl.SCENES_TASK);
		}
		List<TaskHandleLogEntity> entities = findByQueryBuilder(queryBuilder);
		if(entities.isEmpty() || !hasUserId) {
			return entities;
		}

		List<TaskHandleLogEntity> result = new ArrayList<>();
		// Walks from newest to oldest, carrying the user being traced. Example for user C with
		// logs B→C (newest) then A→B: the first matches assignee C, so it is kept and the trace
		// moves to owner B. The second matches assignee B, so it is kept and the trace moves to A.
		// A log whose owner is the traced user but whose assignee is not is kept and ends the
		// walk. Logs matching neither side are skipped.
		for(TaskHandleLogEntity entity : entities) {
			//转办
			if(userId.equals(entity.getAssigneeid())) {
				userId = entity.getOwnerId();
				result.add(entity);
			} else if(userId.equals(entity.getOwnerId())){
				result.add(entity);
				break;
			}
		}
		return result;
	}

	@Override
	public TaskHandleLogEntity getTaskLatestTransferLog(Long taskId, Long userId) {
		EntityQueryBuilder<TaskHandleLogEntity> queryBuilder = createQueryBuilder()
				.addFilter("taskId", taskId)
				.addFilter("assigneeid", userId)
				.addFilter(TaskHandleLogEntityImpl.ISADMINFORWARD, Boolean.FALSE)
				.addFilter("type", "transfer")
				.addFilter(TaskHandleLogEntityImpl.SCENES, TaskHandleLogEntityImpl.SCENES_TASK)
				.orderBy(String.format("%s DESC, %s DESC", "createDate", "id"));
		// Sorted newest first, so the first row is the most recent transfer to this user; null
		// when there is none.
		List<TaskHandleLogEntity> entities = findByQueryBuilder(queryBuilder);
		if(entities != null && !entities.isEmpty()) {
			return entities.get(0);
		}
		return null;
	}
	
	@Override
	public Map<String, TaskHandleLogEntity> getTasksLatestTransferLogs(Map<Long, Long> idMap) {
		// Keys are "taskId-userId" strings, built from each task id and the user that idMap maps
		// it to.
		Map<String, TaskHandleLogEntity> ret = new HashMap<String, TaskHandleLogEntity>();
		EntityQueryBuilder<TaskHandleLogEntity> queryBuilder = createQueryBuilder()
				.addFilter(TaskHandleLogEntityImpl.ISADMINFORWARD, Boolean.FALSE)
				.addFilter("taskId", "in", idMap.keySet())
				.addFilter("type", "transfer")
				.addFilter(TaskHandleLogEntityImpl.SCENES, TaskHandleLogEntityImpl.SCENES_TASK)
				.orderBy(String.format("%s ASC", "createDate"));
		List<TaskHandleLogEntity> entities = findByQueryBuilder(queryBuilder);
		if(entities == null || entities.isEmpty()) {
			return ret;
		}
		for(TaskHandleLogEntity entity : entities) {
			Long taskId = entity.getTaskId();
			Long userId = entity.getAssigneeid();
			// Logs whose assignee is not the user requested for that task are skipped.
			if(idMap.get(taskId).equals(userId)) {
				//获得最新一条的流转记录
				ret.put(String.format("%s-%s", taskId,userId), entity);
			}
		}

		return ret;
	}
	
	@Override
	public void deleteEntitiesByTaskHandleLogIds(List<Long> taskHandleLogIds) {
        QFilter[] qFilters = {new QFilter("id", "in", taskHandleLogIds)};
        deleteByFilters(qFilters);
    }

    @Override
    public void deleteByFilters(QFilter[] qFilters) {
        // Rows are loaded and deleted one at a time, not in bulk, so each goes through
        // delete(entity) and can raise its own ENTITY_DELETED event.
        List<TaskHandleLogEntity> taskHandleLogEntities = this.findByQueryFilters(qFilters);
        for(TaskHandleLogEntity taskHandleLogEntity : taskHandleLogEntities){
            this.delete(taskHandleLogEntity);
        }
    }

	@Override
	public void delete(Long id){
		// An id with no stored log is ignored.
		TaskHandleLogEntity entity = findById(id);
		if(entity != null){
			delete(entity);
		}
	}

	@Override
    public void delete(TaskHandleLogEntity entity) {
        delete(entity, true);
    }
	@Override
    public void delete(TaskHandleLogEntity entity, boolean fireDeleteEvent) {
        if (entity == null) {
            return;
        }
	    
        // Captured before the session delete so it reflects the state on entry. An entity already
        // flagged as deleted is passed to the session again but fires no second ENTITY_DELETED
        // event.
        boolean isTwiceDelete = entity.isDeleted();
        getDbSqlSession().delete(entity);   
        ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        if (getEventDispatcher().isEnabled() && !isTwiceDelete) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
        }
    }

	@Override
	public boolean isOperationChangeHisNodeAssignee(Long taskId, Long assigneeId){
        QFilter[] qFilters = {new QFilter("taskId", "=", taskId),
                new QFilter("type", "=", "transfer"),
                new QFilter(TaskHandleLogEntityImpl.SCENES, "=", TaskHandleLogEntityImpl.SCENES_TASK),
                new QFilter("assigneeid", "=", assigneeId)};
        // Existence check only; no log rows are loaded.
        return QueryServiceHelper.exists(getEntityName(), qFilters);
    }

	@Override
	public void updateTaskHandleByTaskId(Map<String, AttributeModifyRecord> records, Long taskId) {
		// Each attribute is read from the new value of its modify record, keyed by attribute name,
		// and a missing key leaves that attribute untouched. Key case differs: handleState and
		// executionType are camel case, while taskstate and presentassignee are lower case.
		String handleState = records.get("handleState") == null ? null : (String)records.get("handleState").getNewValue();
		String taskState = records.get("taskstate") == null ? null : (String)records.get("taskstate").getNewValue();
		String executionType = records.get("executionType") == null ? null : (String)records.get("executionType").getNewValue();
		// endTime is tracked by whether its key is present rather than by its value, so a record
		// whose new value is null clears the end time.
		boolean updateEndTime = records.get("endTime") != null;
		Date endTime = records.get("endTime") == null ? null : (Date)records.get("endTime").getNewValue();
		ILocaleString  presentAssignee = records.get("presentassignee") == null ? null : (ILocaleString )records.get("presentassignee").getNewValue();
		Boolean display = records.get("display") == null ? null : (Boolean)records.get("display").getNewValue();
		// First pass writes taskState and display onto every log of the task.
		if(taskState != null || display != null) {
			List<TaskHandleLogEntity> taskHandleLogEntities = this.findByQueryFilters(new QFilter[]{new QFilter("taskid", "=",taskId)});
			for(TaskHandleLogEntity taskHandleLogEntity : taskHandleLogEntities) {
				if(taskState != null) {
					taskHandleLogEntity.setTaskState(taskState); 
				}
				if(display != null) {
					taskHandleLogEntity.setDisplay(display);
				}
				update(taskHandleLogEntity);
			}
		}
		// The second pass reloads the logs and runs after the first. So when both handleState and
		// taskstate are present, handleState ends up as the task state. A cleared end time also
		// forces display to true even if the first pass set it false.
		if(executionType != null || handleState != null || updateEndTime || presentAssignee != null){
			List<TaskHandleLogEntity> taskHandleLogEntities = this.findByQueryFilters(new QFilter[]{new QFilter("taskid", "=",taskId)});
			if(taskHandleLogEntities != null && taskHandleLogEntities.size() > 0) {
				taskHandleLogEntities.forEach((taskHandleLogEntity) -> {
					if(executionType != null) {
						taskHandleLogEntity.setExecutionType(executionType);
					}
					if(handleState != null) {
						taskHandleLogEntity.setTaskState(handleState);
					}
					if(updateEndTime) {
						taskHandleLogEntity.setEndTime(endTime);
						// Clearing the end time makes the log displayed again.
						if(endTime == null) {
							taskHandleLogEntity.setDisplay(true);
						}
					}
					if (presentAssignee != null){
						taskHandleLogEntity.setPresentAssignee(presentAssignee);
					}
					update(taskHandleLogEntity);
				});
			}
		}
	}

	@Override
	public void updateTaskHandleByTaskIdAndUserId(Map<String, AttributeModifyRecord> records, Long taskId, Long userId) {

		// Only the composite task id is taken from the records; without it nothing is queried or
		// written.
		Long compositeTaskId = records.get("compositetaskid") == null ? null : (Long)records.get("compositetaskid").getNewValue();

		if(compositeTaskId == null ) {
			return;
		}

		// Limited to the logs of this task that belong to this user.
		List<TaskHandleLogEntity> taskHandleLogEntities = this.findByQueryFilters(new QFilter[]{
				new QFilter("taskid", "=",taskId),
				new QFilter("userid", "=",userId)
		});
		if(taskHandleLogEntities != null && taskHandleLogEntities.size() > 0) {
			for(TaskHandleLogEntity taskHandleLogEntity : taskHandleLogEntities) {

				if(compositeTaskId != null) {
					taskHandleLogEntity.setCompositeTaskId(compositeTaskId);
				}

				update(taskHandleLogEntity);
			}
		}
	}

	@Override
	public void deleteTaskHandleLogByTaskId(Long taskId){
		// Removes every log of the task through deleteByFilters, so each removal can raise its own
		// delete event.
		QFilter[] qFilters = {new QFilter("taskid", "=", taskId)};
		deleteByFilters(qFilters);
	}

}
