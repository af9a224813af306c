/*
 * Looks up the extension node templates registered for a stencil type and pulls attribute and
 * plugin definitions out of each template's props-definition JSON. Every lookup goes through
 * getExtendNodeTemplateBystencilType, which reads the cache first. On a miss it loads through a
 * command in the given CommandContext or, when there is none, through the repository service, and
 * then writes the result to the cache. Plugin lookups can be narrowed to the templates whose
 * extension groups are enabled on a UserTask, and every plugin object returned is tagged with its
 * template number.
 */
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class NodeTemplateUtil {
	
	private static Log logger = LogFactory.getLog(NodeTemplateUtil.class);
	
	private static final String ATTRIBUTES = "attributes";
	private static final String PLUGINS = "plugins";

    public static final String AUDIT_LISTENERS = "auditListeners";

	public static final String NODE_TEMPLATE_NUM = "nodeTemplateNum";
	public static final String PLUGIN_NUMBER = "pluginNumber";

	public static final String FI_RCM_CREDIT_APPROVE = "fircm_creditApprove";
	public static final String FI_RCM_YZJ_CREDIT_APPROVE = "fircm_yzjCreditApprove";

	private NodeTemplateUtil() {
		logger.debug("This is a private constructor");
	}
	
	/**
	 * 查询扩展的节点模板，优先从缓存读取
	 */
	public static List<NodeTemplate> getExtendNodeTemplateBystencilType(String stencilType,
																		CommandContext commandContext) {
		
		// A cache hit with a non-empty JSON string is deserialized and returned at once, so the
		// cache is not written again on that path.
		String nodeTemplateExpendDatasString = WfCacheHelper.getNodeTemplateExpendData(stencilType);
		List<NodeTemplate> nodeTemplateExpendDatas = null;
		if(WfUtils.isNotEmpty(nodeTemplateExpendDatasString)){
			return SerializationUtils.fromJsonStringToList(nodeTemplateExpendDatasString,  NodeTemplate.class);
		}
		
		// On a miss, a non-null context runs the load command inside the caller's context;
		// otherwise the repository service is reached through the service factory.
		if(commandContext != null) {
			nodeTemplateExpendDatas = new GetNodeTemplateExpendDatasCmd(stencilType).execute(commandContext);
		} else {
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			RepositoryService repositoryService = wfService.getRepositoryService();
			nodeTemplateExpendDatas = repositoryService.getNodeTemplateExpendDatas(stencilType);
		}		
		// The loaded list is written back under the stencil type, so the next call for that type
		// takes the cache-hit path above.
		WfCacheHelper.putNodeTemplateExpendData(stencilType, nodeTemplateExpendDatas);
		return nodeTemplateExpendDatas;
	}
	
	/**
	 * Evicts the cached template lists of these four stencil types, so the next lookup for each
	 * reloads them from the command or repository.
	 */
	public static void removeNodeTemplateExpend() {			
		WfCacheHelper.removeNodeTemplateExpendData("UserTask");
		WfCacheHelper.removeNodeTemplateExpendData("AuditTask");
		WfCacheHelper.removeNodeTemplateExpendData("YunzhijiaTask");
		WfCacheHelper.removeNodeTemplateExpendData("SSCApprove");
    }
	
	/**
	 * 判断流程模版是否可扩展
	 *
	 * @see ISupportExtension
	 *
	 */
	public static boolean isScalableNodesByStencilType(String stencilType) {
		
		// The accepted set is fixed at five stencil types; any other value, null included, gives
		// false.
		return "UserTask".equals(stencilType) 
				 || "AuditTask".equals(stencilType) 
				 || "YunzhijiaTask".equals(stencilType)
				 || "SSCApprove".equals(stencilType)
				 || "HRActivity".equals(stencilType);
	}
	
	/**
	 * 判断是否可扩展元素
	 *
	 * @see ISupportExtension
	 *
	 */
	public static boolean isScalableNodes(FlowElement flowElement) {
		// A null element fails instanceof, so null gives false.
		if(flowElement instanceof ISupportExtension)
			return true;
		else
			return false;
	}
	
	/**
	 * 取节点模板的扩展属性数据，key是节点模板的number,value是属性相关数据
	 */
	public static NodeTemplateExtAttrEntity getExtAttrDatas(String stencilType) {
		// Passes no command context, so a cache miss is loaded through the repository service.
		return getExtAttrDatas(stencilType, null);
		
	}
	
	/**
	 * 取节点模板的扩展属性数据，key是节点模板的number,value是属性相关数据
	 */
	public static NodeTemplateExtAttrEntity getExtAttrDatas(String stencilType, CommandContext commandContext) {
		
			NodeTemplateExtAttrEntity nodeTemplateExtAttrEntity = new NodeTemplateExtAttrEntity();
			// The lookup result must be non-null, because its size presizes the map below.
			List<NodeTemplate >nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, commandContext);
			// Map<String, JSONArray>节点实例的带属性编码集合对象.
			Map<String, JSONArray> nodeTemplateExtDatasMap = new HashMap<>(nodeTemplateExpendDatas.size());
			HashMap<String, String> nodeTemplateNameMap = new HashMap<>();
			for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
				String number = nodeTemplate.getNumber();
				String name = nodeTemplate.getName();
				String propsDefinition = nodeTemplate.getPropsDefinition();
				// fastjson parseObject returns null for null or empty text, and such templates map
				// to an empty array; an object without an attributes key maps to null from
				// getJSONArray.
				JSONObject propsDefinitionJsonObject = JSON.parseObject(propsDefinition);
				JSONArray attributesArray = (propsDefinitionJsonObject == null ? new JSONArray()
						: propsDefinitionJsonObject.getJSONArray(ATTRIBUTES));
				// If two templates share a number, the later one overwrites the earlier one in
				// both maps.
				nodeTemplateExtDatasMap.put(number, attributesArray);
				nodeTemplateNameMap.put(number, name);
			}
			nodeTemplateExtAttrEntity.setExtAttrMap(nodeTemplateExtDatasMap);
			nodeTemplateExtAttrEntity.setExtNameMap(nodeTemplateNameMap);
			return nodeTemplateExtAttrEntity;
	}
	
	/**
	 * 根据节点组编号取数据，个性化获取
	 * @param targetNumber nodeTemplateNum
	 */
	public static JSONArray getExtAttributesByNodeNumber(String stencilType, CommandContext commandContext, String targetNumber) {
		List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, commandContext);
		// A null or empty template list short-circuits to a new empty array.
		if(nodeTemplateExpendDatas == null || nodeTemplateExpendDatas.isEmpty()) {
			return new JSONArray();
		}
		// If no template number equals targetNumber, this freshly built template is the one whose
		// props definition is read below.
		NodeTemplate tagNodeTemplate = new NodeTemplate();
		for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {			
			// equals is called on targetNumber, so it must be non-null; the first matching
			// template wins.
			if(targetNumber.equals(nodeTemplate.getNumber())) {
				tagNodeTemplate = nodeTemplate;
				break;
			}
		}
		String propsDefinition = tagNodeTemplate.getPropsDefinition();
		// An empty definition becomes an empty object, so the method returns null when the
		// definition is empty or has no attributes key.
		JSONObject propsDefinitionJsonObject = (WfUtils.isEmpty(propsDefinition))?new JSONObject():JSONObject.parseObject(propsDefinition);
		return propsDefinitionJsonObject.getJSONArray(ATTRIBUTES);
	}
	
	/**
	 *
	 * @param flowElement 审批节点
	 * @param stencilType 节点模板类型
	 * @param targetKey 扩展插件类型
	 */
   	public static List<JSONObject> getExtPluginsByType(FlowElement flowElement, String stencilType, String targetKey) {
		List<JSONObject> result = new ArrayList<>();
		// A null element or one that does not implement ISupportExtension gets an empty list back.
		if(!(flowElement instanceof ISupportExtension)) {
			logger.debug("getExtPluginsByType is error,flowElement is null");
			return result;
	   	}
	   	// getExtGroupNumberList casts to UserTask, so an ISupportExtension element passed here
	   	// must also be a UserTask.
	   	List<String> extGroupNumberList = getExtGroupNumberList(flowElement);
		List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, Context.getCommandContext());
		//删除审批节点未启用的扩展模板
	   	Iterator<NodeTemplate> nodeTemplateExpendIterator = nodeTemplateExpendDatas.iterator();
	   	while(nodeTemplateExpendIterator.hasNext()) {
		   	NodeTemplate nodeTemplateExpend = nodeTemplateExpendIterator.next();
		   	if(!extGroupNumberList.contains(nodeTemplateExpend.getNumber())) {
				// Filtering happens in place, keeping only templates whose number is an enabled
				// group key; for example, enabled groups {A} and templates A and B leave only A.
				nodeTemplateExpendIterator.remove();
		   	}
	   	}
	   	//返回审批节点扩展插件可执行的类
		result = getExecutablePlugins(targetKey, nodeTemplateExpendDatas);
		return result;
   	}

	public static List<JSONObject> getExtPluginsByType(String stencilType, String targetKey) {
		// Unfiltered variant that returns plugins from every template of the stencil type, using
		// the thread's current command context.
		List<NodeTemplate> nodeTemplateExpendDatas = getExtendNodeTemplateBystencilType(stencilType, Context.getCommandContext());
		return getExecutablePlugins(targetKey, nodeTemplateExpendDatas);
	}

	/**
	 * Walks the templates in list order and collects each JSON object found under
	 * plugins.<targetKey> in their props definitions.
	 */
	private static List<JSONObject> getExecutablePlugins(String targetKey, List<NodeTemplate> nodeTemplateExpendDatas){
		List<JSONObject> result = new ArrayList<>();
		for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
			String propsDefinition = nodeTemplate.getPropsDefinition();
			// A null or empty props definition parses to null and is treated as an empty object.
			JSONObject propsDefinitionJsonObject = JSONObject.parseObject(propsDefinition);
			if (propsDefinitionJsonObject == null) propsDefinitionJsonObject = new JSONObject();
			// A missing plugins object or a missing targetKey array is replaced by an empty one,
			// so that template adds nothing.
			JSONObject pluginsObject = (propsDefinitionJsonObject.getJSONObject(PLUGINS) == null ? new JSONObject()
					: propsDefinitionJsonObject.getJSONObject(PLUGINS));
			JSONArray listenersArray = (pluginsObject.getJSONArray(targetKey) == null ? new JSONArray()
					: pluginsObject.getJSONArray(targetKey));

			Iterator<?> iterator = listenersArray.iterator();
			while (iterator.hasNext()) {
				// Every array element must be a JSON object, or this cast fails.
				JSONObject listenerJSONObject = (JSONObject) iterator.next();
				// The plugin object is modified in place to carry the number of the template it
				// came from.
				listenerJSONObject.put(NODE_TEMPLATE_NUM, nodeTemplate.getNumber());
				result.add(listenerJSONObject);
			}
		}

		return result;
	}
   	
   	 /**
	  * 通过审批节点获取已启用扩展的编码集合
	  */
   	private static List<String> getExtGroupNumberList(FlowElement flowElement){
   	  	List<String> expendGroupNumberList = new ArrayList<String>();
   	  	//获取审批节点对应的扩展编码组集合
		Map<String, ExtendAttributeGroup> extAttrGroupMap = ((UserTask)flowElement).getExtAttrGroup() == null?new HashMap<String, ExtendAttributeGroup>():((UserTask)flowElement).getExtAttrGroup();
		Set<Map.Entry<String, ExtendAttributeGroup>> extAttrGroupEntry = extAttrGroupMap.entrySet();
		for(Map.Entry<String, ExtendAttributeGroup> extAttrGroup : extAttrGroupEntry) {
			ExtendAttributeGroup expendAttribute = extAttrGroup.getValue();
			// A group counts only when its value is non-null and isGroupEnable is true; the map
			// key is the group number that is matched against template numbers.
			if(expendAttribute != null && expendAttribute.isGroupEnable())
				expendGroupNumberList.add(extAttrGroup.getKey());
		}
		 return expendGroupNumberList;
	}

	/**
	 * True only when groupNumber equals the credit-approval extension number for the stencil type;
	 * for example, ("fircm_creditApprove", "AuditTask") gives true and a null groupNumber gives
	 * false.
	 */
	public static boolean isSSCCredit(String groupNumber, String stencilType) {
		return Objects.equals(getNodeExtNumByStencilType(stencilType), groupNumber);
	}

	public static String getNodeExtNumByStencilType(String stencilType) {
		String nodeExtNum;
		// A switch on a String throws NullPointerException when stencilType is null.
		switch (stencilType) {
			case "AuditTask":
				nodeExtNum = FI_RCM_CREDIT_APPROVE;
				break;
			case "YunzhijiaTask":
				nodeExtNum = FI_RCM_YZJ_CREDIT_APPROVE;
				break;
			default:
				nodeExtNum = "";
				break;
		}
		return nodeExtNum;
	}
}
