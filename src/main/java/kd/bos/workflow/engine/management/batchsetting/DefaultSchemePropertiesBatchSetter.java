/*
 * Applies batch property settings to default-scheme process models, which are held as fastjson
 * JSON. The stored model string is parsed into a JSONObject. Settings for the "Diagram" range are
 * applied to the root model, and then each child shape gets the settings for its stencil id as the
 * range. An orgUnitId setting is also written to the process definition and process-info records.
 * Change logs come from comparing the before and after JSON strings with
 * CompareVersionDifferenceCmd.
 */
package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;

import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;

public class DefaultSchemePropertiesBatchSetter extends AbstractPropertiesBatchSetter<JSONObject> {

    @Override
    public JSONObject getModelDataJSON(String data) {
        return JSON.parseObject(data);
    }

    @Override
    public void updateProcessProperties(CommandContext commandContext, JSONObject model,
        ProcessInfoEntity info, IBatchSettingProperties batchSetting) {
        // The root model is passed as both the model and the node, so process-level settings land
        // on the top-level "properties" object.
        updateNodeProperties(model, model, info, "Diagram",
            batchSetting);
        // 更新组织单元ID时需要特殊处理
        handleSpecialProperties(commandContext, info,
            batchSetting.getBatchSettingProperties("Diagram"));
    }

    private void handleSpecialProperties(CommandContext commandContext, ProcessInfoEntity info,
        List<BatchSettingProperty> batchSettingProperties) {
        if (batchSettingProperties == null || batchSettingProperties.isEmpty()) {
            return;
        }

        // Only the first orgUnitId entry is applied, because the loop breaks once it is found; all
        // other properties are left to the JSON update.
        for (BatchSettingProperty property : batchSettingProperties) {
            if ("orgUnitId".equals(property.getProperty())) {
                handleOrgUnitIdProperty(commandContext, info, property.getValue());
                break;
            }
        }
    }

    private void handleOrgUnitIdProperty(CommandContext commandContext, ProcessInfoEntity info,
        Object value) {
        // The value is converted through toString, so 1024 and "1024" both give 1024L; a
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        Long newOrgId = Long.valueOf(value.toString());
        ProcessDefinitionEntityManager procDefManager =
            commandContext.getProcessDefinitionEntityManager();
        ProcessInfoEntityManager processInfoManager =
            commandContext.getProcessInfoEntityManager();
        // 更新流程定义和流程信息中的组织单元ID
        ProcessDefinitionEntity procDef = procDefManager.findById(info.getProcdefId());
        procDef.setOrgUnitId(newOrgId);
        procDefManager.update(procDef);
        // The process info is reloaded by id and updated, rather than the passed-in info, so the
        // stored row gets the new org id.
        ProcessInfoEntity processInfo = processInfoManager.findById(info.getId());
        processInfo.setOrgId(newOrgId);
        processInfoManager.update(processInfo);
    }

    @Override
    public void updateChildrenProperties(JSONObject model, ProcessInfoEntity info,
        IBatchSettingProperties batchSetting) {
        JSONArray children = model.getJSONArray("childShapes");
        int size = children.size();
        JSONObject child = null;
        JSONObject stencil = null;
        // Each shape's stencil id, for example a task type, becomes the range used to look up its
        // settings.
        for (int i = 0; i < size; i++) {
            child = children.getJSONObject(i);
            stencil = child.getJSONObject("stencil");
            String type = stencil.getString("id");
            updateNodeProperties(model, child, info, type, batchSetting);
        }
    }

    @Override
    protected void updateNodeProperties(JSONObject model, JSONObject node,
        List<BatchSettingProperty> settings) {
        // Settings are applied to the node's nested "properties" object, not to the node itself.
        JSONObject properties = node.getJSONObject("properties");
        updatePropertySetting(settings, properties);
    }

    @Override
    protected List<ModelModifyLogEntity> getModelModifyLogEntities(CommandContext commandContext,
        IModelModifyLog modifyLog, String before, String after) {
        // The after string is passed first and the before string second, and no ids are excluded
        // through the empty set.
        return new CompareVersionDifferenceCmd(after, before, modifyLog, new HashSet<>())
            .execute(commandContext);
    }

}
