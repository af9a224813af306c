/*
 * Turns the differences between an original and a current BPMN model JSON into modify-log
 * entities. execute diffs the two strings into a BPMN patch and splits the changed paths into
 * element-level and process-level paths. Each path not listed in ignoredProps becomes a parameter
 * map holding the element id, old and new values and an optional revision. Each map is handed to
 * the log entity manager. Maps that carry a bizGroup are held back, keyed by element id and group,
 * and are merged into single entities after each pass.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 版本对比处理节点基本信息：顺序调整, 删除, 新增,与节点基本信息无关的其他变动. 版本对比处理节点扩展属性变动.
 */
public class CompareVersionDifferenceCmd implements Command<List<ModelModifyLogEntity>>, Serializable {
    private static final long serialVersionUID = -5585516877563715506L;
    private static final String GROUPENABLE = "groupEnable";
    private static final String EXTATTRVALUE = "extAttrValue";
    private static final String ATTRIBUTES = "attributes";
    private static final String ATTRIBUTENUMBER = "attributeNumber";
    private static final String ATTRIBUTENAME = "attributeName";
    /**
     * modelJson is the current model and origModelJson the baseline it is compared against; both
     * are read repeatedly, as raw strings and as parsed objects.
     */
    private String modelJson;
    private String origModelJson;
    private IModelModifyLog entity;
    /**
     * Entries are bare property names, compared after every "properties." is removed from the
     * patch path.
     */
    private Set<String> ignoredProps;

    public CompareVersionDifferenceCmd(String modelJson, String origModelJson, IModelModifyLog entity, Set<String> ignoredProps) {
        this.modelJson = modelJson;
        this.origModelJson = origModelJson;
        this.entity = entity;
        this.ignoredProps = ignoredProps;
    }

    @Override
    public List<ModelModifyLogEntity> execute(CommandContext commandContext) {
        JsonNode patchJson = getBpmnPatch();
        return getEntities(patchJson, commandContext);
    }

    private JsonNode getBpmnPatch() {
        // The original model is passed first and the current one second, so old values come from
        // origModelJson and new values from modelJson.
        JsonPatch patch = BpmnDiffUtil.getJsonDiffPatch(origModelJson, modelJson);
        return BpmnDiffUtil.getBpmnPatch(patch);
    }

    private List<ModelModifyLogEntity> getEntities(JsonNode bpmnPatch, CommandContext commandContext) {
        // The model is built from the current JSON, so element lookups here and in
        // getExpendParamByVal resolve against the new version.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
        ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();
        List<Map<String, String>> elementPaths = ModelModifyLogUtils.getElementPathsByBpmnPatch(bpmnPatch, bpmnModel);
        List<String> processPaths = ModelModifyLogUtils.getProcessPathsByBpmnPatch(bpmnPatch, bpmnModel);
        List<ModelModifyLogEntity> entities = new ArrayList<>();
        // Revision stays null unless the owner is a DynamicConfigSchemeEntity; a null revision
        // means no "revision" key is put into any parameter map.
        Integer revision = null;
        if(entity instanceof DynamicConfigSchemeEntity){
            //获取当前方案最新的版本号
            revision = manager.generateLatestVersion(((DynamicConfigSchemeEntity) entity).getId());
        }
        // Element entries are appended before process entries in the same list. Integer is
        // immutable, so increments made inside getElementParams do not reach
        // putProcessModifyEntities, which still receives the starting revision.
        putElementModifyEntities(entities, elementPaths, bpmnModel, manager, revision, commandContext);
        putProcessModifyEntities(entities, processPaths, bpmnModel, manager, revision);
        return entities;
    }

