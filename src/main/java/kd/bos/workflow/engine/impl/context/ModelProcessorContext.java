/*
 * Holds per-context caches for model processing: parameter rows gathered per SQL text, the
 * activity ids whose participants are already handled, and a map from task activity id to
 * participant model ids. The participant map is read from the database once, on the first lookup,
 * and later lookups are answered from it.
 */
package kd.bos.workflow.engine.impl.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class ModelProcessorContext {

	private Log logger = LogFactory.getLog(getClass());
	private Map<String, List<Long>> actDataMap = null;
	private Set<String> processedParticipantActs = new HashSet<>();
	/**
	 * Keyed by SQL text; addSqlParams appends rows to the list for that text, and getSqlParamMap
	 * returns this same live map.
	 */
	private Map<String, List<Object[]>> sqlParamMap = new HashMap<>(16);

	public void addSqlParams(String sql, List<Object[]> params) {
		List<Object[]> sqlParams = this.sqlParamMap.get(sql);
		if (sqlParams == null) {
			sqlParams = new ArrayList<>();
			this.sqlParamMap.put(sql, sqlParams);
		}
		sqlParams.addAll(params);
	}

	public List<Long> getParticipantModelIdsByActId(Long modelId, Long schemeId, String activityId) {
		// The query runs only while the cache is null, so later calls answer from it whatever
		// model or scheme id they pass.
		if (actDataMap == null) {
			actDataMap = new HashMap<>(32);
			Object[] params = null;
			StringBuilder sql = new StringBuilder("SELECT FID,FTASKACTIVITYID FROM T_WF_PARTICIPANTMODEL WHERE  ");
			// A non-empty model id takes priority over the scheme id.
			if (WfUtils.isNotEmpty(modelId)) {
				sql.append("FMODELID = ? ");
				params = new Object[] { modelId };
			} else if (WfUtils.isNotEmpty(schemeId)) {
				sql.append("FSCHEMEID = ? ");
				params = new Object[] { schemeId };
			} else {
				this.logger.debug("modelId or schemeId is empty!");
				// The cache was created above, so after this return later calls skip the query and
				// return null.
				return null;
			}
			try (DataSet ds = DB.queryDataSet("wf.engine.queryParticipantModel", DBRoute.workflow,
					sql.toString(), params)) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Long id = row.getLong("FID");
					String actId = row.getString("FTASKACTIVITYID");
					List<Long> ids = this.actDataMap.get(actId);
					if (ids == null) {
						ids = new ArrayList<>();
						this.actDataMap.put(actId, ids);
					}
					ids.add(id);
				}
			}
		}
		return this.actDataMap.get(activityId);
	}

	public Map<String, List<Object[]>> getSqlParamMap() {
		return sqlParamMap;
	}

	public void addProcessedParticipantActId(String activityId) {
		this.processedParticipantActs.add(activityId);
	}

	public boolean isParticipantProcessed(String activityId) {
		return this.processedParticipantActs.contains(activityId);
	}
}
