/*
 * Persists a process template and returns its id: execute inserts when the template has no id and
 * updates it otherwise. An update writes the template row, then writes the name, description,
 * business id and org into the properties of the stored graph JSON, and extracts multilingual
 * words again. For inserts, getNewTemplateResourceData supplies the graph data. It copies the
 * parent template's resource when a parent id is set, or else builds a minimal start, flow and end
 * process. The field-name overrides give the inherited copy logic the columns to read from the
 * parent template.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

/**
 * 保存流程模板：没有id时新建模板，否则更新模板
 */
public class SaveProcTemplateCmd extends AbstractCreateProcTemplateByTemplateCmd<ProcTemplateEntity> {

    public SaveProcTemplateCmd(DynamicObject procTemplateObj) {
        super(procTemplateObj);
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // An empty id is the only signal for a new template; any set id is treated as an existing
        // row.
        if (WfUtils.isEmpty(template.getId())) {
            // 插入流程模板
            createProcTemplate(commandContext);
        } else {
            // 更新流程模板
            updateProcTemplate(commandContext);
        }

        return template.getId();
    }

    private void updateProcTemplate(CommandContext commandContext) {
        ProcTemplateEntityManager manager = commandContext.getProcTemplateEntityManager();
        // 更新流程模板
        manager.update(template);

        // The graph JSON lives in a separate resource row referenced by the template, so the same
        // values are written there as well.
        Long resourceId = template.getResourceId();

        // 修改流程资源数据
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ResourceEntity resource = resourceManager.findById(resourceId);
        JSONObject jsonObj = JSON.parseObject(resource.getData());
        JSONObject properties = jsonObj.getJSONObject("properties");
        // A null name leaves the stored name untouched, while a null description below sets
        // documentation to null.
        if (template.getName() != null) {
            properties.put("name", template.getName().getLocaleValue());
        }
        if (template.getDescription() != null) {
            properties.put("documentation", template.getDescription().getLocaleValue());
        } else {
            properties.put("documentation", null);
        }
        // businessId and orgUnitId are overwritten unconditionally, null values included.
        properties.put("businessId", template.getIdentification());
        properties.put("orgUnitId", template.getOrgId());

        resource.setData(jsonObj.toJSONString());
        resourceManager.update(resource);

        // 抽取词条
        String name = String.valueOf(template.getName());
        ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, template.getId(), "", template.getNumber());
    }

    @Override
    protected String getNewTemplateResourceData(CommandContext commandContext) {
        Long parentId = getBeCopiedTemplateId();
        String data;
        // A set parent id means the template derives from another one, whose resource data is
        // copied instead of a blank graph being generated.
        if (WfUtils.isNotEmpty(parentId)) {
            data = getCopiedResourceData(commandContext);
        } else {
            data = getDefaultResourceData();
        }
        return data;
    }

    @Override
    protected ProcTemplateEntity getBeCopiedEntity(CommandContext commandContext, String fields) {
        return commandContext.getProcTemplateEntityManager().findById(getBeCopiedTemplateId(), fields);
    }

    protected Long getBeCopiedTemplateId() {
        return template.getParentId();
    }

    private String getDefaultResourceData() {
        // The configs list is passed in this order: global process settings, start event, one
        // sequence flow, end event.
        List<Map<String, Object>> configs = new ArrayList<>();

        // 全局流程配置
        Map<String, Object> config = new HashMap<>();
        Long orgId = template.getOrgId();
        String number = template.getNumber();
        config.put("name", template.getName());
        config.put("documentation", template.getDescription());
        config.put("number", number);
        config.put("businessid", template.getIdentification());
        config.put("orgUnitId", orgId);
        config.put("type", "Process");
        config.put("processType", template.getProcessType());

        // The bound entity is dereferenced directly, so this path expects the template to carry an
        // entity.
        DynamicObject entity = template.getEntity();
        config.put("entraBillId", template.getEntityId());
        config.put("entraBill", entity.getString("number"));
        config.put("entraBillName", entity.getString("name"));

        configs.add(config);

        // 开始节点配置
        Map<String, Object> startConfig = new HashMap<>();
        startConfig.put("type", "StartSignalEvent");
        startConfig.put("name", ResManager.loadKDString("开始", "SaveProcTemplateCmd_1", "bos-wf-engine", new Object[0]));
        configs.add(startConfig);

        // 序列流向配置
        Map<String, Object> sequenceFlowConfig = new HashMap<>();
        sequenceFlowConfig.put("type", "SequenceFlow");
        configs.add(sequenceFlowConfig);

        // 结束节点配置
        Map<String, Object> endConfig = new HashMap<>();
        endConfig.put("type", "EndNoneEvent");
        endConfig.put("name", ResManager.loadKDString("结束", "SaveProcTemplateCmd_2", "bos-wf-engine", new Object[0]));
        configs.add(endConfig);

        // 根据配置生成默认Bpmn模型
        String modelType = GraphCodecUtils.getModelTypeByProcessType(template.getProcessType());
        BpmnModel bpmnModel = GraphCodecUtils.getDefaultBpmnModel(modelType, configs);

        // Bpmn模型转成图形数据
        return GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
    }

    /**
     * Column names on the parent template for the inherited copy logic; getBeCopiedEntity loads
     * that parent by the id from getBeCopiedTemplateId.
     */
    @Override
    protected String getBeCopiedEntityResourceField() {
        return "resourceid";
    }

    @Override
    protected String getBeCopiedEntityOrgField() {
        return "org";
    }

    @Override
    protected String getBeCopiedEntityNumberField() {
        return "number";
    }

    @Override
    protected String getBeCopiedEntityNameField() {
        return "name";
    }

    @Override
    protected String getBeCopiedEntityDescriptionField() {
        return "description";
    }

    @Override
    protected String getBeCopiedEntityIdentificationField() {
        return "identification";
    }

}
