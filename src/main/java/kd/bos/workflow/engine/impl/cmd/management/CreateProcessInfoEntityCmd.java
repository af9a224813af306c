/*
 * Turns a process model resource's JSON into a ProcessInfoEntity that links the process
 * definition, the dynamic config scheme and the resource, then inserts it. The constructor fills
 * elementTypeMap from the WorkflowModel and BizFlowModel domain types and any extended models. The
 * map is later used to name each shape's element type. execute takes its ids from the scheme and
 * passes the resource to createProcessInfo. That method parses the JSON, builds one detail per
 * top-level child shape, and inserts the result. execute needs both resource and scheme, and only
 * the two-argument constructor sets them.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoDetailEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 创建生成流程模型解析信息的命令；
 */
public class CreateProcessInfoEntityCmd implements Command<Void> {

    private ResourceEntity resource;
    private DynamicConfigSchemeEntity scheme;
    /**
     * Keyed by stencil id; because putAll overwrites, a later domain type replaces an earlier
     * one's entry for the same id, so extended models take precedence over BizFlowModel, which
     * takes precedence over WorkflowModel.
     */
    private Map<String, ElementType> elementTypeMap = new HashMap<>();

    public CreateProcessInfoEntityCmd() {
        initElementTypeMap();
    }

    public CreateProcessInfoEntityCmd(ResourceEntity resource, DynamicConfigSchemeEntity scheme) {
        // this() runs first, so elementTypeMap is filled before the fields are set.
        this();
        this.resource = resource;
        this.scheme = scheme;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ProcessInfoEntityManager processInfoManager = commandContext.getProcessInfoEntityManager();
        ProcessInfoEntity processInfo = processInfoManager.create();
        // 设置流程、方案、资源的对应关系
        processInfo.setProcdefId(scheme.getProcDefId());
        processInfo.setSchemeId(scheme.getId());
        processInfo.setIsDefaultScheme(scheme.isAcquiescence());
        // The stored resource id comes from the scheme's JSON resource id, while the model content
        // is read from the resource argument.
        processInfo.setResourceId(scheme.getJsonResourceId());
        createProcessInfo(commandContext, processInfo, resource);
        return null;
    }

    protected void createProcessInfo(CommandContext commandContext, ProcessInfoEntity processInfo, ResourceEntity resource) {
        JSONObject model = JSON.parseObject(resource.getData());
        // 查询多语言信息
        JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatasFromResource(resource);
        initProcessInfo(processInfo, model, multiLangDatas);
        // Insertion happens only after initProcessInfo has set the details, so the inserted entity
        // carries them.
        commandContext.getProcessInfoEntityManager().insert(processInfo);
    }

    private void initElementTypeMap() {
        DomainModelType domainModelType = GraphCodecUtils.getDomainType("WorkflowModel");
        if (domainModelType != null) {
            elementTypeMap.putAll(domainModelType.getElementTypes());
        }
        domainModelType = GraphCodecUtils.getDomainType("BizFlowModel");
        if (domainModelType != null) {
            elementTypeMap.putAll(domainModelType.getElementTypes());
        }
        String extModel = GraphCodecUtils.getExtendedModel("WorkflowModel");
        if (extModel != null) {
            // The extended model value is a semicolon-separated list of domain type ids, loaded in
            // order; for example "a;b" loads a and then b, and ids with no domain type are
            // skipped.
            String[] modelIds = extModel.split(";");
            for (String modelId : modelIds) {
                domainModelType = GraphCodecUtils.getDomainType(modelId);
                if (domainModelType != null) {
                    elementTypeMap.putAll(domainModelType.getElementTypes());
                }
            }
        }
    }

    private ProcessInfoEntity initProcessInfo(ProcessInfoEntity processInfo, JSONObject model, JSONObject multiLangDatas) {
        JSONObject properties = model.getJSONObject("properties");
        String processType = properties.getString("processType");
        if (processType == null) { // 当前默认为审批流
            processType = ModelType.AuditFlow.name();
        }
        processInfo.setProcessType(processType);
        processInfo.setOrgId(properties.getLong("orgUnitId"));
        processInfo.setEntityId(properties.getString("entraBillId"));
        List<ProcessInfoDetailEntity> details = initProcessInfoDetails(model, multiLangDatas); // 初始化节点相关信息
        processInfo.setDetails(details);
        return processInfo;
    }

    private List<ProcessInfoDetailEntity> initProcessInfoDetails(JSONObject model, JSONObject multiLangDatas) {
        // Only the model's top-level childShapes are read; one detail is built per shape, in array
        // order.
        JSONArray children = model.getJSONArray("childShapes");
        int size = children.size();
        List<ProcessInfoDetailEntity> details = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject child = children.getJSONObject(i);
            details.add(initElementInfo(child, multiLangDatas));
        }
        return details;
    }

    private ProcessInfoDetailEntity initElementInfo(JSONObject child, JSONObject multiLangDatas) {
        ProcessInfoDetailEntity entity = new ProcessInfoDetailEntityImpl();
        JSONObject properties = child.getJSONObject("properties");
        String activityId = properties.getString("itemId");
        entity.setActivityId(activityId);
        entity.setActivityNumber(properties.getString("number"));
        String multiKey = BpmnModelUtil.getActivityNameMultiKey(activityId);
        // The multilingual key is built from the activity id, and the plain "name" property is
        // passed as the default value.
        ILocaleString activityName = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, properties.getString("name"));
        entity.setActivityName(activityName);
        JSONObject stencil = child.getJSONObject("stencil");
        String type = stencil.getString("id");
        entity.setActivityType(type);
        entity.setActivityTypeName(getElementTypeName(type));
        String entityId = properties.getString("entityId");
        entity.setActivityEntityId(entityId);
        Long templateId = properties.getLong("templateId");
        entity.setActivityTemplateId(templateId);
        return entity;
    }

    /**
     * Returns the name of the element type registered under the stencil id, so the type must be
     * present in one of the loaded domain models.
     */
    private ILocaleString getElementTypeName(String type) {
        ElementType elementType = elementTypeMap.get(type);
        return elementType.getName();
    }
}
