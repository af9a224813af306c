/*
 * Adds query-data settings on top of the auto micro-service task conversion. Each direction first
 * runs the superclass conversion. It then copies nine keys between the top level of the low-code
 * node and the workflow node's properties, using setNoCodePropertyValue and getNoCodePropertyValue
 * with the same key names both ways so the values round-trip. The stencil is the shared
 * AutoMicroServiceTask, and getTemplateId supplies the id for this task kind.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * 查询数据类自动任务与Activiti结构json转换器
 */
public class NoCodeQueryDataTaskJsonConverter extends NoCodeAutoMicroServiceJsonConverter {

    /**
     * Each constant is used as the key on both sides of the conversion.
     */
    private static final String FILTER = "filter";
    private static final String ORDERBY = "orderby";
    private static final String TOPNUMBER = "topNumber";
    private static final String QUERYNUMBER = "queryNumber";
    private static final String FETCHTYPE = "fetchType";
    private static final String QUERYMODEL = "queryModel";
    private static final String REFBILLFIELD = "refbillField";
    private static final String APIID = "apiId";
    private static final String APIFILTER = "apiFilter";

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        // fetchType and apiId are read as strings, and the reverse direction casts them back to
        // String. The other keys are copied as raw objects.
        String fetchType = noCodeJson.getString(FETCHTYPE);
        this.setNoCodePropertyValue(properties, FETCHTYPE, fetchType);

        Object filter = noCodeJson.get(FILTER);
        this.setNoCodePropertyValue(properties, FILTER, filter);

        Object orderBy = noCodeJson.get(ORDERBY);
        this.setNoCodePropertyValue(properties, ORDERBY, orderBy);

        Object topNumber = noCodeJson.get(TOPNUMBER);
        this.setNoCodePropertyValue(properties, TOPNUMBER, topNumber);

        Object queryNumber = noCodeJson.get(QUERYNUMBER);
        this.setNoCodePropertyValue(properties, QUERYNUMBER, queryNumber);

        Object queryModel = noCodeJson.get(QUERYMODEL);
        this.setNoCodePropertyValue(properties, QUERYMODEL, queryModel);

        Object refbillField = noCodeJson.get(REFBILLFIELD);
        this.setNoCodePropertyValue(properties, REFBILLFIELD, refbillField);

        String apiId = noCodeJson.getString(APIID);
        this.setNoCodePropertyValue(properties, APIID, apiId);

        Object apiFilter = noCodeJson.get(APIFILTER);
        this.setNoCodePropertyValue(properties, APIFILTER, apiFilter);

        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        JSONObject properties = workflowJson.getJSONObject("properties");

        // The cast relies on the value having been stored as a string, as the forward direction
        // does with getString.
        String fetchType = (String) getNoCodePropertyValue(properties, FETCHTYPE);
        noCodeJson.put(FETCHTYPE, fetchType);

        Object filter = getNoCodePropertyValue(properties, FILTER);
        noCodeJson.put(FILTER, filter);

        Object orderBy = getNoCodePropertyValue(properties, ORDERBY);
        noCodeJson.put(ORDERBY, orderBy);

        Object topNumber = getNoCodePropertyValue(properties, TOPNUMBER);
        noCodeJson.put(TOPNUMBER, topNumber);

        Object queryNumber = getNoCodePropertyValue(properties, QUERYNUMBER);
        noCodeJson.put(QUERYNUMBER, queryNumber);

        Object queryModel = getNoCodePropertyValue(properties, QUERYMODEL);
        noCodeJson.put(QUERYMODEL, queryModel);

        Object refbillField = getNoCodePropertyValue(properties, REFBILLFIELD);
        noCodeJson.put(REFBILLFIELD, refbillField);

        String apiId = (String) getNoCodePropertyValue(properties, APIID);
        noCodeJson.put(APIID, apiId);

        Object apiFilter = getNoCodePropertyValue(properties, APIFILTER);
        noCodeJson.put(APIFILTER, apiFilter);

        return noCodeJson;
    }

    @Override
    protected String getStencilType(String type) {
        return "AutoMicroServiceTask";
    }

    @Override
    protected Long getTemplateId() {
        // Supplies the template id for the query-data kind of auto task.
        return NoCodeConverterConstants.TEMPLATEID_QUERYDATAAUTOTASK;
    }
}
