/*
 * Resolves a process scheme id for one process definition by checking it against a single bill's
 * data, and returns whatever BpmnModelUtil.filterSchemeByProcdefId yields.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 根据流程定义id和单据数据获取流程方案Id
 *
 */
public class GetSchemeIdByProcDefIdAndDymCmd implements Command<Long> {

	protected Long procDefId;		// 流程定义id
	protected DynamicObject billDym;	
	
	public GetSchemeIdByProcDefIdAndDymCmd(Long procDefId, DynamicObject billDym) {
		this.procDefId = procDefId;
		this.billDym = billDym;
	}

	public Long execute(CommandContext commandContext) {
		// The bill is wrapped in a BusinessModelVariableScope so the scheme filter can read the
		// bill's values through the VariableScope interface.
		VariableScope variableScope = new BusinessModelVariableScope(billDym);
		Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId, variableScope);
		return schemeId;
	}
}
