/*
 * Command typed to return ValidateModel lists; the constructor discards both ids and execute
 * returns null, so callers receive no list.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ValidateModel;

public class GetBeValidatedModelsCmd implements Command<List<ValidateModel>> {

	public GetBeValidatedModelsCmd(Long procInstId, Long executionId) {
	}

	@Override
	public List<ValidateModel> execute(CommandContext commandContext) {
		
		return null;
	}

}
