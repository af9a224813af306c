/*
 * Converts a connecting line between two nodes. Going to the workflow model, it turns the plain
 * source and target ids into resource-id objects and adds an outgoing entry pointing at the
 * target. Going back, it unwraps both ids and restores the item id and number from the workflow
 * properties.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * 连线的转换器
 */
public class NoCodeEdgeJsonConverter extends AbstractNoCodeJsonConverter {

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);

        String target = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_TARGET);
        String source = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_SOURCE);
        // The outgoing entry is built from the target, so the flow points to the node it leads
        // into.
        workflowJson.put("outgoing", createOutgoingJson(target));
        workflowJson.put(NoCodeConverterConstants.PROPERTY_TARGET, createResourceIdJson(target));
        workflowJson.put(NoCodeConverterConstants.PROPERTY_SOURCE, createResourceIdJson(source));

        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");
        String itemId = properties.getString(NoCodeConverterConstants.PROPERTY_ITEMID);
        String number = properties.getString(NoCodeConverterConstants.PROPERTY_NUMBER);
        JSONObject source = workflowJson.getJSONObject(NoCodeConverterConstants.PROPERTY_SOURCE);
        JSONObject target = workflowJson.getJSONObject(NoCodeConverterConstants.PROPERTY_TARGET);

        // The item id fills both id and itemId, so after conversion a no-code edge's id always
        // equals its itemId.
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_ID, itemId);
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_ITEMID, itemId);
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_NUMBER, number);
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_SOURCE, getResourceIdFromJson(source));
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_TARGET, getResourceIdFromJson(target));

        return noCodeJson;
    }

}
