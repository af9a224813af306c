/*
 * Returns a task's identity links together with extra links for its assignee and owner. Each
 * non-empty assignee or owner string is parsed as a long user id, its user name is looked up, and
 * a new identity link entity of type "assignee" or "owner" is added to the list taken from the
 * task.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.IdentityLink;

public class GetIdentityLinksForTaskCmd implements Command<List<IdentityLink>>, Serializable {

  private static final long serialVersionUID = 1L;
  protected Long taskId;

  public GetIdentityLinksForTaskCmd(Long taskId) {
    this.taskId = taskId;
  }

  @Override
  public List<IdentityLink> execute(CommandContext commandContext) {
    // The task is looked up by id, and its stored identity links form the starting list.
    TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);

    List<IdentityLink> identityLinks = (List<IdentityLink>) (List) task.getIdentityLinks();
    // 将处理人和所有者作为身份链接追加到任务的身份链接中
    Long userId = null;
    if (!WfUtils.isEmpty(task.getAssignee())) {
      IdentityLinkEntity identityLink =
          commandContext.getIdentityLinkEntityManager().create();
      // The assignee must be a decimal user id, for example "1001" becomes 1001L; any other text
      // makes parseLong throw NumberFormatException.
      userId = Long.parseLong(task.getAssignee());
      identityLink.setUserId(userId);
      identityLink.setUserName(WfUtils.findUserName(userId));
      identityLink.setType("assignee");
      identityLink.setTaskId(task.getId());
      identityLinks.add(identityLink);
    }

    // The owner gets its own link even when it equals the assignee, so one user can appear under
    // both types.
    if (!WfUtils.isEmpty(task.getOwner())) {
      IdentityLinkEntity identityLink =
          commandContext.getIdentityLinkEntityManager().create();
      userId = Long.parseLong(task.getOwner());
      identityLink.setUserId(userId);
      identityLink.setUserName(WfUtils.findUserName(userId));
      identityLink.setTaskId(task.getId());
      identityLink.setType("owner");
      identityLinks.add(identityLink);
    }

    return (List<IdentityLink>) (List) task.getIdentityLinks();
  }

}
