/*
 * Builds the startup configuration items of one process definition. It reads that definition's
 * config rows in ascending FID order and turns each row into a BpmStartupItem carrying the
 * entity's localized name. It then fills in condition display text and event names with two
 * batched lookups rather than one query per row. The row loop must run first, because it collects
 * the rule ids and event numbers that both lookups filter on.
 */
package kd.bos.workflow.engine.impl.bpm.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventConstants;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 获取流程定义的流程启动配置项
 *
 */
public class GetBpmStartupItemsCmd implements Command<List<BpmStartupItem>>{

	/**
	 * Process definition whose config rows are read; it is the only parameter bound into the SQL.
	 */
	private Long procDefId;
	
	public GetBpmStartupItemsCmd(Long procDefId) {
		this.procDefId = procDefId;
	}
	
	@Override
	public List<BpmStartupItem> execute(CommandContext commandContext) {
		List<BpmStartupItem> items = new ArrayList<BpmStartupItem>();
		// 通过SQL查询BPM流程启动配置项，按FID排序以保证顺序
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT FID, FCONDRULEID, FENTITYNUMBER, FOPERATION, FALLOWSTART, FBATCHNUMBER, FBATCHNUMNAME, FEVENTNUMBER, FSTARTTYPE");
		sb.append(" FROM T_WF_PROCESSCONFIG ");
		sb.append("WHERE FPROCDEFID = ? ORDER BY FID ASC;");
		// The current request's language picks which localized entity name is shown; an entity
		// with no name property gets an empty string.
		String lang = RequestContext.get().getLang().toString();
		Object[] params = new Object[]{procDefId};
		List<String> eventNumbers = new ArrayList<>();
		List<BpmStartupItem> eventItems = new ArrayList<>();
		List<Long> conditionRuleIds = new ArrayList<Long>();
		try (DataSet ds = DB.queryDataSet("wf.engine.findBpmStartupItemsByProcDefId", DBRoute.workflow, sb.toString(), params)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				Long processConfigId = row.getLong("FID");
				Long conditionId = row.getLong("FCONDRULEID");
				// Every row's rule id is collected, even when null, so condition text for all
				// items can be fetched with a single IN query below.
				conditionRuleIds.add(conditionId);
				String entityNumber = row.getString("FENTITYNUMBER");
				ILocaleString name = WfUtils.getEntityNameProperty(entityNumber, null);
				String entityName = (name != null ? name.get(lang) : "");
				boolean allowStart = row.getBoolean("FALLOWSTART");
				BpmStartupItem item = new BpmStartupItem(processConfigId, conditionId, entityName, entityNumber, "", allowStart);
				item.setOperation(row.getString("FOPERATION"));
				
				item.setBatchNumber(row.getString("FBATCHNUMBER"));
				item.setBatchNumName(row.getString("FBATCHNUMNAME"));
				String eventNumber = row.getString("FEVENTNUMBER");
				// Only rows with a non-empty event number enter eventItems, so the event-name
				// lookup later touches just those items.
				if (WfUtils.isNotEmpty(eventNumber)) {
					eventNumbers.add(eventNumber);
					item.setEventNumber(eventNumber);
					eventItems.add(item);
				}
				item.setStartType(row.getString("FSTARTTYPE"));
				
				items.add(item);
			}
		}
		// conditionRuleIds gets one entry per row, so it is non-empty whenever items is; an item
		// whose rule id has no matching rule ends with an empty condition text.
		if (WfUtils.isNotEmptyForCollection(items) && WfUtils.isNotEmptyForCollection(conditionRuleIds)) {
			// 设置条件文本，直接以关联条件规则ID查询
			Map<Long, ILocaleString> localeValueMap = new HashMap<Long, ILocaleString>(conditionRuleIds.size());
			QFilter[] showTextFilters = new QFilter[]{new QFilter("ID", QCP.in, conditionRuleIds)};
			List<ConditionalRuleEntity> ruleEntities = commandContext.getConditionRuleEntityManager().findByQueryFilters(showTextFilters, "id, showtext", null);
			for(ConditionalRuleEntity entity : ruleEntities) {
				localeValueMap.put(entity.getId(), entity.getShowtext());
			}
			
			for (BpmStartupItem item : items) {
				ILocaleString localeString = localeValueMap.get(item.getConditionId());
				String showTextValue = localeString != null ? localeString.toString() : "";
				item.setCondShowText(showTextValue);
			}
		}
		// Names are matched by event number; an item whose number matches no event record gets
		// null as its event name.
		if(!eventItems.isEmpty()) {
			QFilter[] filters = new QFilter[] {new QFilter("number",QCP.in,eventNumbers)};
			DynamicObjectCollection events = QueryServiceHelper.query(EventConstants.EVT_EVENT, "name,number", filters);
			Map<String ,String> eventMap = new HashMap<>(events.size());
			for(DynamicObject event : events) {
				eventMap.put(event.getString("number"), event.getString("name"));
			}
			for(BpmStartupItem item : eventItems) {
				item.setEventName(eventMap.get(item.getEventNumber()));
			}
		}
		return items;
	}
	

}
