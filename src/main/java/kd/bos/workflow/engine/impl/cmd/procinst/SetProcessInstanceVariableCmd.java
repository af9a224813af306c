/*
 * Sets one variable on a running process instance. A missing procInstId, an empty variableName or
 * a null value each raise a KDBizException whose localized message names that parameter. The
 * instance is then loaded through the execution entity manager, and if none is found the command
 * raises an error saying it is missing or already ended.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 给实例或执行对象设置变量
 */
public class SetProcessInstanceVariableCmd implements Command<Void> {

	private Long procInstId;
	private String variableName;
	private Object value;

	public SetProcessInstanceVariableCmd(Long procInstId, String variableName, Object value) {
		this.procInstId = procInstId;
		this.variableName = variableName;
		this.value = value;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// One template is loaded and formatted with whichever parameter name failed.
		String tipTpl = ResManager.loadKDString("参数“%s”不能为空。", "SetProcessInstanceVariableCmd_1", "bos-wf-engine",
				new Object[0]);
		if (WfUtils.isEmpty(procInstId)) {
            throw new KDBizException(String.format(tipTpl, "procInstId"));
        }
		if (WfUtils.isEmpty(variableName)) {
            throw new KDBizException(String.format(tipTpl, "variableName"));
        }
		if (value == null) {
            throw new KDBizException(String.format(tipTpl, "value"));
        }

		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(procInstId);
		if (processInstance == null) {
            // A single message covers both an unknown id and an instance that has already ended.
            throw new KDBizException(ResManager.loadKDString("找不到流程实例或流程已结束。",
                    "SetProcessInstanceVariableCmd_2", "bos-wf-engine", new Object[0]));
        }
		processInstance.setVariable(variableName, value);
		return null;
	}

}
