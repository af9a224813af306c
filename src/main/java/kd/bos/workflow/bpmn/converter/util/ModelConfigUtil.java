/*
 * Reads workflow node ("stencil") configuration from the wf_dynmodelconfig table and from XML
 * template resources, and turns rows into UserTask objects that carry listeners, a flow-records
 * formatter and a modifydate attribute. Stencil types and their parent/child relations are loaded
 * lazily from templates and extended domain models into static maps that every caller shares.
 * getConfigTask builds a listener list in layers: built-in config merged with its ancestors, then
 * mandatory app configs, then the best-matching app config. It caches through a caller-supplied
 * map and through WfCacheHelper modify-time markers. Other methods return UI, lifecycle, ISV and
 * formatter configs with their own fallback rules.
 */
package kd.bos.workflow.bpmn.converter.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeDefiner;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.domainmodel.define.Resource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.StencilElement;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.exception.WFException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ModelConfigUtil {
	/**
	 * Placeholder modifydate value given by getUserTask to a config built when no table row
	 * matched.
	 */
	public static final String NULL_VALUE = "NULL";
	private static final String MODIFYDATE = "modifydate";
	private static final String ID = "id";
	private static final String ISV = "isv";
	private static final String ISV_KINGDEE = "kingdee";
	private static final String STENCILTYPE = "stenciltype";
	private static final String APPID = "appid";
	private static final String CLOUDID = "cloudid";
	private static final String LIFECYCLECONFIG = "lifecycleconfig";
	private static final String MANDATORY = "mandatory";
	private static final String CUSTOMRUNTIMECONFIG = "customruntimeconfig";
	private static final String STENCIL_TYPE = "stencilType";
	/**
	 * Stencil id to StencilElement (parent id, name, offspring), filled once by
	 * initStencilRelationMap and walked by getLatestParentDynConfig to find inherited configs.
	 */
	private static Map<String, StencilElement> stencilRelMap = new HashMap<String, StencilElement>();

	/**
	 * Built-in stencil ids gathered from the four template files on first call of
	 * getBuiltInStencilTypes.
	 */
	private static Set<String> stencilTypes = new HashSet<String>();
	/**
	 * Keyed by extended model id; each value is the key set of that domain model's element types.
	 */
	private static Map<String, Set<String>> extendStencilTypesMap = new HashMap<String, Set<String>>();// 扩展模型节点类型缓存

	private static final String KEY_DYNMODELCONFIG = "dynModelConfig";

	private static Log log = LogFactory.getLog(ModelConfigUtil.class);
	private static final String WORKFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/AbstractWorkflowTemplate.xml";
	private static final String AUDITFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/WorkflowTemplate.xml";
	private static final String BIZFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/BizFlowTemplate.xml";
	private static final String EVENTFLOW_TEMPLATE_CONFIG_FILE = "/domainmodel/product/EventFlowTemplate.xml";

	/**
	 * Keeps the Id of every Style element that has both Id and style attributes, except ids ending
	 * in "Model", so an Id such as "XModel" is dropped while "X" is kept.
	 */
	private static Set<String> getStencilTypes(String templateFile) throws DocumentException {
	    Set<String> types = new HashSet<String>();
        SAXReader reader = getSAXReader();

		Document document = reader.read(ModelConfigUtil.class.getResource(templateFile));
		Element root = document.getRootElement();
		List qnstyles = root.selectNodes("/Styles/Style[@Id][@style]");
		if (qnstyles != null) {
			String id = null;
			for (Object node : qnstyles) {
				if (node instanceof Element) {
					Element style = (Element) node;
					id = style.attributeValue("Id");
					if (id != null && !id.endsWith("Model")) {
                        types.add(id);
                    }
				}
			}
		}

		return types;
	}

	/**
	 * 获取isv属性配置。
	 */
	public static Map<String, Object> getISVModelConfig(String isv,  String stencilType){
		// The cache holds one JSON object per ISV, keyed by stencil type; on a hit the entry for
		// this type is returned, or null if that type has no entry, without querying the table.
		String modelConfig = WfCacheHelper.getISVModelConfig(isv);

		if (WfUtils.isNotEmpty(modelConfig)){
			JSONObject config = JSON.parseObject(modelConfig);
			return (Map<String, Object>)config.getJSONObject(stencilType);
		}

		String selectFields = "stenciltype,customdefconfig";
		QFilter[] filters = new QFilter[]{new QFilter(ISV, "=", isv)};
		DynamicObjectCollection configCollection = QueryServiceHelper.query("wf_dynmodelconfig", selectFields,
				filters);
		if (configCollection != null && !configCollection.isEmpty()){
			JSONObject json = null;
			JSONObject isvConfigs = new JSONObject();
			for (DynamicObject customConfig : configCollection){
				modelConfig = customConfig.getString("customdefconfig");
				// Rows with an empty customdefconfig are left out of the cached object, so their
				// type later resolves to null.
				if (WfUtils.isEmpty(modelConfig)){
					continue;
				}
				json = JSON.parseObject(modelConfig);
				isvConfigs.put(customConfig.getString(STENCILTYPE), json);
			}

			// Caches the whole per-ISV object, so later calls for other stencil types skip the
			// query; when no rows exist nothing is cached and every call queries again.
			WfCacheHelper.putISVModelConfig(isv, JSON.toJSONString(isvConfigs));
			return (Map<String, Object>)isvConfigs.getJSONObject(stencilType);
		}
		return null;
	}

	/**
	 * 获取监听器配置。
	 * @param isTaskListener true:任务类型监听；false:节点类型监听。
	 * @param configCache 配置缓存。
	 */
	public static List<ActivitiListener> getListenersConfig(String entityNumber, String stencilType, boolean isTaskListener, Map<String, Map<String, UserTask>> configCache){
		// getConfigTask fills the list with built-in and mandatory listeners; the returned task is
		// the app-level config when one applies, and its listeners are appended last, so earlier
		// layers win on duplicates.
		List<ActivitiListener> listeners = new ArrayList<ActivitiListener>();
		UserTask configTask = getConfigTask(entityNumber, stencilType, isTaskListener, configCache, listeners);

		if (configTask != null){
			// The copy matters because addUniqueListeners removes matching entries from its second
			// argument, which would otherwise strip listeners from the cached UserTask.
			addUniqueListeners(listeners, new ArrayList<ActivitiListener>(isTaskListener ? configTask.getTaskListeners() : configTask.getExecutionListeners()));
		}

		return listeners;
	}

	/**
	 * A null entity number stops getConfigTask after the built-in layer, so only the built-in
	 * config (or its nearest configured ancestor) supplies the formatter; the listener list is
	 * thrown away.
	 */
	public static String getFormatRecordsPlugin(String stencilType, Map<String, Map<String, UserTask>> configCache){
		UserTask configTask = getConfigTask(null, stencilType, false, configCache, new ArrayList<ActivitiListener>());
		if (configTask != null){
			return configTask.getFlowRecordsFormatter();
		}
		return null;
	}

	/**
	 * Side effect: appends built-in and mandatory listeners to listeners. Returns the built-in
	 * config when entityNumber is null or its app is unknown, otherwise the app-level config,
	 * which replaces the built-in one even when it has no listeners.
	 */
	private static UserTask getConfigTask(String entityNumber, String stencilType, boolean isTaskListener, Map<String, Map<String, UserTask>> configCache, List<ActivitiListener> listeners){
		UserTask configTask = null;

		// 先取内置配置监听器配置。
		String builtInKey = getBuiltInDynConfigKey();
		// The built-in map is loaded once per configCache and stored under builtInKey, so callers
		// that share a cache map share the load.
		Map<String, UserTask> dynConfig = configCache.get(builtInKey);
		if (dynConfig == null){
			dynConfig = getBuiltInDynModelConfig();
			configCache.put(builtInKey, dynConfig);
			log.debug("@-$-@：首次获取内置配置！");
		}

		configTask = dynConfig.get(stencilType);
		if (configTask == null){
			// Falls back to the nearest ancestor's config and stores it under this type, so the
			// next lookup for the type hits directly.
			configTask = getDynModelConfig(dynConfig, stencilType);

			if (configTask != null){
				dynConfig.put(stencilType, configTask);
				log.debug("@-$-@：获取内置 " + stencilType + " 配置！");
			} else {
				log.debug(String.format("@-$-@：%s 节点没有默认监听！", stencilType));
			}
		}

		if (configTask != null){
			// Plain addAll with no de-duplication; both public callers pass an empty list here.
			listeners.addAll(isTaskListener ? configTask.getTaskListeners() : configTask.getExecutionListeners());
		}

		if (entityNumber == null){
			return configTask;
		}

		// 再取自定义配置监听器配置。
		String appId = WfCacheHelper.getAppIdByEntityNumber(entityNumber);
		String configKey = getAppDynConfigKey(appId);

		if (appId == null){
			return configTask;
		}

		//1.加载所有的必选配置。
		String mandatoryKey = getMandatoryDynConfigKey(appId);
		Map<String, UserTask> mandatoryConfig = configCache.get(mandatoryKey);
		if (mandatoryConfig == null){
			mandatoryConfig = getMandatoryDynModelConfig(appId);
			configCache.put(mandatoryKey, mandatoryConfig);

			log.debug("@-$-@：加载必选配置并设置到缓存中。");
		}

		if (!mandatoryConfig.isEmpty()){
			// Mandatory keys have the form "type_id", so the "type_" prefix selects this type's
			// rows: for type "A", key "A_12" matches while "AB_3" does not.
			String typeKey = String.format("%s_", stencilType);
			for (Iterator<Map.Entry<String, UserTask>> iterator = mandatoryConfig.entrySet().iterator(); iterator.hasNext();){
				Map.Entry<String, UserTask> entry = iterator.next();
				String key = entry.getKey();
				UserTask config = entry.getValue();
				if (key.startsWith(typeKey) && config != null){
					addUniqueListeners(listeners, isTaskListener ? config.getTaskListeners() : config.getExecutionListeners());
				}
			}
		}

		//2.尝试使用缓存中的配置
		String updateTime = WfCacheHelper.getDynModelConfig(configKey, stencilType);

		if (updateTime == null){
			// With no marker the config is queried directly and its modifydate (or "NULL" for the
			// placeholder) becomes the marker; the result is not placed in configCache on this
			// path.
			configTask = getDynModelConfig(appId, stencilType);
			WfCacheHelper.putDynModelConfig(configKey, stencilType, configTask.getAttributeValue(MODIFYDATE));
		} else {
			dynConfig = configCache.get(configKey);
			if (dynConfig == null){
				log.debug(String.format("@-$-@：[实例缓存]首次获取 %s - %s 配置！", appId, stencilType));
				// First use of this cache map for the app: loads every row of the app at once and
				// picks this type from it, which can be null if the app has no row for the type.
				dynConfig = getDynModelConfig(appId);
				configCache.put(configKey, dynConfig);
				configTask = dynConfig.get(stencilType);
			} else {
				configTask = dynConfig.get(stencilType);
				// 当前实例缓存中的配置还是最新的，就使用缓存中的配置。
				if (configTask != null && updateTime.equals(configTask.getAttributeValue(MODIFYDATE))){
					log.debug(String.format("@-$-@： 从[实例缓存]中获取%s - %s 配置成功！", appId, stencilType));
				}
				else {
					// 缓存中的配置不是最新的，则查询最新配置。
					configTask = getDynModelConfig(appId, stencilType);
					dynConfig.put(stencilType, configTask);
					log.debug(String.format("@-$-@： %s - %s 配置最后修改时间发生了变化，重新缓存！", appId, stencilType));
				}
			}
		}
		return configTask;
	}

	/**
	 * 获取节点类型的配置，没有时按父子关系取最接近的父类配置。
	 * @param configMap 动态配置，键为节点类型。
	 * @param stencilType 节点类型。
	 * @return 节点自身或最接近的父类的配置。
	 */
	private static UserTask getDynModelConfig(Map<String, UserTask> configMap, String stencilType){
			// The relation map must be loaded before walking parents; the unsynchronized empty
			// check avoids entering the synchronized initializer on every call.
			UserTask task = configMap.get(stencilType);
		if (task != null){
			return task;
		}

		if (stencilRelMap.isEmpty()) {
            initStencilRelationMap();
        }

		task = getLatestParentDynConfig(configMap, stencilType);
		return task;
	}

	public static Set<String> getBuiltInStencilTypes(){
		// Returns the shared static set itself; any change a caller makes to it is seen by every
		// later caller.
		if (stencilTypes.isEmpty()){
			initBuiltInStencilTypes();
		}

		return stencilTypes;
	}

	/**
	 * Any failure on any template is rethrown as WFException; types already added from earlier
	 * templates stay in the set.
	 */
	private static synchronized void initBuiltInStencilTypes(){
		try {
			stencilTypes.addAll(getStencilTypes(WORKFLOW_TEMPLATE_CONFIG_FILE));
			stencilTypes.addAll(getStencilTypes(AUDITFLOW_TEMPLATE_CONFIG_FILE));
			stencilTypes.addAll(getStencilTypes(BIZFLOW_TEMPLATE_CONFIG_FILE));
			stencilTypes.addAll(getStencilTypes(EVENTFLOW_TEMPLATE_CONFIG_FILE));

		} catch (Exception e) {
			throw new WFException(ResManager.loadKDString("初始化内置节点类型失败。", "ModelConfigUtil_1", "bos-wf-engine"),
					e);
		}
	}

	public static Set<String> getExtendedStencilTypes(String modelId){
		if (extendStencilTypesMap.isEmpty()) {
            initExtendStencilTypesMap();
        }

		// Returns null for a model id that has no entry, including ids skipped during
		// initialization.
		return extendStencilTypesMap.get(modelId);
	}

	public static Set<String> getAllExtendedStencilTypes(){
		if (extendStencilTypesMap.isEmpty()) {
            initExtendStencilTypesMap();
        }

		// Returns a new set holding the union of every extended model's types, so callers can
		// change it without touching the cache.
		Set<String> types = new HashSet<String>();
		if (!extendStencilTypesMap.isEmpty()){
			for (Map.Entry<String, Set<String>> entry : extendStencilTypesMap.entrySet()){
				types.addAll(entry.getValue());
			}
		}

		return types;
	}

	private static synchronized void initExtendStencilTypesMap(){
		// When no extended model exists the map stays empty, so each later call runs this
		// initializer again.
		String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");

		if (extModel == null){
			log.debug("no extModel! init finish!");
			return;
		}

		DomainModelType domainModel = null;
		Map<String, ElementType> elements = null;
		// Extended model ids come as one semicolon-separated string; models that cannot be found
		// or have no element types are logged and skipped.
		String[] modelIds = extModel.split(";");
		for (String modelId : modelIds){
			domainModel = GraphCodecUtils.getDomainType(modelId);

			if (domainModel == null){
				log.debug(String.format("%s model can not found!", modelId));
				continue;
			}

			elements = domainModel.getElementTypes();
			if (elements != null && !elements.isEmpty()){
				extendStencilTypesMap.put(modelId, elements.keySet());
			} else {
				log.debug(String.format("%s model no elements!", modelId));
			}
		}
	}

	public static Map<String, UserTask> getBuiltInDynModelConfig(){
		// Loads rows that are built in and owned by the "kingdee" ISV, one UserTask per stencil
		// type, before merging inherited listeners.
		Map<String, UserTask> map = getDynModelConfig(new QFilter[]{
				new QFilter("builtin", "=", Boolean.TRUE),
				new QFilter(ISV, "=", ISV_KINGDEE)
		});

		if (stencilRelMap.isEmpty()) {
            initStencilRelationMap();
        }

		Map<String, UserTask> configMap = new ConcurrentHashMap<String, UserTask>();
		UserTask parent = null;
		UserTask task = null;
		String stencilType = null;
		for (Map.Entry<String, UserTask> entry : map.entrySet()){
			String key = entry.getKey();
			task = entry.getValue();
			stencilType = key;

			// Walking upward, each ancestor's listeners are placed before what was already
			// gathered, so the farthest ancestor comes first: grandparent [g], parent [p, g'] with
			// g' equal to g yields [g, p], and the type's own listeners are appended last.
			List<ActivitiListener> executionListeners = new ArrayList<>(16);
			List<ActivitiListener> taskListeners = new ArrayList<>(16);
			while ((parent = getLatestParentDynConfig(map, stencilType)) != null){
				List<ActivitiListener> tempExecutionListeners = new ArrayList<>(parent.getExecutionListeners());
				addUniqueListeners(tempExecutionListeners, executionListeners);
				executionListeners = tempExecutionListeners;

				List<ActivitiListener> tempTaskListeners = new ArrayList<>(parent.getTaskListeners());
				addUniqueListeners(tempTaskListeners, taskListeners);
				taskListeners = tempTaskListeners;

				// Continues from the ancestor that was found, so ancestors without a config row
				// are skipped rather than ending the walk.
				stencilType = parent.getType();
			}

			// addUniqueListeners drops the task's own listeners that match inherited ones before
			// the merged list replaces the task's list.
			addUniqueListeners(executionListeners, task.getExecutionListeners());
			task.setExecutionListeners(executionListeners);

			addUniqueListeners(taskListeners, task.getTaskListeners());
			task.setTaskListeners(taskListeners);

			configMap.put(key, task);
		}

		return configMap;
	}

	/**
	 * 根据父子关系，获取最接近的父类的动态配置。
	 * @param configMap 动态配置，键为节点类型。
	 * @param stencilType 节点类型。
	 * @return 父类的动态配置。
	 */
	private static UserTask getLatestParentDynConfig(Map<String, UserTask> configMap, String stencilType){
		UserTask task = null;
		String type = stencilType;

		StencilElement stencil = null;

		// Stops when a config is found, when the current type is not in the relation map, or when
		// its parent id is empty. Example: C has parent B, B has parent A, and only A has a
		// config; C yields B with no config, then B yields A, which is returned.
		while (task == null && (stencil = stencilRelMap.get(type)) != null && WfUtils.isNotEmpty(type = stencil.getParentId())){
			task = configMap.get(type);
		}

		return task;
	}

	public static Map<String, UserTask> getBuiltInDynModelConfig(String app){
		// Unlike the no-argument overload, this one applies no ISV filter and merges no parent
		// listeners.
		return getDynModelConfig(new QFilter[]{new QFilter(APPID, "=", app),
				                                new QFilter("builtin", "=", "1")});
	}



	private static Map<String, UserTask> getDynModelConfig(QFilter[] filters){
		// Rows with an empty runtime config are skipped; a later row of the same stencil type
		// overwrites an earlier one.
		String selectFields = "stenciltype,customruntimeconfig,"+MODIFYDATE;
		DynamicObjectCollection collection = QueryServiceHelper.query("wf_dynmodelconfig", selectFields,
				filters);

		// The result is a ConcurrentHashMap, which rejects null keys and values, so callers that
		// put into these maps must not pass null.
		Map<String, UserTask> map = new ConcurrentHashMap<String, UserTask>();

		if (collection == null || collection.isEmpty()) {
            return map;
        }

		String stencilType = null;
		String runtimeConfig = null;

		for (DynamicObject dynObj : collection) {
			stencilType = dynObj.getString(STENCILTYPE);
			runtimeConfig = dynObj.getString(CUSTOMRUNTIMECONFIG);
			if (!WfUtils.isNotEmpty(runtimeConfig)) {
				log.debug(String.format("%s 的自定义运行时配置为空！", stencilType));
				continue;
			}

			map.put(stencilType, createDynConfigByDynObj(stencilType, dynObj));
		}
		return map;
	}

	/**
	 * Builds the placeholder used when no row matched: no listeners and a modifydate of "NULL",
	 * which still gives getConfigTask a marker to store.
	 */
	private static UserTask getUserTask(String stencilType) {
		UserTask task = new UserTask();
		task.setType(stencilType);

		ExtensionAttribute date = new ExtensionAttribute();
		date.setName(MODIFYDATE);
		date.setValue(NULL_VALUE);
		task.addAttribute(date);
		return task;
	}

	private static UserTask createDynConfigByDynObj(String stencilType, DynamicObject dynObj) {
		if (dynObj == null) {
			return getUserTask(stencilType);
		}
		UserTask task = new UserTask();
		task.setType(stencilType);

		ExtensionAttribute date = new ExtensionAttribute();
		date.setName(MODIFYDATE);
		// The timestamp becomes a java.util.Date string, the form later compared with the
		// WfCacheHelper marker; with no timestamp the modifydate attribute is left off entirely.
		Timestamp time = (Timestamp) dynObj.get(MODIFYDATE);
		if (time != null) {
			date.setValue(new Date(time.getTime()).toString());
			task.addAttribute(date);
		}
		String runConfig = dynObj.getString(CUSTOMRUNTIMECONFIG);

		if (WfUtils.isNotEmpty(runConfig)) {
			JSONObject config = SerializationUtils.fromJsonString(runConfig, JSONObject.class);
			parseListeners(task, config);
		}
		return task;
	}

	private static void parseListeners(UserTask task, JSONObject config){
		// Listeners are read from the "properties" object of the runtime config and appended to
		// any already on the task; the formatter is always overwritten, possibly with null.
		JSONObject properties = config.getJSONObject("properties");
		JSONArray executionListeners = properties.getJSONArray("executionListeners");
		if (executionListeners != null && !executionListeners.isEmpty()){
			task.getExecutionListeners().addAll(getListenersFromJSON(executionListeners));
		}

		JSONArray taskListeners = properties.getJSONArray("taskListeners");
		if (taskListeners != null && !taskListeners.isEmpty()){
			task.getTaskListeners().addAll(getListenersFromJSON(taskListeners));
		}

		task.setFlowRecordsFormatter(properties.getString("flowRecordsFormatter"));
	}

	/**
	 * Order is kept from the JSON array; each element supplies event, implementationtype and
	 * implementation.
	 */
	private static List<ActivitiListener> getListenersFromJSON(JSONArray listeners){
		int size = listeners.size();
		List<ActivitiListener> activitiListeners = new ArrayList<>(size);
		JSONObject json = null;
		ActivitiListener listener = null;
		for (int i = 0; i < size; i++){
			json = listeners.getJSONObject(i);

			listener = new ActivitiListener();
			listener.setEvent(json.getString("event"));
			listener.setImplementationType(json.getString("implementationtype"));
			listener.setImplementation(json.getString("implementation"));

			String ud = json.getString("userDefinied");
			// userDefinied is set only for a case-insensitive "true"; any other value leaves the
			// listener's default.
			if (WfUtils.isNotEmpty(ud) && "true".equalsIgnoreCase(ud)){
				listener.setUserDefinied(Boolean.TRUE);
			}
			activitiListeners.add(listener);
		}
		return activitiListeners;
	}

	public static Map<String, UserTask> getDynModelConfig(String appId) {
		// Returns every row of the app whatever its mandatory flag or ISV, keyed by stencil type.
		QFilter[] filters = new QFilter[] { new QFilter(APPID, "=", appId) };
		return getDynModelConfig(filters);
	}

	/**
	 * 根据节点类型，查询最匹配的配置，不按继承关系。
	 * @param appId 单据应用id。
	 * @param stencilType 如ApproveMessage。
	 * @return 最匹配的节点类型配置。
	 */
	private static UserTask getDynModelConfig(String appId, String stencilType) {
		// The query keeps non-mandatory rows of this stencil type whose appid is "*" or the app's
		// number, or whose cloudid contains the app's cloud id.
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		String isv = ISVService.getISVInfo().getId();

		String cloudId = appInfo.getCloudId();
		String appNumber = appInfo.getNumber();

		QFilter[] filters = new QFilter[]{new QFilter(STENCILTYPE, "=", stencilType),
				                          new QFilter(APPID, "in", new String[] {"*", appNumber}).
				                          or(new QFilter(CLOUDID, "like", String.format("%%%s%%", cloudId))),
				                          new QFilter(MANDATORY, "=", Boolean.FALSE)};
		String selectFields = "appid,cloudid,stenciltype,customruntimeconfig,modifydate,isv";


		DynamicObject config = null;

		DynamicObject optimalConfig = null;
		DynamicObject sameAppConfig = null;
		DynamicObject sameCloudConfig = null;
		DynamicObject currencyConfig = null;
		DynamicObject cfg = null;

		DynamicObjectCollection configs = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, filters, "id asc");

		if (configs != null && !configs.isEmpty()){
			// Rows come in ascending id order, and each tier keeps the last row it sees, so within
			// one tier the highest id wins.
			for (Iterator<DynamicObject> iterator = configs.iterator(); iterator.hasNext();){
				cfg = iterator.next();

				String number = cfg.getString(APPID);
				String cid = cfg.getString(CLOUDID);

				// Tiers from best to worst: same app and cloud, same app, same cloud, then any
				// other row owned by the current ISV, such as an appid "*" row. Example: row 1
				// with appid "*" and the current ISV, row 2 with the app's number but another
				// cloud; row 2 is chosen as a same-app match.
				if (appNumber.equals(number) && cid.contains(cloudId)){
					optimalConfig = cfg;
					continue;
				} else if (appNumber.equals(number)){
					sameAppConfig = cfg;
					continue;
				}else if (cid.contains(cloudId)){
					sameCloudConfig = cfg;
					continue;
				} else if (isv != null && isv.equals(cfg.getString(ISV))){
					currencyConfig = cfg;
				}
			}
		}

		if (optimalConfig != null){
			config = optimalConfig;
		} else {
			if (sameAppConfig != null) {
                config = sameAppConfig;
            } else {
				if (sameCloudConfig != null) {
                    config = sameCloudConfig;
                } else {
					config = currencyConfig;
				}
			}
		}

		// With no match config is null and the "NULL" placeholder is returned, so this method
		// never returns null.
		return createDynConfigByDynObj(stencilType, config);
	}

	public static Map<String, JSONObject> getStencilsUiConfig(){
		Map<String, JSONObject> uiConfigs = new HashMap<>();

		String selectFields = "stenciltype,customuiconfig";
		// Queries every row with no filter; a later row of the same stencil type replaces an
		// earlier one in the result.
		DynamicObjectCollection configs = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, null);
		String uiConfig = null;
		JSONObject config = null;
		for (DynamicObject dynamicObject : configs){
			uiConfig = dynamicObject.getString("customuiconfig");
			if (!WfUtils.isNotEmpty(uiConfig)){
				continue;
			}

			config = JSON.parseObject(uiConfig);

			uiConfigs.put(dynamicObject.getString(STENCILTYPE), config);
		}

		return uiConfigs;
	}

	public static JSONObject getStencilsLifecycleConfig(String stencilType, String entityId){
		// Only rows owned by the "kingdee" ISV are considered for lifecycle config.
		QFilter[] filters = new QFilter[]{new QFilter(STENCILTYPE, "=", stencilType),
				                          new QFilter(ISV, "=", ISV_KINGDEE)};

		String selectFields = String.format("%s,%s,%s", APPID, CLOUDID, LIFECYCLECONFIG);
		DynamicObjectCollection configs = QueryServiceHelper.query("wf_dynmodelconfig", selectFields, filters);

		if (configs == null || configs.isEmpty()){
			return null;
		}

		// Returns null when there are no rows or when the entity's app is unknown to the metadata
		// cache.
		String appId = MetadataDao.getAppIdByFormId(entityId);

		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		if (appInfo == null){
			return null;
		}

		String number = null;
		String cid = null;
		String lifecycleConfig = null;

		String configAppId = null;
		String appLifecycleConfig = null;
		String wfsLifecycleConfig = null;
		String cloudLifecycleConfig = null;

		String cloudId = appInfo.getCloudId();
		String appNumber = appInfo.getNumber();

		for (DynamicObject config : configs){
			number = config.getString(APPID);
			cid = config.getString(CLOUDID);

			lifecycleConfig = config.getString(LIFECYCLECONFIG);

			// A row is checked against all three tiers separately, so one row can fill more than
			// one of them.
			if (WfConstanst.WFS_CLOUD_ID.equals(cid)){
				wfsLifecycleConfig = lifecycleConfig;
			}

			if (cid.contains(cloudId) && WfUtils.isEmpty(number)){
				cloudLifecycleConfig = lifecycleConfig;
			}

			// The app tier needs both a cloud-id match and an exact app-number match; configAppId
			// is set only here.
			if (cid.contains(cloudId) && WfUtils.isNotEmpty(appNumber) && appNumber.equals(number)){
				configAppId = number;
				appLifecycleConfig = lifecycleConfig;
			}
		}
		// Fallback order: app row, then a cloud row with an empty appid, then the WFS cloud row;
		// an empty app value falls through just like a missing one.
		if (WfUtils.isEmpty(appLifecycleConfig)){
			appLifecycleConfig = cloudLifecycleConfig;
		}

		if (WfUtils.isEmpty(appLifecycleConfig)){
			appLifecycleConfig = wfsLifecycleConfig;
		}

		if(WfUtils.isNotEmpty(appLifecycleConfig)){
			JSONObject config = JSON.parseObject(appLifecycleConfig);
			// "appId" holds the matched app number, or null when the config came from a fallback
			// tier.
			config.put("appId", configAppId);
			return config;
		} else {
			return null;
		}
	}

	/**
	 * Parses three of the templates, each in its own try, so a failure in one is logged and the
	 * others still load; the event-flow template is not read here.
	 */
	private static void initWorkflowStencilRelation(Map<String, StencilElement> stencilMap) {
		// 初始化工作流
		try {
			getStencilRelationFromURL(ModelConfigUtil.class.getResource(WORKFLOW_TEMPLATE_CONFIG_FILE), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", WORKFLOW_TEMPLATE_CONFIG_FILE, WfUtils.getExceptionStacktrace(e)));
		}

		try {
			getStencilRelationFromURL(ModelConfigUtil.class.getResource(AUDITFLOW_TEMPLATE_CONFIG_FILE), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", AUDITFLOW_TEMPLATE_CONFIG_FILE, WfUtils.getExceptionStacktrace(e)));
		}

		try {
			getStencilRelationFromURL(ModelConfigUtil.class.getResource(BIZFLOW_TEMPLATE_CONFIG_FILE), stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", BIZFLOW_TEMPLATE_CONFIG_FILE, WfUtils.getExceptionStacktrace(e)));
		}
	}

	public static String getInheritStencilType(String stencilId){
		// Called every time; the synchronized initializer rechecks emptiness, so it loads only
		// once.
		initStencilRelationMap();

		StencilElement stencil = stencilRelMap.get(stencilId);
		if (stencil != null) {
            return stencil.getParentId();
        }
		return null;
	}

	/**
	 * Offspring holds every named descendant, since updateParentStencilOffspring adds each stencil
	 * to all its named ancestors; returns null for an unknown id.
	 */
	public static List<StencilElement> getAllInheritedStencil(String stencilId, boolean includeSelf){
		initStencilRelationMap();

		StencilElement stencil = stencilRelMap.get(stencilId);
		if (stencil != null){
			List<StencilElement> stencils = new ArrayList<StencilElement>();
			if (includeSelf){
				stencils.add(stencil);
			}
			stencils.addAll(stencil.getOffspring());
			return stencils;
		}
		return null;
	}

	private static synchronized void initStencilRelationMap(){
		if (stencilRelMap.isEmpty()) {
			// Built-in templates load before extended models; a named style read later replaces an
			// entry with the same id.
			initWorkflowStencilRelation(stencilRelMap);

			String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
			if (extModel != null){
				String[] modelIds = extModel.split(";");
				for (String modelId : modelIds){
					getModelStencilRelation(modelId, stencilRelMap);
				}
			}
		}
	}

	/**
	 * Reads the .model file of the given type with the DCXML serializer, then parses each element
	 * resource file in the same directory. The return value holds only relations from this model's
	 * resources; stencilMap is filled as a side effect.
	 */
	private static Map<String, StencilElement> getModelStencilRelation(String modelType, Map<String, StencilElement> stencilMap) {
		Map<String, StencilElement> rel = new HashMap<String, StencilElement>();
		if(WfUtils.isEmpty(modelType)){
			return rel;
		}

		List<IDataEntityType> dts = new ArrayList<IDataEntityType>();
		dts.add(OrmUtils.getDataEntityType(DomainModelTypeDefiner.class));
		dts.add(OrmUtils.getDataEntityType(Resource.class));
		DcxmlSerializer ser = new DcxmlSerializer(new ListDcxmlBinder(false, dts));
		URL url = DomainModelTypeDefiner.class.getResource("/domainmodel/product/" + modelType + ".model");
		if (url == null) {
            return rel;
        }
		DomainModelTypeDefiner md = (DomainModelTypeDefiner) ser.deserialize(url, null);
		String modelPath = url.getProtocol() + ":" + url.getPath();
		// Cuts the path after its last slash to get the folder, e.g. "file:/a/M.model" gives
		// "file:/a/", to which each resource file name is added.
		modelPath = modelPath.substring(0, modelPath.lastIndexOf('/') + 1);
		String path = null;

		for (Resource res : md.getElementResources()) {
			path = modelPath + res.getFileName();
			rel.putAll(getStencilRelationFromResourceXML(path, stencilMap));
		}
		return rel;
	}

	/**
	 * Errors are logged and an empty map is returned, so one bad resource does not stop the
	 * others.
	 */
	private static Map<String, StencilElement> getStencilRelationFromResourceXML(String tplResPath, Map<String, StencilElement> stencilMap) {
		Map<String, StencilElement> rel = new HashMap<String, StencilElement>();
		try {
			URL url = new URL(tplResPath);
			rel = getStencilRelationFromURL(url, stencilMap);
		} catch (Exception e) {
			log.error(String.format("解析%s出错：%s", tplResPath, WfUtils.getExceptionStacktrace(e)));
		}

		return rel;
	}

	/**
	 * The style attribute of each Style becomes the parent id; the return map holds only this
	 * document's styles, while stencilMap gathers all of them across calls.
	 */
	private static Map<String, StencilElement> getStencilRelationFromURL(URL url, Map<String, StencilElement> stencilMap) throws DocumentException {
		Map<String, StencilElement> rel = new HashMap<String, StencilElement>();

        SAXReader reader = getSAXReader();

		Document document = reader.read(url);
		Element root = document.getRootElement();
		List qnstyles = root.selectNodes("/Styles/Style[@Id][@style]");
		if (qnstyles != null) {
			Node node = null;
			Element style = null;
			String id = null;
			String parentId = null;
			StencilElement stencil = null;

			for (Object obj : qnstyles) {
				node = (Node) obj;
				if (node instanceof Element) {
					style = (Element) node;
					id = style.attributeValue("Id");
					parentId = style.attributeValue("style");

					stencil = new StencilElement(id, parentId);
					rel.put(id, stencil);
					node = style.selectSingleNode(".//Name");
					if (node != null) {
						stencil.setName(node.getText());
						stencilMap.put(stencil.getId(), stencil);

						// The parent is looked up at this moment, so offspring are linked only
						// when the parent was loaded earlier in this document or an earlier file.
						updateParentStencilOffspring(stencil, stencilMap.get(stencil.getParentId()), stencilMap);
					} else if (stencilMap.get(stencil.getId()) == null){
						stencilMap.put(stencil.getId(), stencil);
					}
				}
			}
		}
		return rel;
	}

	/**
	 * Climbs ancestors while each exists and has a name: with C under B under A, all named, C
	 * joins the offspring of both B and A.
	 */
	private static void updateParentStencilOffspring(StencilElement stencil, StencilElement parent, Map<String, StencilElement> stencilMap) {
		if (parent != null && parent.getName()!=null) {
			parent.getOffspring().add(stencil);
			updateParentStencilOffspring(stencil, stencilMap.get(parent.getParentId()), stencilMap);
		}
	}

	public static String getExtendNodeInheritStencilType(String stencilId){
		// Searches extended models in declared order and returns the first inherited type found.
		String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
		if (extModel != null){
			String[] modelIds = extModel.split(";");
			String type = null;
			for (String modelId : modelIds){
				type = getInheritStencilTypeByModelId(modelId, stencilId);
				if (type != null){
					return type;
				}
			}
		}
		return null;
	}

	private static String getInheritStencilTypeByModelId(String modelId, String stencilId){
		try {
			DomainModelType domainType = DomainModelTypeFactory.getDomainModelType(modelId, true);

			// Takes the name of the element's "stencilType" property; a KDException while loading
			// the model is logged and gives null.
			ElementType elementType = domainType.getElementType(stencilId);

			if (elementType == null){
				return null;
			}

			List<Property> properties = elementType.getProperties();
			for (Property property : properties){
				if (STENCIL_TYPE.equals(property.getPropertyName())){
					return property.getName().toString();
				}
			}
		} catch (KDException e) {
			log.error(String.format("getDomainModelType from %s error! %s", modelId, e.getMessage()));
		}
		return null;
	}

	/**
	 * Entries already in activitiListeners win: any entry of listeners matching one of them by
	 * event, implementation type and implementation, and any null entry, is removed from
	 * listeners, which is changed, before the rest is appended. Example: [a(start,class,X)] plus
	 * [b(start,class,X), c(end,class,Y)] gives [a, c]. When activitiListeners is empty nothing is
	 * removed, so nulls and repeats within listeners stay.
	 */
	public static void addUniqueListeners(List<ActivitiListener> activitiListeners, List<ActivitiListener> listeners){
		if (activitiListeners == null || listeners == null){
			return;
		}
		ActivitiListener listener = null;
		for (ActivitiListener activitiListener : activitiListeners){
			for (int i = listeners.size() - 1; i >= 0; i--){
				listener = listeners.get(i);
				if (listener == null
						|| (listener.getEvent().equals(activitiListener.getEvent())
								&& listener.getImplementationType().equals(activitiListener.getImplementationType())
								&& listener.getImplementation().equals(activitiListener.getImplementation()))) {
                    listeners.remove(i);
                }
			}
		}
		activitiListeners.addAll(listeners);
	}

	public static Map<String, Object> getISVModelPropertiesConfig(String stencilType){
		// Uses the current ISV and returns the "properties" sub-object of its config for this
		// type, or null.
		String isv = ISVService.getISVInfo().getId();
		Map<String, Object> isvConfig = getISVModelConfig(isv, stencilType);
		Map<String, Object> isvPropsConfig = null;
		if (isvConfig != null){
			isvPropsConfig = (Map<String, Object>)isvConfig.get("properties");
		}
		return isvPropsConfig;
	}

	private static SAXReader getSAXReader(){
		SAXReader reader = new SAXReader();
		try {
			// Disables DOCTYPE declarations and external entities; if the parser rejects a feature
			// the error is logged and the reader is still returned.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			log.error("XXE: " + WfUtils.getExceptionStacktrace(e));
		}
		return reader;
	}

	private static Map<String, UserTask> getMandatoryDynModelConfig(String appId){
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		String isv = ISVService.getISVInfo().getId();
		// Mandatory rows owned by "kingdee" or the current ISV and matching the app by "*", app
		// number or cloud id, in ascending id order.
		QFilter[] filters = new QFilter[]{
				new QFilter(MANDATORY, "=", Boolean.TRUE),
				new QFilter(ISV, "in", new String[] {ISV_KINGDEE, isv}),
				new QFilter(APPID, "in", new String[] {"*", appInfo.getNumber()}).
						or(new QFilter(CLOUDID, "like", String.format("%%%s%%", appInfo.getCloudId())))
		};

		// Insertion order is kept: all "kingdee" rows first, then the other ISV's rows.
		// getConfigTask adds them in this order through addUniqueListeners, so a "kingdee"
		// listener wins over a matching one from the other ISV.
		Map<String, UserTask> result = new LinkedHashMap<>();
		DynamicObjectCollection collection = QueryServiceHelper.query("wf_dynmodelconfig", "id,stenciltype,customruntimeconfig,modifydate,"+ISV, filters, "id asc");

		if (collection == null || collection.isEmpty()) {
			return result;
		}
		String stencilType = null;
		String runtimeConfig = null;
		String isvValue = null;

		List<DynamicObject> isvConfigs = new ArrayList<>(collection.size());
		for (DynamicObject config : collection){
			isvValue = config.getString(ISV);
			if (ISV_KINGDEE.equals(isvValue)) {
				runtimeConfig = config.getString(CUSTOMRUNTIMECONFIG);
				if (WfUtils.isNotEmpty(runtimeConfig)) {
					stencilType = config.getString(STENCILTYPE);
					// Keys are "type_id", e.g. type "T" with id 42 gives "T_42", so several
					// mandatory rows of one type can coexist.
					String typeKey = String.format("%s_%s", stencilType, config.get(ID));
					result.put(typeKey, createDynConfigByDynObj(stencilType, config));
				}
			} else {
				isvConfigs.add(config);
			}
		}

		for (DynamicObject config : isvConfigs){
			runtimeConfig = config.getString(CUSTOMRUNTIMECONFIG);
			if (WfUtils.isNotEmpty(runtimeConfig)) {
				stencilType = config.getString(STENCILTYPE);
				String typeKey = String.format("%s_%s", stencilType, config.get(ID));
				result.put(typeKey, createDynConfigByDynObj(stencilType, config));
			}
		}
		return result;
	}

	private static String getMandatoryDynConfigKey(String appId){
		return WfCacheHelper.getWholeKey(KEY_DYNMODELCONFIG, MANDATORY, appId);
	}

	public static String getBuiltInDynConfigKey(){
		// These keys all share the "dynModelConfig" prefix; the built-in and mandatory keys index
		// only the caller's configCache.
		return WfCacheHelper.getWholeKey(KEY_DYNMODELCONFIG, "builtIn");
	}

	public static String getEntityNumberKey(String entityNumber){
		return WfCacheHelper.getWholeKey(KEY_DYNMODELCONFIG, entityNumber);
	}

	public static String getAppDynConfigKey(String appId){
		// Used both as a configCache key and as the WfCacheHelper namespace for modify-time
		// markers.
		return WfCacheHelper.getWholeKey(KEY_DYNMODELCONFIG, appId);
	}

	public static String getModelConfigFormatter(String configType, String formatterKey){
		// Only non-empty formatter values are cached, so a missing value triggers a new query on
		// each call.
		String formmaterValue = WfCacheHelper.getModelConfigFormatter(configType, formatterKey);
		if(WfUtils.isNotEmpty(formmaterValue)){
			return formmaterValue;
		}
		QFilter qFilter = new QFilter(ModelConfigUtil.STENCILTYPE, "=", configType);
		String selectFields = "stenciltype,customruntimeconfig";

		// Takes one row matching the stencil type from any app or ISV, and reads the value under
		// formatterKey in its "properties" object.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("wf_dynmodelconfig", selectFields,
				new QFilter[]{qFilter});

		if (dynamicObject != null && dynamicObject.getString(CUSTOMRUNTIMECONFIG) != null) {
			JSONObject config = SerializationUtils.fromJsonString(dynamicObject.getString(CUSTOMRUNTIMECONFIG),
					JSONObject.class);
			JSONObject properties = config.getJSONObject("properties");

			formmaterValue = properties.getString(formatterKey);
			if(WfUtils.isEmpty(formmaterValue)){
				return null;
			}
			WfCacheHelper.putModelConfigFormatter(configType, formatterKey, formmaterValue);
		}
		else {
			return null;
		}

		return formmaterValue;
	}
}
