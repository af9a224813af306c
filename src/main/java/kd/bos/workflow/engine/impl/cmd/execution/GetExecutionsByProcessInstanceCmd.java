/*
 * Returns the child executions of one process instance, looked up through the execution entity
 * manager of the current command context.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetExecutionsByProcessInstanceCmd implements Command<List<ExecutionEntity>>, Serializable {

  private static final long serialVersionUID = 1L;
  protected Long processInstanceId;

  public GetExecutionsByProcessInstanceCmd(Long id) {
    processInstanceId = id;
  }

  @Override
  public List<ExecutionEntity> execute(CommandContext commandContext) {
    // The id is passed through unchecked.
    return commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
    
  }

}
