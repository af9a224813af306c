/*
 * Static helpers that the workflow engine uses to inspect and adjust process models. They classify
 * stencil types by walking the inheritance chain kept by ModelConfigUtil, and they read, write and
 * delete nested properties of model JSON maps through dotted paths. They also resolve
 * multi-language field values, collect previous, jump and reject nodes of a BpmnModel, pick
 * decision options and select a dynamic config scheme by evaluating its condition. Publish and
 * import locks on a process definition are acquired and released here as well. The only shared
 * state is the static logger. A lock must be released with the same type and process number it was
 * acquired with, because both sides build the mutex object id through getMutexDataObjectId.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ExtendAttributeGroup;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.bpmn.model.basedata.BaseDataHelper;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ProcessMultiLangDataHelper;
import kd.bos.workflow.engine.impl.cmd.model.DynamicPartialHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.builder.AddressLogger;
import kd.bos.workflow.engine.impl.model.ServiceInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.management.batchsetting.MutexResult;
import kd.bos.workflow.engine.pojo.SchemePathItem;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public class BpmnModelUtil {

    private static Log log = LogFactory.getLog(BpmnModelUtil.class);

    /**
     * Operation key used to look up the mutex group and to acquire and release locks, for import
     * as well as publish.
     */
    private static final String OPKEY_PUBLISH = "publish";

    private BpmnModelUtil() {

    }

    public static boolean instanceofSequenceFlow(String stencilType) {
        return isInstanceof(stencilType, "SequenceFlow");
    }

    /**
     * Matches "StartSignalEvent" itself and any stencil whose configured inheritance chain reaches
     * it.
     */
    public static boolean instanceofStartEvent(String stencilType) {
        return isInstanceof(stencilType, "StartSignalEvent");
    }

    /**
     * Compares the two end stencil names exactly and does not walk the inheritance chain, so a
     * stencil derived from either end type yields false.
     */
    public static boolean instanceofEndEvent(String stencilType) {
        return "EndNoneEvent".equals(stencilType) || "EndTerminateEvent".equals(stencilType);
    }

    public static boolean instanceofAutoTask(String stencilType) {
        return isInstanceof(stencilType, "AutoTask");
    }

    public static boolean instanceofNotifyTask(String stencilType) {
        return isInstanceof(stencilType, "NotifyTask");

    }

    public static boolean instanceofUserTask(String stencilType) {
        return isInstanceof(stencilType, "UserTask");
    }

    /**
     * Excludes only the exact "SSCApprove" name; any other stencil that inherits from UserTask
     * still passes.
     */
    public static boolean instanceofUserTaskExcludeSSCApprove(String stencilType) {
        return isInstanceof(stencilType, "UserTask") && !"SSCApprove".equals(stencilType);
    }

    public static boolean instanceofAuditTask(String stencilType) {
        return isInstanceof(stencilType, "AuditTask");
    }

    public static boolean instanceofBillTask(String stencilType) {
        return isInstanceof(stencilType, "BillTask");
    }

    public static boolean instanceofYunzhijiaTask(String stencilType) {
        return isInstanceof(stencilType, "YunzhijiaTask");
    }

    public static boolean instanceofSSCApprover(String stencilType) {
        return isInstanceof(stencilType, "SSCApprove");
    }

    public static boolean instanceofCallActivity(String stencilType) {
        return isInstanceof(stencilType, "CallActivity");
    }

    /**
     * True for either upload stencil or for anything inheriting from one of them.
     */
    public static boolean instanceofSSCImageUpload(String stencilType) {
        return isInstanceof(stencilType, "SSCImageUpload")
            || isInstanceof(stencilType, "SSCImageUploadNew");
    }

    /**
     * Here, multi-instance covers Yunzhijia tasks and call activities together with their
     * descendants.
     */
    public static boolean instanceofMultiInstanceType(String stencilType) {
        return isInstanceof(stencilType, "YunzhijiaTask")
            || isInstanceof(stencilType, "CallActivity");
    }

    /**
     * Checks for an exact match first, then climbs parents through ModelConfigUtil until it finds
     * clazz or a lookup returns null. For example, if stencil X has parent Y and Y has parent
     * UserTask, asking for UserTask succeeds on the second climb. clazz must not be null, because
     * equals is called on it.
     */
    public static boolean isInstanceof(String instance, String clazz) {
        if (clazz.equals(instance)) {
            return true;
        }
        String parent = ModelConfigUtil.getInheritStencilType(instance);

        while (parent != null) {

            if (parent.equals(clazz)) {
                return true;
            }

            parent = ModelConfigUtil.getInheritStencilType(parent);
        }
        return false;
    }

    /**
     * Starts with a localized "pass rule" label and appends text chosen by the task's business
     * model. The three vote models add the getPassRuleTip text to their phrase. Any model value
     * not listed falls to the default single-vote wording.
     */
    public static String getYunzhijiaVoteRule(YunzhijiaTask task) {
        StringBuilder ret = new StringBuilder(
                ResManager.loadKDString("通过规则：", "BpmnModelUtil_1", "bos-wf-engine", new Object[0]));
        switch (task.getBusinessModel()) {
            case YunzhijiaTask.ONE_VOTE_VETO:
                ret.append(ResManager.loadKDString("全部通过", "BpmnModelUtil_2", "bos-wf-engine", new Object[0]));
                break;
            case YunzhijiaTask.ALL_VOTE:
                ret.append(ResManager.loadKDString("全员投票且", "BpmnModelUtil_3", "bos-wf-engine", new Object[0]))
                    .append(getPassRuleTip(task)).append(ResManager.loadKDString("成员同意", "BpmnModelUtil_4",
                        "bos-wf-engine", new Object[0]));
                break;
            case YunzhijiaTask.VOTE_ON_PROPORTION:
                ret.append(ResManager.loadKDString("部分投票且", "BpmnModelUtil_5", "bos-wf-engine", new Object[0]))
                    .append(getPassRuleTip(task)).append(ResManager.loadKDString("成员同意", "BpmnModelUtil_4",
                        "bos-wf-engine", new Object[0]));
                break;
            case YunzhijiaTask.VOTE_BY_PASS_PROPORTION:
                ret.append(ResManager.loadKDString("同意比例达到", "BpmnModelUtil_6", "bos-wf-engine", new Object[0]))
                    .append(getPassRuleTip(task));
                break;
            case YunzhijiaTask.CUSTOM:
                ret.append(ResManager.loadKDString("自定义业务模式", "BusinessModelSemanticizer_5", "bos-wf-engine",
                    new Object[0]));
                break;
            default:
                // 默认一票通过
                ret.append(ResManager.loadKDString("一票通过", "BpmnModelUtil_7", "bos-wf-engine", new Object[0]));
                break;

        }

        return ret.toString();
    }

    /**
     * 获取通过规则
     *
     * @param yunzhijiaTask
     * @param processinstanceId
     * @return
     */
    public static String getYunzhijiaThroughRules(YunzhijiaTask yunzhijiaTask, Long processinstanceId) {
        String throughRules = "";
        boolean isShowThroughRules = yunzhijiaTask.isShowThroughRules();
        log.debug("isShowThroughRules为：" + isShowThroughRules);
        if (isShowThroughRules) {
            String throughRulesType = yunzhijiaTask.getThroughRulesType();
            log.debug("throughRulesType为：" + throughRulesType);
            if (WfUtils.isEmpty(throughRulesType) || "initialization".equals(throughRulesType)) {

                throughRules = getYunzhijiaVoteRule(yunzhijiaTask);
            } else if ("custom".equals(throughRulesType)) {

                throughRules = yunzhijiaTask.getRulesContent();

                JSONObject multiLangDatas = getMultiLangDatas(processinstanceId);
                // For a task id "T1" the key becomes "T1.rulesContent", matching the
                // activityId.field pattern of the multi-key builders below.
                String multiKey = String.format("%s.rulesContent", yunzhijiaTask.getId()); // key = yzjTaskId.rulesContent
                ILocaleString throughRulesMulti = getMultiLangFieldValue(multiLangDatas, multiKey, throughRules);
                if (throughRulesMulti != null && WfUtils.isNotEmpty(throughRulesMulti)) {
                    throughRules = throughRulesMulti.get(RequestContext.get().getLang().toString());
                }
            }
        }
        log.debug("throughRules为：" + throughRules);
        return throughRules;
    }

    /**
     * A fraction pass type returns the stored fraction text unchanged, and pass-by-anyone returns
     * a localized word. Every other type appends a percent sign to the percentage, so 60 becomes
     * "60%".
     */
    private static String getPassRuleTip(YunzhijiaTask task) {
        if (YunzhijiaTask.PASSTYPE_FRACTION.equals(task.getPasstype())) {
            return task.getPassfraction();
        } else if (YunzhijiaTask.PASSBYANYONE.equals(task.getPasstype())) {
            return ResManager.loadKDString("任一", "BpmnModelUtil_15", "bos-wf-engine", new Object[0]);
        } else {
            return String.format("%s%s", task.getPassPercentage(), "%");
        }
    }

    /**
     * 检查 节点元数据(模型属性或节点属性)是否有指定属性
     *
     * @param node
     * @param prop
     * @return
     */
    public static boolean hasProperty(Map<String, Object> node, String prop) {
        if (WfUtils.isEmpty(prop)) {
            return false;
        }
        // 一级属性名
        if (prop.indexOf('.') < 0) {
            return node.containsKey(prop);
        }
        // 多级属性名
        String name = null;
        String[] names = prop.split("\\.");
        name = names[0];
        Object value = node.get(name); // 返回的value为Object类型，可以强制转换为Map/String/Date等相应的类型
        if (value instanceof Map) {
            return hasProperty((Map<String, Object>) value, prop.replaceFirst(name + "\\.", ""));
        } else {
            return false;
        }

    }

    /**
     * 获取 节点元数据(模型属性或节点属性)的指定属性值 集合属性(macros)
     *
     * @param node
     * @param prop
     * @return
     */
    public static Object getProperty(Map<String, Object> node, String prop) {
        if (node == null) {
            return null;
        } else if (WfUtils.isEmpty(prop)) {
            return null;
        }

        // 一级属性名
        if (prop.indexOf('.') < 0) {
            return getSimplePropertyValue(node, prop);
        }
        // 多级属性名
        String name = null;
        String[] names = prop.split("\\.");
        name = names[0];
        Object value = node.get(name); // 返回的value为Object类型，可以强制转换为Map/String/Date等相应的类型
        if (value instanceof Map) {
            return getProperty((Map<String, Object>) value, prop.replaceFirst(name + "\\.", ""));
        } else {
            // When an intermediate value is not a Map, that value itself is returned rather than
            // null. For example, "macros.x" on a node whose macros is a list returns the list.
            return value;
        }
    }

    /*
     * 获取节点属性
     */
    public static Object getProcessNodeProperty(String modelJson, String nodeId, String property) {
        // Resolves the node among the model's top-level childShapes and then reads the property
        // path from that node; an unknown node id gives null.
        JSONObject model = JSON.parseObject(modelJson);
        JSONObject node = getNodeJSON(model, nodeId);
        if (node != null) {
            return getProperty(node, property);
        }
        return null;

    }

    /**
     * 获取节点属性
     *
     * @param model
     * @param nodeId
     * @param property
     * @return
     */
    public static Object getProcessNodeProperty(JSONObject model, String nodeId, String property) {
        JSONObject node = getNodeJSON(model, nodeId);
        if (node != null) {
            return getProperty(node, property);
        }
        return null;

    }

    /**
     * 获取模型属性
     * 
     * @param modelJson
     * @param property
     * @return
     */
    public static Object getProcessProperty(String modelJson, String property) {
        JSONObject model = JSON.parseObject(modelJson);
        return getProperty(model, property);

    }

    /**
     * 获取结点，返回JSONObject对象
     *
     * @param model
     * @param nodeId
     * @return
     */
    public static JSONObject getNodeJSON(JSONObject model, String nodeId) {

        JSONArray children = model.getJSONArray("childShapes");
        int size = children.size();
        JSONObject child = null;
        for (int i = 0; i < size; i++) {
            child = children.getJSONObject(i);
            if (nodeId.equals(child.getString("resourceId"))) {
                return child;
            }
        }
        return null;
    }

    /**
     * 获取结点，返回JSONObject对象
     *
     * @param modelStr
     * @param nodeId
     * @return
     */
    public static JSONObject getNodeJSON(String modelStr, String nodeId) {
        JSONObject model = JSONObject.parseObject(modelStr);
        return getNodeJSON(model, nodeId);
    }

    /**
     * 获取元数据(模型属性或节点属性)的 简单属性的 值 忽略大小写
     *
     * @param node
     * @param prop
     * @return
     */
    public static Object getSimplePropertyValue(Map<String, Object> node, String prop) {
        if (node == null || WfUtils.isEmpty(prop)) {
            return null;
        }

        for (Map.Entry<String, Object> entry : node.entrySet()) {
            String key = entry.getKey();
            if (prop.equalsIgnoreCase(key)) {
                return node.get(key);
            }
        }
        return null;
    }

    /**
     * 设置属性值
     *
     * @param node
     * @param prop
     * @param value
     */
    public static void setProperty(Map<String, Object> node, String prop, Object value) {
        if (WfUtils.isEmpty(prop)) {
            return;
        }
        // 一级属性
        if (prop.indexOf('.') < 0) {
            node.put(prop, value);
            return;
        }
        // 多级属性
        String name = null;
        String[] names = prop.split("\\.");
        name = names[0];

        Object obj = node == null ? null : node.get(name);

        if (obj == null) {
            obj = new HashMap<String, Object>();
            ((Map<String, Object>) obj).put(names[1], value); // 只放入两层
            setProperty(node, name, obj);

        } else {
            if (obj instanceof Map) {
                // Existing maps are descended recursively with the first segment stripped, so
                // deeper paths are only honoured when every level already exists.
                setProperty((Map<String, Object>) obj, prop.replaceFirst(name + "\\.", ""), value);
            }
        }

    }

    /**
     * 删除元数据属性
     *
     * @param node
     * @param prop
     */
    public static void deleteProperty(Map<String, Object> node, String prop) {
        if (WfUtils.isEmpty(prop)) {
            return;
        }
        // 一级属性
        if (prop.indexOf('.') < 0) {
            node.remove(prop);
            return;
        }
        // 多级属性
        String[] names = prop.split("\\.");
        Object obj = node.get(names[0]);
        if (obj instanceof Map) {
            ((Map<String, Object>) obj).remove(names[1]); // 只删除两层的
        }

    }

    /**
     * 处理动态环节的移除
     *
     * @param modelJson
     * @param modelId
     */
    @SuppressWarnings("rawtypes")
    public static void disposeDynamicPartial(String modelJson, Long modelId) {
        if (WfUtils.isEmpty(modelId) || WfUtils.isEmpty(modelJson)) {
            return;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        DynamicPartialHelper.disposeDynamicPartial(bpmnModel.getMainProcess(), modelId, null, null);
        return;
    }

    /**
     * 处理动态环节
     *
     * @param modelJson
     * @param scheme
     *            DynamicConfigSchemeEntity
     */
    public static void disposeDynamicPartial(String modelJson, DynamicConfigSchemeEntity scheme) {
        if (WfUtils.isEmpty(modelJson) || scheme == null) {
            return;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        disposeDynamicPartial(bpmnModel, scheme);
        return;
    }

    /**
     * 处理动态环节
     *
     * @param bpmnModel
     * @param scheme
     */
    @SuppressWarnings("rawtypes")
    public static void disposeDynamicPartial(BpmnModel bpmnModel, DynamicConfigSchemeEntity scheme) {
        DynamicPartialHelper.disposeDynamicPartial(bpmnModel.getMainProcess(), null, scheme.getProcDefId(),
            scheme.getId());
        return;
    }

    /**
     * 
     * <p>
     * 加载默认宏配置
     * </p>
     * 
     * @param elem 线或结点对象
     * @param processType 编辑器类型
     * @param stencilType 线或结点类型
     * @return 默认宏的集合
     */
    public static List<Macro> loadDefaultNodeMacro(BaseElement elem, String processType, String stencilType) {
        List<Macro> macros = new ArrayList<>();
        String modelType = GraphCodecUtils.getModelTypeByProcessType(processType);
        try {
            List<Property> properties = GraphCodecUtils.getNodeProperties(modelType, stencilType);
            if (properties == null) {
                return macros;
            }
            // get macro property
            for (Property property : properties) {
                if (!"macros".equals(property.getPropertyName())) {
                    continue;
                }
                Map<String, Object> editor = property.getEditor();
                if (editor == null) {
                    return macros;
                }
                Object defaultVal = editor.get("default");
                if (defaultVal == null) {
                    return macros;
                }
                // format macros
                if (defaultVal instanceof ArrayList) {
                    for (Object value : (ArrayList) defaultVal) {
                        if (value instanceof Map) {
                            Map val = (Map) value;
                            Macro macro = new Macro();
                            macro.setName(getFormattedValue(elem, (String) val.get("name")));
                            macro.setDescription(getFormattedValue(elem, (String) val.get("description")));
                            macro.setType((String) val.get("type"));
                            macro.setParseClass((String) val.get("parseClass"));
                            macro.setDataType((String) val.get("dataType"));
                            macros.add(macro);
                        }
                    }
                }
                return macros;
            }
            return macros;
        } catch (Exception e) {
            log.error(String.format("获取 %s 的宏出错！%s", elem.getId(), WfUtils.getExceptionStacktrace(e)));
            return macros;
        }

    }

    /**
     * Replaces ${node.itemId}, ${node.name} and ${node.type} with the element's id, name and type.
     * For example, "${node.name} check" with name "Review" becomes "Review check". Unknown
     * property names, or a null element value, leave the placeholder text as it is.
     */
    private static String getFormattedValue(BaseElement elem, String value) {
        String regex = "\\$\\{node.(\\w+)\\}";
        final String PROP_ITEMID = "itemId";
        final String PROP_NAME = "name";
        final String PROP_TYPE = "type";
        if (WfUtils.isEmpty(value)) {
            return value;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        String val = null;
        while (matcher.find()) {
            String all = matcher.group();
            String prop = matcher.group(1);
            switch (prop) {
                case PROP_ITEMID:
                    val = elem.getId();
                    break;
                case PROP_NAME:
                    val = elem.getName();
                    break;
                case PROP_TYPE:
                    val = elem.getType();
                    break;
                default:
                    val = null;
            }
            if (val != null) {
                // replace swaps every occurrence of the matched text in one step; the matcher
                // keeps scanning the unchanged input, so a repeated placeholder is simply replaced
                // again with no effect.
                value = value.replace(all, val);
            }
        }
        return value;
    }

    /**
     * 获取第一个用户任务
     * 
     * @param process
     * @return
     */
    public static UserTask getFirstUserTask(kd.bos.workflow.bpmn.model.Process process) {
        List<UserTask> elements = process.findFlowElementsOfType(UserTask.class);
        for (UserTask userTask : elements) {
            for (SequenceFlow flow : userTask.getIncomingFlows()) {
                if (process.getFlowElement(flow.getSourceRef()) instanceof StartEvent) { // 找到第一个
                    return userTask;
                }
            }
        }
        return null;
    }

    /**
     * 获取所有第一个用户任务
     * 
     * @param process
     * @return
     */
    public static List<UserTask> getFirstUserTasks(kd.bos.workflow.bpmn.model.Process process) {
        List<UserTask> elements = process.findFlowElementsOfType(UserTask.class);
        List<UserTask> userTasks = new ArrayList<>(elements.size());
        for (UserTask userTask : elements) {
            for (SequenceFlow flow : userTask.getIncomingFlows()) {
                if (process.getFlowElement(flow.getSourceRef()) instanceof StartEvent) { // 找到第一个
                    userTasks.add(userTask);
                    break;
                }
            }
        }
        return userTasks;
    }

    /**
     * User tasks whose stencil does not derive from AuditTask.
     */
    public static boolean instanceofUserTaskOnly(String stencilType) {
        return BpmnModelUtil.instanceofUserTask(stencilType) && !BpmnModelUtil.instanceofAuditTask(stencilType);
    }

    /**
     * 获取前序结点
     * 
     * @param modelJson
     * @param nodeId
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<FlowElement> getPreviousNodes(String modelJson, String nodeId) throws IOException {
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(modelJson);
        return getPreviousNodes(model, nodeId);
    }

    public static List<FlowElement> getPreviousNodes(BpmnModel model, String nodeId) {
        return model.getPreviousNodes(nodeId);
    }

    public static List<FlowElement> getFollowNodes(BpmnModel model, String nodeId) {
        return model.getFollowNodes(nodeId);
    }

    /**
     * True for null, blank, or "{}" after trimming; for example "  {} " is empty but "{ }" is not.
     */
    public static boolean isEmptyResource(String json) {
        String temp = null;
        if (json == null || "".equals(temp = json.trim()) || "{}".equals(temp)) {
            return true;
        }
        return false;
    }

    // ~Gets multilingual field values Start ================================================================
    public static String getProcessPropertyMultiKey(String property) {
        return String.format("node_1.%s", property);
    }

    public static String getActivityNameMultiKey(String activityId) {
        return String.format("%s.name", activityId);
    }

    public static String getEntityNameMultiKey(String activityId) {
        return String.format("%s.entityName", activityId);
    }

    /**
     * For activity "A1" and option "op2" this yields "A1.decisionOptions.[op2].name".
     */
    public static String getDecisionNameMultiKey(String activityId, String decisionItemId) {
        return String.format("%s.decisionOptions.[%s].name", activityId, decisionItemId);
    }

    /**
     * out picks the outgoing or incoming message list, so ("T1","m1",true) gives
     * "T1.outMsg.[m1].content".
     */
    public static String getMessageContextMultiKey(String activityId, String msgItemId, boolean out) {
        String type = out ? "outMsg" : "inMsg";
        return String.format("%s.%s.[%s].content", activityId, type, msgItemId);
    }

    public static String getMessageTitleMultiKey(String activityId, String msgItemId, boolean out) {
        String type = out ? "outMsg" : "inMsg";
        return String.format("%s.%s.[%s].notifysubject", activityId, type, msgItemId);
    }

    /**
     * Loads the scheme's multi-language data, keyed by language name. For each supported language
     * whose entry is missing or empty, it stores the entry of the process's current language,
     * shared by reference rather than copied. The current language is resolved at most once, and
     * only when some language is missing. Null or empty data is returned as is.
     */
    public static JSONObject getMultiLangDatas(Long processInstanceId) {
        ProcessMultiLangDataHelper helper = new ProcessMultiLangDataHelper();
        JSONObject data = helper.getConfigSchemeMultiLangData(processInstanceId);
        if (data == null || data.size() == 0) {
            return data;
        }
        Lang[] langs = WfUtils.getSupportLangs();
        // Supplementary Language
        String currentLanuage = null;
        for (Lang lang : langs) {
            String key = lang.name();
            JSONObject datas = data.getJSONObject(key);
            if (WfUtils.isEmptyForMap(datas)) { // 对于multiLangDatas中缺失的语言码，如果当前语言码有值，则以使用当前语言码的值
                if (currentLanuage == null) {
                    currentLanuage = getCurrentLanguage(processInstanceId);
                }
                // If getCurrentLanguage could not resolve a language, its single-space result is
                // used as the key and whatever data holds under it is stored.
                data.put(key, data.getJSONObject(currentLanuage));
            }
        }
        return data;
    }

    /**
     * Takes the scheme id from the cache, or else from the historic process instance row. It
     * follows the scheme's jsonresourceid to the resource record and reads its currentlanguage.
     * Returns a single space when no scheme id or scheme row is found, or when any step throws; a
     * missing resource row also ends there through the catch.
     */
    private static String getCurrentLanguage(Long processInstanceId) {
        Long schemeId = WfCacheHelper.getCachedSchemeId(processInstanceId);
        try {
            if (WfUtils.isEmpty(schemeId)) {
                DynamicObject object = QueryServiceHelper.queryOne(EntityNumberConstant.getHiProcInstEntityNumber(),
                    "schemeid", new QFilter[] {new QFilter("id", "=", processInstanceId)});
                if (object != null) {
                    schemeId = object.getLong("schemeid");
                }
            }
            if (WfUtils.isEmpty(schemeId)) {
                return " ";
            }
            DynamicObject dynamicConfigSchemeObj =
                QueryServiceHelper.queryOne("wf_processdynamicconfig", "id,jsonresourceid",
                    new QFilter[] {new QFilter("id", "=", schemeId)});
            if (dynamicConfigSchemeObj == null) {
                return " ";
            }
            // Get the current language family
            QFilter[] filters = new QFilter[] {new QFilter("id", "=",
                Long.valueOf(dynamicConfigSchemeObj.getLong("jsonresourceid")))};
            DynamicObject resources = QueryServiceHelper.queryOne("wf_resource", "currentlanguage", filters);
            return resources.getString("currentlanguage");
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
        return " ";
    }

    public static JSONObject getMultiLangDatasFromResource(ResourceEntity resource) {
        ProcessMultiLangDataHelper helper = new ProcessMultiLangDataHelper();
        return helper.getResourceMultiLangData(resource);
    }

    /**
     * Builds a locale value seeded with defaultValue. The zh-CN entry (WfConstanst.LOCALE_ZH_CN)
     * is read first, and every other language takes its own value, falling back to the zh-CN
     * value. For example, zh-CN {k:"A"} and another language lacking k gives both languages "A".
     * Returns null when nothing at all was stored.
     */
    public static ILocaleString getMultiLangFieldValue(JSONObject multiLangDatas, String multiKey,
        String defaultValue) {
        ILocaleString value = defaultValue != null ? new LocaleString(defaultValue) : new LocaleString();
        if (multiLangDatas == null || multiKey == null) {
            // Without data or a key, the result holds only the default value, or is null when
            // there is no default.
            return value.keySet().isEmpty() ? null : value;
        }
        JSONObject datas = null;
        String val = null;
        // Read the zh-cn first
        String zhCNVal = null;
        JSONObject zhCNDatas = multiLangDatas.getJSONObject(WfConstanst.LOCALE_ZH_CN);
        if (zhCNDatas != null && (val = zhCNDatas.getString(multiKey)) != null) {
            String zhCNKey = WfConstanst.LOCALE_ZH_CN;
            zhCNVal = val;
            value.put(zhCNKey, val);
        }
        // Other languages
        for (String key : multiLangDatas.keySet()) {
            // Skip zh-cn
            if (WfConstanst.LOCALE_ZH_CN.equals(key)) {
                continue;
            }
            datas = multiLangDatas.getJSONObject(key);
            if (datas != null && (val = datas.getString(multiKey)) != null) {
                value.put(key, val);
            } else if (zhCNVal != null) {
                value.put(key, zhCNVal);
            }
        }
        return value.keySet().isEmpty() ? null : value;
    }

    public static ILocaleString getMultiLangFieldValueFromResource(ResourceEntity resource, String multiKey,
        String defaultValue) {
        JSONObject multiLangDatas = getMultiLangDatasFromResource(resource);
        return getMultiLangFieldValue(multiLangDatas, multiKey, defaultValue);
    }

    public static ILocaleString getMultiLangFieldValue(Long processInstanceId, String multiKey, String defaultValue) {
        JSONObject multiLangDatas = getMultiLangDatas(processInstanceId);
        return getMultiLangFieldValue(multiLangDatas, multiKey, defaultValue);
    }

    // ~Gets the multilingual field value End ================================================================

    public static List<MessageSendModel> getClonedMessageModel(List<MessageSendModel> models) {
        List<MessageSendModel> clone = new ArrayList<>(models.size());
        for (MessageSendModel model : models) {
            clone.add(model.clone());
        }
        return clone;
    }

    /**
     * 获取间接前序节点，用于跳转 返回的nodeId都是FlowNode节点，不是Gateway节点
     * 
     * @param model
     * @param nodeId
     * @return
     */
    public static List<FlowElement> getJumpNodes(BpmnModel model, String nodeId) {
        List<FlowElement> result = new ArrayList<>();
        kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
        // 正常节点
        Map<String, List<FlowNode>> boundaryNodes = process.getBoundaryNodes();
        String boundaryNodeId = process.getBoundaryEventId(nodeId);
        if (WfUtils.isNotEmpty(boundaryNodeId)) {
            // 边界事件的跳转节点
            result.addAll(boundaryNodes.get(boundaryNodeId));
        } else {
            try {
                // 驳回时和跳转的节点一样，所以可以用这个方法
                result.addAll(getRejectNodes(model, nodeId));
                // 聚合模型
                Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                NodeForkJoinModel fjModel = models.get(nodeId);
                if (fjModel != null) {
                    String structre = fjModel.getForkStructure();
                    for (FlowElement ele : process.getFlowElements()) {
                        if (!(ele instanceof FlowNode)) {
                            continue;
                        }
                        // The contains check keeps a sibling that getRejectNodes already returned
                        // from being listed twice.
                        if (!result.contains(ele)) {
                            NodeForkJoinModel tmp = models.get(ele.getId());
                            if (tmp != null && structre != null && structre.equals(tmp.getForkStructure())
                                && !tmp.isJoinNode()) {
                                result.add(ele); // 目标节点的同级节点
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        List<FlowElement> tmp = new ArrayList<>();
        for (FlowElement f : result) {
            if (f instanceof Gateway || f instanceof RPATask || f instanceof JudgeTask) {
                continue;
            }
            tmp.add(f);
        }
        return tmp;
    }

    /**
     * 获取可驳回的前序结点；不包括dynamic的结点
     * 
     * 返回串行和并行的所有前序fork节点
     * 
     * @param model
     * @param nodeId
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<FlowElement> getRejectNodes(BpmnModel model, String nodeId)
        throws JsonProcessingException, IOException {
        List<FlowElement> result = new ArrayList<>();
        kd.bos.workflow.bpmn.model.Process process = model.getMainProcess();
        String boundaryNodeId = process.getBoundaryEventId(nodeId);
        if (WfUtils.isNotEmpty(boundaryNodeId)) {
            FlowNode fn = (FlowNode) process.getFlowElement(nodeId);
            Set<String> nonBoundaryNodes = process.getNonBoundaryNodes();
            // 找出boundary之前的节点，写入list
            while (fn != null && !(fn instanceof BoundaryEvent) && !nonBoundaryNodes.contains(fn.getId())
                && !result.contains(fn)) {
                // 起始节点本身不写入
                if (!nodeId.equals(fn.getId())) {
                    result.add(fn);
                }
                List<SequenceFlow> inFlows = fn.getIncomingFlows();
                fn = null;
                for (SequenceFlow s : inFlows) {
                    if (s.isDynamic()) {
                        continue;
                    }
                    fn = (FlowNode) s.getSourceFlowElement();
                }
            }
        } else {
            // 标准节点
            List<FlowElement> preNodes = getPreviousNodes(model, nodeId);
            List<FlowElement> filterPreNodes = new ArrayList<>(); // 过滤后
            boolean flag = false;
            try {
                Map<String, NodeForkJoinModel> models = model.getMainProcess().getForkJoinModels();
                if (models != null && models.get(nodeId) != null) {
                    NodeForkJoinModel m = models.get(nodeId);
                    String structure = m.getForkStructure();
                    Set<String> ss = new HashSet<>();
                    ss.add(structure);
                    // 同时包含上一层并行结构
                    if (structure.contains("$")) {
                        ss.add(structure.substring(0, structure.lastIndexOf('$')));
                    }
                    // 筛选同一并行结构中的非join前序节点
                    for (FlowElement f : preNodes) {
                        NodeForkJoinModel fjm = models.get(f.getId());
                        if (fjm != null && ss.contains(fjm.getForkStructure()) && !filterPreNodes.contains(f)
                            && !fjm.isJoinNode()) {
                            filterPreNodes.add(f);
                        }
                    }
                    // Once the node has a fork-join model, the filtered list is used even if it
                    // came out empty; only a node without such a model, or an exception, falls
                    // back to the unfiltered previous nodes.
                    flag = true;
                }
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
            if (flag) {
                result.addAll(filterPreNodes);
            } else {
                result.addAll(preNodes);
            }
        }
        List<FlowElement> tmp = new ArrayList<>(result.size());
        List<BoundaryEvent> boundaryEvents = new ArrayList<>(); // 边界事件
        for (FlowElement f : result) {
            if (f instanceof BoundaryEvent) {
                boundaryEvents.add((BoundaryEvent) f);
                continue;
            }
            // Gateways, wait tasks, RPA tasks and judge tasks can never be rejected to. Boundary
            // events are held back and replaced below.
            if (f instanceof Gateway || f instanceof WaitTask || f instanceof RPATask || f instanceof JudgeTask) {
                continue;
            }
            tmp.add(f);
        }
        if (!boundaryEvents.isEmpty()) { // 处理边界事件
            FlowElement refElement = null;
            for (BoundaryEvent event : boundaryEvents) {
                // Each boundary event is swapped for its attached element, appended after the
                // other nodes unless it is already present.
                refElement = process.getFlowElement(event.getAttachedToRefId());
                if (refElement != null && !tmp.contains(refElement)) {
                    tmp.add(refElement);
                }
            }
        }
        return tmp;
    }

    /**
     * Returns null whenever newValue is empty. Returns originalValue unchanged when it is empty.
     * Otherwise every literal occurrence is replaced, so ("proc_A_1","A","B") gives "proc_B_1".
     */
    public static String getCopyValueForReplace(String originalValue, String oldValue, String newValue) {
        String copyValueForReplace = null;
        if (WfUtils.isNotEmpty(newValue)) {
            if (WfUtils.isNotEmpty(originalValue)) {
                copyValueForReplace = originalValue.replace(oldValue, newValue);
            } else {
                // originalValue为null、0、""
                copyValueForReplace = originalValue;
            }
        }
        return copyValueForReplace;
    }

    public static boolean isBizFlow(String type) {
        return ModelType.BizFlow.toString().equals(type);
    }

    /**
     * Returns null for a null or empty map. Otherwise it rebuilds the map with keys rewritten by
     * getCopyValueForReplace, sharing the values. Entries whose new key is empty are dropped, so
     * an empty newValue drops every entry. Two keys that rewrite to the same key keep whichever is
     * iterated last.
     */
    public static <T> Map<String, T> copyForMap(String oldValue, String newValue, Map<String, T> map) {
        Map<String, T> newMap = null;
        if (null != map && 0 != map.size()) {
            newMap = new HashMap<>(map.size());
            Set<Map.Entry<String, T>> keys = map.entrySet();
            Iterator<Map.Entry<String, T>> ite = keys.iterator();
            Map.Entry<String, T> entry = null;
            String key = null;
            while (ite.hasNext()) {
                entry = ite.next();
                key = BpmnModelUtil.getCopyValueForReplace(entry.getKey(), oldValue, newValue);
                if (WfUtils.isNotEmpty(key)) {
                    newMap.put(key, entry.getValue());
                }
            }
        }
        return newMap;
    }

    /**
     * 
     * 判断是否是第一个节点
     * 
     * @param flowNode
     * @return
     */
    public static boolean isFirstNodeByModel(FlowNode flowNode) {
        boolean first = false;
        if (flowNode.getIncomingFlows() != null) {
            List<SequenceFlow> tmp = flowNode.getIncomingFlows();
            for (SequenceFlow seq : tmp) {
                if (seq == null || seq.getSourceFlowElement() == null
                    || !(seq.getSourceFlowElement() instanceof StartEvent)) {
                    continue;
                }
                first = true;
                break;
            }
        }
        return first;
    }

    /**
     * 判断节点的前一节点是否是开始环节
     * 
     * @param execution
     * @return
     */
    public static boolean isSkipFirstUserTaskByPath(DelegateExecution execution) {
        boolean first = false;
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        HistoricActivityInstanceEntityManager hisActivityManager =
            processEngineConfiguration.getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> seqNodes =
            hisActivityManager.findByTargetId(execution.getProcessInstanceId(), execution.getCurrentActInstId());
        for (HistoricActivityInstanceEntity seqInst : seqNodes) {
            List<HistoricActivityInstanceEntity> preNodes =
                hisActivityManager.findByTargetId(execution.getProcessInstanceId(), seqInst.getId());
            for (HistoricActivityInstanceEntity nodeInst : preNodes) {
                if (nodeInst.getActivityType().equals("StartSignalEvent")) {
                    first = true;
                    break;
                }
            }
        }
        return first;
    }

    /**
     * Non-JudgeTask branches come first in their original order, then JudgeTask branches by
     * ascending seq through the TreeMap. Equal seq values keep their input order. For targets [J
     * seq2, T, J seq1] the result is [T, J seq1, J seq2].
     */
    public static List<SequenceFlow> sortOutgoingFlowsByJudgeTaskSeq(List<SequenceFlow> outgoingFlows) {
        /**
         * 按 JudgeTask 的 seq 排序，非JudgeTask的分支在前
         */
        Map<Integer, List<SequenceFlow>> map = new TreeMap<>();
        // 优先的分支
        List<SequenceFlow> ret = new ArrayList<>(outgoingFlows.size());
        for (SequenceFlow flow : outgoingFlows) {
            FlowElement target = flow.getTargetFlowElement();
            if (target instanceof JudgeTask) {
                int seq = ((JudgeTask) target).getSeq();
                List<SequenceFlow> flows = map.get(seq);
                if (flows == null) {
                    flows = new ArrayList<>();
                    map.put(seq, flows);
                }
                flows.add(flow);
            } else {
                ret.add(flow);
            }
        }

        for (List<SequenceFlow> flows : map.values()) {
            ret.addAll(flows);
        }
        return ret;

    }

    /**
     * Returns the first option whose number equals auditNumber exactly, or null; unlike
     * getDecisionType this comparison is case-sensitive.
     */
    public static DecisionOption getDecisionOption(AuditTask auditTask, String auditNumber) {
        if (auditTask == null) {
            return null;
        }
        List<DecisionOption> dos = auditTask.getDecisionOptions();
        for (DecisionOption d : dos) {
            if (d.getNumber().equals(auditNumber)) {
                return d;
            }
        }
        return null;
    }

    /**
     * 获取审批环节默认审批意见 默认环节为空时，返回第一个同意意见
     * 
     * @param elem
     * @return
     */
    public static DecisionOption getDefaultOption(FlowElement elem) {
        DecisionOption defVal = null;
        if (elem instanceof AuditTask) {
            AuditTask audit = (AuditTask) elem;
            if (audit.getDecisionOptions() != null) {
                for (DecisionOption op : audit.getDecisionOptions()) {
                    if (op.isDefaultDecision()) {
                        defVal = op;
                        break;
                    }
                    if (defVal == null && "approve".equalsIgnoreCase(op.getAuditType())) {
                        defVal = op;
                    }
                }

            }
        }
        return defVal;
    }

    /**
     * 获取审批环节默认审批意见
     * 
     * @param elem FlowElement
     * @return 环节默认的审批意见标识
     */
    public static String getDefaultOptionNumber(FlowElement elem) {
        DecisionOption defVal = getDefaultOption(elem);
        return defVal == null ? null : defVal.getNumber();
    }

    /**
     * <p>
     * 为流程定义（发布或导入）申请互斥锁
     * </p>
     * 
     * @param type 互斥锁类别，字面值为“import” ||“publish”
     * @param processNumber BPMN标识
     * @return 申请结果封装
     */
    public static MutexResult requirePublishOrImportProcessMutexLock(String type, String processNumber) {
        MutexResult result = new MutexResult();
        result.setSuccess(true);
        // Get lock objects
        String entityId = "wf_processdefinitioninfo"; // 数据实体标识
        String mutexGroupId = MutexHelper.getMutexGroupId(entityId, OPKEY_PUBLISH); // 互斥组标识
        if (WfUtils.isEmpty(mutexGroupId) || WfUtils.isEmpty(processNumber)) {
            return result;
        }
        log.debug(String.format("require %s %s mutex.", type, processNumber));
        String userId = RequestContext.get().getUserId();
        // try-with-resources closes the DataMutex handle once the checks and the require are
        // finished.
        try (DataMutex dataMutex = DataMutex.create()) {
            String dataObjectId = null;
            if (WfConstanst.MUTEX_KEY_IMPORT.equals(type)) {
                dataObjectId = getMutexDataObjectId(OPKEY_PUBLISH, processNumber);
                // 該流程发布的锁存在
                Map<String, String> publishLockInfo =
                    dataMutex.getLockInfo(dataObjectId, mutexGroupId, entityId); // 锁的拥有者
                if (publishLockInfo != null) {
                    log.debug(String.format("当前已有 %s发布%s流程的锁。 ", userId, processNumber));
                    setFailedMutexResult(result, publishLockInfo);
                    return result;
                }
            } else {
                // 该流程导入的锁存在
                dataObjectId = getMutexDataObjectId(WfConstanst.MUTEX_KEY_IMPORT, processNumber);
                Map<String, String> importLockInfo =
                    dataMutex.getLockInfo(dataObjectId, mutexGroupId, entityId); // 锁的拥有者
                if (importLockInfo != null) {
                    log.debug(String.format("当前已有 %s导入%s流程的锁。 ", userId, processNumber));
                    setFailedMutexResult(result, importLockInfo);
                    return result;
                }
            }

            // 该流程发布、导入的锁存在
            dataObjectId = getMutexDataObjectId(type, processNumber);
            Map<String, String> lockInfo = dataMutex.getLockInfo(dataObjectId, mutexGroupId, entityId); // 锁的拥有者
            if (lockInfo != null) {
                log.debug(String.format("当前已有 %s %s %s流程的锁。 ", userId, type, processNumber));
                setFailedMutexResult(result, lockInfo);
                return result;
            }
            boolean isSuccess = dataMutex.require(dataObjectId, mutexGroupId, entityId, OPKEY_PUBLISH, true);
            result.setSuccess(isSuccess); // 申请互斥锁

            if (!isSuccess) {
                setFailedMutexResult(result, dataMutex.getLockInfo());
            }
        } catch (IOException e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return result;
    }

    /**
     * Builds ids like "publish_process_P001" from ("publish","P001"); acquire and release must use
     * the same pair.
     */
    private static String getMutexDataObjectId(String type, String processNumber) {
        return String.format("%s_process_%s", type, processNumber);
    }

    /**
     * Releases under the same entity and operation key used by require, so the type and process
     * number must match the acquiring call.
     */
    public static void releasePublishOrImportProcessMutexLock(String type, String processNumber) {
        MutexHelper.release("wf_processdefinitioninfo", OPKEY_PUBLISH,
            getMutexDataObjectId(type, processNumber));
    }

    /**
     * Marks the result failed and, when the lock info carries a user id, parses it as a long; a
     * non-numeric value makes Long.parseLong throw.
     */
    private static void setFailedMutexResult(MutexResult result, Map<String, String> lockInfo) {
        result.setSuccess(false);
        if (lockInfo == null) {
            return;
        }
        String userIdStr = lockInfo.get("userid");
        if (WfUtils.isNotEmpty(userIdStr)) {
            result.setUserId(Long.parseLong(userIdStr));
        }
    }

    /**
     * 获取审批环节第一个同意类型的审批意见 获取不到时，返回null
     * 
     * @param elem
     * @return
     */
    public static String getFirstApproveOptNum(FlowElement elem) {
        String defVal = null;
        if (elem instanceof AuditTask) {
            AuditTask audit = (AuditTask) elem;
            if (audit.getDecisionOptions() != null) {
                for (DecisionOption op : audit.getDecisionOptions()) {
                    if ("approve".equalsIgnoreCase(op.getAuditType())) {
                        defVal = op.getNumber();
                        break;
                    }
                }

            }
        }
        return defVal;
    }

    /**
     * 获取审批环节审批意见类型
     * 
     * @param elem 当前处理的环节，审批环节，才有审批意见，用于判断获取那个环节的审批意见
     * @param optNum 审批环节的审批意见标识
     * @return 审批类型（approve reject）
     */
    public static String getApproveTypeByNum(FlowElement elem, String optNum) {
        String ret = null;
        if (elem instanceof AuditTask) {
            AuditTask audit = (AuditTask) elem;
            if (audit.getDecisionOptions() != null) {
                for (DecisionOption op : audit.getDecisionOptions()) {
                    if (null != op && null != op.getNumber() && op.getNumber().equals(optNum)) {
                        ret = op.getAuditType();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 根据配置的条件选择方案，返回第一个满足条件的方案；没有方案满足条件时返回默认方案
     * 
     * @return schemeId 方案Id
     */
    public static Long filterSchemeByCondition(CommandContext commandContext, Map<String, Object> target,
        VariableScope bizScope) {
        return filterSchemeByProcdefId(commandContext, (Long)target.get("id"), bizScope);
    }

    /**
     * The default scheme is remembered and removed from the list. Each conditional scheme is
     * evaluated against bizScope and removed when false, while schemes with no condition stay. The
     * first remaining scheme wins, then the default, then null. For example, [default D, S1 false,
     * S2 no condition] selects S2. Every scheme is logged through the address logger.
     */
    public static Long filterSchemeByProcdefId(CommandContext commandContext, Long procDefId, VariableScope bizScope) {
        AddressLogger addressLogger = AddressLogger.get(commandContext);
        List<DynamicConfigSchemeEntity> schemes =
            commandContext.getDynamicConfigSchemeEntityManager().getActiveSchemesByProcDefId(procDefId);
        // 默认方案
        Long defaultSchemeId = null;
        // 有条件的多个地址方案
        LinkedHashMap<Long, SchemePathItem> schemePathItems = new LinkedHashMap<>();
        if (schemes != null && !schemes.isEmpty()) {
            Iterator<DynamicConfigSchemeEntity> iter = schemes.iterator();
            while (iter.hasNext()) {
                DynamicConfigSchemeEntity tmp = iter.next();
                // 方案条件
                SchemePathItem schemePathItem = new SchemePathItem(tmp);
                ConditionType.logOpDesc(schemePathItem.getShowText());
                schemePathItems.put(tmp.getSchemeId(), schemePathItem);
                if (tmp.isAcquiescence()) { // 默认方案
                    defaultSchemeId = tmp.getId();
                    // Removing through the iterator changes the list returned by the manager
                    // itself.
                    iter.remove();
                } else {// 有条件的方案
                    String condition = tmp.getConditionExpression();

                    if (WfUtils.isNotEmpty(condition)) {
                        // These variables are overwritten for each scheme before its condition
                        // runs, so a condition sees the definition id and the name of the scheme
                        // being checked.
                        bizScope.setVariable("processDefinitionId", procDefId);
                        String schemeName = "";
                        if (tmp.getName() != null) {
                            schemeName = tmp.getName().getLocaleValue();
                        }
                        bizScope.setVariable("schemeName", schemeName);
                        boolean match = ConditionUtil.hasTrueCondition(condition, bizScope,
                            "addressScheme_[" + tmp.getSchemeId() + "]");
                        schemePathItem.setParsedCondition(bizScope);
                        schemePathItem.setConditionStatus(match);
                        // 条件不为true时, 方案不合适
                        if (!match) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        // 带条件的方案优先
        Long result = null;
        // The order returned by getActiveSchemesByProcDefId therefore decides which matching
        // scheme takes priority.
        if (schemes != null && !schemes.isEmpty()) {
            result = schemes.get(0).getId();
        } else {
            if (defaultSchemeId != null) {
                result = defaultSchemeId;
            }
        }
        addressLogger.logEnteredProcessSchemeList(new ArrayList<>(schemePathItems.values()))
            .logEnteredProcessTargetScheme(schemePathItems.get(result));
        return result;
    }

    /**
     * 获得审批意见的类型 从审批任务启用的审批意见中去获取
     * 
     * @param auditTask
     * @param decisionNum
     * @return
     */
    public static String getDecisionType(AuditTask auditTask, String decisionNum) {
        if (decisionNum == null || auditTask == null || auditTask.getDecisionOptions() == null) {
            return null;
        }
        for (DecisionOption dop : auditTask.getDecisionOptions()) {
            if (dop.getNumber().equalsIgnoreCase(decisionNum)) {
                return dop.getAuditType();
            }
        }
        return null;
    }

    /**
     * 判断执行方式是否是手工处理
     * 
     * @param executionType
     * @return
     */
    public static boolean isManualHandled(String executionType) {
        // An empty type counts as manual, as do the two HistoryConstants types listed; any other
        // value is not.
        return WfUtils.isEmpty(executionType) || executionType.equals(HistoryConstants.EXECUTION_TYPE_BYEXPIREAUTO)
            || executionType.equals(HistoryConstants.EXECUTION_TYPE_JUMP);
    }

    /**
     * Parses the JSON into a BpmnModel and records the base data references of its main process.
     */
    public static void recordBaseDataRef(String modelJson, Long procDefId, Long schemeId) {
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        recordBaseDataRef(bpmnModel, procDefId, schemeId);
    }

    @SuppressWarnings("rawtypes")
    public static void recordBaseDataRef(BpmnModel bpmnModel, Long procDefId, Long schemeId) {
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        BaseDataHelper.recordBaseDataRef(process, procDefId, schemeId);
    }

    /**
     * An IEntitySupport element contributes its own entity number. An AutoTask contributes the
     * entity number of each extension-interface service plus the number looked up for its entity
     * id. Because of the else-if, an AutoTask that is also IEntitySupport takes only the first
     * branch. Any other element gives an empty set, and the set removes duplicates.
     */
    public static Set<String> getTargetEntityNumber(FlowElement elem) {
        Set<String> target = new HashSet<>(4);
        if (elem instanceof IEntitySupport) {
            target.add(((IEntitySupport)elem).getEntityNumber());
        } else if (elem instanceof AutoTask) {
            AutoTask autoTask = (AutoTask)elem;
            List<String> extItfs = autoTask.getExtItf(); // Multiple operations
            if (extItfs != null && !extItfs.isEmpty()) {
                for (String extItf : extItfs) {
                    ServiceInfo info = AutoTaskUtil.getServiceInfoFromString(extItf);
                    target.add(info.getEntityNumber());
                }
            }
            if (WfUtils.isNotEmpty(autoTask.getEntityId())) {
                String em = MetadataDao.getNumberById(autoTask.getEntityId()); // single operation
                if (WfUtils.isNotEmpty(em)) {
                    target.add(em);
                }
            }
        }
        return target;
    }

    /**
     * flowElement must be a UserTask, since it is cast unconditionally. Each extension group is
     * copied into a new WF group holding its enable flag and value under the same key. With no
     * groups the map is empty.
     */
    public static Map<String, WFExtendAttributeGroup> extendAttributeGroupConverterToWF(FlowElement flowElement) {
        Map<String, WFExtendAttributeGroup> extAttrGroup = new HashMap<>();
        Map<String, ExtendAttributeGroup> extendAttributeGroup = ((UserTask)flowElement).getExtAttrGroup();
        if (extendAttributeGroup != null && !extendAttributeGroup.isEmpty()) {
            Set<Map.Entry<String, ExtendAttributeGroup>> extendAttributeGroupEntrySet = extendAttributeGroup.entrySet();
            for (Map.Entry<String, ExtendAttributeGroup> extendAttributeGroupEntry : extendAttributeGroupEntrySet) {
                WFExtendAttributeGroup wfExtendAttributeGroup = new WFExtendAttributeGroup();
                String key = extendAttributeGroupEntry.getKey();
                ExtendAttributeGroup value = extendAttributeGroupEntry.getValue();
                wfExtendAttributeGroup.setGroupEnable(value.isGroupEnable());
                wfExtendAttributeGroup.setExtAttrValue(value.getExtAttrValue());
                extAttrGroup.put(key, wfExtendAttributeGroup);
            }
        }
        return extAttrGroup;
    }
}
