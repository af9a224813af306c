package kd.bos.workflow.engine.impl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.exception.WFCirculateParserException;
import kd.bos.workflow.exception.WFErrorCode;

public class TaskHelper {
	private Log log = LogFactory.getLog(getClass());

	/**
	 * 判断是否组合任务
	 */
	public static boolean isComposeTask(Long taskId) {
		boolean isComposeTask = false;
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fcreatedate createdate,a.fprocinstid procinstid from t_wf_execution a ");
		sb.append("inner join t_wf_task b on a.FID = b.Fprocinstid ");
		sb.append("where a.fisscope='1' and b.fid= ?");
		Map<String, Object> dt = DB.query(DBRoute.workflow, sb.toString(), new Object[] { taskId },
				new ResultSetHandler<Map<String, Object>>() {
					@Override
					public Map<String, Object> handle(ResultSet rs) throws SQLException {
						Map<String, Object> resultMap = new HashMap<String, Object>(2);
						if (rs.next()) {
							resultMap.put("createdate", rs.getDate("createdate"));
							resultMap.put("procinstid", rs.getLong("procinstid"));
							return resultMap;
						}
						// No scope execution row for the task: the current time becomes the lower
						// date bound and the process instance filter stays null.
						resultMap.put("createdate", TimeServiceHelper.now());
						resultMap.put("procinstid", null);
						return resultMap;
					}
				});
		QFilter filter = new QFilter("compositetaskid", "=", taskId);// 组合任务的复合任务id为自己
		QFilter filter2 = null;
		if (dt.get("procinstid") != null) {
			filter2 = new QFilter("processInstanceId", "=", dt.get("procinstid"));
		}
		// Only links created at or after the scope execution's creation date count. With no scope
		// execution row, that date is the current time, so only links created from now on would
		// match.
		QFilter df = new QFilter("createDate", ">=", dt.get("createdate"));
		boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
				new QFilter[] { filter2, filter, df });
		if (exists)
			isComposeTask = true;
		return isComposeTask;
	}

	/**
	 * 判断是否被组合任务
	 */
	public static boolean isComposedTask(Long taskId) {
		boolean isComposedTask = false;
		// Empty ids return false without querying.
		if (WfUtils.isEmpty(taskId)) {
			return isComposedTask;
		}
		QFilter taskIdFilter = new QFilter("taskId", "=", taskId);
		// A non-zero compositetaskid marks a link merged into another task. This is the value
		// clearIdentityCompositeTaskId resets to 0.
		QFilter compositeTaskIdFilter = new QFilter("compositetaskid", "!=", 0);
		boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiIdentityLinkEntityNumber(),
				new QFilter[] { taskIdFilter, compositeTaskIdFilter });
		if (exists)
			isComposedTask = true;
		return isComposedTask;
	}

	/**
	 * 处理组合任务
	 */
	public static void dealWithCompositeTask(Long taskId) {
		// A task that is both composing and composed only gets the composite id revote; the
		// clearing branch is skipped.
		if (isComposeTask(taskId)) { // 处理组合任务：重设组合任务ID
			List<Long> compositeTaskIds = new ArrayList<Long>();
			compositeTaskIds.add(taskId);
			Context.getCommandContext().getProcessEngineConfiguration().getTaskService()
					.revoteCompositeTaskId(compositeTaskIds);
		} else if (isComposedTask(taskId)) { // 处理被组合任务：清空组合任务ID
			clearIdentityCompositeTaskId(taskId);
		}
	}

	/**
	 * 清空被组合任务的组合任务ID
	 */
	public static void clearIdentityCompositeTaskId(Long taskId) {
		// Runtime and history links are both reset so the two tables agree on the task's composite
		// state.
		IdentityLinkEntityManager identityLinkEntityManager = Context.getCommandContext()
				.getIdentityLinkEntityManager();
		List<IdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
		for (IdentityLinkEntity identityLinkEntity : identityLinks) {
			identityLinkEntity.setCompositeTaskId(0L);
			identityLinkEntity.setDisplay(Boolean.TRUE);
			identityLinkEntityManager.update(identityLinkEntity);
		}
		HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = Context.getCommandContext()
				.getHistoricIdentityLinkEntityManager();
		List<HistoricIdentityLinkEntity> hiIdentityLinks = historicIdentityLinkEntityManager
				.findHistoricIdentityLinksByTaskId(taskId);
		for (HistoricIdentityLinkEntity historicIdentityLinkEntity : hiIdentityLinks) {
			historicIdentityLinkEntity.setCompositeTaskId(0L);
			historicIdentityLinkEntity.setDisplay(Boolean.TRUE);
			historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);

		}
	}

	/**
	 * 任务自动传阅
	 */
	public void taskAutoCirculate(CommandContext commandContext, UserTask userTask, DelegateExecution execution,
			Long taskId, List<Long> userIds, ILocaleString suggestion) {
		CirculateModel circulateModel = userTask.getCirculateModel();
		// Circulation runs only when the node is set to circulate on match and has a circulate
		// definition; otherwise this is a no-op.
		if (execution != null && circulateModel != null && circulateModel.isCirculateWhenMatch()) {
			Circulate circulate = circulateModel.getCirculate();
			if (circulate != null) {
				try {
					ProcessEngineConfigurationImpl processEngineConfigurationImpl = commandContext
							.getProcessEngineConfiguration();
					String businessKey = execution.getBusinessKey();
					// Caller-supplied recipients take precedence. The participant calculation runs
					// only for a null or empty list, bracketed by the condition key.
					if (CollectionUtil.isEmpty(userIds)) {
						List<ParticipantModelEntityImpl> participants = circulate.getParticipant();
						ParticipantCalculator participantCalculator = processEngineConfigurationImpl
								.getParticipantCalculator();
						ConditionType.logConditionKey("participantAutoCirculate");
						userIds = participantCalculator.getUserIds(businessKey, execution, participants);
						ConditionType.removeConditionKey();
					}
					String suggestionMultiKey;
					if (suggestion == null) {
						suggestion = new LocaleString();
						suggestionMultiKey = String.format("%s.circulateModel.circulate.suggestion", userTask.getId());
						ILocaleString suggestionExpression = BpmnModelUtil.getMultiLangFieldValue(
								execution.getProcessInstanceId(), suggestionMultiKey, circulate.getSuggestion());
						if (WfUtils.isEmpty(suggestionExpression))
							suggestionExpression = new LocaleString(circulate.getSuggestion());
						DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey,
								execution.getEntityNumber());
						// The Lang variable is set per language so each translation of the
						// suggestion expression is parsed in that language. For example, zh_CN and
						// en_US entries give a two-item suggestion.
						for (Map.Entry<String, String> entry : suggestionExpression.entrySet()) {
							String key = entry.getKey();
							execution.setVariable("Lang", key);
							String suggestionParser = ExpressionCalculatorUtil
									.contentParser(suggestionExpression.get(key), dynamicObject, execution, true);
							suggestion.setItem(key, suggestionParser);
						}
					}
					Long senderId = 0L;
					this.log.debug(String.format("自动传阅自动处理已组装完参数，准备发送传阅消息：taskId：%s，userIds：%s，suggestion：%s", new Object[] { taskId,
							userIds, suggestion }));
					processEngineConfigurationImpl.getTaskService().taskCirculation(taskId, userIds, suggestion,
							senderId);
				} catch (Exception e) {
					String content = String.format(ResManager.loadKDString(
							"您提交的单据“%1$s”在“%2$s”节点自动%3$s时，参与人或者“%s意见”解析出错，“%4$s”：“%5$s”。",
							"TaskHelper_19", "bos-wf-engine", new Object[0]),
							((ExecutionEntity) execution).getEntraBillName(), userTask.getName(),
							WfConfigurationUtil.getCirculationName(), WfConfigurationUtil.getCirculationName(),
							e.getClass().getName(), e.getMessage());
					throw new WFCirculateParserException(null, WFErrorCode.circulateParserError(),
							WfConfigurationUtil.getCirculationName(), content);
				} finally {
					// Runs on success and failure, so Lang never leaks into later expression
					// evaluation, even when no suggestion was parsed.
					execution.removeVariable("Lang");
				}
			}
		}
	}

	/**
	 * 根据处理人的用户Id列表获取处理人的名称（按语言）的拼接
	 */
	public ILocaleString getParticipantName(List<Long> destUserIds) {
		User user = null;
		ILocaleString retName = new LocaleString();
		int size = destUserIds.size();
		for (int i = 0; i < size; ++i) {
			Long destUserId = (Long) destUserIds.get(i);
			user = WfUtils.findUserById(destUserId);
			ILocaleString name = null;
			if ((user != null) && ((name = user.getName()) != null)) {

				for (Map.Entry<String, String> entry : name.entrySet()) {
					String key = entry.getKey();
					String value = retName.get(key);
					StringBuilder sb = null;
					if (value == null) {
						sb = new StringBuilder();
					} else {
						sb = new StringBuilder(value);
					}
					sb.append(name.get(key));
					if (i < size - 1) {
						sb.append(",");
					}
					retName.put(key, sb.toString());
				}
			} else {
				this.log.debug(String.format("找不到用户：%s 或该用户的Name为空！", destUserId));
			}
		}
		return retName;
	}

	/**
	 * 封装被驳回节点的变量
	 */
	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables) {
		wrapBackToRejectVariables(commandContext, task, variables, null, null);
	}

	@Deprecated
	public boolean wrapBackToRejectVariablesRe(CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables, BpmnModel bpmnModel, UserTask userTask) {
		return false;
	}

	public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task,
			Map<String, Object> variables, BpmnModel bpmnModel, UserTask userTask) {
		Object name = variables.get("auditName");
		String category = task.getCategory();
		// Only the image upload category writes the new name back into auditName. For audit tasks
		// the name is kept locally and used later as dynName.
		if ("SSCImageUploadNew".equalsIgnoreCase(category)) {
			name = WfUtils.getPromptWordLocaleString("上传影像", "TaskHelper_32", "bos-wf-engine");
			variables.put("auditName", name);
		} else if (BpmnModelUtil.instanceofAuditTask(category)) {
			name = WfUtils.getPromptWordLocaleString("重新审批", "TaskHelper_33", "bos-wf-engine");
		}
		// handleState must be non-null here; the redirect logic applies only to dismissed tasks.
		if (task.getHandleState().equals("dismissed")) {
			// 是否动态设置了 驳回并退回 和 退回指定的驳回节点 规则：若未进行动态设置，则默认不允许
			boolean goRejectActivity = false;
			boolean isBackRejectedActivity = isBackRejectedActivity(variables, bpmnModel, task, userTask);
			if (isBackRejectedActivity) {
				goRejectActivity = true;
			}

			// 驳回是否回退指定的驳回节点
			boolean isRejectBackToNode = false;

			String allowRejectAndGoBack = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(),
					"allowRejectAndGoBack");

			// 驳回并退回 && 退回指定的驳回节点
			if (Boolean.TRUE.toString().equalsIgnoreCase(allowRejectAndGoBack)) {
				// 获取动态规则
				String rejectBackToNode = DynamicFlowUtil.getDynamicVariableValue(task.getExecution(),
						"rejectBackToNode");

				// "true" is matched ignoring case, but "false" only in lower case. Any other
				// value, or none, falls back to the variable recorded at reject time.
				if (Boolean.TRUE.toString().equalsIgnoreCase(rejectBackToNode)) { // 退回指定的驳回节点
					goRejectActivity = true;
					isRejectBackToNode = true;
				} else if (Boolean.FALSE.toString().equals(rejectBackToNode)) { // 退回当前节点
					goRejectActivity = false;
				} else { // 根据驳回时记录的变量判断
					goRejectActivity = isRejectBackToNode(commandContext, task);
					isRejectBackToNode = goRejectActivity;
				}
			}

			if (goRejectActivity) {
				HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager = commandContext
						.getHistoricActivityInstanceEntityManager();
				HistoricActivityInstanceEntity actInst = historicActivityInstanceEntityManager
						.findActivityByTaskId(task.getId());
				if (actInst != null) {
					String rejectNodeId = getRejectNodeId(task.getProcessInstanceId(), actInst.getId());
					// The model and user task are loaded lazily, and only when the caller passed
					// no model. A caller-supplied userTask is kept in that case.
					if (bpmnModel == null) {
						bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(),
								task.getProcessInstanceId());
						userTask = (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
					}

					// 驳回节点处于分支汇聚结构时，判断能否回到驳回节点
					boolean canBackRejectedNode = true;
					// The fork/join check runs only when submit-back-to-rejected-node is on. A
					// join node as target always blocks the return. Otherwise both nodes must
					// share the same fork structure. If the current node has no fork/join model,
					// the return stays allowed.
					if(isBackRejectedActivity) {
						Map<String, NodeForkJoinModel> models = bpmnModel.getMainProcess().getForkJoinModels();
						if(WfUtils.isNotEmpty(rejectNodeId) && !models.isEmpty() && models.get(rejectNodeId) != null) {
							String srcNodeId = task.getTaskDefinitionKey();
							NodeForkJoinModel targetModel = models.get(rejectNodeId);
							NodeForkJoinModel srcModel = models.get(srcNodeId);
							
							if(targetModel !=null && targetModel.isJoinNode()) {
								canBackRejectedNode = false;
							}else if(targetModel !=null && srcModel !=null) {
								canBackRejectedNode = targetModel.getForkStructure().equals(srcModel.getForkStructure());
							}
						}
						log.debug(String.format("rejectNodeId[%s],canSubmitToReject[%s]",rejectNodeId,canBackRejectedNode));
					}
					// 驳回并退回指定的驳回节点
					boolean canRejectBackToNode = true;
					FlowElement rejectFlowElement = bpmnModel.getFlowElement(rejectNodeId);
					// A reject node that is neither an audit task nor a Yunzhijia task cancels
					// going back to a specified node, unless submit-back-to-rejected-node is on.
					if (rejectFlowElement != null
							&& !BpmnModelUtil.instanceofAuditTask(rejectFlowElement.getType()) && 
							!BpmnModelUtil.instanceofYunzhijiaTask(rejectFlowElement.getType()) && !isBackRejectedActivity) {
						isRejectBackToNode = false;
						canRejectBackToNode = false;
					} else if (isRejectBackToNode) {
						// 当前节点为分支节点且内部驳回后的通过方式为“all”时，不退回指定的驳回节点
						if (userTask !=null
								&& ForkJoinUtils.isForkNode(userTask)
								&& "all".equals(userTask.getPassTypeAfterInnerReject())) {
							canRejectBackToNode = false;
						}

						// No reject node in the activity history: take the one recorded for
						// reject-back-to-node instead.
						if (WfUtils.isEmpty(rejectNodeId)) {
							rejectNodeId = getRejectIdForRejectBackToNode(commandContext, task);
						}
					}

					String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(),
							task.getTaskDefinitionKey());
					Object sensitivefieldinfo = variables.get(buildSensitiveFieldKey);
					// Redirect only when every check passed, a target node is known and no
					// sensitive field info is stored under this business key and node. Otherwise
					// the variables are left unchanged.
					if (canBackRejectedNode && canRejectBackToNode && WfUtils.isNotEmpty(rejectNodeId) && null == sensitivefieldinfo) {
						variables.put("nextNodeId", rejectNodeId);
						variables.put("dynName", name);
						variables.put("dynType", "dynBackToRejectNode");
					}
				}
			}
		}
	}

	/**
	 * 提交后是否回到驳回节点
	 */
	private boolean isBackRejectedActivity(Map<String, Object> variables, BpmnModel bpmnModel, TaskEntity task,
			UserTask userTask) {
		boolean isBackRejectedActivity = false;
		String backRejectedNode = (String) variables.get("backrejectednode");
		// An explicit backrejectednode variable overrides the node setting. Reassigning bpmnModel
		// and userTask here affects only this method.
		if (Boolean.TRUE.toString().equalsIgnoreCase(backRejectedNode)) {
			isBackRejectedActivity = true;
		} else {
			bpmnModel = (bpmnModel == null)
					? ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
					: bpmnModel;
			if (bpmnModel != null) {
				userTask = (userTask == null) ? (UserTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey())
						: userTask;
				isBackRejectedActivity = userTask != null ? userTask.isBackRejectedActivity() : false;
			}
		}
		return isBackRejectedActivity;
	}

	public boolean isRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity) {
		boolean isRejectBackToNode = false;
		Long currentActInstId = Long.valueOf(0L);

		// A top-level Yunzhijia task takes the activity instance id from its execution. Others
		// look it up by task id, leaving 0 when none is found.
		if (WfUtils.isEmpty(taskEntity.getParentTaskId())
				&& BpmnModelUtil.instanceofYunzhijiaTask(taskEntity.getCategory())) {
			currentActInstId = taskEntity.getExecution().getCurrentActInstId();
		} else {
			HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext
					.getHistoricActivityInstanceEntityManager();
			HistoricActivityInstanceEntity hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
			if (hiActInst != null) {
				currentActInstId = hiActInst.getId();
			}
		}

		Long taskId = Long.valueOf(0L);
		Long processInstanceId = taskEntity.getProcessInstanceId();
		HistoricActivityInstanceEntity rejectHiActInstEntity = getRejectHiActInstEntity(processInstanceId,
				currentActInstId);
		if (rejectHiActInstEntity != null) {
			taskId = rejectHiActInstEntity.getTaskId();
			// For Yunzhijia activities the parent task id is used as the variable owner, as in the
			// fallback below.
			if ("YunzhijiaTask".equals(rejectHiActInstEntity.getActivityType()))
				taskId = rejectHiActInstEntity.getParentTaskId();
		} else {
			// Fallback: the most recent rejected task in the process instance, by create date
			// descending.
			QFilter filter1 = new QFilter("processInstanceId", "=", processInstanceId);
			QFilter filter2 = new QFilter("handleState", "=", "reject");
			QFilter[] filters = { filter1, filter2 };

			List<HistoricTaskInstanceEntity> hiTasks = commandContext.getHistoricTaskInstanceEntityManager()
					.findByQueryFilters(filters, "id,taskDefinitionKey,category,parentTaskId", "createdate desc");
			if (hiTasks != null && !hiTasks.isEmpty()) {
				HistoricTaskInstanceEntity hiTask = (HistoricTaskInstanceEntity) hiTasks.get(0);
				taskId = hiTask.getId();
				if ("YunzhijiaTask".equals(hiTask.getCategory())) {
					taskId = hiTask.getParentTaskId();
				}
			}
		}
		HistoricVariableInstanceEntityManager hiVariableManager = commandContext
				.getHistoricVariableInstanceEntityManager();
		QFilter qfilter1 = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter qfilter2 = new QFilter("taskId", "=", taskId);
		QFilter qfilter3 = new QFilter("name", "=", "rejectBackToNode");

		QFilter[] qFilters = { qfilter1, qfilter2, qfilter3 };
		// Only the first matching row is read; "true" in any case means go back to the specified
		// node.
		List<HistoricVariableInstanceEntity> hiVariables = hiVariableManager.findByQueryFilters(qFilters,
				String.format("%s,%s", new Object[] { "textValue", "typeName" }), null);
		if (hiVariables != null && !hiVariables.isEmpty()) {
			String textValue = ((HistoricVariableInstanceEntity) hiVariables.get(0)).getTextValue();
			if (Boolean.TRUE.toString().equalsIgnoreCase(textValue)) {
				isRejectBackToNode = true;
			}
		}
		return isRejectBackToNode;
	}
}
