/*
 * Backs each rule getter with a field of the wrapped DynamicObject. The numeric thresholds are not
 * columns of their own: the failure-rate, overtime and base-count getters each re-parse the param
 * JSON through getParam and read one key. A missing key yields -1, except for the base count,
 * which falls back to 1000.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EvtRuleEntityImpl extends AbstractEntity implements EvtRuleEntity {
    private static final long serialVersionUID = 1L;

    public EvtRuleEntityImpl() {
    }

    public EvtRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>(16);
        persistentState.put("number", getNumber());
        return persistentState;
    }

    @SimplePropertyAttribute(name = "number")
    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @SimplePropertyAttribute(name = "triggerTime")
    @Override
    public String getTriggerTime() {
        return dynamicObject.getString("triggerTime");
    }

    @SimplePropertyAttribute(name = "scene")
    @Override
    public String getScene() {
        return dynamicObject.getString("scene");
    }

    @SimplePropertyAttribute(name = "explain")
    @Override
    public String getExplain() {
        return dynamicObject.getString("explain");
    }

    @SimplePropertyAttribute(name = "errorLevel")
    @Override
    public String getErrorLevel() {
        return dynamicObject.getString("errorLevel");
    }

    @SimplePropertyAttribute(name = "dealOption")
    @Override
    public String getDealOption() {
        return dynamicObject.getString("dealOption");
    }

    @SimplePropertyAttribute(name = "isPreset")
    @Override
    public String isPreset() {
        return dynamicObject.getString("isPreset");
    }

    @SimplePropertyAttribute(name = "status")
    @Override
    public String getStatus() {
        return dynamicObject.getString("status");
    }

    @SimplePropertyAttribute(name = "priority")
    @Override
    public int getPriority() {
        return dynamicObject.getInt("priority");
    }

    @SimplePropertyAttribute(name = "param")
    @Override
    public Map<String, Object> getParam() {
        String paramsJson = dynamicObject.getString("param");
        Map<String, Object> paramMap = new HashMap<>(16);
        // A null or empty param string yields an empty map, never null, so the threshold getters
        // can call get on it directly.
        if (WfUtils.isNotEmpty(paramsJson)) {
            // The JSON becomes a raw Map whose values keep whatever types the parser produced,
            // which is why the getters parse toString() instead of casting.
            paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramsJson, Map.class);
        }
        return paramMap;
    }

    @Override
    public double getFailureRate() {
        Map<String, Object> paramMap = getParam();
        // -1 marks an unset rate; a present value is parsed from its text, so 0.5 and "0.5" both
        // give 0.5, and non-numeric text throws NumberFormatException.
        return paramMap.get("failureRate") == null ? -1 : Double.parseDouble(paramMap.get("failureRate").toString());
    }

    @Override
    public long getOvertimeDuration() {
        Map<String, Object> paramMap = getParam();
        // The value's text must be an integer for Long.parseLong; an absent key gives -1, the same
        // unset marker as the rate getters.
        return paramMap.get(EventRuleConstants.OVERTIMEDURATION) == null ? -1 : Long.parseLong(paramMap.get(EventRuleConstants.OVERTIMEDURATION).toString());
    }

    @Override
    public double getOvertimeRate() {
        Map<String, Object> paramMap = getParam();
        return paramMap.get(EventRuleConstants.OVERTIMERATE) == null ? -1 : Double.parseDouble(paramMap.get(EventRuleConstants.OVERTIMERATE).toString());
    }

    @Override
    public int getBaseCount() {
        Map<String, Object> paramMap = getParam();
        Object baseCountObj = paramMap.get(EventRuleConstants.BASECOUNT);
        // 给一个默认基数
        return (baseCountObj == null || Integer.parseInt(baseCountObj.toString()) <= 0) ? 1000 : Integer.parseInt(baseCountObj.toString());
    }

    @SimplePropertyAttribute(name = "plugin")
    @Override
    public String getPlugin() {
        return dynamicObject.getString("plugin");
    }

    @SimplePropertyAttribute(name = "shieldSubs")
    @Override
    public List<Long> getShieldSubs() {
        // Each shield row's subscriptionId reference supplies one id; an empty or missing
        // collection gives an empty list.
        List<Long> shieldSubs = new ArrayList<>();
        DynamicObjectCollection shieldSubList = dynamicObject.getDynamicObjectCollection("shieldSubs");
        if (WfUtils.isNotEmptyForCollection(shieldSubList)) {
            for (DynamicObject dyn : shieldSubList) {
                shieldSubs.add(dyn.getDynamicObject("subscriptionId").getLong("id"));
            }
        }

        return shieldSubs;
    }
}
