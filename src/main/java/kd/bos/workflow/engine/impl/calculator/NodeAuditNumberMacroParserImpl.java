/*
 * Resolves the approval result number recorded at a workflow node; the macro text is the node id
 * followed by "AuditNumber". parseMacro tries its sources in a fixed order. First comes a
 * precomputed value when a precomputation run is active. For the node the execution currently sits
 * on, it then reads the variables of its ended historic task or of its live task. For any other
 * node it reads the task variable stored against the first historic activity instance found. Every
 * returning path passes its result to buildEnumText, which acts only when the execution carries
 * the enum-build mark: it consumes that mark and publishes a display item for the value as a
 * transient variable.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * <p>
 * 节点审批结果。<br>
 * </p>
 * <p>
 * see also {@linkplain DefaultMacroParserImpl}。
 * </p>
 */
// <N1>AuditNumber
public class NodeAuditNumberMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

	private static Log logger = LogFactory.getLog(NodeAuditNumberMacroParserImpl.class.getName());

    // 初始化时，获取到宏变量，后续不再更改。
	public NodeAuditNumberMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		// Strips the fixed suffix to get the node id, e.g. "UserTask1AuditNumber" (20 chars) minus
		// 11 gives "UserTask1"; a macro shorter than the suffix makes substring throw.
		String activityid = macro.substring(0, macro.length() - "AuditNumber".length());

		// 调用页面预计算
        if (execution.getTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE) != null) {
            // A null precomputed result falls through to the normal lookup below rather than being
            // returned.
            Object result = PercomputatorUtils.getNodeAuditNumber(activityid, execution);
            if (result != null) {
                buildEnumText(execution, activityid, String.valueOf(result));
                return result;
            }
        }

		// 如果是当前节点，根据任务情况来。
		if (activityid.equals(execution.getActivityId())) {

			// 已经有任务，那么优先从历史来。
			if (execution.getCurrentTaskId() != null) {
				HistoricTaskInstanceEntity hitaskEntity = Context.getCommandContext()
						.getHistoricTaskInstanceEntityManager().findById(execution.getCurrentTaskId());
				// Only an ended task is read from the stored historic variables; a task still open
				// falls through to the live task below.
				if (hitaskEntity != null && (hitaskEntity.getEndTime() != null)) {// 任务已办结
					Map<String, Object> variables = Context.getCommandContext()
							.getHistoricVariableInstanceEntityManager()
							.findVariablesByTaskId(execution.getCurrentTaskId());
					// A missing variable map is treated the same as a map without the audit-number
					// entry.
					Object val = variables == null ? null : variables.get(VariableConstants.AUDITNUMBER);

					// 跳过且没有审批结果时，取节点配置的默认选项编码
					if (val == null && "skip".equalsIgnoreCase(hitaskEntity.getExecutionType())) {
						FlowElement elem = ProcessDefinitionUtil.getFlowElement(
								hitaskEntity.getProcessDefinitionId(), hitaskEntity.getProcessInstanceId(),
								hitaskEntity.getTaskDefinitionKey());
						val = BpmnModelUtil.getDefaultOptionNumber(elem);
					}

					buildEnumText(execution, activityid, String.valueOf(val));

					return val;
				}
				// The current task id is set but its historic task is missing or not yet ended, so
				// the live task object is read instead; without one the result is the empty
				// string.
				if (execution.getCurrentTask() != null) {

                    Object ret = execution.getCurrentTask().getVariable(VariableConstants.AUDITNUMBER);
					buildEnumText(execution, activityid, String.valueOf(ret));

					return ret;
				}
				buildEnumText(execution, activityid, "");
				return "";
			}

			// No current task id: the live task is read if present, otherwise the result is "".
			if (execution.getCurrentTask() != null) {
				Object ret = execution.getCurrentTask().getVariable(VariableConstants.AUDITNUMBER);
				buildEnumText(execution, activityid, String.valueOf(ret));
				return ret;
			}
			buildEnumText(execution, activityid, "");
			return "";
		}

		// 否则从节点实例来。
		HistoricActivityInstanceEntityManager actMgr = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();
		List<HistoricActivityInstanceEntity> entities = actMgr.findByActivityId(execution.getProcessInstanceId(),
				activityid);
		// Takes the first entry the manager returns; with no instances the method ends with "".
		HistoricActivityInstanceEntity actiInstance = (entities != null && !entities.isEmpty()) ? entities.get(0)
				: null;
		if (actiInstance != null) {
			logger.debug(String.format("the lastest actInst of [%s] is [%s]", activityid, actiInstance.getId()));
			// 云之家任务的审批结果挂在父任务上。
			Long taskId;
            // getActivityType must be non-null here, since equalsIgnoreCase is called on it.
            if (actiInstance.getActivityType().equalsIgnoreCase("YunzhijiaTask")) {
                taskId = actiInstance.getParentTaskId();
            } else {
                taskId = actiInstance.getTaskId();
            }
			// 找任务变量
			if (WfUtils.isNotEmpty(taskId)) {
				HistoricVariableInstanceEntity val = Context.getCommandContext()
						.getHistoricVariableInstanceEntityManager()
						.findHistoricVariableInstancesByTaskIdAndVarName(taskId, VariableConstants.AUDITNUMBER);
				// A missing variable yields "", otherwise the stored text value, so this path
				// returns a String, while the current-node paths return the raw variable object.
				Object ret = (val == null) ? "" : val.getTextValue();
				buildEnumText(execution, activityid, String.valueOf(ret));

				return ret;
			}
		} else {
			logger.debug(String.format("the lastest actInst of [%s] is null", activityid));
		}
		buildEnumText(execution, activityid, "");
		return "";
	}

	/**
	 * Builds a one-item option list for a resolved key: the node's decision option whose number
	 * equals key supplies its multilingual name, otherwise key itself becomes the name. For
	 * example, key "agree" matching an option named Agree gives the single item (Agree, "agree").
	 */
	protected void buildEnumText(ExecutionEntity execution, String activityId, String key) {
		if (execution.getTransientVariable(VariableConstants.BUILDENUMMARCOMARK) == null) {
			return;
		}
		// Removing the mark means the list is built once per mark; a later call without a new mark
		// returns at the check above.
		execution.removeTransientVariable(VariableConstants.BUILDENUMMARCOMARK);

		// The process defaults to the one from the definition id. It is replaced by the instance's
		// process when an instance id exists, or by the scheme's process when only a scheme id
		// exists.
		kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcDefId(execution.getProcessDefinitionId());
		if (WfUtils.isNotEmpty(execution.getProcessInstanceId())) {
			process = ProcessDefinitionUtil.getProcessByProcInstId(execution.getProcessInstanceId());
		} else if (WfUtils.isNotEmpty(execution.getSchemeId())) {
			process = ProcessDefinitionUtil.getProcessBySchemeId(execution.getSchemeId());
		}

		// The node is cast to UserTask, so the id must name a user task; any other element type
		// fails here with ClassCastException.
		UserTask task = (UserTask) process.getFlowElement(activityId);
		List<DecisionOption> options = task.getDecisionOptions();

		List<ValueMapItem> items = new ArrayList<>(options.size());
		for (DecisionOption d : options) {
			// The first option with a matching number wins and the loop stops.
			if (!d.getNumber().equals(key)) {
				continue;
			}
			ValueMapItem item = new ValueMapItem();
			item.setName((LocaleString) WfUtils.getMultiLangValue(d.getName()));
			item.setValue(key);
			items.add(item);
			break;
		}
		if (items.isEmpty()) {
			// 没有匹配的决策项时，直接用编码作为显示名
			ValueMapItem item = new ValueMapItem();
			item.setName((LocaleString) WfUtils.getMultiLangValue(key));
			item.setValue(key);
			items.add(item);
		}

		execution.setTransientVariable(VariableConstants.ENUMMARCOCOMBOS, items);
	}
}
