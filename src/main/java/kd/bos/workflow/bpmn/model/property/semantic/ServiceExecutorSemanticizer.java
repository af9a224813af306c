/*
 * Shows the showName of a service-executor JSON object, falling back to the raw value.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;

public class ServiceExecutorSemanticizer implements Semanticizer {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public ServiceExecutorSemanticizer(String path){
        this.path = path;
    }
    @Override
    public String convert(String value, String attributeName) {
        // When the parse result is null or has no keys, the raw value is returned.
        JSONObject jsonObject  = JSON.parseObject(value);
        if(jsonObject == null || jsonObject.isEmpty()){
            return value;
        }
        String showName = jsonObject.getString("showName");
        // Example: {"showName":"Pay"} shows Pay, while an empty or missing showName shows the raw
        // JSON.
        return WfUtils.isEmpty(showName) ? value : showName;
    }
    @Override
    public String translate(String prop) {
        // convert does not call this method, and it returns null for any input.
        return null;
    }
}
