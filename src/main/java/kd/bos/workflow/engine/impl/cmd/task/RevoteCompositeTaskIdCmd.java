/*
 * Regroups colleague (composite) identity links once the tasks in taskIds, and any given composite
 * task entities, stop acting as their head. Links that point at those tasks through
 * compositetaskid are loaded, and links owned by the removed tasks themselves are dropped. The
 * rest are grouped by old composite id plus user id, and one link per group is picked as the new
 * head. The head gets composite id 0 and is shown. The others point at it and are hidden, their
 * historic copies are updated the same way, and a to-do is created for each head.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class RevoteCompositeTaskIdCmd implements Command<Void> {

	private Collection<Long> taskIds;
	/**
	 * Optional; ids of these entities are excluded as well, so their links are not regrouped.
	 */
	private List<TaskEntity> compositeTaskEntities;

	public RevoteCompositeTaskIdCmd(Collection<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public RevoteCompositeTaskIdCmd(Collection<Long> taskIds, List<TaskEntity> compositeTaskEntities) {
		this.taskIds = taskIds;
		this.compositeTaskEntities = compositeTaskEntities;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Null or empty input ends the command without any query.
		if (taskIds == null || taskIds.isEmpty()) {
			return null;
		}
		QFilter filter = new QFilter("compositetaskid", "in", taskIds);
		List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
				.findByQueryFilters(new QFilter[] { filter });// 找出所有设置了同事任务id的任务
		if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
			List<IdentityLinkEntity> survives = new ArrayList<IdentityLinkEntity>();
			List<Long> compositeTaskIds = new ArrayList<>();
			if (compositeTaskEntities != null && compositeTaskEntities.size() > 0) {
				for (TaskEntity compositeTaskEntity: compositeTaskEntities) {
					compositeTaskIds.add(compositeTaskEntity.getId());
				}
			}
			for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {// 剔除合并的关联
				Long tId = identityLinkEntity.getTaskId();
				// A link owned by a task that is being removed or merged cannot head a new group,
				// so it is skipped.
				if (!taskIds.contains(tId) && !compositeTaskIds.contains(tId)) {
					survives.add(identityLinkEntity);
				}
			}
			if (survives != null && !survives.isEmpty()) {
				// 统计新的同事任务id
				Map<String, Long> newCompositeTaskIds = new HashMap<String, Long>();
				for (IdentityLinkEntity identityLinkEntity : survives) {
					// First pass: a link with a parent task id claims its group's head; if several
					// do, the last one iterated wins because put overwrites.
					if (WfUtils.isNotEmpty(identityLinkEntity.getParenttaskid())) {
						// Group key is "compositeId.userId", for example composite 100 and user 7
						// give "100.7".
						String key = String.format("%s.%s", identityLinkEntity.getCompositeTaskId(),
								identityLinkEntity.getUserId());
						newCompositeTaskIds.put(key, identityLinkEntity.getTaskId());
					}
				}
				for (IdentityLinkEntity identityLinkEntity : survives) {// 更新同事任务id，生成待办
					String key = String.format("%s.%s", identityLinkEntity.getCompositeTaskId(),
							identityLinkEntity.getUserId());
					Long newCompositeTaskId = newCompositeTaskIds.get(key);
					// A group with no parent-task link takes its first link in iteration order as
					// the head.
					if (WfUtils.isEmpty(newCompositeTaskId)) {
						newCompositeTaskId = identityLinkEntity.getTaskId();
						newCompositeTaskIds.put(key, newCompositeTaskId);
					}

					Boolean isDisplay = identityLinkEntity.isDisplay();
					// Example: links A (task 11) and B (task 12, parent set) both in "100.7"; the
					// head is 12, so B gets composite 0 and is shown, while A gets composite 12
					// and is hidden.
					if (identityLinkEntity.getTaskId().equals(newCompositeTaskId)) {
						identityLinkEntity.setCompositeTaskId(0L);
						isDisplay = Boolean.TRUE;
					} else {
						identityLinkEntity.setCompositeTaskId(newCompositeTaskId);
						isDisplay = Boolean.FALSE;
					}
					identityLinkEntity.setDisplay(isDisplay);
					commandContext.getIdentityLinkEntityManager().update(identityLinkEntity);// 实例身份关联表记录
					// 更新历史
					HistoricIdentityLinkEntityManager hilkManager = commandContext
							.getHistoricIdentityLinkEntityManager();
					HistoricIdentityLinkEntity historicIdentityLinkEntity = hilkManager
							.findById(identityLinkEntity.getId());
					// The historic link shares the runtime link's id; when it is missing, only the
					// runtime row changes.
					if (historicIdentityLinkEntity != null) {
						historicIdentityLinkEntity.setCompositeTaskId(identityLinkEntity.getCompositeTaskId());
						historicIdentityLinkEntity.setDisplay(isDisplay);
						hilkManager.update(historicIdentityLinkEntity);
					}
				}
				// Runs after every link is updated, giving one to-do per group head.
				for (Entry<String, Long> entry : newCompositeTaskIds.entrySet()) {// 生成待办
					Long taskId = entry.getValue();
					commandContext.getMessageService().createToDo(taskId);
				}
			}
		}
		return null;
	}
}
