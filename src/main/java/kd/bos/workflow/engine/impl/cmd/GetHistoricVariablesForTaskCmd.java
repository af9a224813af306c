/*
 * Lists the historic variable instances recorded for one task. The task id is required at
 * construction. Execution first confirms that the historic task exists and throws an
 * object-not-found exception if it does not, then asks the historic variable manager for the
 * variables by task id.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

public class GetHistoricVariablesForTaskCmd implements Command<List<HistoricVariableInstanceEntity>>, Serializable {

  private static final long serialVersionUID = 1L;

  protected Long taskId;

  public GetHistoricVariablesForTaskCmd(Long taskId) {
    if (taskId == null) {
      // Null is rejected eagerly, so a command never exists without a task id.
      throw new WFIllegalArgumentException("taskId or processInstanceId is required");
    }
    this.taskId = taskId;
  }

  @Override
  public List<HistoricVariableInstanceEntity> execute(CommandContext commandContext) {
    if (taskId != null) {
      return getHistoricVariablesForTask(commandContext);
    }
    return new ArrayList<>();
  }

  protected List<HistoricVariableInstanceEntity> getHistoricVariablesForTask(
      CommandContext commandContext) {
    // The existence check separates an unknown task, which throws, from a known task with no
    // variables, whose result comes back from the variable manager as it is.
    HistoricTaskInstanceEntity task =
        commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);

    if (task == null) {
      throw new WFObjectNotFoundException(
          "No historic task exists with the given id: " + taskId, HistoricTaskInstance.class);
    }

    return commandContext.getHistoricVariableInstanceEntityManager()
        .findHistoricVariableInstancesByTaskId(taskId);
  }

}
