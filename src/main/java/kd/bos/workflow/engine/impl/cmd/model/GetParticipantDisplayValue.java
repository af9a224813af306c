/*
 * Computes participant display texts keyed by Long through the shared ParticipantExpressionParsing
 * instance. It draws on the given users, the execution's variables, the display template and the
 * business record named by entity number and business key.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetParticipantDisplayValue implements Command<Map<Long,ILocaleString>> {

	private DynamicObjectCollection users;
	private VariableScope execution;
	private ILocaleString displayInfo;
	private String entityNumber;
	private String businessKey;
	
	/**
	 * All five inputs are stored as references and used only when execute runs.
	 */
	public GetParticipantDisplayValue(DynamicObjectCollection users, VariableScope execution, ILocaleString displayInfo,
			String entityNumber, String businessKey) {
		this.users = users;
		this.execution = execution;
		this.displayInfo = displayInfo;
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
	}

	@Override
	public Map<Long, ILocaleString> execute(CommandContext commandContext) {
		// The command context is not used; every input comes from the fields set by the
		// constructor.
		return ParticipantExpressionParsing.getParticipantExpressionParsing().getParticipantDisplayValue(users, execution, displayInfo, entityNumber, businessKey);
	}

}
