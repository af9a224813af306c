/*
 * When a task is approved, saves the participants chosen for later nodes as a JSON task-local
 * variable. The task is looked up by id. The given map is wrapped under the task's definition key
 * and written under a key made from that key plus a constant suffix. A task id that finds nothing
 * makes the command a no-op.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 同意的时候指定下节点审批人
 *
 */
public class AssignNextParticipantCmd implements Command<Void>, Serializable{

	private static final long serialVersionUID = 5486007033703250614L;
	
	private Long taskId;
	private Map<String, List<String>> dynParticipants;
	
	public AssignNextParticipantCmd(Long taskId, Map<String, List<String>> dynParticipants) {
        this.taskId = taskId;
		this.dynParticipants = dynParticipants;
    }

	@Override
	public Void execute(CommandContext commandContext) {
		
		// 保存变量到节点
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if(task == null){
			return null;
		}
		String nodeId = task.getTaskDefinitionKey();
		Map<String, Map<String, List<String>>> variables = new HashMap<>();
		variables.put(nodeId, dynParticipants);
		StringBuilder key = new StringBuilder();
		// The variable name lowercases the node key and appends the constant, so node "UserTask1"
		// gives "usertask1" plus the suffix, while the JSON written inside still keeps the
		// original-case key.
		key.append(nodeId.toLowerCase()).append(VariableConstants.ASSIGNPARTICIPANT);
		task.setVariableLocal(key.toString(), SerializationUtils.toJsonString(variables));
        return null;
	}

}
