/*
 * Command that builds the push-conversion parameters for one or more bill tasks. It loads the
 * tasks, rejects them all if any is not active, and takes the first task as the template. From
 * that task's activity history it finds the sequence flow that led into it, reads the flow's bill
 * relationship settings, and takes the target entity from the BillTask in the process model. The
 * matching conversion rules become the rule list of a single target bill, and each task's business
 * key becomes a selected source row.
 */
package kd.bos.workflow.engine.billconv;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.ConvertOpRule;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

public class GetBillConvertOpParameter implements Command<ConvertOpParameter> {

	/**
	 * Ids of the tasks to push together. Only the first task's flow and bill task are read, so
	 * those settings apply to all of them.
	 */
	private List<Long> taskIds;

	public GetBillConvertOpParameter(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	@Override
	public ConvertOpParameter execute(CommandContext commandContext) {
		ConvertOpParameter opParameter = new ConvertOpParameter();
		opParameter.setOpType(ConvertOpType.Push);
		List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findByTaskIds(taskIds);
		for (TaskEntity taskEntity : taskEntities) { // 已经挂起单据单独判断提供错误信息；
			// Any task whose suspension state is not the active code aborts the whole command with
			// a suspended-task error before anything is built.
			if(!ManagementConstants.ACTIVE.getStateCode().equals(taskEntity.getSuspensionState())){
				throw new WFTaskException(WFErrorCode.taskSuspendedError());
			}
		}
		// This check runs after the suspension loop, so an empty task list reaches it and fails as
		// task-not-found.
		if (taskEntities == null || taskEntities.size() == 0) {
			throw new WFTaskException(WFErrorCode.taskNotFound());
		}

		TaskEntity task = taskEntities.get(0);
		// 获取连线的单据关联配置信息
		// 1.流程实例当前节点执行的连线
		HistoricActivityInstanceEntity taskActivityInstanceEntity = commandContext
				.getHistoricActivityInstanceEntityManager().findActivityByTaskId(task.getId());

		// The task's activity records its source element id. Looking that id up in history gives
		// the sequence flow's activity, whose activity id is the flow element id in the model.
		HistoricActivityInstanceEntity seqActivityInstanceEntity = commandContext
				.getHistoricActivityInstanceEntityManager().findById(taskActivityInstanceEntity.getSourceElementId());

		String seqId = seqActivityInstanceEntity.getActivityId();

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(task.getProcessInstanceId());

		// Requires the element before the task to be a SequenceFlow, and the task definition key
		// below to name a BillTask; otherwise the cast throws ClassCastException.
		SequenceFlow sequenceFlow = (SequenceFlow) bpmnModel.getFlowElement(seqId);

		BillRelationshipModel billConversionInfo = sequenceFlow.getBillRelationshipModel();

		String conversionMethod = billConversionInfo.getConversionMethod();
		String conversionMode = billConversionInfo.getConversionMode();

		BillTask billTask = (BillTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
		String targetEntityNumber = billTask.getEntityNumber();
		String targetEntityName = billTask.getEntityName();
		// The source entity is the task's own entity, while the target entity comes from the bill
		// task.
		String sourceEntityNumber = task.getEntityNumber();

		opParameter.setEntityNumber(sourceEntityNumber);

		List<ConvertBill> bills = loadTargetBills(sourceEntityNumber, targetEntityNumber, targetEntityName,
				conversionMethod, conversionMode);

		opParameter.getBills().addAll(bills);

		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (TaskEntity taskEntity : taskEntities) {
			// Each business key must be a numeric string, parsed as the primary key of a selected
			// source row. For example, "1024" becomes row 1024, while a non-numeric key throws
			// NumberFormatException.
			ListSelectedRow row = new ListSelectedRow(Long.valueOf(Long.parseLong(taskEntity.getBusinessKey())));
			rows.add(row);
		}
		opParameter.setSelectedRows(rows);

		opParameter.setDefTargetBill(targetEntityNumber);

		// In manual push mode the default rule id "@all" offers every listed rule. In any other
		// mode the default is the rule id stored as the conversion method.
		if(BillConvertConstant.CONVERSIONMODE_PUSH.equals(conversionMode)){
			opParameter.setDefRuleId("@all");
		}else{
			opParameter.setDefRuleId(sequenceFlow.getBillRelationshipModel().getConversionMethod());
		}
		return opParameter;

	}

	/**
	 * Returns an empty list when no rule qualifies. Otherwise it returns one ConvertBill for the
	 * target entity that carries the qualifying rules.
	 */
	private List<ConvertBill> loadTargetBills(String sourceEntityNumber, String targetEntityNumber,
			String targetEntityName, String conversionMethod, String conversionMode) {
		List<ConvertBill> list = new ArrayList<>();

		ConvertBill convertBill = new ConvertBill();
		convertBill.setEntityName(targetEntityName);
		convertBill.setEntityNumber(targetEntityNumber);

		// 记录单据推送的规则
		List<ConvertRuleElement> rules = loadRules(sourceEntityNumber, targetEntityNumber, conversionMethod,
				conversionMode);
		if (CollectionUtil.isEmpty(rules)) {
			return list;
		}
		List<ConvertOpRule> opRules = getConvertOpRules(rules);
		if (opRules.isEmpty()) {
			return list;
		}
		convertBill.getRules().addAll(opRules);

		list.add(convertBill);
		return list;
	}

	/**
	 * 获取可执行的转换规则元数据
	 * @param rules
	 * @return
	 */
	private List<ConvertOpRule> getConvertOpRules(List<ConvertRuleElement> rules) {
		List<ConvertOpRule> opRules = new ArrayList<>(rules.size());

		for (ConvertRuleElement rule : rules) {
			// The LocaleString name is flattened with toString, and each rule keeps its visibility
			// flag.
			ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
			opRule.setVisibled(rule.isVisibled());
			opRules.add(opRule);
		}

		return opRules;
	}

	/**
	 * 根据来源单据和目标单据元数据，加载转换规则列表
	 * @param sourceEntityNumber
	 * @param targetEntityNumber
	 * @param conversionMethod
	 * @param conversionMode
	 * @return
	 */
	private List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber,String conversionMethod, String conversionMode) {

		List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);

		// Manual push mode, or auto mode with "automatch", keeps every enabled rule. For example,
		// mode "auto" with method "r1" instead keeps at most the rule with id r1.
		List<ConvertRuleElement> enableRules = new ArrayList<>(rules.size());
		// 如果是手动推式，或自动转换且系统自动匹配，全部可用规则显示
		if(BillConvertConstant.CONVERSIONMODE_PUSH.equals(conversionMode) || (BillConvertConstant.CONVERSIONMODE_AUTO.equals(conversionMode) && BillConvertConstant.CONVERSIONMETHOD_AUTOMATCH.equals(conversionMethod))){
			for (ConvertRuleElement ruleElement : rules) {
				if(ruleElement.isEnabled()){
					enableRules.add(ruleElement);
				}
			}
		// 否则只取指定的转换规则
		}else{
			// conversionMethod must be non-null on this path, because equals is called on it. The
			// loop stops at the first id match and does not check whether that rule is enabled.
			for (ConvertRuleElement ruleElement : rules) {
				if(conversionMethod.equals(ruleElement.getId())){
					enableRules.add(ruleElement);
					break;
				}
			}
		}
		return enableRules;
	}

}
