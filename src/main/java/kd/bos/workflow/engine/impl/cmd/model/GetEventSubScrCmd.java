/*
 * Reads an event subscription from T_WF_EVENTSUBSCR by event name and process definition id with
 * plain SQL on the workflow route. It maps that row into a SignalEventSubscriptionEntityImpl, or
 * returns null when there is no usable row.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntityImpl;

/**
 * 根据事件流转名称获取事件
 * 
 *
 */
public class GetEventSubScrCmd implements Command<EventSubscriptionEntity> {

	private Long procdefId;
	private String eventName;
	
	public GetEventSubScrCmd(Long procdefId, String eventName) {
		this.procdefId = procdefId;
		this.eventName = eventName;
	}

	@Override
	public EventSubscriptionEntity execute(CommandContext commandContext) {
		EventSubscriptionEntity result = null;
		String sql = "SELECT A.FID id, A.FEVENTTYPE eventType, A.FEVENTNAME eventName, "
				+ "A.FEXECUTIONID executionId, A.FPROCINSTID processInstanceId, "
				+ "A.FACTIVITYID activityId, A.FCONFIGURATION configuration, "
				+ "A.FPROCDEFID processDefinitionId, A.fversion version " + "FROM " + "T_WF_EVENTSUBSCR A "
				+ "WHERE A.FEVENTNAME = ? AND A.FPROCDEFID = ?";
		// Values are in placeholder order: the event name for FEVENTNAME first, then procdefId for
		// FPROCDEFID.
		Object[] params = { eventName, procdefId };
		// try-with-resources closes the DataSet even when mapping throws.
		try (DataSet ds = DB.queryDataSet("wf_eventsubscr.queryGridData", DBRoute.workflow, sql, params)) {
			for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				String eventType = row.getString("eventType");
				// 只支持这种事件类型
				if ("signal".equals(eventType)) {
					// Each setter reads the column alias given in the SELECT, for example
					// "processInstanceId" for FPROCINSTID.
					SignalEventSubscriptionEntityImpl entity = new SignalEventSubscriptionEntityImpl(); 
					entity.setEventType(eventType);
					entity.setId(row.getLong("id"));
					entity.setEventName(row.getString("eventName"));
					entity.setExecutionId(row.getLong("executionId"));
					entity.setProcessInstanceId(row.getLong("processInstanceId"));
					entity.setActivityId(row.getString("activityId"));
					entity.setConfiguration(row.getString("configuration"));
					entity.setProcessDefinitionId(row.getLong("processDefinitionId"));
					entity.setVersion(row.getString("version"));
					result = entity;
				}
				// Reached on the first row whatever its type. If the first row is not "signal",
				// result stays null even when later rows are "signal".
				break;
			}
		}
		return result;
	}
}
