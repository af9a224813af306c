/*
 * Resolves expression paths from JSONObject process and cell properties through
 * BpmnModelUtil.getProperty. Unlike ElementValueContext, it applies no itemId or process_id alias,
 * and it leaves failures to getExpressionValue's catch.
 */
package kd.bos.workflow.bpmn.graph.model;

import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 来自JsonObject的流程运行时参数
 */
public class JsonValueContext extends AbstractValueContext<JSONObject> {

    public JsonValueContext(JSONObject processProperties, JSONObject cellProperties) {
        super(processProperties, cellProperties);
    }

    @Override
    public Object getProcessProperty(String property) {
        return BpmnModelUtil.getProperty(processProperties, property);
    }

    @Override
    public Object getCellProperty(String property) {
        return BpmnModelUtil.getProperty(cellProperties, property);
    }

}
