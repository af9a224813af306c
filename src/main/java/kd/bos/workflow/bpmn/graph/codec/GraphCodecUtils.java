/*
 * Provides helpers that convert workflow BPMN models between object, dom4j XML and JSON forms,
 * build default models and elements from domain-model metadata, and compute the status text and
 * participant names shown for a node on a process graph. Domain model types are loaded through
 * DomainModelTypeFactory and cached per name and current language in one shared concurrent map,
 * and the metadata lookups for element types, node properties, extended models and default
 * elements all go through that cache. Default element creation picks a codec from
 * GraphCodecRegistry, finds the matching element type, may fill a default name into the config,
 * and then passes a fresh GraphCodecContext to the codec's initiation. The status methods combine
 * the context's node data with workflow service queries for suspension state, manual hang-up
 * records and the latest task handle state. The reflection helpers read and write dotted bean
 * property paths and wrap any failure in a KDException.
 */
package kd.bos.workflow.bpmn.graph.codec;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.model.IValueContext;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class GraphCodecUtils {

    protected static Log logger = LogFactory.getLog(GraphCodecUtils.class);

    /**
     * Cache of loaded domain model types keyed as "name_lang", so each language gets its own
     * DomainModelType instance; nothing in this class removes entries.
     */
    private final static Map<String, DomainModelType> modelMap = new ConcurrentHashMap<>();

    /**
     * Unlike getDomainType, this fails fast with a WFException instead of returning null when the
     * type cannot be loaded.
     */
    public static DomainModelType getBizFlowDomainType() {
        DomainModelType domainModel = getDomainType(GraphCodecConstants.BIZFLOW_MODEL);
        if (domainModel != null) {
            return domainModel;
        }
        throw new WFException("BizFlowModel not found!");
    }

    public static DomainModelType getAuditFlowDomainType() {
        DomainModelType domainModel = getDomainType(GraphCodecConstants.AUDITFLOW_MODEL);
        if (domainModel != null) {
            return domainModel;
        }
        throw new WFException("AuditFlowModel not found!");
    }

    /**
     * 先从缓存里面取DomainType，取不到才去loading
     */
    public static DomainModelType getDomainType(String name) {
        DomainModelType type = null;
        try {
            // The language comes from the current Lang context, so the same name can resolve to
            // different cache entries for callers running in different languages.
            String lang = Lang.get().toString();
            logger.info(String.format("getDomainType, name[%s], lang[%s]", name, lang));
            // 多语处理，使用名称+对应语言key
            type = modelMap.computeIfAbsent(String.format("%s_%s", name, lang), k -> DomainModelTypeFactory.getDomainModelType(name, true, lang));
        } catch (KDException e) {
            // A KDException from loading is only logged, and the method returns null, so every
            // caller has to handle a null type.
            logger.error(String.format("getDomainModelType from %s error! %s", name, WfUtils.getExceptionStacktrace(e)));
        }
        return type;
    }

    /**
     * 根据模型对象生成图形模型对象
     */
    public static Node convertBpmnModelToNode(BpmnModel model, GraphCodecContext context) {
        // The codec is chosen by the model's runtime class, and the caller's context, with its
        // model type and other settings, is used while encoding.
        GraphObjectCodec codec = GraphCodecRegistry.getCodec(model.getClass());
        return codec.encode(context, model);
    }

    public static Node convertBpmnModelToNode(BpmnModel model) {
        GraphObjectCodec codec = GraphCodecRegistry.getCodec(model.getClass());
        // This overload encodes with a new context that is built from the model alone.
        GraphCodecContext ctx = new GraphCodecContext(model);
        return codec.encode(ctx, model);
    }

    /**
     * 根据图形模型对象生成图形模型xml.
     */
    public static String convertBpmnModelToXML(BpmnModel model) {
        return convertBpmnModelToNode(model).asXML();
    }

    public static String convertDefaultElementToXML(GraphCodecContext ctx, BaseElement element) {
        GraphObjectCodec codec = GraphCodecRegistry.getCodec(element.getClass());
        // Encodes a single element with the caller's context, using the codec registered for the
        // element's runtime class.
        return codec.encodeFlowElement(ctx, element);
    }

    public static String convertDefaultElementToJSON(BaseElement element) {
        ObjectNode jsonNode = new BpmnJsonConverter().convertDefaultFlowElementToJson(element);
        return jsonNode.toString();
    }

    /**
     * 根据图形模型对象生成图形模型xml.
     */
    public static String convertBpmnModelToXML(BpmnModel model, GraphCodecContext context) {
        return convertBpmnModelToNode(model, context).asXML();
    }

    /**
     * Create a document.
     *
     * @return Document
     */
    public static Document createDocument() {
        return DocumentHelper.createDocument();
    }

    /**
     * Returns null when the parent is null; a non-null parent must be a dom4j Element, or the cast
     * throws ClassCastException.
     */
    public static Node appendNode(Node node, String nodeName, String id) {
        Element cell = null;
        if (node != null) {
            cell = ((Element) node).addElement(nodeName);
            cell.addAttribute("id", id);
        }
        return cell;
    }

    /**
     * Matching uses equals, so only the exact listed classes and primitives count; a Date subclass
     * such as java.sql.Timestamp returns false, and a null class raises an NPE that is rethrown as
     * KDException.
     */
    public static boolean isBaseDataType(Class<?> clazz) {
        try {
            return clazz.equals(String.class) || clazz.equals(Integer.class) || clazz.equals(Byte.class)
                    || clazz.equals(Long.class) || clazz.equals(Double.class) || clazz.equals(Float.class)
                    || clazz.equals(Character.class) || clazz.equals(Short.class) || clazz.equals(BigDecimal.class)
                    || clazz.equals(BigInteger.class) || clazz.equals(Boolean.class) || clazz.equals(Date.class)
                    || clazz.isPrimitive();
        } catch (Exception e) {
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }

    public static boolean isIgnore(String name) {
        // The names are compared exactly and case-sensitively; any name not in this fixed set
        // returns false.
        return "class".equals(name) || "inserted".equals(name) || "deleted".equals(name) || "updated".equals(name)
                || "dynamicObject".equals(name) || "dynObjTypeName".equals(name) || "attributes".equals(name)
                || "values".equals(name) || "persistentState".equals(name) || "extensionElements".equals(name)
                || "xmlRowNumber".equals(name) || "xmlColumnNumber".equals(name)
                || "extensionAttributesImpl".equals(name);
    }

    /**
     * Resolves a dotted path such as "a.b.c" one readable prefix at a time: "a" is read first and,
     * if non-null, the method recurses on "b.c" with that value; a null link or a path with no
     * readable prefix yields null.
     */
    public static Object safeGetPropertyValue(Object obj, String name) {
        try {
            String[] paths = name.split("\\.");
            int length = paths.length;
            if (length == 1) {
                // A single-segment name that has no readable getter returns null instead of
                // throwing.
                if (!PropertyUtils.isReadable(obj, name)) {
                    return null;
                }
                PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(obj, name);
                // The getter is invoked directly, so an exception it throws arrives as
                // InvocationTargetException and is wrapped below.
                return PropertyUtils.getReadMethod(descriptor).invoke(obj);
            } else {
                Object propValue = obj;
                String key = "";
                for (int i = 0; i < length; i++) {
                    if (i != 0) {
                        key += ".";
                    }
                    key += paths[i];
                    if (PropertyUtils.isReadable(obj, key)) {
                        propValue = PropertyUtils.getNestedProperty(obj, key);
                        if (propValue == null) {
                            return null;
                        }
                        // The consumed prefix, plus an optional dot, is stripped from the front of
                        // the path before recursing, so only the unread segments remain.
                        return safeGetPropertyValue(propValue, name.replaceFirst(key + "\\.?", ""));
                    }
                }
                return null;
            }
        } catch (Exception e) {
            // Every failure, including one thrown by a getter, becomes a KDException that carries
            // the startEventInitError code.
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }

    /**
     * Creates missing intermediate objects on the way down: for "a.b.c", if "a" or "a.b" is
     * readable but null, an instance of its declared type is created through TypesContainer and
     * set, and then "a.b.c" is written.
     */
    public static void safeSetPropertyValue(Object obj, String name, Object value) {
        try {
            // 对name进行分割.
            String[] paths = name.split("\\.");
            // length counts only the parent segments; a name with no dot gives 0, so the loop is
            // skipped and the final key is the name itself.
            int length = paths.length - 1;
            Object propValue = obj;
            StringBuilder keySB = new StringBuilder();
            String key = "";
            PropertyDescriptor desc = null;
            for (int i = 0; i < length; i++) {
                if (i != 0) {
                    keySB.append(".");
                }
                keySB.append(paths[i]);
                key = keySB.toString();
                if (PropertyUtils.isReadable(obj, key)) {
                    propValue = PropertyUtils.getNestedProperty(obj, key);
                    if (propValue == null) {
                        desc = PropertyUtils.getPropertyDescriptor(obj, key);
                        propValue = TypesContainer.createInstance(desc.getPropertyType());
                        PropertyUtils.setNestedProperty(obj, key, propValue);
                    }
                }
            }
            // A leading dot is added only when there are parent segments, so "x" stays "x" while
            // parents "a.b" turn into "a.b.x".
            key += (key.length() == 0 ? "" : ".") + paths[length];
            // When the final property is not writable, nothing is set and no error is raised.
            if (PropertyUtils.isWriteable(obj, key)) {
                PropertyUtils.setNestedProperty(obj, key, value);
            }
        } catch (Exception e) {
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }

    /**
     * 判断对象是否为空：null、空Map或单个空格字符串.
     *
     * @param obj the obj
     * @return 是否为空
     */
    public static boolean isNull(Object obj) {
        // Only null, an empty Map or a string that is exactly one space count as empty; "" or "  "
        // return false, and so do empty non-Map collections.
        if (obj == null) {
            return true;
        }
        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }
        if (obj instanceof String) {
            return " ".equals(obj.toString());
        }
        return false;
    }

    /**
     * 根据元数据取得节点中所有属性.
     *
     * @return List
     */
    public static List<kd.bos.metadata.domainmodel.Property> getNodeProperties(String modelType, String nodeType) {

        // Searches the model's own element type first, then the models named by getExtendedModel,
        // split on ";", returning the first non-empty property list found.
        List<kd.bos.metadata.domainmodel.Property> list = new ArrayList<>();
        DomainModelType domainType = getDomainType(modelType);
        ElementType elemType = null;
        if (domainType != null) {
            elemType = domainType.getElementType(nodeType);
        }
        if (elemType != null) {
            list = elemType.getProperties();
        } else {
            String extendedModel = getExtendedModel(modelType);

            // A missing or blank extended-model name leaves the result as the empty list.
            if (extendedModel == null || "".equals(extendedModel.trim())) {
                return list;
            }
            String[] extendedModels = extendedModel.split(";");
            for (String name : extendedModels) {
                // For example, with "ModelA;ModelB" the list from ModelA wins if it is non-empty;
                // otherwise ModelB is tried, and its result is returned even when it is empty.
                list = getNodePropertiesFromModel(name, nodeType);
                if (list != null && !list.isEmpty()) {
                    return list;
                }
            }
        }
        return list;
    }

    private static List<kd.bos.metadata.domainmodel.Property> getNodePropertiesFromModel(String modelName,
                                                                                         String nodeType) {
        // Returns an empty list when either the domain type or the element type is missing.
        List<kd.bos.metadata.domainmodel.Property> list = new ArrayList<>();
        DomainModelType domainModel = getDomainType(modelName);
        ElementType elemType = null;
        if (domainModel != null) {
            elemType = domainModel.getElementType(nodeType);
            if (elemType != null) {
                list = elemType.getProperties();
            }
        }
        return list;
    }

    /**
     * Gets the config value.
     *
     * @param valueContext the value context
     * @param defaultVal   the default val
     */
    public static Object handlSpecialValue(IValueContext valueContext, Object defaultVal) {
        // Strings are resolved as expressions by the value context; for a Map, only its top-level
        // String values are resolved into a new HashMap and other values are copied as they are;
        // any other type is returned unchanged.
        try {
            if (defaultVal instanceof String) {
                return valueContext.getExpressionValue((String) defaultVal);
            } else if (defaultVal instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) defaultVal;
                Map<String, Object> ret = new HashMap<>();
                for (Map.Entry<String, Object> set : map.entrySet()) {
                    Object value = set.getValue();
                    if (value instanceof String) {
                        ret.put(set.getKey(), valueContext.getExpressionValue((String) value));
                    } else {
                        ret.put(set.getKey(), value);
                    }
                }
                return ret;
            }
            return defaultVal;
        } catch (Exception e) {
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }

    private static Object getExpressionValue(Object obj, String expression) throws Exception {
        // Only the exact expression "${nodeId}" is resolved, from the STENCIL_ITEMID entry of a
        // Map or from the bean's "id" property; any other expression is returned unchanged.
        String EXPRESSION_NODEID = "${nodeId}";
        if (EXPRESSION_NODEID.equals(expression)) {
            if (obj instanceof Map) {
                return ((Map<String, Object>) obj).get(GraphCodecConstants.STENCIL_ITEMID);
            } else {
                return safeGetPropertyValue(obj, "id");
            }
        }
        return expression;
    }

    public static String convertBpmnModelToJSON(BpmnModel bpmnModel) {
        BpmnJsonConverter convert = new BpmnJsonConverter();
        return convert.convertToJson(bpmnModel).toString();
    }

    public static BpmnModel getDefaultBpmnModel(String modelType, List<Map<String, Object>> configs) {
        // Creates an empty model through the BpmnModel codec and initializes it with no element
        // type and a context that carries the requested model type.
        GraphObjectCodec codec = GraphCodecRegistry.getCodec(BpmnModel.class);
        BpmnModel bpmnModel = (BpmnModel) codec.create();
        GraphCodecContext context = new GraphCodecContext(bpmnModel);
        context.setModelType(modelType);
        codec.initiation(null, context);
        if (configs == null || configs.isEmpty()) {
            return bpmnModel;
        }
        String stencilType = null;
        for (Map<String, Object> config : configs) {
            // Each config must carry a STENCIL_TYPE entry; a config's own STENCIL_MODELTYPE, when
            // present, is used for that element.
            stencilType = config.get(GraphCodecConstants.STENCIL_TYPE).toString();
            modelType = config.get(GraphCodecConstants.STENCIL_MODELTYPE) == null ? modelType : (String) config.get(GraphCodecConstants.STENCIL_MODELTYPE);
            Object element = getDefaultElement(modelType, stencilType, bpmnModel, config);
            // Flow elements are added to the main process and whole processes to the process list;
            // any other result is dropped.
            if (element instanceof FlowElement) {
                bpmnModel.getMainProcess().addFlowElement((FlowElement) element);
            } else if (element instanceof Process) {
                bpmnModel.getProcesses().add((Process) element);
            }
        }
        return bpmnModel;
    }

    public static Object getDefaultElement(Class<?> clazz, BpmnModel bpmnModel, Map<String, Object> config) {
        // Uses the WORKFLOW_MODEL type and passes no element type, so initiationElement looks it
        // up from the codec's type and fills a default name.
        return initiationElement(GraphCodecConstants.WORKFLOW_MODEL, GraphCodecRegistry.getCodec(clazz), null, bpmnModel, config);
    }

    public static Object getDefaultElement(String modelType, Class<?> clazz, BpmnModel bpmnModel,
                                           Map<String, Object> config) {
        return initiationElement(modelType, GraphCodecRegistry.getCodec(clazz), null, bpmnModel, config);
    }

    public static Object getDefaultElement(String stencilType, BpmnModel bpmnModel, Map<String, Object> config) {
        return getDefaultElement(GraphCodecConstants.WORKFLOW_MODEL, stencilType, bpmnModel, config);
    }

    public static Object getDefaultElement(String modelType, String stencilType, BpmnModel bpmnModel,
                                           Map<String, Object> config) {
        GraphObjectCodec codec = null;
        // Audit-flow and biz-flow models (case-insensitive) look up the codec by the stencil type
        // itself, while other model types first map the stencil type through ModelConfigUtil to
        // the stencil type it inherits from.
        if (GraphCodecConstants.AUDITFLOW_MODEL.equalsIgnoreCase(modelType) || GraphCodecConstants.BIZFLOW_MODEL.equalsIgnoreCase(modelType)) {
            codec = GraphCodecRegistry.getCodec(stencilType);
        } else {
            codec = GraphCodecRegistry.getCodec(ModelConfigUtil.getExtendNodeInheritStencilType(stencilType));
        }
        // The codec is then given the requested stencil type, so later lookups and initiation use
        // that type rather than the inherited one.
        codec.setType(stencilType);
        ElementType elementType = null;
        DomainModelType domainType = getDomainType(modelType);
        if (domainType != null) {
            elementType = domainType.getElementType(stencilType);
        }
        // When an element type is found here, initiationElement skips its own lookup and the
        // default-name step.
        return initiationElement(modelType, codec, elementType, bpmnModel, config);
    }

    public static <T> T getFlowElement(String modelType, Class<T> clazz) {
        GraphObjectCodec codec = GraphCodecRegistry.getCodec(clazz);
        ElementType elementType = null;
        DomainModelType domainType = getDomainType(modelType);
        if (domainType != null) {
            // The element type is looked up with the codec's own type name; if none is found, the
            // codec builds the default element from a null element type.
            elementType = domainType.getElementType(codec.getType());
        }
        return (T) codec.initDefaultElement(elementType);
    }

    private static Object initiationElement(String modelType, GraphObjectCodec codec, ElementType elementType,
                                            BpmnModel bpmnModel, Map<String, Object> config) {
        // The lookup and default name fill happen only when the caller passed no element type.
        if (elementType == null) {
            DomainModelType domainModel = getDomainType(modelType);
            if (domainModel != null) {
                elementType = domainModel.getElementType(codec.getType());
                setDefaultNameConfig(codec, elementType, config);
            }
        }
        // Each element gets a new context that carries the model type and the config, and
        // initiation reads both from it.
        GraphCodecContext context = new GraphCodecContext(bpmnModel);
        context.setModelType(modelType);
        context.setConfig(config);
        return codec.initiation(elementType, context);
    }

    private static void setDefaultNameConfig(GraphObjectCodec codec, ElementType elementType,
                                             Map<String, Object> config) {
        // Sequence flows never receive a default name.
        if ("SequenceFlow".equals(codec.getType())) {
            return;
        }
        // Writes into the caller's config map, only when it has no name yet, using the element
        // type's name in the current locale.
        if (config.get(GraphCodecConstants.STENCIL_NAME) == null && elementType != null && elementType.getName() != null) {
            config.put(GraphCodecConstants.STENCIL_NAME, elementType.getName().getLocaleValue());
        }
    }

    public static String getModelTypeByProcessType(String processType) {
        // Only the exact name of ModelType.BizFlow maps to the biz-flow model; any other value,
        // including null, maps to the audit-flow model.
        return ModelType.BizFlow.name().equals(processType) ? GraphCodecConstants.BIZFLOW_MODEL : GraphCodecConstants.AUDITFLOW_MODEL;
    }

    /**
     * 根据properties列表和属性名称，返回属性对象
     */
    public static Property getPropertyByName(List<Property> properties, String name) {
        // Linear scan that returns the first property with an exactly equal name, or null; name
        // must be non-null because equals is called on it.
        int len = properties.size();
        Property prop = null;
        for (int i = 0; i < len; i++) {
            prop = properties.get(i);
            if (name.equals(prop.getPropertyName())) {
                return prop;
            }
        }
        return null;
    }

    public static Object getParsedPropValue(String key, Process process)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        String regex = "\\$\\{process\\.(\\w+)\\}";
        // The whole key must match: "${process.name}" yields group "name", while
        // "x${process.name}" is returned unchanged.
        if (key.matches(regex)) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(key);
            if (matcher.find()) {
                key = matcher.group(1);
                // "process_id" is handled as a special case and returns the process id; other
                // names are read as bean properties, and an unreadable one gives null.
                if ("process_id".equals(key)) {
                    return process.getId();
                } else {
                    if (PropertyUtils.isReadable(process, key)) {
                        return PropertyUtils.getProperty(process, key);
                    } else {
                        return null;
                    }
                }
            }
        }
        return key;
    }

    public static String getStyleValue(String style, String key, String defaultValue) {
        // A null style or key returns the default; for style "fillColor=#fff;shape=rect" and key
        // "fillColor" the result is "#fff".
        if (style == null || key == null) {
            return defaultValue;
        }
        // Values may contain only word characters, #, $, & and dots; the match stops at the first
        // other character.
        Pattern pattern = Pattern.compile("" + key + "=([\\w#\\$&\\.]+);?");
        Matcher matcher = pattern.matcher(style);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return defaultValue;
    }

    public static String updateStyleProperty(String style, String property, String value) {
        // Removes the first "property=...;" pair, then one trailing ";", and appends the new pair:
        // "a=1;b=2;" with a=3 becomes "b=2" and then "b=2;a=3;". The style must be non-null.
        style = style.replaceFirst(String.format("%s=.+?;", property), "").replaceFirst("(.+);$", "$1");
        style += String.format(";%s=%s;", property, value);
        return style;
    }

    public static String getExtendedModel(String modelType) {
        // Categories are scanned from last to first, so the last EXTEND_CONTROL_CATEGORY entry
        // with a usable name wins; null is returned when none has one.
        List<Category> categories = new ArrayList<>();
        DomainModelType domainType = getDomainType(modelType);
        if (domainType != null) {
            categories = domainType.getCategories();
        }
        int index = categories.size();
        Category category = null;
        while (index-- > 0) {
            category = categories.get(index);
            if (GraphCodecConstants.EXTEND_CONTROL_CATEGORY.equals(category.getId())) {
                // The name's string form is preferred; if it is blank, the first non-blank value
                // among the name's stored values is used.
                String name = category.getName().toString();
                if (StringUtils.isNotBlank(name)) {
                    return name;
                }
                for (String value : category.getName().values()) {
                    if (StringUtils.isNotBlank(value)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    public static String getHandleStateName(GraphCodecContext ctx) {
        // SSCApprove nodes take their state from the latest task handle state, while all other
        // nodes use the waiting check and then the suspension checks.
        BaseElement current = ctx.getCurrentNode();
        Long procInstId = ctx.getProcInstId();
        String activityId = current.getId();
        String type = getElementType(current);
        if (!isSSCApprove(type)) {
            if (isWaitingForProcessing(ctx, current)) {
                return WFMultiLangConstants.getWaitingForProcessingStateName();
            }
            return getHandleStateNameNotSSC(ctx);
        }
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        String state = service.getHistoryService().getLatestTaskHandleState(procInstId, activityId);
        // A node listed in the context's manual hang-up map is forced to state "4", which maps to
        // the manual hang-up name.
        if (ctx.getManualHangUpNodeIds().get(activityId) != null) {
            state = "4";
        }
        return getSSCStateName(state);
    }

    private static boolean isWaitingForProcessing(GraphCodecContext ctx, BaseElement current) {
        // Only join nodes can be waiting: they are waiting when any node directly before them is
        // still among the context's current nodes.
        if (current instanceof FlowNode) {
            FlowNode node = (FlowNode) current;
            if (!Boolean.TRUE.equals(node.getJoin())) {
                return false;
            }
            Set<String> currentNodeIds = ctx.getCurrentNodeIds();
            // The model without dynamic changes is loaded at most once per context, from the
            // historic instance's definition and scheme ids, and then cached on the context.
            if (WfUtils.isNullObject(ctx.getModelWithOutDynamic())) {
                WorkflowService service = ServiceFactory.getService(WorkflowService.class);
                RepositoryService repositoryService = service.getRepositoryService();
                String fields = String.format("%s,%s", "processDefinitionId", "schemeId");
                HistoricProcessInstanceEntity hiProcInst = repositoryService.findEntityById(ctx.getProcInstId(),
                        EntityNumberConstant.getHiProcInstEntityNumber(), fields);

                if (WfUtils.isNotNullObject(hiProcInst)) {
                    long processDefinitionId = hiProcInst.getProcessDefinitionId();
                    long schemeId = hiProcInst.getSchemeId();
                    BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, schemeId, null);
                    ctx.setModelWithOutDynamic(bpmnModel);
                }
            }

            // Falls back to the context's own model when no model without dynamic changes could be
            // loaded.
            return BpmnModelUtil
                    .getPreviousNodes(WfUtils.isNullObject(ctx.getModelWithOutDynamic()) ? ctx.getModel() : ctx.getModelWithOutDynamic(),
                            current.getId())
                    .stream().map(BaseElement::getId).anyMatch(currentNodeIds::contains);
        }
        return false;
    }

    public static String getElementType(BaseElement element) {
        // Returns null when the element has no readable "type" property, and "" when reading or
        // casting it fails, since such errors are only logged.
        String type = "";
        try {
            type = (String) GraphCodecUtils.safeGetPropertyValue(element, "type");
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return type;
    }

    public static String getHandleStateName(Long procInstId, String activityId) {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // The suspension state is queried first, but an open manual hang-up record takes priority
        // over it in the result.
        String suspensionState = service.getRuntimeService().getSuspensionState(procInstId, activityId);
        // 判断是否存在手动挂起记录
        Long durations = getDurationsByFilter(procInstId, activityId);
        // Any open record counts, so the order of the result is manual hang-up, then suspended,
        // then the default state name.
        if (durations > 0) {
            return WFMultiLangConstants.getManualHangUpStateName();
        }
        if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
            return WFMultiLangConstants.getHangUpStateName();
        }
        return WFMultiLangConstants.getDefaultStateName();
    }

    /**
     * 根据参数查询持续时间明细中对应的数量
     *
     * @Param [procInstId, activityId]
     */
    public static Long getDurationsByFilter(Long procInstId, String activityId) {
        return getDurationsByFilter(procInstId, activityId, null);
    }

    /**
     * 根据参数查询持续时间明细中对应的数量
     *
     * @Param [procInstId, activityId, taskId]
     */
    public static Long getDurationsByFilter(Long procInstId, String activityId, Long taskId) {
        // An empty process instance id returns 0 without querying.
        Long durations = 0l;
        if (WfUtils.isEmpty(procInstId)) {
            return durations;
        }
        // 流程实例id
        QFilter filterProcInstId = new QFilter("processinstanceid", "=", procInstId);
        // 节点id
        QFilter filterActivityId = new QFilter("activityid", "=", activityId);
        // 挂起类型
        QFilter filterSuspendType = new QFilter("type", "=", SuspendType.MANUALSUSPEND.getCode());
        // 未解挂
        QFilter filterTime = new QFilter("undosuspendtime", "is null", null);
        QFilter[] filters = null;
        // The task filter is added only when a task id is given; otherwise all matching records of
        // the node are counted.
        if (WfUtils.isNotEmpty(taskId)) {
            QFilter filterTaskId = new QFilter("taskid", "=", taskId);
            filters = new QFilter[]{filterProcInstId, filterActivityId, filterSuspendType, filterTime, filterTaskId};
        } else {
            filters = new QFilter[]{filterProcInstId, filterActivityId, filterSuspendType, filterTime};
        }
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // 查询持续时间明细中的记录
        durations = service.getRepositoryService().getEntityCountByFilter("wf_durationdetail", filters);
        return durations;
    }

    public static String getSSCStateName(String state) {
        // 没有审批结果默认未开始审批
        String defaultState = WFMultiLangConstants.getSSCStateName0();
        // Null and unknown codes both fall back to the not-started name; code "4" shares the
        // manual hang-up name used for other node types.
        if (state == null) {
            return defaultState;
        }
        switch (state) {
            // 未开始审批
            case "0":
                return WFMultiLangConstants.getSSCStateName0();
            // 审批中
            case "1":
                return WFMultiLangConstants.getSSCStateName1();
            // 通过
            case "2":
                return WFMultiLangConstants.getSSCStateName2();
            // 驳回
            case "3":
                return WFMultiLangConstants.getSSCStateName3();
            // 挂起
            case "4":
                return WFMultiLangConstants.getManualHangUpStateName();
            // 驳回重新审批
            case "5":
                return WFMultiLangConstants.getSSCStateName5();
            // 流程完结
            case "6":
                return WFMultiLangConstants.getSSCStateName6();

            default:
                break;
        }
        return defaultState;
    }

    public static String getCurrentParticipants(GraphCodecContext ctx, String stateName, String currentNodeId) {
        BaseElement current = ctx.getCurrentNode();
        String type = getElementType(current);
        // SSC审批节点，未开始审批或驳回时，当前参与人为空
        if (isSSCApprove(type) && (WFMultiLangConstants.getSSCStateName0().equals(stateName)
                || WFMultiLangConstants.getSSCStateName3().equals(stateName))) {
            return "";
        }
        List<SimpleUserInfo> users = ctx.getCurrentNodeUsersMap().get(currentNodeId);
        StringBuilder result = new StringBuilder();
        int size = 0;
        if (users != null && (size = users.size()) > 0) {
            // Names are joined with the ideographic comma U+3001, and null users or users with
            // empty names are skipped.
            char separator = '\u3001';
            SimpleUserInfo user = null;
            for (int i = 0; i < size; i++) {
                user = users.get(i);
                if (user == null) {
                    continue;
                }
                if (WfUtils.isEmpty(user.getName())) {
                    continue;
                }
                result.append(user.getName());
                if (i < size - 1) {
                    result.append(separator);
                }
            }
        }
        String userNames = result.toString();
        // A trailing space is appended when at least one name exists; otherwise the result is "".
        return WfUtils.isNotEmpty(userNames) ? userNames + " " : "";
    }

    public static boolean isSSCApprove(String type) {
        return "SSCApprove".equals(type);
    }

    public static String getUserNames(List<String> userNames) {
        StringBuilder result = new StringBuilder();
        // Each non-empty name is followed by U+3001 and the final separator is removed, so ["A",
        // "", "B"] becomes "A、B" and an empty or null list gives "".
        if (WfUtils.isNotEmptyForCollection(userNames)) {
            char separator = '\u3001';
            for (String userName : userNames) {
                if (WfUtils.isNotEmpty(userName)) {
                    result.append(userName).append(separator);
                }
            }
            if (result.length() > 0) {
                result.deleteCharAt(result.length() - 1);
            }
        }
        return result.toString();
    }

    /**
     * Manual hang-up comes from the context's preloaded map rather than a database count; the
     * priority is manual hang-up, then suspended, then the default state name.
     */
    private static String getHandleStateNameNotSSC(GraphCodecContext ctx) {
        BaseElement current = ctx.getCurrentNode();
        Long procInstId = ctx.getProcInstId();
        String activityId = current.getId();
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        String suspensionState = service.getRuntimeService().getSuspensionState(procInstId, activityId);
        if (ctx.getManualHangUpNodeIds().get(activityId) != null) {
            return WFMultiLangConstants.getManualHangUpStateName();
        }
        if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)) {
            return WFMultiLangConstants.getHangUpStateName();
        }
        return WFMultiLangConstants.getDefaultStateName();
    }
}
