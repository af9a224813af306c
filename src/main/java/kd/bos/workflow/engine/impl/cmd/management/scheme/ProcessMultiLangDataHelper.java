/*
 * Builds per-language JSON maps of multi-language data, either for the scheme a process instance
 * uses or for a single resource. For an instance, the cached scheme id and that scheme's cached
 * map are tried first. On a miss, getMultiLangData reads the scheme and its parent scheme, loads
 * their resources' locale content, merges the two and caches the result under the scheme id. Each
 * locale value must parse to a JSON object with both "lang" and "data", and only its "data" object
 * is kept under the locale key.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * 多语言数据JSON格式：{"lang": "en_US", "data": {"0": "item_0", "3": "item_3"}}
 */
public class ProcessMultiLangDataHelper {
	/**
	 * Keys of the stored per-language JSON; both must be present for a locale value to count.
	 */
	private String DATA = "data";
	private String LANG = "lang";
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * 获取流程实例所引用方案的多语言数据
	 * @param processInstanceId 流程实例id
	 * @return KEY为语言，VALUE为该语言下的BPMN内容
	 */
	public JSONObject getConfigSchemeMultiLangData(Long processInstanceId) {
		// Failures from lookup or parsing are logged with their stack trace and become an empty
		// object instead of reaching the caller.
		try {
			Long schemeId = WfCacheHelper.getCachedSchemeId(processInstanceId);
			if(WfUtils.isNotEmpty(schemeId)) {
				String cache = WfCacheHelper.getSchemeMultiLangDatas(schemeId);
				if(WfUtils.isNotEmpty(cache)) {
					return JSON.parseObject(cache);
				}
			}
			return getMultiLangData(processInstanceId);
		} catch (Exception e) {
			log.error(String.format("获取流程 %s 的多语言数据出错，原因：%s", processInstanceId, WfUtils.getExceptionStacktrace(e)));
			return new JSONObject();
		}
	}

