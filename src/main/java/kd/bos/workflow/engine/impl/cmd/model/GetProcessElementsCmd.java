/*
 * Resolves one process definition from the request parameters, parses its stored BPMN resource,
 * and converts each main-process element into the WF class that classMap assigns to its type
 * string. Conversion copies same-named bean properties by reflection and recurses into nested
 * objects, lists and the extAttrGroup map. It replaces locale-string properties with values from
 * the resource's multi-language data. A ConvertContext per node tracks a dotted property path and
 * a stack of list item ids, which together form each multi-language key. Once all elements exist,
 * initElementRelation links next nodes, incoming flows and default-flow flags.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONObject;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAutoTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 获取流程节点信息
 *
 */
public class GetProcessElementsCmd implements Command<List<WFFlowElement>>, Serializable {

	private static final long serialVersionUID = -3159986007795118482L;
	
	private Log log = LogFactory.getLog(getClass());

	/**
	 * 业务单据（标准参数）
	 */
	public static final String PARAM_BILL = "bill";
	/**
	 * 业务操作（标准参数）
	 */
	public static final String PARAM_OPERATION = "operation";
	/**
	 * 流程编码（标准参数）
	 */
	public static final String PARAM_PROCESSNUMBER = "number";
	/**
	 * 流程版本（标准参数）
	 */
	public static final String PARAM_VERSION = "version";
	/**
	 * 流程定义ID（标准参数）
	 */
	public static final String PARAM_PROCDEFID = "procDefId";
	
	private String VERSION_LATEST = "latest";
		
	/**
	 * Maps a BPMN element type string to the WF class it is converted into; elements whose type
	 * has no entry are skipped.
	 */
	private Map<String, Class<?>> classMap = new HashMap<>();
	/**
	 * Caches the bean property descriptors for each class. getClassProperties fills it lazily, and
	 * the cache lives as long as this command instance.
	 */
	private Map<Class<?>, List<PropertyDescriptor>> propertyMap = new HashMap<>();
	/**
	 * Maps a property path, whose list segments are written as [key], to a String.format template.
	 * The first %s in the template is the node id, and each further %s is a list item id, from
	 * outer to inner.
	 */
	private Map<String, String> multiPropMap = new HashMap<>();
	
	protected Map<String, Object> params;
	
	/**
	 * 多语言资源数据
	 */
	private JSONObject multiLangDatas;
	
	/**
	 * 当前转换的属性路径
	 */
	protected String propertyPath;
	
	private void init() {
		classMap.put("SequenceFlow", WFSequenceFlow.class);
		classMap.put("StartSignalEvent", WFFlowNode.class);
		classMap.put("EndNoneEvent", WFFlowNode.class);
		classMap.put("UserTask", WFUserTask.class);
		classMap.put("AuditTask", WFAuditTask.class);
		classMap.put("YunzhijiaTask", WFJointAuditTask.class);
		classMap.put("AutoTask", WFAutoTask.class);
		classMap.put("NotifyTask", WFFlowNode.class);
		classMap.put("BoundaryErrorEvent", WFFlowNode.class);
		classMap.put("WaitTask", WFFlowNode.class);
		classMap.put("InclusiveGateway", WFFlowNode.class);
		classMap.put("CallActivity", WFFlowNode.class);
		classMap.put("RPATask", WFFlowNode.class);
		classMap.put("AutoMicroServiceTask", WFFlowNode.class);
		// Built-in types are registered first because extended types copy their parent type's
		// class from this map.
		initExtendedNodeClass();
		
		// Example: the path decisionOptions.[id].name at node UserTask1, with item id opt1,
		// becomes UserTask1.decisionOptions.[opt1].name.
		multiPropMap.put("name", "%s.name");
		multiPropMap.put("autoAudit.autoOpinionWhenMatch", "%s.autoAudit.autoOpinionWhenMatch");
		multiPropMap.put("autoAudit.processHandler", "%s.autoAudit.processHandler");
		multiPropMap.put("decisionOptions.[id].name", "%s.decisionOptions.[%s].name");
		multiPropMap.put("decisionOptions.[id].rejectOptions.[itemId].name", "%s.decisionOptions.[%s].rejectOptions.[%s].name");
		multiPropMap.put("entraBillName", "%s.entraBillName");
	}
	
