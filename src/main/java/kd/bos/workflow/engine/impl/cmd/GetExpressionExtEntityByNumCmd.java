/*
 * Fetches an expression extension entity by its number. An empty number returns null without a
 * query; otherwise the manager's findByNumber result is returned as it is.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;

public class GetExpressionExtEntityByNumCmd implements Command<ExpressionExtEntity> {

	private String number;

	public GetExpressionExtEntityByNumCmd(String number) {
		this.number = number;
	}

	@Override
	public ExpressionExtEntity execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(number)) {
			return null;
		}

		return commandContext.getExpressionExtEntityManager().findByNumber(number);
	}

}
