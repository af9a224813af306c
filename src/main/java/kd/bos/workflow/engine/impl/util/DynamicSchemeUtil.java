/*
 * Builds scheme numbers that do not clash with stored ones (default, synchronized and imported)
 * for dynamic configuration schemes of process definitions. It also lists process versions that
 * have non-default schemes and diffs two process JSON documents by their top-level shapes. Its
 * remaining methods refresh stored operation records and engine caches after a scheme or its model
 * changes. Every method is static and the constructor is private, so the class is used without
 * instances. Methods that take a CommandContext reach entity managers and the deployment cache
 * through it and must run inside an engine command. The SQL queries go straight to the workflow
 * database route.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.BpmnDeploymentHelper;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.scheme.model.NodeInfo;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;

public class DynamicSchemeUtil {

    public static final String UPDATED_BY_PARENT = "updated_by_parent";

	private DynamicSchemeUtil() {
	}

	private static Log log = LogFactory.getLog(DynamicSchemeUtil.class);

	/**
	 * 获取默认配置方案编码
	 * 
	 * @param key     模型编号
	 * @param version 模型版本
	 */
	public static String getDefaultSchemeNumber(String key, String version) {
		// Example: key "leave" and version "3" give "leave_3_scheme".
		return String.format("%s_%s_scheme", key, version);
	}

	/**
	 * 获取同步后的配置方案编码
	 * 
	 * @param commandContext 引擎上下文
	 */
	public static String getSynchronizeSchemeNumber(CommandContext commandContext,
			String oriNumber) {
		String number = null;
		// The pattern matches a number made of word characters that ends in "_sync" plus optional
		// digits. A number without it gets WfConstanst.SCHEME_SYNCHRONIZE_SUFFIX appended. A
		// number with it keeps "..._sync" and loses the trailing digits, so "a_sync2" becomes
		// "a_sync", suffixes do not stack, and getUniqueNumber picks a fresh counter.
		if (!oriNumber.matches("((^[\\w]+)_sync)\\d*$")) {
			number = String.format("%s%s", oriNumber, WfConstanst.SCHEME_SYNCHRONIZE_SUFFIX);
		} else {
			number = oriNumber.replaceFirst("((^[\\w]+)_sync)\\d*$", "$1");
		}
		return getUniqueNumber(commandContext, number);
	}

	/**
	 * 获取导入的配置方案编码
	 * 
	 * @param commandContext 引擎上下文
	 * @param oriNumber      原始编号
	 */
	public static String getImportedSchemeNumber(CommandContext commandContext, String oriNumber) {
		// An imported number is kept as given unless it is taken, in which case a numeric suffix
		// is appended.
		return getUniqueNumber(commandContext, oriNumber);
	}

	/**
	 * Counts schemes whose number starts with the candidate (a LIKE prefix match). With none, the
	 * candidate is returned unchanged. Otherwise the count is appended and raised until an exact
	 * lookup finds no scheme. Example: "a_sync" with three prefix matches tries "a_sync3", then
	 * "a_sync4" if "a_sync3" exists.
	 */
	private static String getUniqueNumber(CommandContext commandContext, String number) {
		String newNumber = null;
		DynamicConfigSchemeEntityManager schemeManager = commandContext.getDynamicConfigSchemeEntityManager();
		QFilter[] filters = { new QFilter("number", "like", number + "%") };
		long count = schemeManager.countByFilter("id", filters, true);
		if (count > 0) {
			newNumber = String.format("%s%s", number, count);
			while (isSchemeNumberExist(schemeManager, newNumber)) {
				newNumber = String.format("%s%s", number, ++count);
			}
		} else {
			newNumber = number;
		}
		return newNumber;
	}

	/**
	 * Uses an exact match on number, unlike the prefix count in getUniqueNumber.
	 */
	private static boolean isSchemeNumberExist(DynamicConfigSchemeEntityManager schemeManager, String number) {
		QFilter[] filters = { new QFilter("number", "=", number) };
		return schemeManager.countByFilter("id", filters, true) > 0;
	}

	/**
	 * 获取所有应用了自定义配置方案的流程
	 */
	public static List<ComboItem> getPreviousProcessItemsWithCustomScheme(String key) {
		// Joins the definitions of the given key to their schemes with FDEFAULT '0'. Grouping
		// leaves one row per definition even when it has several such schemes, and rows come
		// newest version first.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT P.FID ID, P.FVERSION VERSION FROM T_WF_PROCDEF P ");
		sql.append("INNER JOIN T_WF_DYNCONFSCHEME S ON P.FID = S.FPROCDEFID ");
		sql.append("WHERE P.FKEY = ? AND S.FDEFAULT = '0' ");
		sql.append("GROUP BY S.FPROCDEFID, P.FID, P.FVERSION ");
		sql.append("ORDER BY FVERSION DESC");
		List<ComboItem> items = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("wf.engine.getPreviousProcessItemsWithCustomScheme", DBRoute.workflow,
				sql.toString(), new Object[] { key })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				// Each item's label is the localized "%s 版本" text filled with the version, and its
				// value is the definition id.
				items.add(new ComboItem(new LocaleString(
						String.format(ResManager.loadKDString("%s 版本", "DynamicSchemeUtil_1", "bos-wf-engine"),
								row.getString("VERSION"))),
						row.getString("ID")));
			}
		}
		log.debug("getPreviousProcessItemsWithCustomScheme: " + items.size());
		return items;
	}

    public static ProcessDiffResult diffProcessNodes(String json, String otherJson) {
        // Returns null rather than an empty result when either string is empty, so callers must
        // check for null.
        if(WfUtils.isEmpty(json)||WfUtils.isEmpty(otherJson)){
            log.debug(String.format("流程Json为空，不做比较！Json: %s  OtherJson: %s",json,otherJson));
            return null;
        }
        JSONObject process = JSON.parseObject(json);
        JSONObject otherProcess = JSON.parseObject(otherJson);
        return diffChildshapes(process,otherProcess);
    }


    /**
     * Compares only the sets of itemId keys from the top-level childShapes. Ids found only in
     * otherCell count as added, and ids found only in cell count as removed. Shapes present in
     * both are not compared further, so a changed name or number is not reported. Example: {a,b}
     * against {b,c} gives added [c] and removed [a].
     */
    private static ProcessDiffResult  diffChildshapes(JSONObject cell,JSONObject otherCell) {
        Map<String,NodeInfo> nodeMap = getNodeMap(cell.getJSONArray("childShapes"));
        Map<String,NodeInfo> otherNodeMap = getNodeMap(otherCell.getJSONArray("childShapes"));
        Set<String> nodeIds = nodeMap.keySet();
        Set<String> otherNodeIds = otherNodeMap.keySet();
        ProcessDiffResult ret = new ProcessDiffResult();
        List<NodeInfo> addedNodes=new ArrayList<>();
        List<NodeInfo> removedNodes=new ArrayList<>();
        for(String id:Sets.difference(otherNodeIds,nodeIds)){
            addedNodes.add(otherNodeMap.get(id));
        }
        for(String id:Sets.difference(nodeIds,otherNodeIds)){
            removedNodes.add(nodeMap.get(id));
        }
        ret.setAddedNodes(addedNodes);
        ret.setRemovedNodes(removedNodes);
        return ret;
    }

    /**
     * Maps each shape's itemId to a NodeInfo built from the number and name in its properties.
     * Shapes whose stencil id is "SequenceFlow" are flagged as edges. Each shape needs both
     * properties and stencil objects, and a repeated itemId keeps the last shape.
     */
    private static Map<String, NodeInfo> getNodeMap(JSONArray childShapes){
        int size = childShapes.size();
        JSONObject shape = null;
        JSONObject properties = null;
        NodeInfo nodeInfo = null;
        JSONObject stencil = null;
        Map<String,NodeInfo> nodeMap = new HashMap<>(size);
        for(int i=0;i<size;i++){
            shape = childShapes.getJSONObject(i);
            properties = shape.getJSONObject("properties");
            nodeInfo = new NodeInfo(properties.getString("number"),properties.getString("name"));
            stencil = shape.getJSONObject("stencil");
            if("SequenceFlow".equals(stencil.getString("id"))){
                nodeInfo.setEdge(true);
            }
            nodeMap.put(properties.getString("itemId"),nodeInfo);
        }
        return nodeMap;
    }

	/**
	 * <pre>
	 * 处理操作缓存：
	 * 1、缓存流程定义添加实体操作缓存数据
	 * 2、获取被保存流程定义操作缓存数据
	 * 3、更新相关旧的重复的实体操作数据信息
	 * </pre>
	 */
	public static void disposeOperationCache(CommandContext commandContext, DynamicConfigSchemeEntity scheme,
			BpmnModel model) {
		// The scheme's isAcquiescence() value decides whether the definition's stored operation
		// records are cleared first.
		disposeOperationCache(commandContext, scheme.getProcDefId(), model, scheme.isAcquiescence());
	}

	/**
	 * <pre>
	 * 处理操作缓存：
	 * 1、缓存流程定义添加实体操作缓存数据
	 * 2、获取被保存流程定义操作缓存数据
	 * 3、更新相关旧的重复的实体操作数据信息
	 * </pre>
	 */
	public static void disposeOperationCache(CommandContext commandContext, Long procDefId, BpmnModel model,
			boolean clear) {
		// 处理流程定义缓存操作
		if (model != null) {
			log.debug(String.format("处理流程定义%s操作缓存！", procDefId));
			// 删除操作缓存
			QFilter[] filters = null;
			List<ProcessDefinitionInfoEntity> entities = null;
			List<ProcessOperation> deletedOperations = new ArrayList<>(16);
			ProcessDefinitionInfoEntityManager processDefinitionInfoManager = commandContext
					.getProcessDefinitionInfoEntityManager();
			// When clear is set, every stored record of the definition is deleted and remembered
			// as a ProcessOperation with no element. The cache update below then also covers
			// operations the new model may no longer contain.
			if (clear) {
				filters = new QFilter[] { new QFilter("processDefinitionId", "=", procDefId) };
				entities = processDefinitionInfoManager.findByQueryFilters(filters);
				if (!entities.isEmpty()) {
					for (ProcessDefinitionInfoEntity entity : entities) {
						deletedOperations.add(new ProcessOperation(null, entity.getOperation(), entity.getEntityNumber()));
						processDefinitionInfoManager.delete(entity);
					}
				}
			}

			// 遍历流程获取操作缓存数据，并添加到数据库中
			List<ProcessOperation> operations = new BpmnDeploymentHelper().getAllProcessOperations(model);
			if (!operations.isEmpty()) {
				List<String> exisOps = processDefinitionInfoManager.findProcessDefinitionInfos(procDefId);
				for (ProcessOperation operation : operations) {
					String op = String.format("%s-%s", operation.getEntityNumber(), operation.getOp());
					if (!exisOps.contains(op)) {
						processDefinitionInfoManager.insert(getProcessDefinitionInfoEntity(operation.getElement(),
								procDefId, operation.getOp(), operation.getEntityNumber()));
					}
				}
			}
			// Deleted operations are merged in, so the cache update runs even when the model
			// yields none. It is skipped only when both lists are empty. The definition is loaded
			// with the entrabill field so its entry bill can be passed on.
			operations.addAll(deletedOperations);
			if (!operations.isEmpty()) {
				ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(procDefId,
						"entrabill");
				// 更新相关旧的重复实体的操作缓存数据
				WfCacheHelper.updateProcessDefWhenStateChange(commandContext, def.getEntraBill(), operations);
			}
		} else {
			log.warn(String.format("model[%s]未找到模型信息", procDefId));
		}
	}

	private static ProcessDefinitionInfoEntity getProcessDefinitionInfoEntity(BaseElement element, Long procDefId,
			String operation, String entityNumber) {
		ProcessDefinitionInfoEntityImpl infoEntityImpl = new ProcessDefinitionInfoEntityImpl();
		// actId stays null when no element is given.
		infoEntityImpl.setActId(element == null ? null : element.getId());
		infoEntityImpl.setEntityNumber(entityNumber);
		infoEntityImpl.setOperation(operation);
		infoEntityImpl.setProcessDefinitionId(procDefId);
		return infoEntityImpl;
	}

	/**
	 * Finds the instances that both run this scheme and have dynamic resources, then evicts the
	 * scheme's cache entry. It updates those executions and evicts their process instance ids.
	 * When scheme.isAcquiescence() is true, it also evicts and rewrites the definition, and last
	 * it drops the scheme's multilingual cache data.
	 */
	public static void disposeCache(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		// 查询引用该方案的动态流程实例
		String sql = "SELECT E.FID FROM T_WF_DYNRESOURCE D "
				+ "INNER JOIN T_WF_EXECUTION E ON E.FID = D.FPROCINSTID WHERE E.FSCHEMEID = ?;";

		// A set is used because the join returns one row per dynamic resource, so an instance with
		// several resources would otherwise appear more than once.
		Set<Long> ids = new HashSet<>();
		try (DataSet ds = DB.queryDataSet("wf.engine.queryDynamicProcessBySchemeId", DBRoute.workflow, sql,
				new Object[] { scheme.getId() })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				ids.add(row.getLong("FID"));
			}
		}
		// 清理配置方案缓存
		DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = commandContext
				.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();
		// The same deployment cache is keyed here by scheme id, and further below by process
		// instance ids and by the definition id.
		processDefinitionCache.remove(scheme.getId());
		// 更新引用方案的流程实例，并移除它们的缓存
		Set<Long> processInstanceIds = new HashSet<>(10);
		if (!ids.isEmpty()) {
			log.debug(String.format("清除引用方案%s[%s]的流程实例缓存！", scheme.getNumber(), scheme.getId()));
			QFilter[] filters = { new QFilter("id", "in", ids) };
			List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findByQueryFilters(filters,
					true);
			if (executions != null && !executions.isEmpty())
				for (ExecutionEntity execution : executions) {
					// Each execution is written back through the manager, and its process instance
					// id is collected for eviction.
					commandContext.getExecutionEntityManager().update(execution, false);
					processInstanceIds.add(execution.getProcessInstanceId());
				}
		}
		log.debug(String.format("--移除流程实例 %s 的缓存：", processInstanceIds));
		// This runs even when no instance was found, in which case an empty set is passed.
		processDefinitionCache.remove(processInstanceIds);
		// 清理流程定义缓存
		if (scheme.isAcquiescence()) {
			log.debug(String.format("--移除流程定义 %s 的缓存：", scheme.getProcDefId()));
			processDefinitionCache.remove(scheme.getProcDefId());
			ProcessDefinitionEntity entity = commandContext.getProcessDefinitionEntityManager()
					.findById(scheme.getProcDefId());
			// The definition entity is loaded again and written back through its entity manager
			// after its cache entry is removed.
			commandContext.getProcessDefinitionEntityManager().update(entity);
		}

        WfCacheHelper.removeSchemeMultiLangDatas(scheme.getId());
	}
}