	/**
	 * 构造
	 * @param params 支持procDefId、number、version、bill、operation参数（procDefId、number、bill不能同时为空，任意一个即可，优先级由高到低）
	 */
	public GetProcessElementsCmd(Map<String, Object> params){
		this.params = params;
		this.init();
	}
	
	  private void initExtendedNodeClass()
	  {
	    Set<String> types = ModelConfigUtil.getAllExtendedStencilTypes();
	    if ((types != null) && (!types.isEmpty())) {
	      for (String stencilType : types) {
	        String parentType = ModelConfigUtil.getExtendNodeInheritStencilType(stencilType);
	        if (parentType != null) {
	          // If the parent type is absent from the map, null is stored here, and elements of
	          // that extended type are later skipped as unknown.
	          this.classMap.put(stencilType, this.classMap.get(parentType));
	        }
	      }
	    }
	  }

	@Override
	public List<WFFlowElement> execute(CommandContext commandContext) {
		// A null or empty map fails at once, before any lookup.
		if(params == null || params.isEmpty()){
			throw new WFIllegalArgumentException(ResManager.loadKDString("参数不能为空。","GetProcessElementsCmd_1","bos-wf-engine",new Object[0]));
		}

		// The casts expect procDefId to be a Long, number a String and bill a DynamicObject; any
		// other value type throws ClassCastException here.
		Long procDefId = (Long)params.get(PARAM_PROCDEFID);
		String processNumber = (String)params.get(PARAM_PROCESSNUMBER);
		DynamicObject bill = (DynamicObject)params.get(PARAM_BILL);
		if (WfUtils.isEmpty(processNumber) && (bill == null) && (WfUtils.isEmpty(procDefId))) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("参数流程编码(number)或单据信息(bill)或流程定义ID(procDefId)不能同时为空。","GetProcessElementsCmd_2","bos-wf-engine",new Object[0]));
		}

		ProcessDefinitionEntity processDefinition = null;
		// Lookup priority is procDefId, then number with an optional version, then bill with an
		// optional operation. Once a higher key is present, the lower ones are ignored.
		if (WfUtils.isNotEmpty(procDefId)){
			processDefinition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
		} else if (WfUtils.isNotEmpty(processNumber)) {
			String version = (String)params.get(PARAM_VERSION);

			processDefinition = getProcessDefinition(commandContext, processNumber, version);
		} else {
			String operation = (String)params.get(PARAM_OPERATION);

			processDefinition = getProcessDefinition(commandContext, bill, operation);
		}
		// Failures are rethrown as WFException carrying only the original message. A definition
		// that is not found gives a null result rather than an error.
		try {
			List<WFFlowElement> result = getProcessElements(commandContext, processDefinition);

			return result;
		} catch (Exception e) {
			throw new WFException(String.format(ResManager.loadKDString("流程节点获取失败，原因：%s。","GetProcessElementsCmd_3","bos-wf-engine",new Object[0]), e.getMessage()));
		}
	}
	

	private ProcessDefinitionEntity getProcessDefinition(CommandContext commandContext, DynamicObject bill, String operation) {
		if (WfUtils.isEmpty(operation)){
			// A bill lookup without an operation defaults to submit.
			operation = "submit";
		}
		return BPMNUtil.findProcessDefinition(commandContext, bill, operation);
	}
	
	private ProcessDefinitionEntity getProcessDefinition(CommandContext commandContext, String processNumber, String version) {
		// An empty version and the literal latest both pass a null version to
		// BPMNUtil.findProcessDefinition; any other value is passed through as given.
		if (WfUtils.isNotEmpty(version) && !VERSION_LATEST.equals(version)) {
			return BPMNUtil.findProcessDefinition(commandContext, processNumber, version);
		}
		return BPMNUtil.findProcessDefinition(commandContext, processNumber, null);
	}
	
	private List<WFFlowElement> getProcessElements(CommandContext commandContext, ProcessDefinitionEntity procDef) {
		if (procDef == null) {
			return null;
		}
		
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(procDef.getResourceId());
		// Conversion failures are logged as warnings and become a null result, so execute's catch
		// sees only errors from the resource lookup above.
		try {
			return getProcessElements(procDef, resource);
		} catch (Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
		}
		return null;
	}
	
	protected List<WFFlowElement> getProcessElements(Entity entity, ResourceEntity resource) {
		List<WFFlowElement> elements = null;
		if (resource == null) {
			log.debug(String.format("Cann't found resource %s!", entity.getId()));
			return elements;
		}
		
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
		// multiLangDatas is shared state. It has to be loaded here, before any element is
		// converted, because getMultiPropValue reads it during createElement.
		multiLangDatas = BpmnModelUtil.getMultiLangDatasFromResource(resource);
		
		List<FlowElement> flowElements = bpmnModel.getMainProcess().getFlowElementList();
		int size = flowElements.size();
		elements = new ArrayList<>(size);
		Map<String, WFFlowElement> elementMap = new HashMap<>(size);
		for (FlowElement flowElement : flowElements) {
			String type = flowElement.getType();
			
			Class<?> clazz = classMap.get(type);
			// Unknown types get a debug log and never enter elementMap, so any link to them is
			// dropped later.
			if (clazz == null) {
				log.debug(String.format("Cann't found the class of type %s!", type));
				continue;
			}
			
			String nodeId = flowElement.getId();
			WFFlowElement element = null;
			  try {
				  // Each element gets a fresh ConvertContext seeded with its own id, which becomes
				  // the first argument of every multi-language key built for it.
				  element = (WFFlowElement)createElement(clazz, flowElement, new ConvertContext(nodeId));
				  elements.add(element);
				  elementMap.put(nodeId, element);
			  } catch (Exception e) {
				log.error(WfUtils.getExceptionStacktrace(e));
			  }
		}
		
		// Links are wired only after every element exists, because a node can refer to elements
		// that appear later in the list.
		initElementRelation(elementMap, flowElements);

		return elements;
	}

	private void initElementRelation(Map<String, WFFlowElement> elementMap, List<FlowElement> flowElements) {
		FlowNode flowNode = null;
		for(FlowElement flowElement : flowElements) {
			if(flowElement instanceof FlowNode){
				flowNode = (FlowNode)flowElement;
				
				WFFlowElement element = elementMap.get(flowNode.getId());
				
				List<SequenceFlow> flows = flowNode.getOutgoingFlows();
				for(SequenceFlow flow : flows) {
					// node or wfFlow is null if its type was skipped or failed to convert; such
					// links are left out.
					WFFlowNode node = (WFFlowNode)elementMap.get(flow.getTargetRef());
					WFSequenceFlow wfFlow = (WFSequenceFlow)elementMap.get(flow.getId());
					if (element == null || node == null || wfFlow == null) {
						continue;
					}
					
					// Both directions come from the source node's outgoing flows: the flow is
					// keyed by its id on the target, and the target is appended to the source's
					// next nodes.
					node.getIncomings().put(wfFlow.getId(), wfFlow);
					
					element.getNextNodes().add(node);
				}
			} else if (flowElement instanceof SequenceFlow){
				SequenceFlow sequenceFlow = (SequenceFlow)flowElement;
				WFSequenceFlow wfSequenceFlow = (WFSequenceFlow)elementMap.get(sequenceFlow.getId());
				// The default flow is recorded on the source node, so the code compares
				// against the source's default flow.
				flowNode = (FlowNode)sequenceFlow.getSourceFlowElement();
				if (wfSequenceFlow != null && flowNode != null && sequenceFlow.getId().equals(flowNode.getDefaultFlow())) {
					wfSequenceFlow.setDefaultflow(true);
				}
			}
		}
	}

	/**
	 * 创建流程节点，并赋值
	 */
	private Object createElement(Class<?> clazz, Object oriElement, ConvertContext context) {
		// Instantiates the target type, then fills each of its bean properties from the source
		// property of the same name.
		Object element = TypesContainer.createInstance(clazz);
		
        List<PropertyDescriptor> props = getClassProperties(element);
        for (PropertyDescriptor prop : props) {
            String name = prop.getName();
            Class<?> propertyType = prop.getPropertyType();
            
            Object oriValue = null;
			try {
				oriValue = GraphCodecUtils.safeGetPropertyValue(oriElement, name);
				Method setMethod = prop.getWriteMethod();
				if (setMethod != null){
					// Properties with no setter, or with a null source value, keep their default.
					if (oriValue != null){
						Object value = oriValue;
						
						// The name is appended to the path before conversion, so that nested calls
						// and multi-language lookups see the full path. It is removed again after
						// the setter runs.
						context.pathAppend(name);
						propertyPath = context.getPath();
						// Locale-string properties are not copied; their value comes from the
						// multi-language data keyed by the current path.
						if (LocaleString.class.equals(propertyType) || ILocaleString.class.equals(propertyType)){
							 value = getMultiPropValue(oriElement, oriValue, context);
						}else if (!ExternalInterfaceUtil.isSameClass(propertyType, oriValue.getClass())) {
							if(String.class.equals(propertyType)) {
								value = String.valueOf(oriValue);
							} else {
								value = createElement(propertyType, oriValue, context);
							}
						} else if (List.class.equals(propertyType) || Set.class.equals(propertyType)) {
							Field field = ReflectUtil.getField(name, clazz);
							if (field == null) {
								log.debug(String.format("%s has no field %s!", clazz, name));
								// Without a declared field the element type cannot be read, so the
								// path segment is undone and the property is skipped.
								context.pathToBack();
								continue;
							}
							
							value = createCollectionElement(field, (Collection)oriValue, context);
						} else if (Map.class.equals(propertyType) && "extAttrGroup".equals(name)) {
							Field field = ReflectUtil.getField(name, clazz);
							if (field == null) {
								log.debug(String.format("%s has no field %s!", clazz, name));
								context.pathToBack(); 
								continue;
							}
							value = createMapElement(field, (Map)oriValue, context);
						}
						
						// Any value not handled above, such as a same-class scalar, is set
						// unchanged.
						setMethod.invoke(element, value);
						context.pathToBack();
					}
				}
			} catch (Exception e) {
				// A failing property is logged, and the remaining properties are still filled.
				log.error(WfUtils.getExceptionStacktrace(e));
			}			
        }
		
		return element;
	}
	
	private Map createMapElement(Field field, Map<String,?> oriValueMap, ConvertContext context) {
		// Returns a new HashMap that keeps the source keys. A null or empty source, or a field
		// with no type arguments, yields an empty map.
		Map<String, Object> resultMap = new HashMap<>();
		if(oriValueMap==null||oriValueMap.isEmpty()) {
			return resultMap;
		}else {
			Type genericType = field.getGenericType();
			if (genericType instanceof ParameterizedType) {
				ParameterizedType itemType = (ParameterizedType)genericType;

				// Index 1 is the map's value type, and each value is converted into it.
				Class<?> itemClass = (Class<?>)itemType.getActualTypeArguments()[1];
				Set<? extends java.util.Map.Entry<String, ?>> entrySet = oriValueMap.entrySet();
				for (java.util.Map.Entry<String, ?> entry : entrySet) {
					resultMap.put(entry.getKey(), createElement(itemClass, entry.getValue(), context));
				}
				context.pathToBack();
			}
			return resultMap;
		}
		
	}

	/**
	 * 集合属性转换
	 */
	private Collection<?> createCollectionElement(Field field, Collection<?> collection, ConvertContext context) {
		// The copy has the same runtime class as the source collection. An empty source returns
		// empty without touching the path.
		Collection<Object> array = (Collection<Object>)TypesContainer.createInstance(collection.getClass());
		if (collection.isEmpty()){
			return array;
		}
		
		Type genericType = field.getGenericType();
		// If the field has no type arguments, the empty copy is returned and no items are
		// converted.
		if (genericType instanceof ParameterizedType) {
			ParameterizedType itemType = (ParameterizedType)genericType;

			Class<?> itemClass = (Class<?>)itemType.getActualTypeArguments()[0];
			
			String path = context.getPath();
			// Only the last path segment names the list; for example, autoAudit.decisionOptions
			// gives decisionOptions. BpmnDiffUtil maps that name to the item property read as each
			// item's id.
			String property = getProperty(path);
			String uniqueKey = BpmnDiffUtil.getListElementUniqueKey(property);
			// The key is added as a [key] segment, such as decisionOptions.[id], which matches the
			// shape of the multiPropMap entries.
			context.pathAppend(String.format("[%s]", uniqueKey));
			for (Object item : collection){
				String itemId = null;
				try {
					// A null key value becomes the string null through String.valueOf, and a
					// failed read pushes null; in both cases the item is still converted.
					itemId = getUniqueKeyValue(item, uniqueKey);
				} catch (Exception e) {
					log.error(WfUtils.getExceptionStacktrace(e));
				}
				// The push and pop bracket the item's conversion, so the stack holds one id per
				// enclosing list while nested properties are resolved.
				context.pushListItemId(itemId);
				
				array.add(createElement(itemClass, item, context));
				
				context.popListItemId();
			}
			// Removes the [key] segment added above.
			context.pathToBack();
		}
		
		return array;
	}
	
	/**
	 * 获取多语言属性值
	 */
	private ILocaleString getMultiPropValue(Object oriElement, Object oriValue, ConvertContext context) {
		ILocaleString result = null;
		
		String path = context.getPath();
		// Templates match the exact path, so a locale property at a path not listed in
		// multiPropMap gets a warning and a null value.
		String keyTpl = multiPropMap.get(path);
		if (keyTpl != null){
			String nodeId = context.getNodeId();
			String realPath;
			// A path containing a list segment fills the template with the node id followed by the
			// item ids. Otherwise only the node id is used; for example, name at UserTask1 gives
			// UserTask1.name.
			if (path.indexOf('[')>-1) {
				realPath = String.format(keyTpl, context.getListParams());
			}else {
				realPath = String.format(keyTpl, nodeId);
			}
			// The source value is cast to String; a non-String value throws here, and
			// createElement logs it and leaves the property unset.
			result = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, realPath, (String)oriValue);
		} else {
			log.warn(String.format("MultilLang property %s's path undefined!", path));
		}
		
		return result;
	}
	
	private List<PropertyDescriptor> getClassProperties(Object element) {
		Class<?> clazz = element.getClass();
		// Descriptors are computed once per class and reused for every later instance this command
		// converts.
		List<PropertyDescriptor> props = propertyMap.get(clazz);
		if (props == null){
			props = getProperties(clazz);
			propertyMap.put(clazz, props);
		}

		return props;
	}
	
	/**
	 * 获取对象的属性
	 */
	private List<PropertyDescriptor> getProperties(Class<?> clazz) {
		PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(clazz);
		List<PropertyDescriptor> properties = new ArrayList<>(descriptors.length);
		for (PropertyDescriptor descriptor : descriptors) {
			// The class property that comes from getClass is excluded, so it is never read or set.
			if (! Class.class.equals(descriptor.getPropertyType())) {
				properties.add(descriptor);
			}
		}
		return properties;
	}
	
	private String getProperty(String propertyPath) {
		// With no dot, lastIndexOf gives -1 and the whole path is returned.
		int index = propertyPath.lastIndexOf('.');
		return propertyPath.substring(index + 1);
	}
	
	private String getUniqueKeyValue(Object object, String uniqueKey) {
		try {
			return String.valueOf(GraphCodecUtils.safeGetPropertyValue(object, uniqueKey));
		} catch (Exception e) {
			log.warn(WfUtils.getExceptionStacktrace(e));
		}
		return null;
	}
	
	/**
	 * Holds per-node conversion state; each top-level element gets its own instance, so paths and
	 * item ids never leak between nodes.
	 */
	private static class ConvertContext {
		private String nodeId;
		
		//每次迭代有包含集合对象属性的对象属性时，调用pathAppend()，迭代结束调用pathToBack()。itemIds保持和path的block一致
		private StringBuilder path = new StringBuilder();
		
		//每次迭代到list对象的具体项时，push项的编号，迭代结束时，pop项的编号
		private Stack<String> itemIds = new Stack<>();
		
		public ConvertContext(String nodeId) {
			this.nodeId = nodeId;
		}
		
		public String getNodeId() {
			return nodeId;
		}
		
		public void pathToBack() {
			int index = path.lastIndexOf(".");
			// Removes the last dot-separated segment. With no dot, -1 is clamped to 0 and the path
			// is cleared; for example, decisionOptions.[id] becomes decisionOptions, and name
			// becomes empty.
			path.delete(Math.max(0, index), path.length());
		}

		public void pathAppend(String property) {
			// No leading dot is written before the first segment.
			if (path.length() > 0) {
				path.append('.');
			}
			path.append(property);
		}
		
		/**
		 * 路径中包含集合的属性路径
		 * <p>
		 * 例如：decisionOptions.[id].rejectOptions.[itemId].name
		 */
		public String getPath() {
			return path.toString();
		}
		
		public String pushListItemId(String itemId) {
			return itemIds.push(itemId);
		}
		
		public String popListItemId() {
			return itemIds.pop();
		}
		
		public Object[] getListParams() {
			// The node id comes first, then the stack from bottom to top, matching the %s order of
			// the templates. For example, node UserTask1 with ids opt1 and r2 gives [UserTask1,
			// opt1, r2].
			List<String> params = new ArrayList<>(itemIds.size() + 1);
			params.add(nodeId);
			params.addAll(itemIds);
			return params.toArray();
		}
	}

}
