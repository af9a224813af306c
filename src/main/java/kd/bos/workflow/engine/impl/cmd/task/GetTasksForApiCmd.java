/*
 * Fetches a page of a participant's to-handle tasks as a DynamicObjectCollection. A thread-local
 * flag, read at execution time, chooses between the no-code flow query and the standard query.
 * Paging, filter SQL with its parameters, show type and optional ordering pass through unchanged
 * to the task entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
*获取待办任务
 */
public class GetTasksForApiCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = -5091737408306079883L;

	private int start;

	private int limit;

	private String uid;

	private String fiterSql;

	private String showType;
	
	private List<Object> params;
	
	private String orderBy;
	
	
	/**
	 * Leaves orderBy null; the seven-argument form below is otherwise identical.
	 */
	public GetTasksForApiCmd(int start, int limit, String uid, String fiterSql, String showType, List<Object> params) {
		super();
		this.start = start;
		this.limit = limit;
		this.uid = uid;
		this.fiterSql = fiterSql;
		this.showType = showType;
		this.params = params;
	}
	public GetTasksForApiCmd(int start, int limit, String uid, String fiterSql, String showType, List<Object> params,String orderBy) {
		super();
		this.start = start;
		this.limit = limit;
		this.uid = uid;
		this.fiterSql = fiterSql;
		this.showType = showType;
		this.params = params;
		this.orderBy = orderBy;
	}


	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		DynamicObjectCollection cl = null;
		String noCodeFlow = ThreadLocalVariables.get();
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		// The thread-local value is matched case-insensitively against the NoCodeFlow model type
		// name, and a null or any other value falls through to the standard query. Both calls pass
		// null and an empty string in the same two positions, so only the chosen method differs.
		if(ModelType.NoCodeFlow.name().equalsIgnoreCase(noCodeFlow)) {
			cl = taskEntityManager.getNoCodeFlowToHandleTasksByParticipantId(uid, null, "", start, limit, fiterSql, showType,params,orderBy);
		}else {
			cl = taskEntityManager.getToHandleTasksByParticipantId(uid, null, "", start, limit, fiterSql, showType,params,orderBy);
		}
		return cl;
	}

}
