/*
 * Marks a set of process models as discarded and, on request, suspends their enabled process
 * definitions and force-aborts their unfinished instances. execute updates each model it finds.
 * disableProcDefinitions then suspends definitions and collects their ids, and only those ids
 * reach terminateProcInstances. Instance termination therefore happens only when disabling
 * definitions was also requested.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;

/**
 * 流程模型废弃命令
 */
public class DiscardProcessesCmd implements Command<Void> {
	// 废弃流程的model ids
	private List<Long> modelIds;
	// 是否禁用流程定义
	private boolean disableProcDefinition;
	// 是否终止所有未结束的流程实例
	private boolean terminalProcInst;

	/**
	 * 命令构造函数
	 * @param modelIds
	 * @param disableProcDefinition
	 * @param terminalProcInst
	 */
	public DiscardProcessesCmd(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst) {
		// The same list feeds the in-filters for both models and process definitions.
		this.modelIds = modelIds;
		this.disableProcDefinition = disableProcDefinition;
		this.terminalProcInst = terminalProcInst;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ModelEntityManager modelManager = commandContext.getModelEntityManager();
		// 查找到流程实体
		List<ModelEntity> models = modelManager.findByQueryFilters(new QFilter[] { new QFilter("id", "in", modelIds) });
		// If none of the listed models exists, nothing else runs, even when disabling was
		// requested.
		if (models.isEmpty()) {
			return null;
		}
		// 首先，修改流程模型属性
		for (ModelEntity model : models) {
			// 废弃修改为true
			model.setDiscard(true);
			// 更新
			modelManager.update(model);
		}
		// 其次，是否禁用流程定义
		if (this.disableProcDefinition) {
			// Models are marked discarded before any definition is suspended.
			disableProcDefinitions(commandContext);
		}
		return null;
	}

	/**
	 * 禁用流程定义
	 * @param commandContext
	 */
	private void disableProcDefinitions(CommandContext commandContext) {
		ProcessDefinitionEntityManager procDefManager = commandContext.getProcessDefinitionEntityManager();
		// 查找流程定义的id字段,可用enable
		QFilter[] filters = { new QFilter("modelid", "in", this.modelIds), new QFilter("enable", "=", "enable") };
		// Only the id column is loaded, and the enable filter leaves out definitions already
		// disabled.
		List<ProcessDefinitionEntity> procDefs = procDefManager.findByQueryFilters(filters, "id", null);
		Set<Long> procDefIds = new HashSet<>(procDefs.size());
		for (ProcessDefinitionEntity procDef : procDefs) {
			procDefIds.add(procDef.getId());
			// 挂起流程定义
			new SuspendProcessDefinitionCmd(procDef.getId(), null, null).execute(commandContext);
		}
		// 如果需要终止流程实例、且存在被挂起的流程定义
		if ((this.terminalProcInst) && (!procDefIds.isEmpty())) {
			// terminalProcInst has effect only here, so instances are aborted only for definitions
			// suspended in this call.
			terminateProcInstances(commandContext, procDefIds);
		}
	}

	/**
	 * 终止流程实例
	 * @param commandContext
	 * @param procDefIds
	 */
	private void terminateProcInstances(CommandContext commandContext, Set<Long> procDefIds) {
		// 根据流程定义id、流程未结束
		QFilter[] filters = { new QFilter("processDefinitionId", "in", procDefIds), new QFilter("endTime", "is null", null) };

		// 废弃流程原因，系统设定的多语言文字
		ILocaleString cause = WFMultiLangConstants.getDiscardProcessText();
		// Unfinished instances are those whose history record has no end time; each one is
		// abandoned with the system discard text as the cause.
		List<HistoricProcessInstanceEntity> procInsts = commandContext .getHistoricProcessInstanceEntityManager() .findByQueryFilters(filters, "id", null);
		for (HistoricProcessInstanceEntity procInst : procInsts) {
			// 终止流程
			new AbandonProcessCmd(procInst.getId(), cause, "forceAbort").execute(commandContext);
		}
	}
}
