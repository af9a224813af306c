/*
 * Builds an event-dispatch job for a named event from a JSON payload. It resolves the event, first
 * from the event cache and otherwise from the database. It then passes the event's id, the event
 * number, the JSON type marker and the payload to the event job manager.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取事件触发作业
 *
 */
public class GetEventTriggerCmd implements Command<EvtJobEntity>, Serializable {

	protected String json;
	protected String eventNumber;
	
	public GetEventTriggerCmd(){
	}
	
	public GetEventTriggerCmd(String eventNumber, String json){
		this.json = json;
		this.eventNumber = eventNumber;
	}
	
	@Override
	public EvtJobEntity execute(CommandContext commandContext) {
		
		//事件订阅不存在直接返回null
		Map<String, String> eventParams = existEvent(eventNumber);
		// No job is created, and null is returned, when the event cannot be resolved or the JSON
		// is empty.
		if(eventParams == null || WfUtils.isEmpty(json)) {
			return null;
		}
		EvtJobManager jobManager = commandContext.getEvtJobManager();
		
		Map<String,Object> params = new HashMap<>();
		params.put(EventConstants.EVENT_PARAMS_ID, eventParams.get("id"));
        params.put(EventConstants.EVENT_TYPE, EventConstants.EVENT_TYPE_JSON);
        params.put(EventConstants.EVENT_PARAMS_EVENTNUMBER, eventNumber);
        params.put(EventConstants.EVENT_PARAMS_JSON, json); //事件解析json
        

		return jobManager.createEventDispatchJob(params, null);
	}
	
	
	/**
	 * Resolves an event number to a map with id and type. A non-empty cached map is returned as
	 * is. An empty event number skips the cache but still runs the query. The query joins
	 * subscriptions with status '1' to events with status '1' on the workflow route. A found map
	 * is cached before it is returned; with no row the result is null and nothing is cached.
	 */
	protected Map<String, String> existEvent(String evtNumber) {
		
		Map<String, String> eventParams = null;
		if(StringUtils.isNotEmpty(evtNumber)) {
			//check缓存
			eventParams = EvtCacheHelper.getCacheEventMap(evtNumber);
			if(eventParams != null && eventParams.size() > 0) {
				return eventParams;
			}
		}
		String sql = "select top 1 b.ftype ftype, b.fid fid from t_evt_subscription a INNER JOIN t_evt_event b on a.FEVENT = b.fid where a.FSTATUS = '1' and a.feventnumber = ? AND b.FSTATUS = '1'";
		//查事件订阅
		try (DataSet ds = DB.queryDataSet("be.event", DBRoute.workflow, sql, new Object[] { evtNumber })) {
			Iterator<Row> iter = ds.iterator();
			// Each row replaces the map, so the last row would win; top 1 limits the query to a
			// single row.
			while (iter.hasNext()) {
				Row row = iter.next();
				eventParams = new HashMap<>();
				eventParams.put("id", row.getString("fid"));
				eventParams.put("type", row.getString("ftype"));
			}

		}
		if(eventParams != null && eventParams.size() > 0) {
			//存缓存
			EvtCacheHelper.addCacheEventMap(evtNumber, eventParams);
			return eventParams;
		}
		
		return null;
	}

}
