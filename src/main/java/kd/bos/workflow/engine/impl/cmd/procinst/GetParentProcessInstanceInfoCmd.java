/*
 * Finds history process-instance records for a business key, optionally narrowed by entity number,
 * that are either top-level audit flows or audit flows started under a business flow. It first
 * keeps audit-flow instances that have no parent, or whose parent exists and is not an audit flow.
 * It then builds a condition for audit flows whose parent is a business flow for the same key. The
 * two conditions are OR-ed and queried with the caller's fields and ordering. When currentRecord
 * is set, unfinished instances are preferred, with a fallback to all matches.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.FindEntitiesByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class GetParentProcessInstanceInfoCmd implements Command<List<HistoricProcessInstanceEntity>> {
	private String businessKey;
	/**
	 * When empty, the entity-number condition is left out of both preliminary lookups.
	 */
	private String entityNubmer;
	private String selectedFields;
	private String orderBys;
	private boolean currentRecord;

	public GetParentProcessInstanceInfoCmd(String businessKey, String entityNubmer, String selectedFields,
			String orderBys, boolean currentRecord) {
		this.businessKey = businessKey;
		this.entityNubmer = entityNubmer;
		this.selectedFields = selectedFields;
		this.orderBys = orderBys;
		this.currentRecord = currentRecord;

	}

	@Override
	public List<HistoricProcessInstanceEntity> execute(CommandContext commandContext) {
		// 1.查询审核流程实例
		QFilter[] qFilters = null;
		if (WfUtils.isEmpty(entityNubmer)) {
			qFilters = new QFilter[] { new QFilter("businesskey", "=", businessKey),
					new QFilter("processtype", "=", ProcessType.AuditFlow.name()) };
		} else {
			qFilters = new QFilter[] { new QFilter("businesskey", "=", businessKey),
					new QFilter("ENTITYNUMBER", "=", entityNubmer),
					new QFilter("processtype", "=", ProcessType.AuditFlow.name()) };
		}
		List<HistoricProcessInstanceEntity> entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>(
				"wf_hiprocinst", qFilters, "id, superprocessinstanceid", null).execute(commandContext);
		if (null == entities || entities.isEmpty()) {
			// Returns null rather than an empty list when no audit-flow instance matches the key,
			// so callers must check for null.
			return null;
		}
		List<Long> ids = new ArrayList<>(entities.size());
		Long id = null, superProcessInstanceId = null;
		HistoricProcessInstanceEntity entityForParent = null;
		for (HistoricProcessInstanceEntity entity : entities) {
			if (null == entity) {
				continue;
			}
			id = entity.getId();
			if (WfUtils.isEmpty(id)) {
				continue;
			}
			superProcessInstanceId = entity.getSuperProcessInstanceId();
			if (WfUtils.isEmpty(superProcessInstanceId)) {
				ids.add(id);
				continue;
			}
			// One extra lookup runs per instance that has a parent, reading only its process type.
			entityForParent = new GetSingleEntityCmd<HistoricProcessInstanceEntity>(superProcessInstanceId,
					"wf_hiprocinst", "processtype").execute(commandContext);
			if (null == entityForParent) {
				continue;
			}
			// Audit flows nested under another audit flow are excluded.
			if (ProcessType.AuditFlow.name().equals(entityForParent.getProcessType())) {
				continue;
			}
			ids.add(id);
		}
		// 审核流程
		QFilter auditFlowQFilter = new QFilter("id", "in", ids);

		// 2.业务流程下挂的审核流程
		QFilter bizFlowQFilter = null;
		if (WfUtils.isEmpty(entityNubmer)) {
			qFilters = new QFilter[] { new QFilter("businesskey", "=", businessKey),
					new QFilter("processtype", "=", ProcessType.BizFlow.name()) };
		} else {
			qFilters = new QFilter[] { new QFilter("businesskey", "=", businessKey),
					new QFilter("ENTITYNUMBER", "=", entityNubmer),
					new QFilter("processtype", "=", ProcessType.BizFlow.name()) };
		}
		entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>("wf_hiprocinst", qFilters, "id", null)
				.execute(commandContext);
		if (null != entities && !entities.isEmpty()) {
			ids = new ArrayList<>(entities.size());
			for (HistoricProcessInstanceEntity entity : entities) {
				if (null == entity) {
					continue;
				}
				id = entity.getId();
				if (WfUtils.isEmpty(id)) {
					continue;
				}
				ids.add(id);
			}
			if (!ids.isEmpty()) {
				// This condition has no entity-number filter. It matches audit flows for the key
				// whose parent is one of the business flows found above.
				bizFlowQFilter = new QFilter("businesskey", "=", businessKey)
						.and(new QFilter("processtype", "=", ProcessType.AuditFlow.name()))
						.and(new QFilter("superprocessinstanceid", "in", ids));
			}
		}

		// 合并条件
		QFilter workFlowQFilterFix = null;
		if (null != bizFlowQFilter) {
			// OR-ing the conditions returns either kind of audit flow in one query.
			workFlowQFilterFix = bizFlowQFilter.or(auditFlowQFilter);
		} else {
			workFlowQFilterFix = auditFlowQFilter;
		}

		// 3.查询，仅查当前记录时只取未结束的实例
		if (currentRecord) {
			// An empty end time means the instance is still running.
			qFilters = new QFilter[] { workFlowQFilterFix, new QFilter("endTime", "is null", null) };
		} else {
			qFilters = new QFilter[] { workFlowQFilterFix };
		}
		entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>("wf_hiprocinst", qFilters, selectedFields,
				orderBys).execute(commandContext);
		// 没有未结束的实例时，查询全部
		if (currentRecord && (null == entities || entities.isEmpty())) {
			qFilters = new QFilter[] { workFlowQFilterFix };
			entities = new FindEntitiesByFiltersCmd<HistoricProcessInstanceEntity>("wf_hiprocinst", qFilters,
					selectedFields, orderBys).execute(commandContext);
		}
		return entities;
	}
}
