/*
 * Counts how many top-level audit-flow or biz-flow process instances for one business key have at
 * least one comment record. It loads the matching historic instances, collects their ids, loads
 * the comments for those ids, and counts the distinct instance ids among the comments. If either
 * lookup comes back empty, the count is zero.
 */
package kd.bos.workflow.engine.impl.cmd;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class FindBillEnterProcessTimesCmd implements Command<Long> {

	private final String businessKey;
	
	public FindBillEnterProcessTimesCmd(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public Long execute(CommandContext commandContext) {

		long size = 0;
		// Only audit-flow and biz-flow instances are considered; the enum names are the stored
		// processtype values.
		QFilter filtertype = new QFilter("processtype","in", Lists.newArrayList(new String[]{ModelType.AuditFlow.name(),ModelType.BizFlow.name()}));
		QFilter filterbk = new QFilter("businesskey","=",businessKey);
		// Only instances whose super-process instance id is 0 are kept, which excludes instances
		// with a parent instance set.
		QFilter filterchild = new QFilter("superprocessinstanceid","=",0);
		
		List<HistoricProcessInstanceEntity> enters = 
				commandContext.getHistoricProcessInstanceEntityManager()
			.findByQueryFilters(new QFilter[]{filtertype,filterbk,filterchild});
		
		if(CollectionUtil.isEmpty(enters)) {
			return size;
		}
		
		List<Long> procinstIds = new ArrayList<>(enters.size());
		for(HistoricProcessInstanceEntity entity : enters) {
			procinstIds.add(entity.getId());
		}
		
		List<CommentEntity> comment = commandContext.getCommentEntityManager()
		.findByQueryFilters(new QFilter[]{new QFilter("processinstanceid","in",procinstIds)});
		
		if(CollectionUtil.isEmpty(comment)) {
			return size;
		}
		
		// A set removes repeats, so an instance with several comments counts once; comments on
		// instances 11, 11 and 12 give 2.
		Set<Long> reprocs = new HashSet<>(comment.size());
		for(CommentEntity entity : comment) {
			reprocs.add(entity.getProcessInstanceId());
		}
			
		return (long)reprocs.size();
	}
}
