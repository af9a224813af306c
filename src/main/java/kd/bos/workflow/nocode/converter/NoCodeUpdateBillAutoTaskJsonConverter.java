/*
 * Adds the update-bill settings, a referenced node id and a triggerProcess value, on top of the
 * auto micro-service task conversion. Each direction runs the superclass conversion first. It then
 * copies the two keys between the low-code node's top level and the workflow node properties under
 * the same names. The stencil is the shared AutoMicroServiceTask, and getTemplateId gives the id
 * for this task kind.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * 更新单据类自动任务与Activiti结构json转换器
 */
public class NoCodeUpdateBillAutoTaskJsonConverter extends NoCodeAutoMicroServiceJsonConverter {
    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        // refNodeId is read as a string and cast back to String in the reverse direction, while
        // triggerProcess is copied as a raw object.
        String refNodeId = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_REFNODEID);
        this.setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_REFNODEID, refNodeId);

        Object triggerProcess = noCodeJson.get(NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS);
        this.setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS, triggerProcess);

        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        String refNodeId = (String) getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_REFNODEID);
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_REFNODEID, refNodeId);

        Object triggerProcess = getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS);
        noCodeJson.put(NoCodeConverterConstants.PROPERTY_TRIGGERPROCESS, triggerProcess);

        return noCodeJson;
    }

    @Override
    protected String getStencilType(String type) {
        return "AutoMicroServiceTask";
    }

    @Override
    protected Long getTemplateId() {
        return NoCodeConverterConstants.TEMPLATEID_UPDATEBILLAUTOTASK;
    }

}
