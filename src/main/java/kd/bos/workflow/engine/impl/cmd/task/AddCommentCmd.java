/*
 * Adds a comment by passing its five constructor arguments unchanged to the engine's TaskHelper,
 * which builds the Comment that is returned. The two protected methods supply fixed error texts
 * for a suspended task and for a suspended execution.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.Comment;

/**
 * 
 * @Description 添加意见
 */
public class AddCommentCmd implements Command<Comment> {

	protected Long taskId;
	protected Long processInstanceId;
	protected Long userId; 
	protected String type;
	/**
	 * Extra values passed as-is to TaskHelper.addComment; this class neither reads nor checks
	 * them.
	 */
	protected Map<String, Object> variables;

	public AddCommentCmd(Long taskId, Long processInstanceId, Long userId, String type, Map<String, Object> variables) {
		this.taskId = taskId;
		this.processInstanceId = processInstanceId;
		this.userId = userId; 
		this.type = type;
		this.variables = variables;
	}

	public Comment execute(CommandContext commandContext) {
		// The helper comes from the process engine configuration reached through the current
		// command context.
		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		return taskHelper.addComment(taskId, processInstanceId, userId, type, variables);
	}
	
	/**
	 * Protected, so subclasses can override these texts.
	 */
	protected String getSuspendedTaskException() {
		return "Cannot add a comment to a suspended task";
	}
	
	protected String getSuspendedExceptionMessage() {
		return "Cannot add a comment to a suspended execution";
	}
}
