/*
 * Completes one task for a user and returns a result string. If decision checking is on and the
 * task is not a plain user task, the passed decision number must match one of the audit node's
 * decision options ignoring case. The option's canonical number, scene, localized name and audit
 * type are then written into the variables. A plain user task gets its operation name filled in, a
 * terminal and a comment added, and is completed through the task helper, with an optional
 * completion event. Other categories go to BatchCompleteTask. The caller's variables map is
 * changed in place and shared with these helpers.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.startup.EnterSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskCompleteEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

/** 
 * 流程任务完成命令
 */
public class CompleteTaskCmd extends AbstractCompleteTaskCmd {

	private Log log = LogFactory.getLog(this.getClass());
	private static final long serialVersionUID = 1L;

	protected Long userId;

	/**
	 * Written into directly (decision fields, audit name, terminal, sensitive-field entry), so the
	 * caller sees these changes. The user-task path allows null, but the decision check below
	 * reads it without a null test.
	 */
	protected Map<String, Object> variables;
	
	protected boolean checkDecisionNumber;
	
	/**
	 * Any non-null value under this key in variables stops the comment from being added.
	 */
	public static final String NOCOMMENT = "nocomment";
	
	/**
	 * Filled by parseEventParams with one entry per user-task completion, and sent with the
	 * completion event.
	 */
	private List<TaskCompleteEventParams> taskCompleteEventParams = new ArrayList<>();

	public CompleteTaskCmd(Long taskId, Long userId, Map<String, Object> variables, boolean checkDecisionNumber) {
		super(taskId);
		this.userId = userId;
		this.variables = variables;
		this.checkDecisionNumber = checkDecisionNumber;
	}

