/*
 * Looks up an event job by id, first in the active job table and then in the history table if that
 * load throws, and returns the EVENT_PARAMS_JSON entry of its stored handler configuration.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EventJobHandlerUtil {

	protected static Log log = LogFactory.getLog(EventJobHandlerUtil.class);
	
	/**
	 * Returns an empty string when neither table yields a record; a null id or a record without
	 * the entry also leads to an empty or null result.
	 */
	public static String getJsonEventSrcByJobId(Long srcJobId) {
		String json = "";
		
		DynamicObject obj = null;
		// 先跑定时任务表
		try {
			obj = BusinessDataServiceHelper.loadSingle(srcJobId, EventConstants.EVT_JOB);
		} catch (Exception e) {
			
			try {
				// 跑不到再跑历史表
				obj = BusinessDataServiceHelper.loadSingle(srcJobId, EventConstants.EVT_HIJOB);
			}catch(Exception e1) {
				// Both lookups failed; the miss is only logged and the method goes on to return
				// the empty default.
				log.info(String.format("没有查询到jobId：%s", srcJobId));
			}
			
		}
		
		if(obj != null) {
			// The handler configuration is stored as a JSON object whose EVENT_PARAMS_JSON entry
			// is expected to be a string.
			String cfg = obj.getString("jobhandlerconfiguration");
			final Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(cfg, Map.class);
			json = (String) payload.get(EventConstants.EVENT_PARAMS_JSON);			
		}
		
		return json;
	}
	
}
