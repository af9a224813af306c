/*
 * Ends the interceptor chain by running the command itself through the agenda of the thread's
 * command context. The command is queued as the first operation, and the loop then drains the
 * agenda. Operations planned by the command or by later operations therefore run within the same
 * call, before the result is read back from the context.
 */
package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * 拦截器链的最后一环：把命令作为第一个操作放入议程，再依次执行议程中的操作直到议程为空。
 */
public class CommandInvoker extends AbstractCommandInterceptor {

	@Override
	@SuppressWarnings("unchecked")
	public <T> T execute(final CommandConfig config, final Command<T> command) {
		// An earlier interceptor must already have bound a context to this thread, because the
		// agenda is taken from it.
		final CommandContext commandContext = Context.getCommandContext();

		commandContext.getAgenda().planOperation(new Runnable() {
			@Override
			public void run() {
				commandContext.setResult(command.execute(commandContext));
			}
		});

		executeOperations(commandContext);

		// The result is whatever the command stored on the context; the cast to T is unchecked.
		return (T) commandContext.getResult();
	}

	protected void executeOperations(final CommandContext commandContext) {
		while (!commandContext.getAgenda().isEmpty()) {
			Runnable runnable = commandContext.getAgenda().getNextOperation();
			executeOperation(commandContext, runnable);
		}
	}

	/**
	 * 执行一个操作；执行实例已结束的流程操作跳过。执行期间把它登记为命令上下文的当前操作。
	 */
	public void executeOperation(CommandContext commandContext, Runnable runnable) {
		if (runnable instanceof AbstractOperation) {
			AbstractOperation operation = (AbstractOperation) runnable;
			// Operations with no execution always run; those whose execution has already ended are
			// dropped without notice.
			if (operation.getExecution() == null || !operation.getExecution().isEnded()) {
				// Saving the previous operation and restoring it in finally keeps the context's
				// current operation correct when one operation runs another through this method.
				AbstractOperation previous = commandContext.getAgendaOperation();
				commandContext.setAgendaOperation(operation);
				try {
					runnable.run();
				} finally {
					commandContext.setAgendaOperation(previous);
				}
			}
		} else {
			runnable.run();
		}
	}

	@Override
	public CommandInterceptor getNext() {
		return null;
	}

	@Override
	public void setNext(CommandInterceptor next) {
		throw new UnsupportedOperationException("CommandInvoker must be the last interceptor in the chain");
	}

}
