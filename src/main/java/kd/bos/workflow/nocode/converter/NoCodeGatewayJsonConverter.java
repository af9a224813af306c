/*
 * Converts a gateway node to an inclusive gateway using the no-code gateway template, and back
 * again. Two settings are mapped. For the null-node flag, a null node keeps its display name under
 * nodeName and gets an empty visible name. For the leave mode, exclusion becomes the
 * leave-when-first-one outSet, and any other outSet value maps back to parallel.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;
import kd.bos.workflow.bpmn.model.FlowNode;

/**
 * 网关的转换器
 *
 */
public class NoCodeGatewayJsonConverter extends NoCodeNodeJsonConverter {

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        Object isNullNode = noCodeJson.get(NoCodeConverterConstants.PROPERTY_ISNULLNODE);
        if (isNullNode != null) {
            // Only a real Boolean true counts, so the string "true" gives false; the flag is still
            // stored because the key was present.
            boolean nullNode = Boolean.TRUE.equals(isNullNode);
            setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_ISNULLNODE, nullNode);
            if (nullNode) {
                String nodeName = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_NAME);
                setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_NODENAME, nodeName);
                // The name is blanked only after it has been saved under nodeName, and
                // convertToNoCodeJson restores it from there.
                properties.put(NoCodeConverterConstants.PROPERTY_NAME, "");
            }
        }

        String leaveMode = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_LEAVEMODE);
        // Only exclusion sets outSet; a parallel or missing leave mode adds nothing here.
        if (NoCodeConverterConstants.LEAVEMODE_EXCLUSION.equals(leaveMode)) {
            properties.put(NoCodeConverterConstants.OUTSET, FlowNode.OUTSET_LEAVEWHENFRISTONE);
        }

        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        Object isNullNode = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_ISNULLNODE);
        if (isNullNode != null) {
            boolean nullNode = Boolean.TRUE.equals(isNullNode);
            noCodeJson.put(NoCodeConverterConstants.PROPERTY_ISNULLNODE, nullNode);
            if (nullNode) {
                Object nodeName = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_NODENAME);
                noCodeJson.put(NoCodeConverterConstants.PROPERTY_NAME, nodeName);
            }
        }

        String outSet = properties.getString(NoCodeConverterConstants.OUTSET);
        // A missing outSet adds no leaveMode; any other value reads back as parallel, for example
        // leavewhenallmeet becomes parallel.
        if (outSet != null) {
            if (FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(outSet)) {
                noCodeJson.put(NoCodeConverterConstants.PROPERTY_LEAVEMODE, NoCodeConverterConstants.LEAVEMODE_EXCLUSION);
            } else {
                noCodeJson.put(NoCodeConverterConstants.PROPERTY_LEAVEMODE, NoCodeConverterConstants.LEAVEMODE_PARALLEL);
            }
        }

        return noCodeJson;
    }

    @Override
    protected String getStencilType(String type) {
        return "InclusiveGateway";
    }

    @Override
    protected Long getTemplateId() {
        return NoCodeConverterConstants.TEMPLATEID_NOCODEGATEWAY;
    }

}
