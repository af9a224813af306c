package kd.bos.workflow.engine;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskCustomHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * 任务接口服务类
 */
public interface TaskService {

	/**
	 * 完成任务方法
	 * 
	 * @param taskId
	 *            任务实例id
	 * @param userId
	 *            当前操作人员的用户ID
	 * @param paramMap
	 *            参数集合
	 */
	public void complete(Long taskId, Long userId, Map<String, Object> paramMap);

	/**
	 * 完成任务，并返回校验结果
	 * 
	 * @param taskId
	 * @param userId
	 * @param paramMap
	 * @return
	 */
	public String completeWithCheck(Long taskId, Long userId, Map<String, Object> paramMap);

	/**
	 * 更新单据数据并完成当前任务.
	 * 
	 * @param taskId
	 *            任务实例id
	 * @param userId
	 *            当前操作人员的用户ID
	 * @param paramMap
	 *            参数集合
	 * @return
	 */
	public String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> paramMap);

	/**
	 * 获取一个任务查询对象
	 * 
	 * @return 返回一个任务查询对象
	 */
	public EntityQueryBuilder<TaskEntity> createTaskQuery();

	/**
	 * 更新关联流程的评论
	 * @param relateproc
	 * 			关联的流程实例id
	 * @param trdRelatedComment
	 * 			评论信息
	 */
	public void updateTrdRelatedProcComment(String relateproc, Comment trdRelatedComment);
	
    /**
     * 新增审批意见
     * 
     * @param taskId
     * 			任务id
     * @param userId
     *			用户id
     * @param processInstanceId
     * 			流程实例id
     * @param message
     *			审批意见内容
     * @param paramMap
     *          扩展属性集合
     * @return
     */
    public Comment addComment(Long taskId, Long userId, Long processInstanceId, String message,
			Map<String, Object> paramMap);
	
	/**
	 * 查询任务意见集合
	 * @param taskId
	 * @return
	 */
	public List<CommentEntity> getTaskComments(Long taskId);
	
	/**
	 * 获取下一个节点的信息
	 * 
	 * @param usertask
	 *            用户任务对象
	 * @param processDef
	 * @param taskId
	 * @param values
	 *            可变变量值
	 * @return List<Map<String, Object>>
	 */
	public List<Map<String, Object>> getNextUserTaskNode(UserTask usertask, String processDef, Long taskId,
			Map<String, Object> values);

	/**
	 * 获取下一个节点参与者
	 * 
	 * @param taskId
	 * @return
	 */
	public List<Map<String, Object>> getNextUserTaskNode(String taskId);

	/**
	 * 获取下一个节点参与者
	 * 
	 * @param usertask
	 * @param taskInfo
	 * @param values
	 *            可变变量值
	 * @return
	 */
	public List<Map<String, Object>> getNextUserTaskNode(UserTask usertask, TaskInfo taskInfo,
			Map<String, Object> values);

	/**
	 * 查询任务列表数据
	 * 
	 * @param pageSize
	 *            页面大小
	 * @param param
	 *            查询参数
	 * @return
	 */
	public List<Map<String, Object>> queryTaskListData(int pageSize, String param);

	/**
	 * 显示单据信息
	 *
	 * @param taskId
	 *            任务id
	 */
	public List<Map<String, Object>> showBillInfo(Long taskId);

	/**
	 * 获取任务中心中，任务显示所需的单据信息
	 * 
	 * @param taskId
	 *            任务id
	 * @param billFormId
	 *            单据标示
	 * @return
	 */
	public Map<String, String> getBillForTaskCenter(Long taskId, String billFormId);

	/**
	 * Takes the same taskId and billFormId pair as getBillForTaskCenter above, but returns a
	 * TaskInfo.
	 */
	public TaskInfo findTaskByIdAndType(Long taskId, String billFormId);

	/**
	 * 根据节点实例id获取任务
	 * @param activityInstanceId
	 * @return
	 */
	public TaskInfo findTaskByActivityInstanceId(Long activityInstanceId);

	/**
	 * 根据任务实例id获取审批记录
	 * 
	 * @param parentTaskId
	 * @param billformId
	 * @return
	 */
	public List<IApprovalRecordGroup> queryApprovalRecord(Long parentTaskId, String billformId);

	/**
	 * Adds nodeId to the two-argument form. The four-argument form after it also takes withOutCc.
	 */
	public List<IApprovalRecordGroup> queryApprovalRecord(Long parentTaskId, String billformId, String nodeId);

	/**
	 * 
	 * 查询审批记录，可以指定是否过滤抄送记录。
	 * @param parentTaskId
	 *            主任务实例id
	 * @param billformId
	 * @param nodeId
	 * @param withOutCc
	 * @return
	 */
	public List<IApprovalRecordGroup> queryApprovalRecord(Long parentTaskId, String billformId, String nodeId,
			Boolean withOutCc);
	
	
	/**
	 * 查询全部审批记录
	 * @param parentTaskId 主任务实例id
	 * @param billformId
	 * @return
	 */
	public List<ApprovalRecordItem> queryAllApprovalRecord(Long parentTaskId, String billformId);
	/**
	 * 查询审批记录
	 * @param businessKey 
	 *            
	 * @param userId 当前操作用户
	 * @param variables  变量
	 * @return
	 */
	public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, Long userId, Map<String, Object> variables);
	
	/**
	 * Business-key form with a primitive boolean distinct. The overload after it also receives a
	 * list of HistoricProcessInstanceEntity.
	 */
	public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey, String billformId, boolean distinct);
	public List<IApprovalRecordGroup> queryApprovalRecord(String businessKey,
			String billformId, boolean distinct,List<HistoricProcessInstanceEntity> allInstances);
	/**
	 * 任务中心，查询任务数据
	 * @param page 当前页码
	 * @param pageSzie 页面大小
	 * @param opKey 任务类型
	 * @param billFormId 单据标示
	 * @param myTaskDataSrc 数据来源
	 * @param sort 排序字段
	 * @param sequence 排序方式
	 * @param params 自定义查询条件
	 * @param userId 用户标示
	 * @return
	 */
	public DynamicObjectCollection getTaskCenterData(int page, int pageSzie, String opKey, String billFormId,
			String myTaskDataSrc, String sort, String sequence, List<Object> params, String userId);

	/**
	 * 工作台使用，数据来源于登录人自己的任务实例
	 * @param processParams 过滤的解析结果
	 * @param myTaskDataSrc
	 * @return 任务实例列表实体
	 */
	public DynamicObjectCollection getTaskCenterDatas(ProcessDataEntityQueryParams processParams, String myTaskDataSrc);
	
	/**
	 * Returns a primitive long, so an implementation cannot report "no count" as null. It takes
	 * the same ProcessDataEntityQueryParams and myTaskDataSrc as getTaskCenterDatas, so one
	 * parameter object can drive both the page and its count.
	 */
	public long getTaskCenterDataCount(ProcessDataEntityQueryParams processParams,String myTaskDataSrc);

	/**
	 * Counterpart of getTaskCenterData with the page, page size and sort arguments removed.
	 * billFormIdStr stands in for billFormId, and the remaining arguments are in a different
	 * order.
	 */
	public long getTaskCenterDataCount(String opKey, String billFormIdStr, String myTaskDataSrc, String userId,
			List<Object> params);

	/**
	 * Same parameter list as the string-based getTaskCenterDataCount above. The two differ only in
	 * name, so calling the wrong one still compiles.
	 */
	public long getTaskCenterUnionDataCount(String opKey, String billFormIdStr, String myTaskDataSrc, String userId,
			List<Object> params);
	
	/**
	 * The final modifiers on pageSzie and flag are not part of the method signature and do not
	 * bind implementing classes. As in getTaskCenterData, the page and page size come first.
	 */
	public DynamicObjectCollection getTasksDataForApi(int page, final int pageSzie, final String flag, String filter,
			String taskType, List<Object> params, String userId);

	/**
	 * 获取历史任务数据
	 * 
	 * @param page
	 * @param pageSzie
	 * @param flag
	 * @param filter
	 * @param taskType
	 * @param params
	 * @param userId
	 * @return
	 */
	public DynamicObjectCollection getHistoryTasksDataForApi(int page, int pageSzie, String flag, String filter,
			String taskType, List<Object> params, String userId);
	
	/**
	 * 工作台使用，获取全局任务的查询结果， 数据来源于流程实例
	 * 
	 * @return 流程实例列表
	 */
	public DynamicObjectCollection getProcessDataForApi(ProcessDataEntityQueryParams processParams);
	
	/**
	 * Count companion to getProcessDataForApi, taking the same ProcessDataEntityQueryParams. It
	 * returns a primitive long.
	 */
	public long getProcessDataCountForApi(ProcessDataEntityQueryParams processParams);

	/**
	 * 获取任务中心自定义任务
	 * @param page 当前页码
	 * @param pageSzie 页面大小
	 * @param folderId
	 * @param flag
	 * @param taskType
	 * @param params
	 * @param userId 用户标示
	 * @return
	 */
	public DynamicObjectCollection getTaskCenterCustomData(int page, int pageSzie, long folderId, String flag,
			String taskType, List<Object> params, String userId);
	
	/**
	 * Count companion to getTaskCenterCustomData without page, pageSzie and userId. It returns a
	 * primitive long.
	 */
	public long getTaskCenterCustomCount(long folderId, String flag, String taskType, List<Object> params);

	/**
	 * 获取任务中心转交任务
	 * @param page 当前页码
	 * @param pageSzie 页面大小
	 * @param flag
	 * @param taskType
	 * @param params
	 * @param filters
	 * @param userId 用户标示
	 * @return
	 */
	public DynamicObjectCollection getTaskCenterTransferData(int page, int pageSzie, String flag, String taskType,
			String params, List<Object> filters, String userId);
	
	/**
	 * Count companion to getTaskCenterTransferData without page, pageSzie and userId. It returns
	 * int, whereas most counts here return long.
	 */
	public int getTaskCenterTransferCount(String flag, String taskType, String params, List<Object> filters);

	/**
	 * 获取任务中心委托任务
	 * @param page 当前页码
	 * @param pageSzie 页面大小
	 * @param flag
	 * @param taskType
	 * @param params
	 * @param filters
	 * @param userId 用户标示
	 * @return
	 */
	public DynamicObjectCollection getTaskCenterDelegateData(int page, int pageSzie, String flag, String taskType,
			String params, List<Object> filters, String userId);
	
	/**
	 * Same shape and int return type as getTaskCenterTransferCount, matching
	 * getTaskCenterDelegateData.
	 */
	public int getTaskCenterDelegateCount(String flag, String taskType, String params, List<Object> filters);
	
	/**
	 * 获取任务中心左侧树导航数据
	 * @return
	 */
	public List<TaskCenterNavigationEntity> getTCNavigationTreeData(long userId);
	
	/**
	 * 根据任务ID获取任务所需加载信息用于任务中心
	 * @param taskId 任务id
	 * @param formtype 单据类型
	 * @return
	 */
	public Map<String, Object> getTCTaskInfoById(Long taskId, String formtype);
	
	/**
	 * 撤销废弃任务
	 * @param taskId
	 * @param userId
	 */
	public void withdrawAbandonTask(Long taskId,Long userId);
	
    /**
     * 任务撤回
     * @param taskId 任务实例id
     * @param userId 用户id
     */
    public void withdrawTask(Long taskId, Long userId);
    
    
	/**
	 * 撤回用户在流程中已处理的任务
	 * 
	 * @param taskId
	 *            流程中已处理的任务id
	 * @param userId
	 *            用户id
	 * @param taskCategory
	 */
    public void withdrawTask(Long taskId, Long userId,Long taskCategory);

    /**
     * 撤回流程任务
     * @param businessKey 单据主键
     * @param billFormId 单据标示
     *
     */
    public void withdrawProcess(String businessKey,String billFormId);

    /**
     * Array form of withdrawProcess. Every business key in the array is paired with the single
     * billFromId passed.
     */
    public void batchWithdrawProcess(String[] businessKey, String billFromId);
    
	/**
	 * 撤回单据的提交
	 * @param businessKey
	 * @param paramMap
	 */
	public void unsubmitBillAndProc(String businessKey, Map<String, Object> paramMap);
	/**
	 * 判断单据能否撤回
	 * 
	 * @param dyns
	 * @return
	 */
	public Map<String, List<String>> canWithdraw(DynamicObject[] dyns);

	/**
	 * Returns the runtime Task. getHistoricTask below takes the same id and returns a
	 * HistoricTaskInstance.
	 */
	public Task getTask(Long taskId);
	public HistoricTaskInstance getHistoricTask(Long taskId);
	/**
	 * 根据流程实例id和节点id，查询对应的历史任务  
	 * @param procInstId
	 * @param activityId
	 * @return
	 */
	public HistoricTaskInstance getHisTaskByExecutionAndActivity(Long procInstId, String activityId);
	
	/**
	 * 根据流程实例id，获取全部的任务信息。
	 * @param processInstanceId
	 * @return
	 */
	public List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId);
	
	/**
	 * 任务催办
	 * 
	 * @param taskId
	 *            任务id
	 * @param message
	 *            任务催办消息内容
	 * @param bizIdentify
	 * @return 
	 *            催办返回信息   
	 */
	 public Map<String,Object> taskReminders(Long taskId, ILocaleString message, String bizIdentify);
	 /**
	  * 任务催办
	  * @param taskId
	  * @param message
	  * @param bizIdentify
	  * @param userId
	  * @return
	  */
	 public Map<String,Object> taskAssigneeReminders(Long taskId, ILocaleString message, String bizIdentify,Long userId);
	 
	 
	 /**
	  * 批量催办接口
	  * @param bizIds
	  * @param message
	  * @return
	  */
	 public BatchOperateResult taskReminders(Long[] bizIds,ILocaleString message);
	 
	/**
	 * 任务催办
	 * @param taskId
	 * @param message
	 * @param bizIdentify
	 * @param userId
	 * @return
	 */
	 public Map<String,Object> taskReminders(Long taskId, ILocaleString message, String bizIdentify,Long userId);
	 
	
	

	/**
	 * 任务转交
	 * @param taskId
	 * @param transferFromId
	 * @param message
	 * @param needUserAccept
	 * @param transferToId
	 * @param sendDelayReminded
	 */
    public void taskTransfer(Long taskId, Long transferFromId, ILocaleString message,
			Boolean needUserAccept,
			Long transferToId, Boolean sendDelayReminded);
    
    
    /**
     * 批量任务转交
     * @param taskIds
     * @param transferFromId
     * @param message
     * @param needUserAccept
     * @param transferToId
     * @return
     */
    public Map<String,String> tasksTransfer(List<Long> taskIds, Long transferFromId, ILocaleString message,
			Boolean needUserAccept, Long transferToId);
    
    
    /**
     * 管理员任务转交
     * @param bizIdentifyList
     * @param billTypeId
     * @param message 转交理由
     * @param needUserAccept
     * @return
     */
    public Map<String,String> adminTransferTasks(String bizIdentifyList, String billTypeId, ILocaleString message, Boolean needUserAccept);
    
    /**
     * 任务传阅
     * @param taskId
     * @param assignees
     * @param message
     * @param transferTaskId
     */
    public Map<String,Object> taskCirculation(Long taskId, List<Long> assignees, ILocaleString message, Long transferTaskId);
    /**
     * 批量任务传阅
     * @param taskIds
     * @param assignees
     * @param transferFromId
     * @param message
     * @return BatchOperateResult
     */
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> assignees, Long transferFromId,
			ILocaleString message);
    
    /**
     * 根据用户id,查询用户信息。
     * @param userId
     * @return
     */
    public Map<String, Object> getUserInfosByUserId(Long userId);
    
    /**
     * 保存反馈信息
     * @param paramsMap
     */
    public void saveFeedbackInfo(Map<String, Object> paramsMap);
    
    /**
     * 
     * 根据流程实例id，查询单据反馈信息
     * @param procInstId
     * @return
     */
    public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String procInstId);
    
    
    /**
     * 获取任务中心操作
     * @return
     */
    public List<Map<String, Object>> getTaskCenterOperations();
    
    /**
     * 执行任务中心自定义任务分组
     * @param taskId
     * @param userId
     * @param isAddFolder
     */
    public void executeFodler(Long taskId, Long userId, boolean isAddFolder);
    
    /**
     * 执行任务中心自定义任务规则
     * @param taskId
     * @param userId
     * @param isAddFolder
     */
    public void executeTaskRule(Long taskId, Long userId, boolean isAddFolder);
    
    /**
     * 根据ID删除反馈记录
     * @param id
     */
    public void deleteFeedbackInfoById(String id);
    
    /**
     * 根据用户id，获取任务中心任务规则
     * @param userId
     * @return
     */
    public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId);
    
	/**
	 * 根据 parentTaskId 获取参与人列表
	 * @param parentTaskId
	 * @return
	 */
	public List<IdentityLinkEntity> getIdentityLinksByParentTaskId(Long parentTaskId);

	/**
	 * 根据用户id获取openId
	 * @param userIds
	 * @return
	 */
	public List<String> getUserOpenIdsByIds(List<Long> userIds);

	   /**
     * 根据 taskId获取加签参与人和审批人的个数
     * 
     * @param taskId
     * @return
     */
    public Map<String, Integer> getSignParticipantAndApproverCount(Long taskId);
	
    /**
     * 撤回转交任务
     * 
     * @param taskId
     * @param userId
     * @return
     */
    public Map<String, Object> withdrawTansferTask(Long taskId, Long userId);
    
    /**
     * 根据parentTaskId获取参与人列表
     * 
     * @param taskId
     * @return
     */
    public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long taskId);
    
    /**
     * 根据TaskId获取参与人列表
     * 
     * @param taskId
     * @return
     */
    public List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId);

	/**
	 * 新增评论
	 * @param comment
	 */
	public void addComment(Comment comment);
	
	/**
	 * 保存第三方评论
	 * @param trdcomment
	 */
	public void addTrdComment(ThirdCommentInfo trdcomment);

	/**
	 * 更新第三方评论
	 * @param trdcomment
	 */
	public void updateTrdComment(ThirdCommentInfo trdcomment);
	
	/**
	 * 
	 * 跳过任务，继续流转。
	 * @param excution 流程实例
	 * @param taskId
	 * @param variables
	 * @param autoPreShiftBillSyc
	 */
	public void skipTaskAndContinue(final ExecutionEntity excution, Long taskId, Map<String, Object> variables,
			boolean autoPreShiftBillSyc);

	/**
	 * pageNo comes before pageSize here, while getHandledTaskForProcessAssistant and the apply
	 * variants below take pageSize first. All of them are Integer, so swapped paging arguments
	 * still compile. The second overload adds isAll as a String, while isLess stays a primitive
	 * boolean.
	 */
	public List<Map<String, Object>> getTaskForProcessAssistant(Long userId, Integer pageNo, Integer pageSize,
			String cellIds, String subject, String opKey, boolean isLess, String number, String billType);
	
	public List<Map<String, Object>> getTaskForProcessAssistant(Long userId, Integer pageNo, Integer pageSize,
			String cellIds, String subject, String opKey, boolean isLess, String number, String billType,String isAll);


	/**
	 * 获取工作助手已办列表
	 * @param userId
	 * @param pageSize
	 * @param pageNo
	 * @param subject
	 * @param status
	 * @param opkey
	 * @param number
	 * @param billType
	 * @return
	 */
	public List<Map<String, Object>> getHandledTaskForProcessAssistant(Long userId, Integer pageSize, Integer pageNo,
			String subject, String status, String opkey, String number, String billType);



	/**
	 * Same parameter list and order as getHandledTaskForProcessAssistant above, with pageSize
	 * before pageNo.
	 */
	public List<Map<String, Object>> getApplyTaskForProcessAssistant(Long userId, Integer pageSize, Integer pageNo,
																	 String subject, String status, String opkey, String number, String billType);

	/**
	 * Adds tabType to the parameters of getApplyTaskForProcessAssistant. Page size still comes
	 * before page number.
	 */
	public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer pageSize, Integer pageNo,
			String subject, String status, String opkey, String number, String billType, String tabType);
	
	/**
	 * Same parameters in the same order as getApplyedTaskForProcessAssistant, but it returns a
	 * DynamicObjectCollection instead of a list of maps.
	 */
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer pageSize, Integer pageNo,
			String subject, String status, String opkey, String number, String billType, String tabType);

	/**
	 * 通过父任务id，获取加签记录的审批记录信息
	 * 
	 * @param parentTaskId
	 * @return
	 */
	public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId);

	/**
	 * procInstId is a Long while activityId is a String.
	 */
	public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long procInstId,String activityId);
	
	/**
	 * 工作助手
	 * @param procInstId
	 * @param taskId
	 * @param activityId
	 * @return
	 */
	public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long procInstId,Long taskId, String activityId);

	/**
	 * 取得流程中心任务数量
	 * 
	 * @param isCount
	 * @return
	 */
	public Map<String, Integer> getTaskCountForProcessAssistant(String isCount);

	/**
	 * 通过businessKey查询单据的审批参与者
	 * @param businessKey
	 * @return
	 */
	public List<Long> getApproverByBusinessKey(String businessKey);
	
	/**
	 * 批量查询，返回结果封装为以业务主键为key，审批流程参与人数组为value的键值对Map
	 * @param bizkeyArr
	 * @return Map<String, List<Long>>   key--businessKey,value--参与人id数组
	 */
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] bizkeyArr);
	
	/**
	 * 根据查询参数查询businessKey
	 * 
	 * @param keyQueryParams
	 * @return
	 */
	public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams  keyQueryParams);
	
	/**
	 * 通过businessKey查询最近审批节点的评论意见信息
	 * @param businessKey
	 * @return
	 */
	public List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey);
	

	/**
	 * Returns a DynamicObjectCollection, whereas getTaskComments above returns typed CommentEntity
	 * objects for a task id.
	 */
	public DynamicObjectCollection getCommentsByTaskId(Long taskId);
	
	/**
	 * 保存加签数据
	 * @param taskInfo
	 * @param paramList
	 */
	public void updateTaskInfoAndParticipant(final TaskInfo taskInfo, final List<Long> paramList);

	/**
	 * 撤回转交协办任务
	 * @param taskId
	 * @param userId
	 */
	public void withdrawTransferCoordinateTask(Long taskId,Long userId);
	
	
    /**
     * 批量处理单据
     * @param billFormId 单据编码
     * @param message
     * @return
     */
    public String updateBillAndCompleteForBatch(String billFormId, ILocaleString message);

	/**
	 * Adds paramMap to the two-argument batch form above.
	 */
	public String updateBillAndCompleteForBatch(String billformId,ILocaleString message, Map<String, Object> paramMap);

	/**
     * 获取用户的待办任务列表
     * @param userId 用户id
     * @param num
	 * @return List<Map<String,Object>> 
     */
	public List<Map<String, Object>> getToHandleTasksMessage(Long userId,Integer num);
    /**
     * 根据单据id和用户id查询taskId
     * @param businessKey 业务单据编码
     * @param userId  用户编码
     * @return Long 任务id
     */
    public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);
    
    /**
	 * 通过任务Id查询任务类型
	 * @param ids
	 * @return
	 */
	public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] ids);
	
	/**
	 * 通过人与单据类型查询出业务模型
	 * @param userId 用户
	 * @param string 单据类型
	 * @return
	 */
	public List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String string);

	/**
	 * Returns a List, whereas getCommentForPrintByType and getPrintCommentWithParam take the same
	 * key plus a type and return a Collection.
	 */
	public List<Map<String, String>> getCommentForPrint(String bizKey);
	
	/**
	 * 任务协助
	 */
	public String taskCoordinateRequest(Long taskId, Boolean isTransferTask, List<Long> coordinatorIds,
			ILocaleString message, Long userId, Boolean sendDelayReminded);

	/**
	 * Takes exactly one type. getTaskHandleLogs below takes any number of types as varargs; called
	 * with no types, it receives an empty array, not null.
	 */
	public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type);
	/**
	 * 获取任务处理日志
	 * @param taskId
	 * @param types
	 * @return
	 */
	public  List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String... types);
	
	/**
	 * Both arguments are Long, so a swapped task id and user id still compile.
	 */
	public List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId);

	/**
	 * 获取操作人协办信息
	 * 
	 * @param taskId
	 * @param userId
	 * @param type
	 * @return
	 */
	public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type);

	/**
	 * 获取操作人协办信息/转办信息
	 * @param taskId
	 * @param userId
	 * @param type
	 * @param status
	 * @return
	 */
	public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type,
			String status);

	/**
	 * 任务协助回复
	 * @param parentTaskId
	 * @param replyContent
	 * @param attachments
	 * @deprecated use #taskCoordinateReply(Long taskId, ILocaleString message, List<HistoricAttachmentEntity> attachments, String replyType)
	 */
	@Deprecated
	public void taskCoordinateReply(Long parentTaskId, ILocaleString replyContent, List<HistoricAttachmentEntity> attachments);
	/**
	 * 任务协办回复
	 * @param parentTaskId
	 * @param replyContent
	 * @param attachmentArr
	 * @param replyType
	 */
	public void taskCoordinateReply(Long parentTaskId, ILocaleString replyContent, List<HistoricAttachmentEntity> attachmentArr, String replyType);

	/**
	 * There are three withdraw forms: by task id alone, by task id and user id, and
	 * taskCoordinateWithdrawNewCmd with the same two arguments as the second. All return a String.
	 */
	public String taskCoordinateWithdraw(Long taskId);

	public String taskCoordinateWithdraw(Long taskId, Long userId);

	public String taskCoordinateWithdrawNewCmd(Long taskId,Long userId) ;

	/**
	 * Here the reply type comes before the data map. The later overload that takes a Map and a
	 * String has them the other way round, so the order of the two arguments picks the overload.
	 */
	public void taskCoordinateReply(Long headtaskId, ILocaleString replyContent, String replyType,
			Map<String, Object> dataMap);
	
	/**
	 * 任务协助回复
	 * @param headtaskId
	 * @param replyContent
	 * @param dataMap
	 * @param userId
	 */
	public void taskCoordinateReply(Long headtaskId, ILocaleString replyContent,
			Map<String, Object> dataMap, Long userId);

	/**
	 * This five-argument form takes headTaskLastActDefId and a status string besides the data map.
	 * It has no replyType or userId parameter.
	 */
	public void taskCoordinateReply(Long headtaskId, ILocaleString replyContent,
			String headTaskLastActDefId, Map<String, Object> dataMap, String status);

	/**
	 * Takes a single task id. getCoordinatorRecordByTaskIdsCmd takes a list of ids and returns the
	 * same item type.
	 */
	public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId);
	/**
	 * 获取自动协办记录
	 * @param taskId 主任务taskid
	 * @return
	 */
	public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long taskId) ;

	/**
	 * The declared return type is HashMap rather than Map. Every implementation must return a
	 * HashMap or a subclass, and callers may rely on that concrete type.
	 */
	public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long userId);

	/**
	 * Array-of-QFilter form. The overload below adds an orderBy string and a primitive int limit.
	 */
	public List<TaskEntity> findTasksByFilter(QFilter[] parameters);

	public List<TaskEntity> findTasksByFilter(QFilter[] parameters, String orderBy, int limit);


	/**
	 * 判断分支任务，是否允许被驳回
	 * @param taskId
	 * @param routeKey 目标节点routeKey
	 * @return
	 */
	public Boolean judgeForkTaskCanReject(Long taskId, String routeKey);

	
	 /**
     * 查询“申请中”的单据列表
     * 
     * @param pageIndex
     * @param pageSize
     * @param number
     * @param status
     *            : 任务的状态
     * @param filter
     *            ：过滤条件
     * @return
     */
	public DynamicObjectCollection getApplyTasksDataForApi(int pageIndex, int pageSize, String number, String status,
			List<Object> filter);

	
	/**
	 * 获取单据主题
	 * 
	 * @param formNumber
	 * @param businessKey
	 * @param isTransText 是否翻译
	 * 
	 * @return
	 */
	public ILocaleString getSubjectValue(String formNumber, String businessKey, Boolean isTransText);


    /**
     * 获取审批点的值
     * @param auditPoints
     * @param businessKey
     * @param processDefinitionId
     * @param variableScope
     */
    public  List<String> getAuditPointValue(List<AuditPoint> auditPoints,String businessKey, String processDefinitionId, VariableScope variableScope);

	/**
	 * Batch form of getGetLastNodesCommentsByBusinesskey. It takes a list of keys and returns a
	 * Map with String keys.
	 */
	public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> bizkeyList);
	/**
	 * 获取单据的预计算记录
	 * @param taskId 任务id
	 */
	public IPreComputorRecord precomputationProcess(Long taskId);

	/**
	 * precomputationProcess(taskId, null) matches both this String overload and the DynamicObject
	 * overload below, so it does not compile. Cast the null to the intended type.
	 */
	public IPreComputorRecord precomputationProcess(Long taskId, String entityNumber);

	/**
	 * Takes the bill object itself, where the overload above takes an entity number string.
	 */
	public IPreComputorRecord precomputationProcess(Long taskId, DynamicObject bill);
	
	/**
	 *
	 * 获取单据的预计算记录
	 * @param taskId
	 * @param userId 当前用户
	 * @param bill
	 * @return
	 */
	public IPreComputorRecord precomputationProcess(Long taskId, Long userId, DynamicObject bill);

	/**
	 * 
	 * 获取单据的预计算记录
	 * @param taskId
	 * @param bill
	 * @param status
	 * @return
	 */
	public IPreComputorRecord precomputationProcess(Long taskId, DynamicObject bill, String status);

	/**
	 * Business-key form. The overload below takes a process instance id and the bill object
	 * instead.
	 */
	public List<Map<String,Object>> getProcessWindow(String businessKey);
	
	
	public List<Map<String,Object>> getProcessWindow(Long procInstId,DynamicObject bill);

    /**
     * 获取全视角流程图
     * @param bizKey 业务单据主键
     * @param isBackSlice
     * @return
     */
	public IPreComputorRecord fullViewFlowchar(Long bizKey, Boolean isBackSlice);

	/**
	 * 修复指定时间段内的意见数据
	 * @param beginDate 开始日期
	 * @param endDate 结束日期
	 */
	public void repairComment(Date beginDate, Date endDate);

	public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber);

	/**
	 * 获取打印用的审批意见
	 * @param bizKey 单据主键值
	 * @param type
	 * @return
	 */
	public Collection<Map<String, String>> getCommentForPrintByType(String bizKey,String type);

	/**
	 * 获取打印用的审批意见
	 * @param businessKey 单据主键值
	 * @param type
	 * @param params
	 * @return
	 */
	public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey,String type, Map<String, Object> params);

	/**
	 * dealReason is a plain String, while most other handling methods here take an ILocaleString
	 * message.
	 */
	public void completeUserTaskById(Long taskId, String dealReason);


	/**
	 * 根据处理参数信息，封装任务处理所需要的上下文信息。
	 * @param handleParam
	 * @return 
	 */
	public TaskHandleContext setUpTaskHandleContext(TashHandleParam handleParam);
	
	
	/**
	 * Built from the same TashHandleParam as setUpTaskHandleContext above, but returns a
	 * TaskCustomHandleContext.
	 */
	public TaskCustomHandleContext setUpTaskCustomHandleContext(TashHandleParam handleParam);
	
	/**
	 * Same TashHandleParam input again; returns an AgentTaskHandleContext.
	 */
	public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam handleParam);


	//根据taskId和当前userId查询
	public Map<String, Object> getParticipantInfoByTaskIdAndUserId(Long taskId,Long userId);

	/**
	 * Returns a boxed Boolean, so using the result directly in a condition throws
	 * NullPointerException if an implementation returns null. The second overload also receives a
	 * List<TaskInfo> next to the ids.
	 */
	public Boolean isAllTasksAllowTransfer(List<Long> taskIds);
	public Boolean isAllTasksAllowTransfer(List<Long> taskIds, List<TaskInfo> taskInfos);


	/**
	 * Same shape as isAllTasksAllowTransfer, including the boxed Boolean result and the overload
	 * with a List<TaskInfo>.
	 */
	public Boolean isAllTasksAllowCirculate(List<Long> taskIds);
	public Boolean isAllTasksAllowCirculate(List<Long> taskIds, List<TaskInfo> taskInfos);



	/**
	 * 重新计算集合批量任务
	 * @param taskIdList
	 */
	public void revoteCompositeTaskId(Collection<Long> taskIdList);
	/**
	 * 批量完成集合批量任务
	 * @param taskVariableMap k-v: taskid-任务变量
	 */
	public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> taskVariableMap);
	
	/**
	 * 清理文件夹数据
	 * @param currentUserId
	 */
	public void clearFolderData(String currentUserId);

	public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId);

	/**
	 * parentTaskId is a primitive long. Passing a null Long unboxes at the call site and throws
	 * NullPointerException before any implementation runs.
	 */
	public VariableScope getTaskExecutionById(long parentTaskId);

	public void setDynParticipantVari(Long taskId, List<Map<String, String>> participantInfo);
	
	/**
	 * 通过自定义节点id和流程实例获取对应的任务id
	 * @param customNodeId
	 * @param procInstId
	 * @return
	 */
	public List<Long> GetTaskIdsByCellIdAndProcInstId(String customNodeId, String procInstId);
	/**
	 * List form of getCoordinatorRecordCmd, returning the same item type.
	 */
	public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> ids);
	

	/**
	 * 查找某个节点的任务
	 * @param businessKey
	 * @param nodeId 节点id
	 * @param userId 当前用户id
	 * @param isHis
	 * @return
	 */
	public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId, boolean isHis);

	/**
	 * getUrlByType below also takes a user id, placed between the task id and the type.
	 */
	public String getWebPageUrlByTaskId(Long taskId, String type);
	public String getUrlByType(Long taskId, Long userId, String type);
	
	/**
	 * 清除加签子任务
	 * @param mainTaskId 主任务id
	 * @param userId
	 * @return
	 */
	public String addSignClear(Long mainTaskId, String userId);

	/**
	 * 管理员清除加签子任务
	 * @param mainTaskId 主任务id
	 * @param userId
	 * @return
	 */
	public String addSignClearByAdmin(Long mainTaskId, String userId);

	/**
	 * Declared without public, but interface methods are implicitly public and abstract. It is
	 * exactly as visible as the others, and the same holds for every declaration here that has no
	 * modifier.
	 */
	IPreComputorRecord getPreComputorRecord(Long taskId);
	
	/**
	 * Takes the main task id and an AddSignInfo. addSignByAdmin below inserts an approver String
	 * between them.
	 */
	public String addSign(Long mainId, AddSignInfo addSignInfo);
	public String addSignByAdmin(Long mainId, String approver, AddSignInfo addSignInfo);

	public List<IDynamicResourceItem> getDynProcessContent(Long taskId, String CellId);
	
	/**
	 * The first argument is a Long and the second a String. The result is a single String.
	 */
	String findVariableInstancesByExecutionAndNames(Long processInstanceId, String mainProcInsId);

	/**
	 * Takes the same arguments as queryApprovalRecord(Long, String) and returns the same group
	 * type.
	 */
	public List<IApprovalRecordGroup> queryApprovalRecordForApi(Long parentTaskId, String billformId);
	

	/**
	 * 添加会审参与人
	 * @param businessKey
	 * @param nodeId 节点id
	 * @param userIds
	 * @param param
	 */
	void addJointAuditParticipants(String businessKey, String nodeId, List<Long> userIds, Map<String,String> param);
	
	
	/**
	 * 删除指定的参与人
	 * @param businessKey
	 * @param activityInstanceId
	 * @param deletevalue
	 */
	public void removeJointAuditParticipants(String businessKey,
			String activityInstanceId, List<Long> deletevalue);
	
	/**
	 * 根据业务单据、节点id和单据动态对象获取分配信息
	 * @param businessKey
	 * @param nodeId
	 * @param dArrayInfo 单据的数据信息
	 * @return
	 */
	Map<String, Object> getWfAssignPersons(String businessKey, String nodeId,DynamicObject dArrayInfo);
	
	/**
	 * Adds the entityAndNodeId map to the three-argument form above.
	 */
	public Map<String, Object> getWfAssignPersons(String businessKey, String nodeId, DynamicObject dArrayInfo, Map<String,Object> entityAndNodeId);
	
	/**
	 * 敏感字段处理
	 * @param businessKey
	 * @param billArray
	 * @param entityNumber
	 * @param sensitiveValues
	 * @param flowNodeId
	 * @param isClear
	 */
	Map<String,Object> enterSensitiveFieldCmd(String businessKey,DynamicObject[] billArray,String entityNumber, Map<String,Object> sensitiveValues, String flowNodeId, boolean isClear);

	/**
	 * 获取敏感字段信息
	 * @param businessKey
	 * @param billArray
	 * @param nodeId
	 * @param entityNumber
	 * @param userId
	 * @return
	 */
	public SensitiveFieldInfo getSensitiveFieldInfo(String businessKey, DynamicObject billArray,String nodeId, String entityNumber, Long userId);
	/**
	 * Returns a boxed Long, unlike the primitive long counts elsewhere in this interface, so a
	 * null result throws NullPointerException when unboxed. It takes no user or filter argument.
	 */
	public Long getToHandelGroupByCount();

	/**
	 * 构建转换操作参数
	 * @param useandbusAndTaskIdList
	 * @return
	 */
	public ConvertOpParameter buildConvertOpParameter(List<Long> useandbusAndTaskIdList) ;

	/**
	 *  根据流程实例id获取子流程实例
	 * @param procInstId
	 * @return
	 */
	public List<HistoricProcessInstanceEntity> getChildProcessInstancesByProcessInstanceId(Long procInstId);

	/**
	 * parentProInstId is a String here, while getChildProcessInstancesByProcessInstanceId above
	 * takes a Long.
	 */
	public List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String parentProInstId, String parentActDefId,
			String parentBillEntityNumber, String businessKey, boolean isHis);

	/**
	 * 地址处理
	 *
	 * @param businessKey 业务单据key
	 * @param bizDynamic 单据动态对象
	 * @return
	 */
	public Long addressProcess(String businessKey,DynamicObject bizDynamic);

	/**
	 * 根据任务实例id获取挂起状态
	 * @param taskId
	 * @return
	 */
	public String getTaskSuspensionState(Long taskId);

	List<HistoricActivityInstanceEntity> calcultorCircle(Long taskId);

	/**
	 * 新增带附件的评论
	 *
	 * @param comment
	 * @param paramMap
	 */
	public void addCommentWithAttachment(final Comment comment, Map<String, Object> paramMap);


	/**
	 * Positions four to six have the same types as in the six-argument taskTransfer above
	 * (Boolean, Long, Boolean), but they mean different things. There the first Boolean is
	 * needUserAccept and the last is sendDelayReminded. Here the first Boolean is
	 * sendDelayReminded and the last is isTransferRedo. Moving a call between the two overloads
	 * still compiles, so check each argument by name.
	 */
	void taskTransfer(Long taskId, Long userId, ILocaleString message, Boolean sendDelayReminded, Long targetUserId, Boolean isTransferRedo, Map<String, Object> variables);

	/**
	 * The first six parameters have the same types as the six-argument taskCoordinateRequest
	 * above, but three of them mean something else. The fifth is transferTaskDelay, not the acting
	 * user id. The sixth is participantType, not sendDelayReminded. The second is
	 * transferTaskCancelable, not isTransferTask. Adding or dropping the trailing variables map
	 * silently changes how those positions are read.
	 */
	public String taskCoordinateRequest(Long taskId, Boolean transferTaskCancelable, List<Long> assignees,
			ILocaleString message, Long transferTaskDelay, Boolean participantType, Map<String, Object> variables);

	/**
	 * The userId parameter is a List<Long>. The overload below also takes headtaskId.
	 */
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userId);
	
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> userId, Long headtaskId);

	/**
	 * A call with a literal null third argument matches both this Map overload and the deprecated
	 * List<HistoricAttachmentEntity> overload above. The call is ambiguous, so the null must be
	 * cast to the intended type.
	 */
	public void taskCoordinateReply(Long taskId, ILocaleString message, Map<String, Object> paramMap);

	/**
	 * There are four four-argument taskCoordinateReply overloads, ending in (List, String),
	 * (String, Map), (Map, Long) and, here, (Map, String). A call with null in the last two
	 * positions matches all of them and does not compile unless the nulls are cast.
	 */
	public void taskCoordinateReply(Long taskId, ILocaleString message, Map<String, Object> paramMap, String replyType);

	/**
	 * 获得业务标题
	 * @param businessKey
	 * @return 流程业务标题
	 */
	public ILocaleString getProcessSubjectByBusinessKey(String businessKey);

	/**
	 * The first form looks up by parentTaskId with bizKey, the second by taskId alone.
	 * getOperationLogsByTaskIdOrProcessInstanceId further down inserts nodeInstid between the two.
	 */
	public List<OperationLogEntity> getOperationLogs(Long parentTaskId, String bizKey);
	public List<OperationLogEntity> getOperationLogByTaskId(Long taskId);

	/**
	 * 内容解析
	 * @param content
	 * 			模板内容
	 * @param dyno
	 *			动态对象
	 * @param scope
	 *			变量
	 * @param updateDyno
	 * 			是否更新动态对象
	 * @return
	 * 
	 */
	public String contentParser(String content, DynamicObject dyno, VariableScope scope, boolean updateDyno);

	/**
	 * 委托任务列表页获取委托任务数据
	 * 
	 * @param page
	 * 				第几页
	 * @param pageSzie
	 * 				页面个数
	 * @param flag
	 * @param params
	 * 				可扩展的过滤条件
	 * @param userId
	 */
	DynamicObjectCollection getDelegateTaskData(int page, int pageSzie, String flag, List<Object> params, String userId);
	
	/**
	 * 获取委托转交记录
	 *
	 * @param taskId
	 * 				任务实例ID
	 * @param userId
	 * @param isHistoric
	 */
	List<TaskHandleLogEntity> getDelegateTransferRecordsData(Long taskId, Long userId, boolean isHistoric);

	/**
	 * 委托任务列表
	 * 
	 * @param page
	 * @param pageSzie
	 * @param flag
	 * @param params
	 * @param userId
	 * @param bigDataExport
	 * @return
	 */
	DynamicObjectCollection getDelegateTaskData(int page, int pageSzie, String flag, List<Object> params, String userId,
			boolean bigDataExport);
	
	/**
	 * 委托任务列表总数
	 * 
	 * @param state
	 * @param params
	 */
	long getDelegateTaskDataCount(String state, List<Object> params);

    /**
	 * 委托任务列表总数
	 *
	 * @param state
	 * @param params
	 * @param returnNullWhenZero
	 */
	long getDelegateTaskDataCount(String state, List<Object> params,boolean returnNullWhenZero);
	/**
	 * 根据业务实体主键，弃单并终止流程
	 * 
	 * @param bizKey
	 */
	public void abandonBizFlowByBusinessKey(String bizKey);


	/**
	 * nodeInstid sits between parentTaskId and bizKey. The two Long arguments can be swapped
	 * without a compile error.
	 */
	public List<OperationLogEntity> getOperationLogsByTaskIdOrProcessInstanceId(Long parentTaskId,Long nodeInstid ,String bizKey);

	/**
	 * 查询下一节点预计算信息
	 * @param taskId
	 * @param userId
	 * @param bill
	 * @param activityId
	 * @return
	 */
	public Map<String, Object> getNextPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill,
			String activityId);
	
	/**
	 * Superseded by the overload below, which adds a trailing DecisionOption. Calls to this form
	 * still compile, with a deprecation warning.
	 */
	@Deprecated
	public Map<String, Object> getAfterPreComputorRecordItem(Long taskId,Long userId,DynamicObject bill,String activityId);
	public Map<String, Object> getAfterPreComputorRecordItem(Long taskId, Long userId, DynamicObject bill, String activityId, DecisionOption decisionOption);

	public ParticipantScope getNodeParticipant(String entityNumber, String businessKey, String billFormId, final Long procInstId,
			final Long dataId, final Long userId, DynamicObject dyno);

	/**
	 * 获取用户最近的历史任务id
     */
	public Long getLatestHiTaskIdByBusinessKeyAndUserId(String bizKey, Long currentUserId);

	/**
	 * 查询审批节点的审批决策列表
	 * @param taskId
	 * @return
	 */
	public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId);
	public List<Long> getAutoCoorinateUsers (Long mainTaskId);

	/**
	 * 获取全部审批记录，包含协办记录
	 * @param businessKey
	 * @return
	 */
	public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey);
	
	public List<WFRejectNodesModel> getRejectNode(Long taskId, String customNodeId);

	/**
	 * @param taskId
	 * @return
	 */
	public Map<String, Object> getPageVariables(Long taskId);

	/**
	 * 获取审核时允许修改的字段
	 * @param taskId 当前审核任务的id
	 * @param taskDefineKey
	 * @return
	 */
	public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String taskDefineKey);


	public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String processKey);


	/**
	 * 获取参与人可用范围
	 * @param taskId 任务Id
	 * @param activityDefId
	 * @return
	 */
	public Map<String, Map<String,List<Long>>> getNextUseableUserAndScope(Long taskId, String activityDefId);


	/**
	 * The values in dynIds are List<String>, while getNextUseableUserAndScope above returns
	 * List<Long> values. Data passed from one to the other needs converting.
	 */
	public void assignNextParticipant(Long taskId, Map<String,List<String>>  dynIds);


	/**
	 * Takes the same parentTaskId and bizKey pair as getOperationLogs.
	 */
	public List<ExeConversionEntity> getExeConversionRecords(Long parentTaskId,String bizKey);

	/**
	 * Returns void, so no per-task outcome reaches the caller.
	 */
	public void closeTasks(List<Long> closedList);
	/**
	 * 根据单据id，获取该单据所在的业务流程执行
	 * @param billDataId
	 * @return
	 */
	public List<ExecutionEntity> getBillExecutionInBizFlow(Long billDataId);

	/**
	 * The userId parameter is a List<Long>, and the result is keyed by Long.
	 */
	public Map<Long,ILocaleString> getNameFormatByTaskIdAndUserId(Long taskId,List<Long> userId);
	/**
	 * Returns a boxed Boolean and takes a QFilter array, as findTasksByFilter does.
	 */
	Boolean existTaskCenterRuleEntity(QFilter[] qFilters);

	public Map<String, Object> createTask(TaskEntityInfo entityInfo);

	public String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString reason, boolean isSuccess, Map<String, Object> variables);

	/**
	 * 批量删除任务
	 * @param taskIds
	 * @return
	 */
	public Map<String, Object> batchDeleteTasks(List<Long> taskIds);
	
	public Map<String, Object> getTargetEntityInfoByTaskId(Long taskId);
	
	/**
	 * 构建选单操作参数
	 * @param taskId       任务id
	 * @param billFormId  当前单据
	 * @return
	 */
	public ConvertOpParameter buildDrawOpParameter(Long taskId, String billFormId);

	/**
	 * 根据单据模型编码，查询单据主题
	 * @param entityNumber
	 * @return
	 */
	public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);
	/**
	 * rejectContent and rejectKey are adjacent Strings, so swapping them compiles.
	 * toRejectMustPass is a primitive boolean and cannot be null.
	 */
	public void rejectToInnerNode(Long taskId, Long userId, String rejectContent, String rejectKey,
			List<String> innerActDefIdList, boolean toRejectMustPass, Map<String, Object> variable);
	/**
	 * 获取驳回的内部节点
	 * @param taskId
	 * @param routeKey
	 * @return
	 */
	public List<Map<String, Object>> getRejectInnerNodes(Long taskId, String routeKey );
	
	/**
	 * 根据多个任务id，获取多个历史任务
	 * @param taskList
	 * @return
	 */
	public List<HistoricTaskInstanceEntity> getHistoricTasks(List<Long> taskList);
	
	/**
	 * 根据多个任务id，获取多个任务参与人列表
	 * @param taskList
	 * @return
	 */
	public List<HistoricIdentityLinkEntity> getParticipantInfoByTaskIds(List<Long> taskList);

	/**
	 * These three paged comment queries share one argument shape: pageIndex is a String and
	 * pageNum an int. Only this first one takes isLast as a boxed Boolean. The other two take a
	 * primitive boolean, so null cannot be passed to them.
	 */
	public List<CommentEntity> getTaskCommentsBetweenTime(Date startTime, Date endTime, String pageIndex, int pageNum, Boolean isLast);
	public List<CommentEntity> getCoordinateComments(Date startTime, Date endTime, String pageIndex, int pageNum, boolean isLast);
	public List<CommentEntity> getTaskCommentsByDisplay(Date startTime, Date endTime, String pageIndex, int pageNum, boolean isLast);
	
	/**
	 * 分批次更新意见数据
	 * @param obj
	 * @param batchNum
	 */
	public void updateHicommentsData(List<CommentEntity> obj, int batchNum);
	/**
	 * 根据businesskey更新任务相关业务数据
	 * 
	 * @param businesskey 
	 */
	public void repairTaskBusinessField(String businesskey);
	/**
	 * 批量获取任务
	 * @param taskIds 任务实例id集合
	 * @param userId  用户编码
	 * @return
	 */
	public List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String userId);
	
	/**
	 * 获取下一节点的必经节点
	 * @param currentTaskId
	 * @return
	 */
	List<Map<String, Object>> getNextMandatoryNodes(Long currentTaskId);

	public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String businessKey,String activityInstanceId);
	  
	/**
	 * 任务暂停
	 * 
	 * @param taskId
	 * @param currentUserId
	 * @param reasonContent
	 * @param isSuspended
	 */
	public Map<String, Object> suspendTaskById(List<Long> taskId, Long currentUserId,
			ILocaleString reasonContent, boolean isSuspended);
	/**
	 * 判断任务是否存在
	 * @param taskId
	 * @return
	 */
	public boolean getTaskExistStatus(Long taskId);

	/**
	 * 查询无代码任务数据
	 * 
	 * @param pageIndex
	 * @param pageSize
	 * @param series
	 * @param entityNum 过滤实体
	 * @param processState 过滤processState
	 * @param param
	 * @param assigneeUser 参与人
	 * @return
	 */
	public DynamicObjectCollection getNoCodeFlowTasksDataForApi(int pageIndex, int pageSize, String series, String entityNum, String processState, List<Object> param, String assigneeUser);

	/**
	 * 从明细日志中，查询审批记录
	 * @param businessKey
	 * @param bizFormId
	 * @return
	 */
	public DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey, String bizFormId);

	/**
	 * 根据processCode获取流程实例信息
	 * @param pageIndex
	 * @param pageSize
	 * @param processCode 无代码业务流程标识
	 * @return
	 */
	public DynamicObjectCollection getNoCodeFlowProcessInstanceInfoByProcessCode(int pageIndex, int pageSize, String processCode);

	/**
	 * 根据processCode获取流程实例数量
	 * @param processCode 无代码业务流程标识
	 * @return
	 */
	public long getNoCodeFlowProcessInstanceCountByProcessCode(String processCode);

	public Map<String, Integer> getNoCodeFlowTaskCount(String series);

	/**
	 * 根据流程实例id撤回提交
	 * @param procInstId
	 */
	public void withdrawByProcessInstanceId(Long procInstId);

	/**
	 * 设置无代码流程的单据主题
	 * @param processCode
	 * @param defName
	 * @param defNumber
	 */
	public void setNoCodeFlowBillSubject(String processCode, ILocaleString defName, ILocaleString defNumber);

	/**
	 * 判断是否能撤回
	 * @param procInstId
	 * @return
	 */
	public Map<String, List<String>> canWithdrawByProcessInstanceId(Long procInstId);

	/**
	 * 根据流程实例、节点和用户查询任务id
	 * @param procInstId 流程实例id
	 * @param activityId 节点id
	 * @param userId 当前用户id
	 * @return
	 */
	public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long procInstId, String activityId, Long userId);

	/**
	 * 获取驳回的前置节点
	 * @param taskId
	 * @return
	 */
	public List<WFFlowNode> getRejectedPreNode(Long taskId);
	 
	 /**
	  * 获取审核点结果
	  * @param taskId
	  * @return
	  */
	 public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId);

	/**
	 * Data and count take the same userId and MessageCenterParams, so one parameter object serves
	 * both. The count below is a boxed Long.
	 */
	public Map<String, Object> getMessageCenterDatas(String userId, MessageCenterParams params);

	public Long getMessageCenterDataCount(String userId, MessageCenterParams params);

	/**
	 * 查询时间区段内的任务参与人数据
	 * @param startTime
	 * @param endTime
	 * @param string
	 * @param batchSize
	 * @return
	 */
	public List<IdentityLinkEntity> getTaskIdentityLinkEntityBetweenTime(Date startTime, Date endTime, String string, int batchSize);

	/**
	 * 更新任务参与人数据
	 * @param entityList
	 * @param batchSize
	 * @param textFieldMap
	 * @param encryptFieldMap
	 */
	public void updateIdentityLinkEntityData(List<IdentityLinkEntity> entityList, int batchSize, Map<String,String> textFieldMap, Map<Long, List<Object>> encryptFieldMap);

	/**
	 *
	 * 查询时间区段内的任务处理日志
	 * @param startTime
	 * @param endTime
	 * @param approver
	 * @param limit
	 * @return
	 */
	public List<TaskHandleLogEntity> getTaskHandleLogBetweenTime(Date startTime, Date endTime, String approver,int limit);
	/**
	 * 更新任务处理日志
	 * @param obj
	 * @param batchNum
	 */
	public void updateTaskHandleLogEntityData(List<TaskHandleLogEntity> obj, int batchNum);

	public List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams processParams);


    /**
     *  查询流程实例参与人
     * @param processInstanceIdList
     * @param userId
     * @return
     */
	public List<HistoricIdentityLinkEntity> findParticipantsByProcInstIds(List<Long> processInstanceIdList, String userId);
	/**
	 * processInstanceId is a String here, while findOperationLogByBusinessKeyAndType below takes
	 * it as a Long.
	 */
	public List<OperationLogEntity> findCirculationOperationLog(Long taskId, String processInstanceId);
	public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(String businessKey, String billFormId, Long processInstanceId, String createBy);


	/**
	 * 根据流程实例id获取操作日志
	 * @param procInstId
	 * @param groupId
	 * @param createBy
	 */
	public List<OperationLogEntity> findOperationLogByProcInstId(Long procInstId,String groupId, String createBy);

	List<OperationLogEntity> findOperationLogByBusinessKey(String businessKey,String billFormId, String type);

    List<Map<String, Object>> getAddressAndPreCompute(String str, String billStatus, String businessKey);
    /**
	 * 获取云之家会话所用参数
	 * @param taskId
	 * @return
	 */
    public Map<String, Object> getParameterForYzjChatCmd(Long taskId);

	void addOneYunzhijiaCompletedChildTask(AddYunzhijiaTaskParam addYunzhijiaTask);

	public void addProcessRelationPerson(Long procInstId, List<Long> value);
}
