/*
 * An administrator adds an after-sign to a node of a process instance, chosen by instance id and
 * activity id rather than by a task. execute first runs validate, which checks the base rules, the
 * users to add and whether the node exists; any message it returns is thrown as a WFException. It
 * then refuses a node that already has an after-sign resource with activity instance id 0. If that
 * passes, it writes an operation log, stores the serialized AddSignInfo on the execution whose id
 * equals the instance id, and has DynProcessProcessorHelper build the after-sign dynamic process
 * for that node.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFException;

/*
 * 管理员节点后加签
 */
public class TaskAddSignAfterByAdminCmd extends TaskAddSignValidate implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long procInstId;

	/**
	 * Id of the flow element to sign after, looked up in the BPMN model of the instance.
	 */
	private String activityId;

	/**
	 * The constructor replaces this default with its argument, so a null argument fails at
	 * validate's first call to getAddSignType.
	 */
	private AddSignInfo addSignInfo = new AddSignInfo();

	public TaskAddSignAfterByAdminCmd(Long procInstId, String activityId, AddSignInfo addSignInfo) {
		this.procInstId = procInstId;
		this.activityId = activityId;
		this.addSignInfo = addSignInfo;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// Unlike the task-based commands, a failed check here is thrown rather than returned, so
		// the caller never receives the message as a result string.
		String result = validate(commandContext, procInstId, activityId,addSignInfo);
		if (WfUtils.isNotEmpty(result)) {
			throw new WFException(result);
		}

		QFilter qInstanceId = new QFilter("processinstanceid", "=", procInstId);
		QFilter qActivityId = new QFilter("activityid", "=", activityId);
		// Only after-sign resources whose activity instance id is 0 are matched, so resources tied
		// to a running activity instance do not block this command.
		QFilter qActInstId = new QFilter("activityinstanceid", "=", 0);
		QFilter qType = new QFilter("type", "=", AddSignConstant.ADDSIGNAFTER);
		QFilter[] qFilters = new QFilter[] { qActivityId, qActInstId, qType, qInstanceId };
		List<DynamicResourceEntity> dynResources = commandContext.getDynamicResourceEntityManager()
				.findByQueryFilters(qFilters);
		// A node can get one admin after-sign; a second request is rejected rather than replacing
		// the first.
		if (dynResources != null && dynResources.size() > 0) {
			throw new WFException(ResManager.loadKDString("该节点已经加签过一次，不能再次加签。", "TaskAddSignAfterByAdminCmd_1",
					"bos-wf-engine", new Object[] {}));
		}
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
		bpmnModel.getMainProcess().getFlowElementList();
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		saveOperationLog(commandContext);

		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(procInstId);
		// The variable is set before createDynProcess runs, so it is already on the execution
		// while the dynamic process is built.
		execution.setVariable("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
		DynProcessProcessorHelper.createDynProcess(execution, (FlowNode) flowElement, AddSignConstant.ADDSIGNAFTER, new HashMap<>());

		return AddSignConstant.ADDSINGSUCCESS;
	}

	/**
	 * Checks run in order (base rules, users, node), and the first non-empty message is returned.
	 */
	private String validate(CommandContext commandContext, Long processInstanceId, String activityId,
			AddSignInfo addSignInfo) {
		 
		String result = super.validateByProcinstId(commandContext,processInstanceId,activityId,addSignInfo.getAddSignType());
		if (WfUtils.isNotEmpty(result)) {
			return result;
		}
		
		// Each requested id adds a part to the message: ids that are missing add "id <not-exist>,"
		// and disabled users add "id(name)<not-enabled>,". For example, with [1,2], where 1 is
		// disabled user A and 2 is missing, the result is "1(A)<not-enabled>,2 <not-exist>". A
		// duplicated id is reported twice.
		List<Long> userIds = addSignInfo.getUserIds();
		if (CollectionUtil.isNotEmpty(userIds)) {
			StringBuilder sb = new StringBuilder();
			DynamicObjectCollection userCols = QueryServiceHelper.query("bos_user", "id,enable,name",
					new QFilter[] { new QFilter("id", "in", userIds) });
			for (Long userId : userIds) {
				boolean exist = false;
				for (DynamicObject userCol : userCols) {
					if (!userId.equals(userCol.getLong("id"))) {
						continue;
					}
					exist = true;
					// The inner loop stops only after a disabled match; for an enabled match it
					// keeps scanning, which does not change the outcome.
					if (!userCol.getBoolean("enable")) {

						sb.append(userId).append('(').append(userCol.getString("name")).append(')')
								.append(WFMultiLangConstants.getNotEnableName()).append(',');
						break;
					}
				}
				if (!exist) {

					sb.append(userId).append(' ').append(WFMultiLangConstants.getNotExistName()).append(',');
				}
			}
			// A non-empty builder always ends with a comma, which is cut off here.
			if (sb.length() > 1) {
				return sb.substring(0, sb.length() - 1);
			}
		}
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);

		if (bpmnModel.getMainProcess().getFlowElement(activityId) == null) {
			return String.format("%s %s", activityId, ResManager.loadKDString("不存在，请检查参数是正确。",
					"TaskAddSignAfterByAdminCmd_2", "bos-wf-engine", new Object[] {}));
		}
		
		// At this point result is the empty value from the base check, which signals success.
		return result;
	}

	/**
	 * Builds one locale entry per language key of the add-sign message; a null map throws a
	 * NullPointerException.
	 */
	private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {

		LocaleString localeString = new LocaleString();

		for (Map.Entry<String, String> entry : addSingMsg.entrySet()) {
			localeString.put(entry.getKey(), getAddSignMsgStr(entry.getValue()));
		}
		return localeString;
	}

	// 删除多语前缀类型
	private String getAddSignMsgStr(String addSignMsgStr) {
		// Null or empty values are stored as null in the locale string.
		if (WfUtils.isEmpty(addSignMsgStr)) {
			return null;
		}

		// Keeps the text after the first colon, so "zh_CN:agree" becomes "agree"; with no colon,
		// indexOf gives -1 and the whole string is kept.
		return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
	}

	/**
	 * The log records the current request user as owner. No task id is set here, because this path
	 * starts from a node and not from a task.
	 */
	private void saveOperationLog(CommandContext commandContext) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setCreateDate(date);
		operationLog.setType(OperationLogEntityConstants.TYPE_ADDSIGN);
		Long userId = RequestContext.get().getCurrUserId();
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstId);
		// The node name is read from the instance's multi-language data under the key
		// "<elementId>.name", falling back to the element's own name.
		ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, flowElement.getId() + ".name",
				flowElement.getName());
		operationLog.setActivityName(nodeName);
		operationLog.setActivityId(activityId);// 任务默认取节点id值
		operationLog.setProcInstId(procInstId);
		operationLog.setNOpinion(getAddSignMsg(addSignInfo.getAddSingMsg()));

		operationLog.setNote(WfUtils.getPromptWordLocaleString("管理员后加签", "TaskAddSignAfterByAdminCmd_0", "bos-wf-engine"));

		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

}
