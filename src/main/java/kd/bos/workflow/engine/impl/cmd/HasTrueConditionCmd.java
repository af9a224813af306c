/*
 * Reports whether the condition expression evaluates to a true route against the given variable
 * scope, delegating to ConditionUtil.hasTrueCondition with null as its third argument.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 根据条件表达式 判断是否有命中路由
 *
 */
public class HasTrueConditionCmd implements Command<Boolean>, Serializable {

	private static final long serialVersionUID = 1L;

	private String expression;
	private VariableScope variableScope;
	
	public HasTrueConditionCmd(String expression, VariableScope variableScope) {
		this.expression = expression;
		this.variableScope = variableScope;
	}

	public Boolean execute(CommandContext commandContext) {
		// The command context is not used, so the result depends only on the expression and the
		// scope.
		return ConditionUtil.hasTrueCondition(expression, variableScope, null);
	}

}