	private JSONObject getMultiLangData(Long processInstanceId) {
		// 查询流程实例所引用的方案及其父方案
		String sql = String.format(
				"SELECT FID, FPARENTSCHEME, FBPMNJSON FROM T_WF_DYNCONFSCHEME WHERE FID = (SELECT FSCHEMEID FROM %s WHERE FID = ?);",
				TableNameConstant.getHiProcInstTableName());
		Long schemeId = null;
		Long parentSchemeId = null;
		Long bpmnJsonId = null;
		// The scheme is found through the instance's history record; only the first row is read,
		// and no row leaves schemeId null.
		try (DataSet ds = DB.queryDataSet("wf.engine.querySchemeInfoByProcInstId", DBRoute.workflow, sql,
				new Object[]{processInstanceId})) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				schemeId = row.getLong("FID");
				bpmnJsonId = row.getLong("FBPMNJSON");
				parentSchemeId = row.getLong("FPARENTSCHEME");
			}
		}
		// No referenced scheme means nothing to merge, and nothing is cached.
		if(WfUtils.isEmpty(schemeId)) {
			return new JSONObject();
		}
		// Checked again because the first path may have had no cached scheme id for the instance.
		String cache = WfCacheHelper.getSchemeMultiLangDatas(schemeId);
		if(WfUtils.isNotEmpty(cache)) {
			return JSON.parseObject(cache);
		}
		// The scheme's own resource id goes first; the parent's is added only when a parent scheme
		// is set.
		List<Long> ids = new ArrayList<>();
		ids.add(bpmnJsonId);
		Long parentBpmnJsonId = null;
		if(WfUtils.isNotEmpty(parentSchemeId)) {
			sql = "SELECT FBPMNJSON FROM T_WF_DYNCONFSCHEME WHERE FID = ?;";
			try (DataSet ds = DB.queryDataSet("wf.engine.querySchemeJsonIdBySchemeId", DBRoute.workflow, sql,
					new Object[]{parentSchemeId})) {
				Iterator<Row> iter = ds.iterator();
				if (iter.hasNext()) {
					Row row = iter.next();
					parentBpmnJsonId = row.getLong("FBPMNJSON");
				}
			}
			ids.add(parentBpmnJsonId);
		}
		QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
		DynamicObject[] resources = BusinessDataServiceHelper.load("wf_resource",
				String.format("%s,%s", "id", "content"), filters);
		if(resources == null || resources.length == 0) {
			return new JSONObject();
		}
		ILocaleString multiData = null;
		ILocaleString parentMultiData = null;
		for(DynamicObject resource : resources) {
			Long resourceId = resource.getLong("id");
			if(resourceId.equals(bpmnJsonId)) {
				multiData = resource.getLocaleString("content");
			}else if(resourceId.equals(parentBpmnJsonId)) {
				parentMultiData = resource.getLocaleString("content");
			}
		}
		// Without the scheme's own content the result is empty, even if the parent has content.
		if(multiData == null) {
			return new JSONObject();
		}
		JSONObject result = null;
		if(parentMultiData == null) {
			result = getMultiDataJSON(multiData);
		}else {
			result = getMultiDataJSON(multiData, parentMultiData);
		}
		// Only a result built from content is cached; the earlier empty returns are not stored.
		WfCacheHelper.putSchemeMultiLangDatas(schemeId, JSON.toJSONString(result));
		return result;
	}

	/**
	 * 资源多语言数据获取
	 * @param resource 资源实体
	 * @return KEY为语言，VALUE为该语言下的数据
	 */
	public JSONObject getResourceMultiLangData(ResourceEntity resource) {
		if(resource == null || WfUtils.isEmpty(resource.getData())) {
			log.debug("resource is null or resource's data is empty!");
			return new JSONObject();
		}
		ILocaleString multiData = resource.getContent();
		if(WfUtils.isEmpty(multiData)) {
			log.debug("resource's content is null!");
			return new JSONObject();
		}
		return getMultiDataJSON(multiData);
	}

	private JSONObject getMultiDataJSON(ILocaleString data) {
		JSONObject ret = new JSONObject();
		JSONObject value = null;
		JSONObject jsonData = null;
		for (String key : data.keySet()) {
			if((value = getValidatedMultiJSON(data.get(key))) != null &&
					(jsonData = value.getJSONObject(DATA)) != null) {
				// 将每种语言的data合并为一个JSONObject
				ret.put(key, jsonData);
			}
		}
		return ret;
	}

	/**
	 * When the scheme has no languages, the parent's valid entries are used as they are. Otherwise
	 * only the scheme's languages are walked: a language the parent lacks keeps the scheme's data,
	 * one missing or invalid in the scheme takes the parent's, and one present in both is merged.
	 * Languages only the parent has are left out.
	 */
	private JSONObject getMultiDataJSON(ILocaleString data, ILocaleString parentData) {
		JSONObject ret = new JSONObject();
		Set<String> keys = data.keySet();
		JSONObject value = null;
		JSONObject parentValue = null;
		JSONObject jsonData = null;
		JSONObject parentJsonData = null;
		if(keys.isEmpty()) {
			for (String multiKey : parentData.keySet()) {
				parentJsonData = null;
				if((parentValue = getValidatedMultiJSON(parentData.get(multiKey))) != null) {
					parentJsonData = parentValue.getJSONObject(DATA);
				}
				if(parentJsonData != null) {
					ret.put(multiKey, parentJsonData);
				}
			}
		}else {
			for (String key : keys) {
				jsonData = null;
				parentJsonData = null;
				if((value = getValidatedMultiJSON(data.get(key))) != null) {
					jsonData = value.getJSONObject(DATA);
				}
				if((parentValue = getValidatedMultiJSON(parentData.get(key))) != null) {
					parentJsonData = parentValue.getJSONObject(DATA);
				}
				if(jsonData == null) {
					if(parentJsonData != null) {
						ret.put(key, parentJsonData);
					}
				}else if(parentJsonData != null){
					ret.put(key, getMergedJSONData(parentJsonData, jsonData));
				}else {
					ret.put(key, jsonData);
				}
			}
		}
		return ret;
	}

	/**
	 * Starts from the parent's entries and lets each non-null child value override. For parent
	 * {"0":"a","3":"b"} and child {"3":"c"} the result is {"0":"a","3":"c"}; a child key whose
	 * value is null keeps the parent's value.
	 */
	private JSONObject getMergedJSONData(JSONObject parentJsonData, JSONObject jsonData) {
		JSONObject ret = new JSONObject(parentJsonData);
		Set<String> keys = jsonData.keySet();
		String value = null;
		for (String key : keys) {
			value = jsonData.getString(key);
			if(value != null) {
				ret.put(key, value);
			}
		}
		return ret;
	}

	/**
	 * Returns the parsed object only for a non-empty string whose object has both "lang" and
	 * "data"; otherwise null, which callers treat as no data for that language.
	 */
	private JSONObject getValidatedMultiJSON(String json) {
		JSONObject datas;
		if(WfUtils.isNotEmpty(json)) {
			datas = JSON.parseObject(json);
			if(datas.containsKey(DATA) && datas.containsKey(LANG)) {
				return datas;
			}
		}
		return null;
	}
}
