package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * 更新单据类自动任务与Activiti结构json转换器
 */
public class NoCodeUpdateBillAutoTaskJsonConverter extends NoCodeAutoMicroServiceJsonConverter {
    /**
     * Adds the referenced node id and the triggerProcess setting on top of the base auto-task
     * properties.
     */
    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        String refNodeId = noCodeJson.getString("refNodeId");
        this.setNoCodePropertyValue(properties, "refNodeId", refNodeId);

        Object triggerProcess = noCodeJson.get("triggerProcess");
        this.setNoCodePropertyValue(properties, "triggerProcess", triggerProcess);

        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        // The cast requires refNodeId to have been stored as a string, as the forward conversion
        // does.
        String refNodeId = (String) getNoCodePropertyValue(properties, "refNodeId");
        noCodeJson.put("refNodeId", refNodeId);

        Object triggerProcess = getNoCodePropertyValue(properties, "triggerProcess");
        noCodeJson.put("triggerProcess", triggerProcess);

        return noCodeJson;
    }

    /**
     * The type is ignored. Update-bill tasks share the AutoMicroServiceTask stencil and are told
     * apart by the template id below.
     */
    @Override
    protected String getStencilType(String type) {
        return "AutoMicroServiceTask";
    }

    @Override
    protected Long getTemplateId() {
        return NoCodeConverterConstants.TEMPLATEID_UPDATEBILLAUTOTASK;
    }

}