	@Override
	protected String execute(CommandContext commandContext, TaskEntity task) {
		// 校验传入的决策项编码是否与节点配置一致，并补齐决策项信息
		if (checkDecisionNumber && !BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
			// Reads the caller's decision number; variables must be non-null on this path.
			String decOptionNumber = (String) variables.get(VariableConstants.AUDITNUMBER);

			boolean find = false;
			// Only audit tasks are matched against decision options. Any other non-user category
			// leaves find false and so always throws below.
			if (WfUtils.isNotEmpty(decOptionNumber) && BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
				Long procDefId = task.getProcessDefinitionId();
				Long processInstanceId = task.getProcessInstanceId();
				String taskDefinitionKey = task.getTaskDefinitionKey();
				BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procDefId, processInstanceId);
				AuditTask flowElement = (AuditTask)bpmnModel.getFlowElement(taskDefinitionKey);
				List<DecisionOption> decisionOptions = flowElement.getDecisionOptions();
				for (DecisionOption decision : decisionOptions) {
					// Matching ignores case: "approve" matches an option numbered "APPROVE", and
					// the option's own spelling then replaces the passed value.
					if (decOptionNumber.equalsIgnoreCase(decision.getNumber())) {
						variables.put(VariableConstants.AUDITNUMBER, decision.getNumber());
						variables.put(VariableConstants.DECISIONSCENE, decision.getDecisionScene());

						// The localized decision name for this instance is looked up by a key
						// built from the node id and the decision id, with the option's name
						// passed as the third argument.
						String multiKey = BpmnModelUtil.getDecisionNameMultiKey(flowElement.getId(), decision.getId());
						ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey,
								decision.getName());
						variables.put(VariableConstants.AUDITNAME, decisionName);

						variables.put(VariableConstants.AUDITTYPE, decision.getAuditType());
						// A terminate decision also marks the dynamic type as audit-abort.
						if ("terminate".equalsIgnoreCase(decision.getAuditType())) {
							variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_AUDITABORT);
						}
						find = true;
						// The first matching option wins; later options with the same number,
						// ignoring case, are never looked at.
						break;
					}
				}
			}
			if (!find || WfUtils.isEmpty(decOptionNumber)) {
				throw new KDBizException(ResManager.loadKDString("传入的决策项编码与节点决策项配置的编码不一致，请重新输入。",
						"CompleteTaskCmd_11", "bos-wf-engine", new Object[] {}));
			}
		}
		// Plain user tasks are completed here directly. Every other category, audit tasks
		// included, goes through BatchCompleteTask in the else branch.
		if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
			TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();

			// An audit name already given by the caller is kept. Otherwise it is taken from the
			// entity operation whose key is the audit number.
			if (variables != null && variables.get(VariableConstants.AUDITNAME) == null) {
				String auditNumber = (String) variables.get(VariableConstants.AUDITNUMBER);
				if (WfUtils.isNotEmpty(auditNumber)) {
					try {
						// The operation's "name" is a locale-to-text map copied into a
						// LocaleString. If the operation or its name is missing, an empty
						// LocaleString is still stored.
						Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(task.getEntityNumber(),
								auditNumber);
						ILocaleString name = new LocaleString();
						if (operate != null && !operate.isEmpty() && operate.get("name") != null) {
							@SuppressWarnings("unchecked")
							Map<String, String> operateName = (Map<String, String>) operate.get("name");
							for (Map.Entry<String, String> entry : operateName.entrySet()) {
								name.setItem(entry.getKey(), entry.getValue());
							}
						}
						variables.put(VariableConstants.AUDITNAME, name);
					} catch (Exception e) {
						log.info(String.format("cannot get operation name for [%s],exception is [%s]", auditNumber,
								e.getMessage()));
					}
					// 处理敏感字段
					getSensitiveFieldInfos(task);
					// Both the sensitive-field lookup above and this call run only when the caller
					// gave an audit number but no audit name.
					taskHelper.wrapBackToRejectVariables(commandContext, task, variables);
				}
			}
			
			// Filled only when absent; a null variables map gets no terminal.
			if (variables != null && variables.get(VariableConstants.TERMINAL) == null) {
				// 操作方未上送时，取当前请求的客户端
				variables.put(VariableConstants.TERMINAL, RequestContext.get().getClient());
			}
			// A comment is added when variables is null or lacks the nocomment key; a null map is
			// passed through to addComment as is.
			if (variables == null || (variables != null && variables.get(NOCOMMENT) == null)) {
				taskHelper.addComment(taskId, task.getProcessInstanceId(), userId, null, variables);
			}
			
			// Must come before completion so the event record reflects the task as it is now.
			parseEventParams(task);
			// sync task complete
			task.setTransientVariable(VariableConstants.SYNCTASKCOMPLATE, true);
			// SYNCTASKCOMPLATE is present as a transient variable only for the length of this call
			// and is removed once it returns.
			taskHelper.CompleteTask(task, userId, variables, true);
			task.removeTransientVariable(VariableConstants.SYNCTASKCOMPLATE);
			// become event dispatcher方式
			if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
				// The event payload holds the caller's auditMessage (left out when variables is
				// null) and the collected completion parameters, serialized to JSON.
				Map<String, Object> eventMap = new HashMap<>();
				if (variables != null) {
					eventMap.put("auditMessage", variables.get("auditMessage"));
				}
				eventMap.put("taskCompleteEventParams", taskCompleteEventParams);
				new EventTriggerCmd(TaskEventTypeEnum.COMPLATE_TASK_EVENT.getCode(),
						SerializationUtils.toJsonString(eventMap)).execute(commandContext);
			}
			// This success JSON is built only on the user-task path; the other path returns
			// whatever BatchCompleteTask returns.
			JSONObject resultJson = new JSONObject();

			resultJson.put("success", Boolean.TRUE);
			resultJson.put("result",
					ResManager.loadKDString("任务已审批完成。", "CompleteTaskCmd_12", "bos-wf-engine", new Object[] {}));

			return resultJson.toJSONString();
		} else {
			// 处理敏感字段
			if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
				getSensitiveFieldInfos(task);
			}
			// Receives the same variables, already updated by the decision check, with both
			// trailing flags set to true.
			return new BatchCompleteTask(task, userId, variables, true, true).execute(commandContext);
		}
	}

	/**
	 * 获取悬挂异常
	 */
	@Override
	protected String getSuspendedTaskException() {
		return ResManager.loadKDString("流程已挂起，请联系管理员。", "CompleteTaskCmd_13", "bos-wf-engine", new Object[] {});
	}
	
	/**
	 * Asks EnterSensitiveFieldChangeCmd about the task's business object under the current
	 * decision number. When a non-empty result comes back, the first entry is stored as JSON in
	 * variables, under a key built from the business key and the task definition key. It uses the
	 * thread's current command context rather than one passed in, and does nothing without a
	 * decision number.
	 */
	private void getSensitiveFieldInfos(TaskEntity task) {
		String decOptionNumber = (String) variables.get(VariableConstants.AUDITNUMBER);
		if (WfUtils.isNotEmpty(decOptionNumber)) {
			String businessKey = task.getBusinessKey();
			String entityNumber = task.getEntityNumber();
			DynamicObject dataEntity = WfUtils.findBusinessObject(businessKey, entityNumber);
			CommandContext commandContext = Context.getCommandContext();
    		Map<String, Object> map = new EnterSensitiveFieldChangeCmd(task.getEntityNumber(),
    				new DynamicObject[] {dataEntity}, decOptionNumber, null, task.getCategory(),true).execute(commandContext);
    		if (!map.isEmpty()) {
				String sensitiveFieldInfosStr = (String) map.get("sensitiveFieldInfos");

                if (WfUtils.isNotEmpty(sensitiveFieldInfosStr)) {
                    List<Map<String, Object>> sensitiveFieldInfos = (List<Map<String, Object>>)SerializationUtils
                            .fromJsonString(sensitiveFieldInfosStr, List.class);
                    String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(), task.getTaskDefinitionKey());
                    // Only the first element of the parsed list is kept.
                    variables.put(buildSensitiveFieldKey, SerializationUtils.toJsonString(sensitiveFieldInfos.get(0)));
                }
				
			}
    	}
 }
	
	/**
	 * Adds one completion-event record for the task, built from task fields and the audit number,
	 * to taskCompleteEventParams.
	 */
	private void parseEventParams(TaskEntity task) {
		TaskCompleteEventParams taskCompleteEventParam = new TaskCompleteEventParams();
		taskCompleteEventParam.setTaskId(task.getId());
		taskCompleteEventParam.setBusinessKey(task.getBusinessKey());
		taskCompleteEventParam.setEntityNumber(task.getEntityNumber());
		// The audit number is read from variables only when a map was passed in.
		taskCompleteEventParam.setAuditNumber(variables != null ? (String) variables.get(VariableConstants.AUDITNUMBER) : null);
		taskCompleteEventParam.setBillNum(task.getBillNo());
		taskCompleteEventParams.add(taskCompleteEventParam);
	}
}
