/*
 * Converts the properties shared by the microservice-based automatic nodes, in both directions,
 * between the no-code designer JSON and the workflow model JSON. It builds on the generic node
 * conversion done by the parent class. Going to the workflow side, it resolves the form number
 * into an entity id, number and name through the context's cached lookup, then copies the service,
 * fetch type, parameter and setting values into properties. Going back, it restores the form
 * number from the entity number and tags the service object with its type. Subclasses call these
 * methods first and then add their own fields.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.nocode.NoCodeEntityInfo;

/**
 * 所有微服务自动节点的公共属性转换器
 */
public class NoCodeAutoMicroServiceJsonConverter extends NoCodeNodeJsonConverter {

    /** 自动服务自定义属性名 */
    private static final String AUTOSERVICE = "autoService";
    /** 获取方式属性名 */
    private static final String FETCHTYPE = "fetchType";
    /** 服务包入参属性名 */
    private static final String INPARAMS = "inParams";
    /** 服务包出参属性名 */
    private static final String OUTPARAMS = "outParams";

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        // The parent builds the base JSON first, and the code below writes into its properties
        // object without a null check, so the parent must always provide one.
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        String entityNumber = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_FORMID); // 目前还是formId
        if (WfUtils.isNotEmpty(entityNumber)) {
            // A failed entity lookup is only logged, so the node still converts but without the
            // three entity properties.
            try {
                NoCodeEntityInfo entityInfo = context.getEntityInfo(entityNumber);
                properties.put(NoCodeConverterConstants.PROPERTY_ENTITYID, entityInfo.getEntityId());
                properties.put(NoCodeConverterConstants.PROPERTY_ENTITYNUMBER, entityInfo.getEntityNumber());
                properties.put(NoCodeConverterConstants.PROPERTY_ENTITYNAME, entityInfo.getEntityName());
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }

        // These four values are copied as they are, with no check, so a key missing from the input
        // gives null for that property.
        JSONObject autoService = noCodeJson.getJSONObject(AUTOSERVICE);
        properties.put(AUTOSERVICE, autoService);

        String fetchType = noCodeJson.getString(FETCHTYPE);
        properties.put(FETCHTYPE, fetchType);

        JSONArray inParams = noCodeJson.getJSONArray(INPARAMS);
        properties.put(INPARAMS, inParams);

        JSONArray outParams = noCodeJson.getJSONArray(OUTPARAMS);
        properties.put(OUTPARAMS, outParams);

        // The setting array goes through setNoCodePropertyValue only when present, matching the
        // getNoCodePropertyValue read in convertToNoCodeJson.
        JSONArray settings = noCodeJson.getJSONArray(NoCodeConverterConstants.PROPERTY_SETTING);
        if (settings != null) {
            setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_SETTING, settings);
        }

        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        // Only the entity number comes back, as the form id, and only when it is non-empty; the
        // entity id and name written earlier are not carried back.
        String entityNumber = properties.getString(NoCodeConverterConstants.PROPERTY_ENTITYNUMBER);
        if (WfUtils.isNotEmpty(entityNumber)) {
            noCodeJson.put(NoCodeConverterConstants.PROPERTY_FORMID, entityNumber); // 目前还是formId
        }

        JSONObject autoService = properties.getJSONObject(AUTOSERVICE);
        // The service object gets the TYPE_AUTOSERVICE marker on the way back; a missing service
        // stays null and is still put under the same key.
        if (autoService != null) {
            autoService.put(NoCodeConverterConstants.PROPERTY_TYPE, NoCodeConverterConstants.TYPE_AUTOSERVICE);
        }
        noCodeJson.put(AUTOSERVICE, autoService);

        String fetchType = properties.getString(FETCHTYPE);
        noCodeJson.put(FETCHTYPE, fetchType);

        JSONArray inParams = properties.getJSONArray(INPARAMS);
        noCodeJson.put(INPARAMS, inParams);

        JSONArray outParams = properties.getJSONArray(OUTPARAMS);
        noCodeJson.put(OUTPARAMS, outParams);

        JSONArray settings = (JSONArray)getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_SETTING);
        if (settings != null) {
            noCodeJson.put(NoCodeConverterConstants.PROPERTY_SETTING, settings);
        }

        return noCodeJson;
    }

}