    private void putElementModifyEntities(List<ModelModifyLogEntity> result, List<Map<String, String>> elementPaths, BpmnModel bpmnModel,
            ModelModifyLogEntityManager manager, Integer revision, CommandContext commandContext) {
        Process process = bpmnModel.getMainProcess();
        List<Map<String, Object>> params = getElementParams(elementPaths, bpmnModel, manager, revision, commandContext);
        ResourceEntity resource = getResourceEntity();
        // Keys have the form "elementId:bizGroup", so each business group is merged separately per
        // element.
        Map<String, Set<Map<String, Object>>> bizGroups = new HashMap<>();//用于存放需要合并的组
        for (Map<String, Object> param : params) {
            // Grouped maps skip entity creation here and are turned into entities only in
            // putMeragedEntity after the loop.
            if (recordBizGroup(param, bizGroups)) {
                // 先记录合并组参数数据，不直接生成ModelModify
                continue;
            }
            ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, entity, process, param);
            // An entity with neither content nor old value carries no visible change and is
            // dropped.
            if (WfUtils.isNotEmpty(modelModifyLogEntity.getContent()) || WfUtils.isNotEmpty(modelModifyLogEntity.getOldval())) {
                result.add(modelModifyLogEntity);
            }
        }
        putMeragedEntity(bizGroups, resource, process, result, manager);
    }

    private List<Map<String, Object>> getElementParams(List<Map<String, String>> elementPaths, BpmnModel bpmnModel, ModelModifyLogEntityManager manager,
            Integer revision, CommandContext commandContext) {
        // Both full models are parsed once for property lookups, while whole-node JSON for
        // additions and deletions is fetched per path.
        JSONObject origModel = JSON.parseObject(origModelJson);
        JSONObject model = JSON.parseObject(modelJson);
        List<Map<String, Object>> params = new ArrayList<>(16);

        // 存放已新增元素数据集合
        Set<String> addElements = new HashSet<>();
        for (Map<String, String> map : elementPaths) {
            String path = map.get("path");
            // Ignored paths are skipped before any node lookup.
            if (isPathsIgnored(path)) {
                continue;
            }
            String resourceId = map.get("resourceId");
            JSONObject origJsonObject = BpmnModelUtil.getNodeJSON(origModelJson, resourceId);
            JSONObject modelJsonObject = BpmnModelUtil.getNodeJSON(modelJson, resourceId);
            String action = map.get("_action_");
            // Any non-empty "_action_" value is treated as a deletion. The map holds only the
            // labelled element id and the original node JSON, and no revision is assigned.
            if (WfUtils.isNotEmpty(action)) {
                // 删除元素节点,记录元素的初始信息
                Map<String, Object> param = new HashMap<>();
                param.put("flowElementId",
                    String.format(ResManager.loadKDString("%1$s（删除）", "CompareVersionDifferenceCmd_0", "bos-wf-engine", new Object[0]), resourceId));
                String origElementJson = origJsonObject.toJSONString();
                param.put("oldValue", origElementJson);
                params.add(param);
                continue;
            }
            // A node missing from the original but present in the current model is an addition.
            // Only the first path seen for that resourceId records the whole node JSON. For
            // example, a node patch followed by three attribute patches yields one map, not four.
            if(origJsonObject == null && modelJsonObject != null){
                //添加节点的操作，记录元素信息
                Map<String, Object> param = new HashMap<>();
                //递归补丁定义会导致添加一个节点产生多个补丁：节点、属性、...、属性。因此这里需要修改规则，确保添加的节点只记一次信息。
                if(!addElements.contains(resourceId)){
                    param.put("flowElementId",
                            String.format(ResManager.loadKDString("%1$s（增加）", "CompareVersionDifferenceCmd_1", "bos-wf-engine", new Object[0]), resourceId));
                    param.put("newValue", modelJsonObject.toJSONString());
                    params.add(param);
                }
                //记录需要新增的元素，防止同一个元素的后续属性出现在补丁里而重复生成动态信息。
                addElements.add(resourceId);
                continue;
            }
            // A null value means the property is absent in that version. Values are compared as
            // their toString forms.
            Object oldVal = BpmnModelUtil.getProcessNodeProperty(origModel, resourceId, path);
            Object newVal = BpmnModelUtil.getProcessNodeProperty(model, resourceId, path);
            String oldValStr = null;
            String newValStr = null;
            if (oldVal != null) {
                oldValStr = oldVal.toString();
            }
            if (newVal != null) {
                newValStr = newVal.toString();
            }
            // The extension attribute group is expanded into one map per changed group toggle or
            // attribute instead of a single map for the whole property.
            if(("properties.extAttrGroup").equals(path)){
                List<Map<String, Object>> expendParams = getExpendParamByVal(resourceId, oldValStr,newValStr,path, bpmnModel,commandContext);
                //为每条扩展属性变更记录分配递增的版本号
                for (Map<String, Object> expendParam : expendParams) {
                    // Each expanded map takes the next number. For example, with revision 5 and
                    // three expanded maps, they get 5, 6 and 7, and any later ordinary path in
                    // this loop is stamped with 8.
                    if(revision != null){
                        expendParam.put("revision", revision);
                        revision++;
                    }
                }
                params.addAll(expendParams);
            }else {
                // Every other path yields exactly one map. It takes the current revision without
                // advancing it.
                Map<String, Object> param = ModelModifyLogUtils.getParamsByPatch(resourceId, oldValStr, newValStr, path, entity, bpmnModel, manager);
                if (revision != null) {
                    param.put("revision", revision);
                }
                params.add(param);
            }
        }
        return params;
    }

    /**
     * 获取并展示流程元素的扩展属性变更
     * @param flowElementId 节点ID
     * @param oldVal 原节点属性
     * @param newVal 新节点属性
     * @param path 补丁的Path
     * @param bpmnModel 流程模型
     * @param commandContext 公共命令上下文
     * @return 变更记录
     */
    private List<Map<String, Object>> getExpendParamByVal(String flowElementId, String oldVal, String newVal, String path, BpmnModel bpmnModel, CommandContext commandContext){
        // 存放变更后的生成参数信息
        List<Map<String, Object>> paramsList = new ArrayList<>(10);
        // The element is looked up in the main process of the current model, and its type selects
        // the node templates compared below.
        Process process = bpmnModel.getMainProcess();
        String flowElementName = null;
        String elementType = null;
        FlowElement element = process.getFlowElement(flowElementId);
        elementType = element.getType();
        flowElementName = element.getName();
        // The operation is derived from the whole group JSON, so every map produced by one call
        // shares the same operation.
        String operation = getOperation(oldVal, newVal);
        // Empty strings become empty objects, so a group missing on one side reads as null rather
        // than failing to parse.
        JSONObject oldJson = WfUtils.isEmpty(oldVal) ? new JSONObject() : JSONObject.parseObject(oldVal);
        JSONObject newJson = WfUtils.isEmpty(newVal) ? new JSONObject() : JSONObject.parseObject(newVal);
        // Only groups defined by a template for this element type are compared; other keys in the
        // JSON are never reported.
        List<NodeTemplate> nodeTemplateExpendDatas = NodeTemplateUtil.getExtendNodeTemplateBystencilType(elementType, commandContext);
        Map<String, String> oldMap = new HashMap<>(nodeTemplateExpendDatas.size());
        Map<String, String> newMap = new HashMap<>(nodeTemplateExpendDatas.size());
        List<NodeTemplate> expendNumberList = new ArrayList<>(nodeTemplateExpendDatas.size());
        for (NodeTemplate nodeTemplate : nodeTemplateExpendDatas) {
            String groupNumber = nodeTemplate.getNumber();
            String presentOldVal = oldJson.getString(groupNumber);
            String presentNewVal = newJson.getString(groupNumber);
            // A group counts as changed when it appears or when its old value differs from the new
            // one; null on both sides is unchanged.
            if ((presentOldVal == null && presentNewVal != null) || (presentOldVal != null && !presentOldVal.equals(presentNewVal))) {
                oldMap.put(groupNumber, presentOldVal);
                newMap.put(groupNumber, presentNewVal);
                expendNumberList.add(nodeTemplate);
            }
        }
        for (NodeTemplate nodeTemplate : expendNumberList) {
            String number = nodeTemplate.getNumber();
            JSONObject expendOldValue = WfUtils.isEmpty(oldMap.get(number)) ? new JSONObject() : JSONObject.parseObject(oldMap.get(number));
            JSONObject expendNewValue = WfUtils.isEmpty(newMap.get(number)) ? new JSONObject() : JSONObject.parseObject(newMap.get(number));
            // getBooleanValue yields false for a missing flag. For example, if the old group is
            // absent and the new one has groupEnable true, one map is written with oldValue
            // "false", newValue "true" and path "properties.extAttrGroup.<number>".
            boolean oldEnable = expendOldValue.getBooleanValue(GROUPENABLE);
            boolean newEnable = expendNewValue.getBooleanValue(GROUPENABLE);
            if(oldEnable != newEnable){
                Map<String, Object> params = new HashMap<>(15);
                String tagepath = path + "." + number;
                String name = nodeTemplate.getName();
                getParams(new LocaleString(name), flowElementId, flowElementName, elementType, operation, nodeTemplate, number, String.valueOf(oldEnable),
                        String.valueOf(newEnable), params, tagepath);
                paramsList.add(params);
            }

            // A missing extAttrValue is treated as an empty object, so every attribute in it
            // compares as null.
            JSONObject oldExtendedAttribute = expendOldValue.getJSONObject(EXTATTRVALUE) == null ? new JSONObject() : expendOldValue.getJSONObject(EXTATTRVALUE);
            JSONObject newExtendedAttribute = expendNewValue.getJSONObject(EXTATTRVALUE) == null ? new JSONObject() : expendNewValue.getJSONObject(EXTATTRVALUE);
            // 获取定义属性ID的属性值信息
            JSONObject propsDefinition = WfUtils.isEmpty(nodeTemplate.getPropsDefinition()) ? new JSONObject() : JSONObject.parseObject(nodeTemplate.getPropsDefinition());
            // 获取扩展属性信息
            JSONArray attributes = propsDefinition.getJSONArray(ATTRIBUTES);
            // Without an attributes list, only the enable toggle of this group can be reported.
            if (attributes == null) {
                continue;
            }
            for (Object attribute : attributes) {
                JSONObject attributeJSONObject = (JSONObject) attribute;
                String attributeNumber = attributeJSONObject.getString(ATTRIBUTENUMBER);
                Object oldAttributeValue = oldExtendedAttribute.get(attributeNumber);
                Object newAttributeValue = newExtendedAttribute.get(attributeNumber);
                // Attributes use the same appear-or-differ test as groups, applied to the parsed
                // JSON values.
                if ((oldAttributeValue == null && newAttributeValue != null) || (oldAttributeValue != null && !oldAttributeValue.equals(newAttributeValue))) {
                    Map<String, Object> params = new HashMap<>(15);
                    // The path extends to group and attribute number, and the display name is
                    // built from the attribute's multi-language name map.
                    String tagepath = path + "." + number + "." + attributeNumber;
                    ILocaleString name = WfMultiLangUtils.getMultiLangValue(SerializationUtils.fromJsonString(attributeJSONObject.getString(ATTRIBUTENAME), Map.class));
                    getParams(name, flowElementId, flowElementName, elementType, operation, nodeTemplate, attributeNumber,
                            SerializationUtils.toJsonString(oldAttributeValue), SerializationUtils.toJsonString(newAttributeValue), params, tagepath);
                    paramsList.add(params);
                }
            }
        }
        return paramsList;
    }

    /**
     * 获取操作类型：新增、删除、修改
     * @param oldVal 原节点属性
     * @param newVal 新节点属性
     * @return 操作类型
     */
    private String getOperation(String oldVal ,String newVal){
        // Empty strings and "[]" both count as empty. For example, old "" and new "{...}" gives
        // "add", old "[]" and new "" gives "replace", and any other pair also gives "replace".
        String operation = null;
        if (isEmptyForBatch(oldVal) && !isEmptyForBatch(newVal)){
            operation = "add";
        }else if (isEmptyForBatch(newVal) && !isEmptyForBatch(oldVal)){
            operation = "delete";
        }else {
            operation = "replace";
        }
        return operation;
    }

    /**
     * 拼装日志数据
     * @param name 变更名称
     * @param flowElementId 流程元素ID
     * @param flowElementName 流程元素名称
     * @param elementType 流程元素类型
     * @param operation 变更类型
     * @param nodeTemplate 属性组对象
     * @param number 属性组key
     * @param oldValue 原属性值
     * @param newValue 新属性值
     * @param params 存放生成的日志对象
     * @param tagepath 存放变更的位置
     */
    private void getParams(ILocaleString name, String flowElementId, String flowElementName, String elementType, String operation, NodeTemplate nodeTemplate,
                           String number, String oldValue, String newValue, Map<String, Object> params, String tagepath) {
        // For a toggle, "property" holds the group number; for an attribute, it holds the
        // attribute number. "group" always holds the template number.
        params.put("property", number);
        params.put("propertyName", name);
        params.put("group", nodeTemplate.getNumber());
        params.put("groupName", new LocaleString(nodeTemplate.getName()));
        params.put("elementType", elementType);
        params.put("elementTypeName", new LocaleString(flowElementName));
        params.put("operation", operation);
        params.put("flowElementId", flowElementId);
        params.put("flowElementName", new LocaleString(flowElementName));
        params.put("path", tagepath);
        params.put("oldValue", oldValue);
        params.put("newValue", newValue);
    }

    /**
     * 判断值是否为空
     * @param value 判断值
     * @return 为空返回结果
     */
    private boolean isEmptyForBatch( String value) {
        // Treats an empty JSON array the same as a missing value, so clearing a list to "[]" reads
        // as a deletion.
        return WfUtils.isEmpty(value) || "[]".equals(value);
    }

    /**
     * Mirrors putElementModifyEntities for process-level paths, with the same bizGroup holding,
     * empty-entity filter and final merge.
     */
    private void putProcessModifyEntities(List<ModelModifyLogEntity> result, List<String> processPaths, BpmnModel bpmnModel, ModelModifyLogEntityManager manager,
        Integer revision) {
        Process process = bpmnModel.getMainProcess();
        List<Map<String, Object>> params = getProcessParams(processPaths, bpmnModel, manager, revision);
        ResourceEntity resource = getResourceEntity();
        Map<String, Set<Map<String, Object>>> bizGroups = new HashMap<>();//用于存放需要合并的组
        for (Map<String, Object> param : params) {
            if (recordBizGroup(param, bizGroups)) {
                // 先记录合并组参数数据，不直接生成ModelModify
                continue;
            }
            ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, entity, process, param);
            if (WfUtils.isNotEmpty(modelModifyLogEntity.getContent()) || WfUtils.isNotEmpty(modelModifyLogEntity.getOldval())) {
                result.add(modelModifyLogEntity);
            }
        }
        putMeragedEntity(bizGroups, resource, process, result, manager);
    }

    private List<Map<String, Object>> getProcessParams(List<String> processPaths, BpmnModel bpmnModel, ModelModifyLogEntityManager manager, Integer revision) {
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (String path : processPaths) {
            if (isPathsIgnored(path)) {
                continue;
            }
            // Process properties are read straight from the raw JSON strings by path.
            Object oldVal = BpmnModelUtil.getProcessProperty(origModelJson, path);
            Object newVal = BpmnModelUtil.getProcessProperty(modelJson, path);
            String oldValStr = null;
            String newValStr = null;
            if (oldVal != null) {
                oldValStr = oldVal.toString();
            }
            if (newVal != null) {
                newValStr = newVal.toString();
            }
            Map<String, Object> param = ModelModifyLogUtils.getParamsByPatch("node_1", oldValStr, newValStr, path, entity, bpmnModel,
                manager);

            // Every process-level map gets the same starting revision; nothing is incremented
            // here.
            if (revision != null) {
                param.put("revision", revision);
            }
            params.add(param);
        }
        return params;
    }

    /**
     * Loads the wf_resource record for the owner's resource id through the repository service. It
     * runs once per pass, so twice per execute.
     */
    private ResourceEntity getResourceEntity() {
        Long id = entity.getResourceId();
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        return (ResourceEntity) service.getRepositoryService().findEntityById(id, "wf_resource");
    }

    private boolean isPathsIgnored(String path) {
        // An empty or null path is never ignored.
        if (WfUtils.isEmpty(path)) {
            return false;
        }
        // replace removes every occurrence of the substring, not only a leading one. For example,
        // "properties.name" is checked as "name".
        path = path.replace("properties.", "");

        return ignoredProps.contains(path);

    }

    /**
     * Returns true when the map has a bizGroup, telling the caller to skip direct entity creation.
     * A null element id gives a key of the form "null:group".
     */
    private boolean recordBizGroup(Map<String, Object> param, Map<String, Set<Map<String, Object>>> bizGroups) {
        Object bizGroupObj = param.get("bizGroup");
        if (bizGroupObj != null) {
            String bizGroup = (String) bizGroupObj;
            String elementId = param.get("flowElementId") == null ? null : (String) param.get("flowElementId");
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(elementId).append(":").append(bizGroup);
            String key = keyBuilder.toString();
            Set<Map<String, Object>> groupSet = bizGroups.computeIfAbsent(key, k -> new HashSet<>());
            // A copy is stored, and because the set is a HashSet of maps, identical parameter maps
            // under one key collapse into one entry.
            groupSet.add(new HashMap<>(param));

            bizGroups.put(key, groupSet);
            return true;
        } else {
            return false;
        }
    }

    private void putMeragedEntity(Map<String, Set<Map<String, Object>>> bizGroups, ResourceEntity resource, Process process, List<ModelModifyLogEntity> result,
                                  ModelModifyLogEntityManager manager) {
        // Each merged map becomes an entity and is added without the empty-content filter used for
        // ungrouped maps.
        List<Map<String, Object>> mergedParams = ModelModifyLogUtils.mergeBizGroupParams(bizGroups);
        for (Map<String, Object> param : mergedParams) {
            ModelModifyLogEntity modelModifyLogEntity = manager.generateEntity(resource, entity, process, param);
            result.add(modelModifyLogEntity);
        }
    }

}
