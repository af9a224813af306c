/*
 * Decides whether an already handled task can be withdrawn by running process-level checks and
 * then checks on the user activity records that followed the task. validate runs the process-state
 * checks first and moves on to the task checks only when they return no message. A returned
 * message becomes a failed WithdrawValidateRet, while several conditions throw KDException
 * instead. Along the way it writes the approved flag and any unfinished sub-process ids into the
 * withdraw command. It may also append records to the list given to the constructor, so the caller
 * sees those changes after validation.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.AbstractWithdrawCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

public class TaskWithdrawValidator implements IWithdrawValidate {

	protected static Log logger = LogFactory.getLog(TaskWithdrawValidator.class);
	private static final String UPGRADEWITHDRAWTASKCMD_7 = "UpgradeWithdrawTaskCmd_7";
	/**
	 * The handled task being withdrawn; its id, category and node key drive the process-state
	 * checks.
	 */
	private HistoricTaskInstanceEntity hiTask;
	/**
	 * Execution whose local variables, definition ids and parent execution are read by every
	 * check.
	 */
	private ExecutionEntity  procInst;
	/**
	 * User activity records reached after the task; validateTask may fill it when it is empty, and
	 * collectDataAndValidateExecuteType checks each entry.
	 */
	private List<HiUserActInstEntity> hiUserActInsts;
	/**
	 * Receives the approved flag and the unfinished sub-process ids found during validation.
	 */
	private AbstractWithdrawCmd withdrawCmd;

	public TaskWithdrawValidator(HistoricTaskInstanceEntity hiTask, ExecutionEntity procInst,
			List<HiUserActInstEntity> hiUserActInsts, AbstractWithdrawCmd withdrawCmd) {
		this.hiTask = hiTask;
		this.procInst = procInst;
		this.hiUserActInsts = hiUserActInsts;
		this.withdrawCmd = withdrawCmd;
	}

	/**
	 * Reports only the first failing stage: task checks are skipped once the process-state check
	 * yields text, and empty text from both keeps the success flag set at construction.
	 */
	@Override
	public WithdrawValidateRet validate(CommandContext commandContext){

		WithdrawValidateRet ret = new WithdrawValidateRet(true,"");
		
		String errorInfo = validateProcessState(commandContext);
		if(WfUtils.isEmpty(errorInfo)){
			errorInfo = validateTask(commandContext);
		}
		
		if(WfUtils.isNotEmpty(errorInfo)){
			ret.setSuccess(false);
			ret.setErrorInfo(errorInfo);
		}
		return ret;
	}

	/**
	 * 检验流程是否支持撤回 
	 */
	private String validateProcessState(CommandContext commandContext){
		
		Long hiTaskId = this.hiTask.getId();
		if ("YunzhijiaTask".equals(hiTask.getCategory())){
			return ResManager.loadKDString("会审节点不能撤回。",
					"UpgradeWithdrawTaskCmd_4", "bos-wf-engine", new Object[0]);
		}
		// The dynamic-type variable is stored per task, so it is looked up by this task's id; a
		// missing variable passes this check.
		HistoricVariableInstanceEntity dynType = commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarName(hiTaskId, VariableConstants.DYNTYPE);
		if(dynType !=null && VariableConstants.DYNTYPE_REJECTTOFORKINNER.equals(dynType.getValue())){
			return ResManager.loadKDString("驳回到分支内部，不能撤回。",
					"UpgradeWithdrawTaskCmd_129", "bos-wf-engine",
					new Object[0]);
		}
		// The local variable holds task ids in one string, and the test is a substring match on
		// the decimal form of this task's id.
		if(WfUtils.isNotEmptyString(procInst.getVariableLocal(VariableConstants.CANNOTWITHDRAWTASKS)) && ((String)procInst.getVariableLocal(VariableConstants.CANNOTWITHDRAWTASKS)).contains(String.valueOf(hiTaskId))){
			return ResManager.loadKDString("拆分策略为驳回走全部与跳转不支持撤回。",
					"UpgradeWithdrawTaskCmd2_8", "bos-wf-engine",
					new Object[0]);
		}
		// Any non-empty value means the process has entered an error boundary path.
		if(WfUtils.isNotEmptyString(procInst.getVariableLocal(VariableConstants.ENTER_BOUNDARYERROR_NODEID))){
			
			return ResManager.loadKDString("流程已进入异常分支，不能撤回。",
					"UpgradeWithdrawTaskCmd_10", "bos-wf-engine",
					new Object[0]);
		}
		// Under strong control, the first node is blocked only while a runtime task with the same
		// id still exists.
		if (WfConfigurationUtil.isSupportStrongControl()) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInst.getProcessInstanceId());
			FlowElement curFlowElement= bpmnModel.getFlowElement(this.hiTask.getTaskDefinitionKey());
			if(BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement) && commandContext.getTaskEntityManager().findById(hiTaskId) != null){//开启强管控后人工节点不能撤回
				 return ResManager.loadKDString("人工节点不能撤回。", "UpgradeWithdrawTaskCmd_30",
						   "bos-wf-engine", new Object[0]);
			}
		}	
		return "";
	}

	private String validateTask(CommandContext commandContext){
		
		// With no following records, only a first node gets a second chance: the whole process's
		// current records are taken over when every one still follows the start signal. Other
		// nodes keep the flag true and go on with an empty list, which later yields no task ids
		// and passes.
		if (hiUserActInsts.isEmpty()) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInst.getProcessInstanceId());
			
			FlowElement curFlowElement= bpmnModel.getFlowElement(this.hiTask.getTaskDefinitionKey());
			boolean isFirstNodeWithdraw = true;
			if(BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement))
			{
				// An empty process-wide list leaves the flag true and adds nothing.
				List<HiUserActInstEntity> allUserActInsts = commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(procInst.getId());
				for (HiUserActInstEntity userActInst : allUserActInsts) 
				{
					if(!userActInst.getLastUserNodeActId().contains(STARTSIGNAL))
					{//有一个非执行节点就算发起节点未处理
					   isFirstNodeWithdraw = false;
					   break;
					}
				}
				if(isFirstNodeWithdraw)//如果发起节点是执行节点就添加进进行撤回
				{
					// Appends to the constructor's list, so the later steps and the caller both
					// see the recovered records.
					hiUserActInsts.addAll(allUserActInsts);	
					logger.debug("修复hisuers"+WfUtils.listToString(hiUserActInsts, ","));
				}
			}
			if(!isFirstNodeWithdraw){//非执行节点未处理后续已处理
			return
					ResManager.loadKDString("该节点不能撤回（后续已经被处理或流程已经进入边界）。", 
							"UpgradeWithdrawTaskCmd_6",
							"bos-wf-engine", new Object[]{});
			}
		}
		// 1、实例Id换任务id。
		// 2、校验执行类型。

		List<Long> actInstIds = new ArrayList<Long>();
		Set<String> activityIds = new HashSet<String>(); // 边界校验使用。
		// Throws on disallowed end types, finished records or approved sub-processes, and fills
		// both collections used below.
		collectDataAndValidateExecuteType(procInst, hiUserActInsts, actInstIds, activityIds, commandContext);// 校验包括撤回的节点是否已经结束。

		List<Long> taskIds = new ArrayList<Long>();
		if (!actInstIds.isEmpty()) {
			logger.debug(WfUtils.listToString(actInstIds, ","));

			List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
					.findByQueryFilters(new QFilter[] { new QFilter("id", "in", actInstIds) });
			for (HistoricActivityInstanceEntity actInst : actInsts) {
				// Activity instances without a task id are dropped, since only tasks are checked
				// further.
				if (WfUtils.isNotEmpty(actInst.getTaskId())) {
					taskIds.add(actInst.getTaskId());
				}
			}
		}

		// With no tasks to inspect, the Yunzhijia and boundary checks below are skipped as well.
		if (taskIds.isEmpty()){ 
			
			return "";
		}

		logger.debug(WfUtils.listToString(taskIds, ","));
		
		BpmnModel bpmnModel = null;
		List<Long> yzjParentTaskIds = new ArrayList<>();

		Long procInstId = procInst.getProcessInstanceId();
		// Filtering on the process instance keeps tasks of other instances out even if ids
		// collide.
		List<HistoricTaskInstanceEntity> tasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(
				new QFilter[] { new QFilter("processInstanceId", "=", procInstId), new QFilter("id", "in", taskIds) });
		// The loop variable shadows the field of the same name; inside the loop it means each
		// following task.
		for (HistoricTaskInstanceEntity hiTask : tasks) {
			String handleState = hiTask.getHandleState();
			String category = hiTask.getCategory();
			if("freeze".equals(handleState)){
				
				throw new KDException(WFErrorCode.canNotWithdraw(),
						ResManager.loadKDString("冻结任务不能撤回。", "UpgradeWithdrawTaskCmd_11",
								"bos-wf-engine", new Object[0]));
			}
			// Configuration decides whether a task rejected back to a user task may still be
			// withdrawn.
			if("UserTask".equals(category) && "dismissed".equals(handleState) && !WfConfigurationUtil.canWithdrawWhenRejectToUserTask()){// 驳回到人工节点不能撤回
					
					throw new KDException(WFErrorCode.canNotWithdraw(),
							ResManager.loadKDString("驳回到人工节点后不能撤回。", "UpgradeWithdrawTaskCmd_113",
									"bos-wf-engine", new Object[0]));
			}
			if("SSCApprove".equals(category)){
				// 由节点的撤回监听决定是否允许撤回
				if(bpmnModel == null){
					bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInstId);
				}
				FlowElement flowElement = bpmnModel.getFlowElement(hiTask.getTaskDefinitionKey());
				TaskEntity task = commandContext.getTaskEntityManager().findById(hiTask.getId());
				// A false result from the node's withdraw listeners stops the loop and returns a
				// message naming the node key.
				if (!commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
						.executeCanWithdrawListeners(((UserTask) flowElement), task)) {
					return String.format(ResManager.loadKDString("原因：%s节点不允许撤回 。", "ExecutionWithdrawValidator_6",
							"bos-wf-engine", new Object[0]), hiTask.getTaskDefinitionKey());
				}
			}

			if("YunzhijiaTask".equals(category)){
				// Parent ids are gathered so that sibling tasks under the same parent can be
				// checked together.
				yzjParentTaskIds.add(hiTask.getParentTaskId());
			}

		}
		// Any finished task under one of those parents in this process means the joint review has
		// already been acted on.
		if(!yzjParentTaskIds.isEmpty()){
			QFilter[] filters = {
					new QFilter("processInstanceId", "=", procInstId),
					new QFilter("parentTaskId", "in", yzjParentTaskIds),
					new QFilter("endTime", "is not null", null)
			};
			if(commandContext.getHistoricTaskInstanceEntityManager().exist(filters)){
				return ResManager.loadKDString("会审节点已经审批。",
						"UpgradeWithdrawTaskCmd_69", "bos-wf-engine",
						new Object[0]);
			}
		}
		//边界校验
		if(bpmnModel == null){
			bpmnModel = ProcessDefinitionUtil.getBpmnModel(procInst.getProcessDefinitionId(), procInstId);
		}
		// The check runs only when the main process has boundary events; every collected activity
		// id, including nodes along recorded paths, must be among the non-boundary nodes.
		List<BoundaryEvent> event = bpmnModel.getMainProcess().findFlowElementsOfType(BoundaryEvent.class,false);
		if(!event.isEmpty()){
			Set<String> notInBoundaryNodeIds = bpmnModel.getMainProcess().getNonBoundaryNodes();
			for(String activityId: activityIds){
				if(!notInBoundaryNodeIds.contains(activityId)){
					return ResManager.loadKDString("无法跨边界撤回。",
							"UpgradeWithdrawTaskCmd_9", "bos-wf-engine",
							new Object[0]);
				}
			}
		}

			return "";
	}

	// 收集节点数据并校验执行类型
	private void collectDataAndValidateExecuteType(ExecutionEntity procInst, List<HiUserActInstEntity> hiUserActInsts,
			List<Long> curActInstIds, Set<String> activityIds, CommandContext commandContext) {
		// Tracks whether any record sits under a call activity, which triggers the sub-process
		// check after the loop.
		boolean hasCallActivity = false;
		boolean isApproved = false;// 当前所有节点都未通过，false,有任一通过则为true
		for (HiUserActInstEntity userActInst : hiUserActInsts) {
			// The first record not directly after the start signal sets the approved flag on the
			// command; it is set once and never reset.
			if(!isApproved && !userActInst.getLastUserNodeActId().contains(STARTSIGNAL)){
				isApproved = true;
				withdrawCmd.setApproved(isApproved);
			}
			String type = userActInst.getEndType();
			// A jump or a fork jump or rejection ends the withdrawal at once, before the record's
			// other fields are read.
			if ("jump".equals(type)){// 跳转
				
				throw new KDException(WFErrorCode.canNotWithdraw(),
						String.format(ResManager.loadKDString("%1$s的后续节点已处理。", "UpgradeWithdrawTaskCmd_7",
								"bos-wf-engine", new Object[0]),
								WfMultiLangUtils.getValueFromLocalString(userActInst.getLastNodeName(), RequestContext.get().getLang().toString())));
			}
			else if ("forkJumpOrReject".equals(type)){// 拆分之后跳转或驳回到拆分之前节点
				
				throw new KDException(WFErrorCode.canNotWithdraw(),
						
						ResManager.loadKDString("当前分支不能撤回。原因：其他分支已跳转，或已驳回到拆分节点/拆分之前的节点。",
								"UpgradeWithdrawTaskCmd_20", "bos-wf-engine", new Object[]{}));
			}
			
			// An end time on the record means the next node was already handled.
			if (userActInst.getEndTime() != null){

				throw new KDException(WFErrorCode.canNotWithdraw(),
			
						String.format(ResManager.loadKDString("%1$s的后续节点已处理。", "UpgradeWithdrawTaskCmd_7",
								"bos-wf-engine", new Object[0]),
								WfMultiLangUtils.getValueFromLocalString(userActInst.getLastNodeName(), RequestContext.get().getLang().toString())));
			}

			String currentActId = userActInst.getCurrentActId();
			// Call activities are recognised by a substring of the activity id.
			if (currentActId.contains("CallActivity")) {
				hasCallActivity = true;
			}
			
			//路径回溯
			String pathJson = userActInst.getPathJson();
			// The stored path lists the nodes passed between the task and the current node; each
			// is added for the boundary check, and a call activity on the path blocks unless its
			// historic instance was skipped.
			if(WfUtils.isNotEmpty(pathJson)){
				List<PathJson> paths = SerializationUtils.fromJsonStringToList(pathJson, PathJson.class);
				for(PathJson pathElement : paths){
					String nodeId =  pathElement.getNodeId();
					activityIds.add(nodeId);
					if(nodeId.contains("CallActivity")){
						HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager().findById(pathElement.getActInstId());
						if(!actInst.getExecutionType().equals("skip")){
					
							throw new KDException(WFErrorCode.canNotWithdraw(),
									ResManager.loadKDString("经过子流程且已经子流程已经审批结束。",
											"ExecutionWithdrawValidator_3",
											"bos-wf-engine", new Object[0]));
						}
					}
				}
			}
			
			// Current and last user node ids feed the boundary check; the current activity
			// instance id feeds the task lookup in validateTask.
			activityIds.add(currentActId);
			activityIds.add(userActInst.getLastUserNodeActId());
			curActInstIds.add(userActInst.getCurrentActinstId());
		}
		
		// Reached only when no record passed an approved node; a child process must then be
		// withdrawn from its parent.
		if (!isApproved && WfUtils.isNotEmpty(procInst.getSuperExecutionId())){ // 存在父流程 && 当前实例尚未审批（不包括发起节点）
			
			throw new KDException(WFErrorCode.canNotWithdraw(),
					ResManager.loadKDString("存在父流程，只能在父流程撤回任务。", "UpgradeWithdrawTaskCmd_106",
							"bos-wf-engine", new Object[0]));
		}

		// 校验未结束的子流程是否已经审批
		if (hasCallActivity) {
			// Only unfinished child process instances are kept, and they are stored on the command
			// before the approval check, so they remain set even when it throws.
			List<HistoricProcessInstanceEntity> subHiProcInsts = commandContext
					.getHistoricProcessInstanceEntityManager()
					.findChildExecutionsByProcessInstanceId(procInst.getId());

			List<Long> subHiProcInstIds = new ArrayList<Long>(16);
			for (HistoricProcessInstanceEntity hiProcInst : subHiProcInsts) {
				if (hiProcInst.getEndTime() == null) {
					subHiProcInstIds.add(hiProcInst.getId());
				}
			}
			if (!subHiProcInstIds.isEmpty()) {
				withdrawCmd.setSubProcInstIds(subHiProcInstIds);
				QFilter procfilter = new QFilter("proInstId", "in", subHiProcInstIds);
				QFilter endfilter = new QFilter("endTime", "is not null", null);
				// Any ended user activity record inside those child instances counts as approval.
				boolean subProcIsApproved = commandContext.getHiUserActInstEntityManager().exist(new QFilter[] { procfilter, endfilter });
				logger.debug("存在子流程" + subProcIsApproved +WfUtils.listToString(subHiProcInstIds, ","));
				if (subProcIsApproved){
					
					throw new KDException(WFErrorCode.canNotWithdraw(),
							ResManager.loadKDString("存在子流程且子流程已经审批。", "ExecutionWithdrawValidator_2",
									"bos-wf-engine", new Object[0]));
				}
			}
		}
	}

}
