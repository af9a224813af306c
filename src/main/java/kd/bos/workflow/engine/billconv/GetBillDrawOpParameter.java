/*
 * Command that builds the pull (draw) conversion parameters for a bill task page. It reads the
 * historical task and its BillTask in the process model. The bill task's entity is the target
 * being filled, and the task's own entity is the default source. Conversion bills registered for
 * the target are narrowed to that source, and each bill kept carries its enabled rules, opened to
 * every bill type.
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
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 获取单据拉式转换的操作参数
 */
public class GetBillDrawOpParameter implements Command<ConvertOpParameter> {

	/**
	 * Id of the task, looked up in task history rather than among active tasks.
	 */
	private Long taskId;
	/**
	 * Page id of the target bill form, passed on as the target bill page id.
	 */
	private String pageId;

	public GetBillDrawOpParameter(Long taskId, String pageId) {
		this.taskId = taskId;
		this.pageId = pageId;
	}

	@Override
	public ConvertOpParameter execute(CommandContext commandContext) {
		ConvertOpParameter opParameter = new ConvertOpParameter();
		opParameter.setOpType(ConvertOpType.Draw);
		opParameter.setTargetBillPageId(pageId);

		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(task.getProcessInstanceId());
		BillTask billTask = (BillTask) bpmnModel.getFlowElement(task.getTaskDefinitionKey());
		String targetEntityNumber=billTask.getEntityNumber();
		// 当前节点实体编码
		opParameter.setEntityNumber(targetEntityNumber);

		// 默认拉式单据编码
		String sourceEntityNumber = task.getEntityNumber();
		opParameter.setDefSourceBill(sourceEntityNumber);

		// 此位置查找业务单据配置的转换规则，存入Rules中
		List<ConvertBill> bills = loadSourceBills(targetEntityNumber, sourceEntityNumber);
		if (CollectionUtils.isNotEmpty(bills)) {
			opParameter.getBills().addAll(bills);
		}
		return opParameter;
	}

	private List<ConvertBill> loadSourceBills(String targetEntityNumber, String sourceEntityNumber) {
		List<ConvertBill> list = new ArrayList<>(20);

		// A bill is kept only if its entity equals the task's source entity and it has at least
		// one enabled rule.
		List<ConvertBill> bills = ConvertMetaServiceHelper.loadConvertBills(targetEntityNumber, ConvertOpType.Draw);
		for (ConvertBill bill : bills) {
			if(!sourceEntityNumber.equals(bill.getEntityNumber())){// 过滤不属于默认编码的方案
				continue;
			}

			// loadRules already keeps only enabled rules, so the enabled check in filterBillType
			// drops nothing on this path.
			List<ConvertRuleElement> rules = loadRules(bill.getEntityNumber(), targetEntityNumber);
			if (rules.isEmpty()) {
				continue;
			}

			// 转换为可执行的规则，不限单据类型
			List<ConvertOpRule> opRules = filterBillType(rules);
			if (opRules.isEmpty()) {
				continue;
			}

			bill.getRules().addAll(opRules);
			list.add(bill);
		}
		return list;
	}

	private List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
		List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);

		List<ConvertRuleElement> enableRules = new ArrayList<>();
		for (ConvertRuleElement ruleElement : rules) {
			if (ruleElement.isEnabled()) {
				enableRules.add(ruleElement);
			}
		}
		return enableRules;
	}

	/**
	 * Turns each enabled rule into a ConvertOpRule with its name as plain text and its visibility
	 * flag kept.
	 */
	private List<ConvertOpRule> filterBillType(List<ConvertRuleElement> rules) {
		List<ConvertOpRule> opRules = new ArrayList<>(rules.size());

		for (ConvertRuleElement rule : rules) {
			if(rule.isEnabled()==false){
				// 只显示生效的方案
				continue;
			}
			ConvertOpRule opRule = new ConvertOpRule(rule.getId(), rule.getName().toString());
			opRule.setVisibled(rule.isVisibled());
			// 拉取所有的单据类型
			opRule.setAllBillType(true);
			// setAllBillType(true) on every rule lifts the bill type restriction.
			opRules.add(opRule);
		}

		return opRules;
	}

}
