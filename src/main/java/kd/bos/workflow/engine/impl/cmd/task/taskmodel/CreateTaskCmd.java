/*
 * Creates a task from the input in taskEntityInfo. The input is checked first: the model number,
 * entity number and business key must all be present, or execute throws. A fresh TaskEntity is
 * then filled from the input, given hook points for subclasses, and inserted. After the insert,
 * participants are assigned, an engine TASK_CREATED event is sent, a mobile to-do may be created,
 * and a create-task business event carries the task's id and participants. Every step reads the
 * shared taskEntityInfo, so it must be set before execute is called.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Command that returns the created task; subclasses supply taskEntityInfo and override the empty
 * hooks for build, participant assignment and handle-task listeners.
 */
public class CreateTaskCmd extends HandleTask implements Command<TaskInfo> {
	
	protected static Log logger = LogFactory.getLog(CreateTaskCmd.class);
	
	/**
	 * Input description of the task; it must be non-null and carry a model number, entity number
	 * and business key, or execute throws before anything is built.
	 */
	protected TaskEntityInfo taskEntityInfo; 

	/**
	 * Entity holding one row for each distinct sysnumber/biznumber pair of task sources;
	 * wrapBizTaskSource fills it.
	 */
	public static final String WF_TASKTHIRDSOURCE = "wf_taskthirdsource";
	@Override
	public TaskInfo execute(CommandContext commandContext) {
		// Validation runs before createTask, so failing input never reaches the build or insert
		// steps.
		ResultInfo result = checkValidity();
		
		if(!result.isSuccess()) {
			// Message arguments are the operation name, an empty slot and the failure description
			// from checkValidity.
			throw new KDException(WFErrorCode.verifyNotPassError(), new Object[] { "create","", result.getDescription()});
		}
		
		return createTask(commandContext);
	}
	
	protected ResultInfo checkValidity() {
		// Starts as success; only the missing-field branch below replaces it.
		ResultInfo result = new ResultInfo(true,"create task successfully");
		
		// Null-guarded reads let the check below log and fail rather than throw
		// NullPointerException when taskEntityInfo itself is null.
		String taskModelNumber = taskEntityInfo == null ? null : taskEntityInfo.getNumber();
		String entityNumber = taskEntityInfo == null ? null : taskEntityInfo.getEntityNumber();
		String businessKey = taskEntityInfo == null ? null : taskEntityInfo.getBusinessKey();
		
		// Any one missing field fails the check; for example, a blank business key with both
		// numbers set still gives success=false.
		if(taskEntityInfo == null 
				|| WfUtils.isEmpty(taskModelNumber) 
				|| WfUtils.isEmpty(entityNumber)
				|| WfUtils.isEmpty(businessKey)) {
			logger.info(String.format("create task is fail and taskEntityInfo: %s", taskEntityInfo));
			Map<String, Object>  infoData = new HashMap<String, Object>();
			
			result = new ResultInfo(false,"create task is fail and taskEntityInfo",infoData);
		}
		
		return result;
	}
	
	/**
	 * The entity is built and passed to afterBuildTaskEntity before the insert. Participants are
	 * assigned before the create event, because that event sends a copy of task.getParticipants()
	 * as its user list.
	 */
	protected TaskEntity createTask(CommandContext commandContext) {
		// 创建TaskEntity
		TaskEntity task = buildTaskEntity(commandContext);
		
		// 创建待办后置事件
		afterBuildTaskEntity(task);
		
		// 数据库写入
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		taskEntityManager.insert(task,null);
		
		// 执行处理任务创建前置监听器
		executeBeforeHandleTaskListeners(task,null);
		
		// 任务分配
        assignTaskParticipants(task);
       
        // 执行任务监听器
        dispatchTaskListeners(task);
		
		// 执行处理任务创建监听器
        executeHandleTaskListeners(task,null);
        
        // 移动办公待办发送
        planToDoJob(commandContext, task.getId());
       
        // 任务创建后触发事件
        triggerCreateTaskEvent(task, new ArrayList<>(task.getParticipants()), commandContext);
       
        // 处理任务创建完监听器
        executeAfterHandleTaskListeners(task,null);
		
		return task;
	}
	
	/**
	 * Hook between building and inserting; it is empty here so subclasses can adjust the entity
	 * before it is written.
	 */
	protected void afterBuildTaskEntity(TaskEntity task) {
		
	}
	
	/**
	 * Empty hook; subclasses add participants here, and triggerCreateTaskEvent reads them
	 * afterwards.
	 */
	protected void assignTaskParticipants(TaskEntity task) {

    }
    
