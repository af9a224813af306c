/*
 * Converts an end node, giving it a localized default name when the no-code JSON has none.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;

/**
 * 结束节点的转换器
 */
public class NoCodeEndEventJsonConverter extends NoCodeNodeJsonConverter {

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");
        String name = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_NAME);
        // An empty or missing name is replaced by the resource string keyed
        // NoCodeEndEventJsonConverter_1; otherwise nothing is changed here.
        if (WfUtils.isEmpty(name)) {
            name = ResManager.loadKDString("结束", "NoCodeEndEventJsonConverter_1", "bos-wf-engine", new Object[0]);
            properties.put(NoCodeConverterConstants.PROPERTY_NAME, name);
        }
        return workflowJson;
    }

}
