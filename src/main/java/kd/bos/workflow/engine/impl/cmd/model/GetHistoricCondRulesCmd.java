/*
 * Fetches the historic versions of one conditional rule, by its id, from the historic conditional
 * rule entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetHistoricCondRulesCmd implements Command<List<HistoricConditionalRuleEntity>> {

	private Long condRuleId;

	public GetHistoricCondRulesCmd(Long condRuleId) {
		this.condRuleId = condRuleId;
	}

	@Override
	public List<HistoricConditionalRuleEntity> execute(CommandContext commandContext) {
		// A null id is rejected before the lookup, so the manager always receives a non-null id.
		if (condRuleId == null) {
			throw new WFIllegalArgumentException("ConditionalRuleId is null!");
		}
		return commandContext.getHistoricConditionalRuleEntityManager().getHistoricCondRulesByCondRuleId(condRuleId);
	}

}
