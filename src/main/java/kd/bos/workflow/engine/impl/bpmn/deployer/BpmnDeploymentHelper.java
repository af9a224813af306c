/*
 * Collects the entity operations that a model's main process watches, in three groups and in this
 * order: start items, then trigger modes of a no-code flow with an entry bill, then wait-close
 * operations of bill tasks. Duplicates are kept, and BpmnDeployer writes one info row per result.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.bpmn.model.WaitCloseOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * 部署辅助：收集流程关注的实体操作（启动项的实体操作、单据节点等待关闭的操作），供按实体操作查找流程定义。
 */
public class BpmnDeploymentHelper {

	public List<ProcessOperation> getAllProcessOperations(BpmnModel bpmnModel) {
		List<ProcessOperation> operations = new ArrayList<ProcessOperation>();
		Process process = bpmnModel.getMainProcess();
		// A model with no main process yields an empty list.
		if (process == null) {
			return operations;
		}
		if (process.getStartItems() != null) {
			for (StartItem startItem : process.getStartItems()) {
				String entityNumber = startItem.getEntitynumber();
				// Operation numbers are comma-separated and empty pieces are skipped, so
				// submit,,audit gives two entries on the initial element.
				for (String op : startItem.getOperationNumbers().split(",")) {
					if (WfUtils.isNotEmpty(op)) {
						operations.add(new ProcessOperation(process.getInitialFlowElement(), op, entityNumber));
					}
				}
			}
		}
		// a no-code flow starts on the trigger modes of its form (newSubmit, editSubmit ...)
		if (ModelType.NoCodeFlow.name().equals(process.getProcessType()) && WfUtils.isNotEmpty(process.getEntraBill())
				&& WfUtils.isNotEmpty(process.getTriggerMode())) {
			for (String op : process.getTriggerMode().split(",")) {
				operations.add(new ProcessOperation(process.getInitialFlowElement(), op, process.getEntraBill()));
			}
		}
		for (BillTask billTask : process.findFlowElementsOfType(BillTask.class)) {
			BillCloseConfig config = billTask.getBillCloseConfig();
			// A bill task that lacks the config, its wait actions or their operations adds
			// nothing.
			if (config == null || config.getWaitActions() == null || config.getWaitActions().getOperations() == null) {
				continue;
			}
			for (WaitCloseOperation operation : config.getWaitActions().getOperations()) {
				operations.add(new ProcessOperation(billTask, operation.getNumber(), billTask.getEntityNumber()));
			}
		}
		return operations;
	}

}
