/*
 * Command whose constructor discards the case id and whose execute returns null without touching
 * the context.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class DeleteTestingCaseDatas implements Command<Void>{

	public DeleteTestingCaseDatas(Long testingCaseId) {
	}

	@Override
	public Void execute(CommandContext commandContext) {
		return null;
	}


}
