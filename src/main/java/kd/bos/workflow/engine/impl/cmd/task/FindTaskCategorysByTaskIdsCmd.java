/*
 * Looks up the task categories of a batch of task ids in one call to the task entity manager and
 * returns the rows unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据任务id查询任务分类
 *
 */
public class FindTaskCategorysByTaskIdsCmd implements Command<DynamicObjectCollection>, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Passed through as given; handling of a null or empty array rests with the task entity manager.
   */
  protected Long[] taskIds; 
  
  public FindTaskCategorysByTaskIdsCmd(Long[] taskIds) {
    this.taskIds = taskIds;
  }

  @Override
  public DynamicObjectCollection execute(CommandContext commandContext) {
    return commandContext.getTaskEntityManager().findTaskCategorysByTaskIds(taskIds);
  }

}
