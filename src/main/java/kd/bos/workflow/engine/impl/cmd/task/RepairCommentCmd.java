/*
 * Backfills the bizIdentifyKey of comments whose time falls inside a date window, copying it from
 * the user task the comment was made on. Matching comments are loaded first, their process
 * instance ids are resolved to process definition ids through historic process instances, and each
 * definition's model is read to find the comment's activity. A comment is updated only when it has
 * no key of its own and that activity is a user task that has one.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 补录意见的bizIdentifyKey
 */
public class RepairCommentCmd implements Command<Void> {

	private Date startDate;

	private Date endDate;

	public RepairCommentCmd(Date startDate, Date endDate) {
		// Copies of the dates are kept, so later changes to the caller's Date objects do not move
		// the window; a null date throws a NullPointerException here.
		this.startDate = (Date) startDate.clone();
		this.endDate = (Date) endDate.clone();
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Both bounds are strict, so comments stamped exactly at startDate or endDate are left
		// out.
		QFilter startFilter = new QFilter("time", ">", startDate);
		QFilter endFilter = new QFilter("time", "<", endDate);
		CommentEntityManager mgr = commandContext.getCommentEntityManager();
		Map<Long, Long> proInstIdsMapProdefId = null;
		List<CommentEntity> comments = mgr.findByQueryFilters(new QFilter[] { startFilter, endFilter });
		if (WfUtils.isNotEmptyForCollection(comments)) {
			proInstIdsMapProdefId = new HashMap<>(comments.size());
		} else {
			proInstIdsMapProdefId = new HashMap<>(1);
		}
		for (CommentEntity comment : comments) {
			// Every instance id first maps to 0L; an entry with no matching historic instance
			// keeps that 0L after the lookup below.
			proInstIdsMapProdefId.put(comment.getProcessInstanceId(), 0L);
		}
		QFilter filter = new QFilter("id", "in", proInstIdsMapProdefId.keySet());
		List<HistoricProcessInstanceEntity> proInsts = commandContext.getHistoricProcessInstanceEntityManager()
			.findByQueryFilters(new QFilter[] { filter }, "id,processDefinitionId", null);
		for (HistoricProcessInstanceEntity h : proInsts) {
			// Overwrites the placeholder with the real process definition id, reading only the id
			// and processDefinitionId columns.
			proInstIdsMapProdefId.put(h.getId(), h.getProcessDefinitionId());
		}
		for (CommentEntity comment : comments) {
			Long prodefId = proInstIdsMapProdefId.get(comment.getProcessInstanceId());
			if (WfUtils.isNotEmpty(prodefId)) {
				// The process model is fetched once per comment, even when several comments share
				// the same definition.
				kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(prodefId, null);
				FlowElement ele = process.getFlowElement(comment.getActivityId());
				if (ele instanceof UserTask) {
					String bizIdentifyKey = ((UserTask) ele).getBizIdentifyKey();
					// Keys that are already present are never overwritten, and each changed
					// comment is saved on its own.
					if (WfUtils.isEmpty(comment.getBizIdentifyKey()) && WfUtils.isNotEmpty(bizIdentifyKey)) {
						comment.setBizIdentifyKey(bizIdentifyKey);
						mgr.update(comment);
					}
				}
			}
		}
		return null;
	}

}
