/*
 * Converts a custom calculation task node. It reuses the microservice conversion and then moves
 * six calculation fields between the top level of the no-code JSON and the node's properties:
 * variable name, variable type, decimal data type, length, scale and expression. Every field is
 * written with setNoCodePropertyValue on the way in and read with getNoCodePropertyValue on the
 * way out, so both directions must use the same keys. The node is always given the
 * AutoMicroServiceTask stencil and the calculation task template id.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * 自定义计算任务的转换器
 */
public class NoCodeCalculateTaskJsonConverter extends NoCodeAutoMicroServiceJsonConverter {

    /** 自定义变量名称 */
    private static final String CUSTOMVARNAME = "customVarName";
    /** 自定义变量类型 */
    private static final String CUSTOMVARTYPE = "customVarType";
    /** Decimal类型 */
    private static final String DECIMALDATATYPE = "decimalDataType";
    /** 长度 */
    private static final String MAXLENGTH = "maxLength";
    /** 精度 */
    private static final String SCALE = "scale";
    /** 表达式 */
    private static final String EXPRESSION = "expression";

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        // The parent has already filled the entity, service, parameter and setting fields before
        // the calculation fields are added.
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        String customVarName = noCodeJson.getString(CUSTOMVARNAME);
        setNoCodePropertyValue(properties, CUSTOMVARNAME, customVarName);

        String customVarType = noCodeJson.getString(CUSTOMVARTYPE);
        setNoCodePropertyValue(properties, CUSTOMVARTYPE, customVarType);

        String decimalDataType = noCodeJson.getString(DECIMALDATATYPE);
        setNoCodePropertyValue(properties, DECIMALDATATYPE, decimalDataType);

        // Length and scale are read with getString, so a numeric input such as 18 is stored as the
        // text "18".
        String maxLength = noCodeJson.getString(MAXLENGTH);
        setNoCodePropertyValue(properties, MAXLENGTH, maxLength);

        String scale = noCodeJson.getString(SCALE);
        setNoCodePropertyValue(properties, SCALE, scale);

        String expression = noCodeJson.getString(EXPRESSION);
        setNoCodePropertyValue(properties, EXPRESSION, expression);

        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        // Each value is cast to String, matching the strings stored in convertToWorkflowJson;
        // values under these keys must be strings or null, or the cast throws.
        String customVarName = (String)getNoCodePropertyValue(properties, CUSTOMVARNAME);
        noCodeJson.put(CUSTOMVARNAME, customVarName);

        String customVarType = (String)getNoCodePropertyValue(properties, CUSTOMVARTYPE);
        noCodeJson.put(CUSTOMVARTYPE, customVarType);

        String decimalDataType = (String)getNoCodePropertyValue(properties, DECIMALDATATYPE);
        noCodeJson.put(DECIMALDATATYPE, decimalDataType);

        String maxLength = (String)getNoCodePropertyValue(properties, MAXLENGTH);
        noCodeJson.put(MAXLENGTH, maxLength);

        String scale = (String)getNoCodePropertyValue(properties, SCALE);
        noCodeJson.put(SCALE, scale);

        String expression = (String)getNoCodePropertyValue(properties, EXPRESSION);
        noCodeJson.put(EXPRESSION, expression);

        return noCodeJson;
    }

    @Override
    protected String getStencilType(String type) {
        // The incoming type is ignored, so every calculation task maps to the same stencil.
        return "AutoMicroServiceTask";
    }

    @Override
    protected Long getTemplateId() {
        // Ties the node to the calculation task template, while the factory selects this converter
        // by TEMPLATE_CALCULATEAUTOTASK.
        return NoCodeConverterConstants.TEMPLATEID_CALCULATEAUTOTASK;
    }

}
