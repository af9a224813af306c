/*
 * Computes user ids for a list of participant definitions by delegating to the engine's configured
 * ParticipantCalculator, then passes the result through WfUtils.filterEnableUsers. Before
 * calculating, it stores the bill carried by the variable scope on the command context as the
 * parsed business object, when the scope carries one.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;

/**
 * 
 * 通过不同类型的参与者计算方式，来计算执行人阶段
 * 
 */
public class GetUserIdsByCalculateCmd implements Command<List<Long>> {
	protected Log logger = LogFactory.getLog(getClass());
	private String businessKey;
	private VariableScope variableScope;
	private List<ParticipantModelEntityImpl> participants;

	public GetUserIdsByCalculateCmd(String businessKey,VariableScope variableScope, List<ParticipantModelEntityImpl> participants) {
		this.businessKey = businessKey;
		this.variableScope = variableScope;
		this.participants = participants;
	}
	
	@Override
	public List<Long> execute(CommandContext commandContext) {
		// Only two scope types provide a bill: BusinessModelVariableScope through getModel and
		// PreComputatorExecutionEntityImpl through getTransientBill. Any other scope, or a null
		// bill, leaves the context unchanged.
		if(variableScope instanceof BusinessModelVariableScope) {
			DynamicObject model = ((BusinessModelVariableScope) variableScope).getModel();
			if (null != model) {
				commandContext.setParsedBusinessObject(model);
			}
		} else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
			PreComputatorExecutionEntityImpl preComputatorExecutionEntityImpl = (PreComputatorExecutionEntityImpl) variableScope;
			DynamicObject model = preComputatorExecutionEntityImpl.getTransientBill();
			if (null != model) {
				commandContext.setParsedBusinessObject(model);
			}
		}
		
		ParticipantCalculator calculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
		List<Long> userIds = new ArrayList<Long>();
		// Any exception is logged with its stack trace and swallowed, so the caller always gets a
		// list. That list is empty if the calculator threw, or the unfiltered calculator result if
		// only the enabled-user filter threw.
		try {
			userIds = calculator.getUserIds(businessKey, variableScope, participants);
			userIds = WfUtils.filterEnableUsers(userIds);
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		return userIds;
	}

}