    /**
     * Sends the engine's TASK_CREATED entity event, but only when the configured dispatcher is
     * enabled.
     */
    private void dispatchTaskListeners(TaskEntity task) {
        ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, task));
        }
    }

	/**
	 * All three handle-task listener hooks are empty here; createTask calls them with null params.
	 */
	@Override
	protected void executeBeforeHandleTaskListeners(TaskEntity task, Map<String, Object> params) {

	}

	@Override
	protected void executeHandleTaskListeners(TaskEntity task, Map<String, Object> params) {

	}

	@Override
	protected void executeAfterHandleTaskListeners(TaskEntity task, Map<String, Object> params) {

	}

	 /**
     * 生成移动代办任务
     * @param commandContext 上下文
     * @param taskId 任务ID
     */
    protected void planToDoJob(CommandContext commandContext, Long taskId) {
        // A mobile to-do is created only when the input allows sending one.
        if (taskEntityInfo.isAllowSendTodo()) {
            commandContext.getMessageService().createToDo(taskId);
        }
    }

    /**
     * 触发创建任务事件
     */
    private void triggerCreateTaskEvent(TaskEntity task, List<Long> finalTargets, CommandContext commandContext) {
        // 不启用事件不触发
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }
        // The payload is turned into a JSON string and handed to EventTriggerCmd with the
        // task-create event code; userIds is the participant list copied at call time.
        Map<String, Object> taskEventInfo = new HashMap<>();
        taskEventInfo.put("taskId", task.getId());
        taskEventInfo.put("userIds", finalTargets);
        taskEventInfo.put("busKey", task.getBusinessKey());
        taskEventInfo.put("billNo", task.getBillNo());
        taskEventInfo.put("entityNum", task.getEntityNumber());
        taskEventInfo.put("taskTitle", task.getSubject());
        taskEventInfo.put("activityId", task.getTaskDefinitionKey());
        taskEventInfo.put("activityName", task.getName());
        taskEventInfo.put("createTime", task.getCreateDate());
        new EventTriggerCmd(TaskEventTypeEnum.TASK_CREATE_EVENT.getCode(), SerializationUtils.toJsonString(taskEventInfo)).execute(commandContext);
    }
	
	/**
	 * Copies fields from taskEntityInfo onto a new entity. Optional id, resource and URL fields
	 * are left unset when empty, and processing pages fall back to default page keys.
	 */
	private TaskEntity buildTaskEntity(CommandContext commandContext){
		//创建TaskEntity
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		TaskEntity task = taskEntityManager.create();
		
		// 设置TaskInfo
		if(WfUtils.isNotEmpty(taskEntityInfo.getId())) {
			task.setId(taskEntityInfo.getId());  // 可能存在主动提供ID，则使用该ID，否则系统自动生成ID
		}
		
		task.setName(taskEntityInfo.getName()); // 任务名称
        ILocaleString description = taskEntityInfo.getDescription();
        if (WfUtils.isNotEmpty(description)) {
            task.setDescription(description.getLocaleValue()); // 获取多语言对象时一定记得获取当前语言环境对应的value值
        }
       
        task.setEndType(taskEntityInfo.getEndType());// 结办方式
        task.setDisplay(taskEntityInfo.isDisplay());// 是否展示
       
        // With no page given, the PC page becomes wf_task_blankhandlepage; the mobile page below
        // falls back the same way to its _mob variant.
        if(WfUtils.isNotEmpty(taskEntityInfo.getProcessingPage())) {
        	task.setProcessingPage(taskEntityInfo.getProcessingPage()); // 处理任务的pc端url
        }else {
        	task.setProcessingPage("wf_task_blankhandlepage");
        }
       
        if(WfUtils.isNotEmpty(taskEntityInfo.getProcessingMobilePage())) {
        	task.setProcessingMobilePage(taskEntityInfo.getProcessingMobilePage());
        }else {
        	task.setProcessingMobilePage("wf_task_blankhandlepage_mob");
        }
       
        task.setFormKey(taskEntityInfo.getFormKey()); // 任务表单
        task.setMobileFormKey(taskEntityInfo.getMobileFormKey()); // 移动端任务表单
        
        task.setEntityNumber(taskEntityInfo.getEntityNumber());
		task.setBillNo(taskEntityInfo.getBillNo());  // 业务标识
        task.setBusinessKey(taskEntityInfo.getBusinessKey());  // 单据ID
        // Looks up bill type and entity name from the entity number and business key just set.
        setEntityProperties(task);
		
        task.setStarterId(taskEntityInfo.getStarterId());
        // The start name is looked up from the starter id and is also used as the formatted start
        // name.
        task.setStartName(WfUtils.findUserName(taskEntityInfo.getStarterId()));
        task.setStartNameFormat(task.getStartName());
        
		task.setDueDate(taskEntityInfo.getDueDate());  // 任务期限
		task.setSubject(taskEntityInfo.getSubject());  // 待办标题
		task.setHandleState(taskEntityInfo.getHandleState());  // 任务处理状态
		task.setCategory(taskEntityInfo.getCategory());  // 任务分类
		task.setValidateOperation(taskEntityInfo.getValidateOperation());  // 前端操作是否需要ajax前后台校验
		
		// params must be non-null; only the "control" key is read from it.
		Map<String, Object> params = taskEntityInfo.getParams();
		if(params.containsKey("control")) {
			task.setControl((String)params.get("control"));  // 触控操作
		}
		
		String source = taskEntityInfo.getSource();
		task.setSource(source);  //系统来源类型标识
        // Runs after setSource because it reads the same source value; for biz tasks it sets the
        // source name and group id and records the source pair.
        wrapBizTaskSource(task); //包装确认来源信息（biz_task）。

        if(WfUtils.isNotEmpty(taskEntityInfo.getResourceId())) {
        	task.setResourceId(taskEntityInfo.getResourceId());  // 关联工作流应用
        }
        
        if(WfUtils.isNotEmpty(taskEntityInfo.getUrl())) {
        	task.setUrl(taskEntityInfo.getUrl());  // 任务处理url
        }
        
        if(WfUtils.isNotEmpty(taskEntityInfo.getMobileUrl())) {
        	task.setMobileUrl(taskEntityInfo.getMobileUrl());
        }
        
		return task;
	}

    /**
     * 包装任务来源
     */
    private void wrapBizTaskSource(TaskEntity task) {

        // 非业务待办
        String source = taskEntityInfo.getSource();
        // For non-biz sources the task is left unchanged and nothing is written.
        if (!TaskUtils.isBizTask(source)) {
            return;
        }

        String sysNumber = "";
        String bizNumber = "";
        ILocaleString sysName = null;
        ILocaleString bizName = null;
        // A non-empty source other than "cosmic" (case-insensitive) also copies the source name
        // onto the task. Otherwise sysName stays null and only the bizType number becomes the
        // group id.
        if (WfUtils.isNotEmpty(source) && !"cosmic".equalsIgnoreCase(source)) {
        	sysNumber = taskEntityInfo.getSource();
        	sysName = taskEntityInfo.getSourceName();
        	
        	// getBizType() must be non-null in both branches, since its number and name are read
        	// directly.
        	bizNumber = taskEntityInfo.getBizType().getNumber();
        	bizName = taskEntityInfo.getBizType().getName();
        	
        	task.setSourceName(sysName);
        	task.setYzjGroupId(bizNumber);
        	
        }else {
        	sysNumber = taskEntityInfo.getSource();
        	
        	bizNumber = taskEntityInfo.getBizType().getNumber();
        	bizName = taskEntityInfo.getBizType().getName();	
        	
        	task.setYzjGroupId(bizNumber);
        }
        
        //保存到wf_taskthirdsource
        try {
        	QFilter f1 = new QFilter("sysnumber", "=", sysNumber);
        	QFilter f2 = new QFilter("biznumber", "=", bizNumber);
            // A row is inserted only when the pair is new, so repeated creates with the same
            // source and biz type leave a single row.
            boolean exists = QueryServiceHelper.exists(WF_TASKTHIRDSOURCE, new QFilter[]{f1, f2});
            if (exists) {
                return;
            }
            DynamicObject taskThridSource = BusinessDataServiceHelper.newDynamicObject(WF_TASKTHIRDSOURCE);
            taskThridSource.set("sysnumber", sysNumber);
            taskThridSource.set("sysname", sysName);
            taskThridSource.set("biznumber", bizNumber);
            taskThridSource.set("bizname", bizName);
            SaveServiceHelper.save(new DynamicObject[]{taskThridSource});
        } catch (Exception e) {
            // Failures are logged and swallowed, so the task is still created even when the source
            // row is not written.
            logger.error(String.format("query&insert %s occur error, errorInfo[%s]", WF_TASKTHIRDSOURCE,WfUtils.getExceptionStacktrace(e)));
        }
    }
	
	/**
	 * Bill type and entity name stay unset when either key is empty, when the lookup returns an
	 * empty map, or when a looked-up value is itself empty.
	 */
	private void setEntityProperties(TaskEntity task) {
		String entityNumber = taskEntityInfo.getEntityNumber();
		String businessKey = taskEntityInfo.getBusinessKey();
		
		if(WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
			return;
		}
		
		Map<String, Object> entityProperties = WfUtils.getEntityProperties(entityNumber, businessKey);
		if(entityProperties.isEmpty()) return;
		
		
		String billType = (String)entityProperties.get("billType");
		if(WfUtils.isNotEmpty(billType)) {
			task.setBillType(billType);
		}
		
		LocaleString entityName = (LocaleString)entityProperties.get("entityName");
		if(WfUtils.isNotEmpty(entityName)) {
			task.setEntityName(entityName);
		}
	}
}
