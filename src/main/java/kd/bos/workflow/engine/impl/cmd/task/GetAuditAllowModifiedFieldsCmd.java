/*
 * Lists the bill fields that an approver may edit at a task's current node. The task's process
 * definition and instance load the BPMN model, and the task definition key picks the node. Only a
 * user task with a bill setting yields fields. The type given at construction selects the PC or
 * mobile page configuration. The older per-field entity list wins, and the newer config model is
 * read only when that list is null. Each result entry is a map with one entry, from field number
 * to field name.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModel;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetail;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetailFieldInfo;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class GetAuditAllowModifiedFieldsCmd implements Command<List<Map<String, String>>>, Serializable {

	private static final long serialVersionUID = 4784475301027144896L;
	
	private static final String PC = "pc";
	private static final String MOBILE = "mobile";

	private Long taskId;
	
	private String type;

	public GetAuditAllowModifiedFieldsCmd(Long taskId, String type) {
		this.taskId = taskId;
		this.type = type;
	}

	@Override
	public List<Map<String, String>> execute(CommandContext commandContext) {
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		// An unknown task id returns an immutable empty list, while the other paths return a
		// mutable ArrayList, so callers should not add to the result.
		if (taskEntity == null) {
			return Collections.emptyList();
		}
		long procDefId = taskEntity.getProcessDefinitionId();
		long procInstId = taskEntity.getProcessInstanceId();
		String activityId = taskEntity.getTaskDefinitionKey();
		
		// The model command runs directly inside the same command context rather than being
		// dispatched separately.
		BpmnModel bpmnModel = new GetBpmnModelCmd(procDefId, procInstId).execute(commandContext);
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		
		List<Map<String, String>> result = new ArrayList<>();
		// instanceof is false for null, so an activity id that is missing from the model also
		// gives an empty list.
		if (flowElement instanceof UserTask) {

			UserTask userTask = (UserTask) flowElement;
			BillSetting billSetting = userTask.getBillSetting();
			if (billSetting != null) {
				getCanModifiedAttrs(billSetting, result);
			}
		}
		return result;
	}

	private void getCanModifiedAttrs(BillSetting billSetting, List<Map<String, String>> result) {
		List<BillPageAttributeConfigEntity> pageAttrConfigs = null;
		// When type is neither pc nor mobile, pageAttrConfigs stays null, so control goes to the
		// new-structure branch.
		if (PC.equals(type)) {
			pageAttrConfigs = billSetting.getPageAttrConfig();
		} else if (MOBILE.equals(type)) {
			pageAttrConfigs = billSetting.getMobilePageAttrConfig();
		}
		// 旧结构为null时，使用新的结构
		if (pageAttrConfigs == null) {
			// 获取新的结构
			BillPageAttributeConfigModel newConfigs = null;
			// Any type other than pc falls to the else branch. For example, type "web" reads the
			// mobile config model.
			if (PC.equals(type))
				newConfigs = billSetting.getPageAttrConfigModel();
			else
				newConfigs = billSetting.getMobilePageAttrConfigModel();
			putResultsNew(result, newConfigs);
		} else
			putResults(result, pageAttrConfigs);
	}
	
	private void putResults(List<Map<String, String>> result, List<BillPageAttributeConfigEntity> pageAttrConfigs) {
		// A non-null but empty old-style list ends here with no entries. It does not fall back to
		// the new structure, because that fallback happens only when the list is null.
		if (WfUtils.isEmptyForCollection(pageAttrConfigs)) {
			return;
		}
		for (BillPageAttributeConfigEntity entity : pageAttrConfigs) {
			// Only entries flagged as modifiable are kept, each in its own single-entry map, in
			// list order.
			if (entity.isModify()) {
				Map<String, String> attrMap = new HashMap<>();
				attrMap.put(entity.getFieldnumber(), entity.getFieldname());
				result.add(attrMap);
			}
		}
	}

	private void putResultsNew(List<Map<String, String>> result, BillPageAttributeConfigModel configModel) {
		if (null != configModel) {
			BillPageAttributeConfigModelDetail configs = configModel.getField();
			if (null != configs) {
				BillPageAttributeConfigModelDetailFieldInfo modifyConfigs = configs.getModify();
				if (null != modifyConfigs) {
					// The whole field-number string becomes one key without any splitting, so this
					// path adds at most one map.
					String numbers = modifyConfigs.getFieldnumber();
					if (WfUtils.isNotEmpty(numbers)) {
						Map<String, String> attrMap = new HashMap<>();
						attrMap.put(numbers, modifyConfigs.getFieldname());
						result.add(attrMap);
					}
				}
			}
		}
	}
}
