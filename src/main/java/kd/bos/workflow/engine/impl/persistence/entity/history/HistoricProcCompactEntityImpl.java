/*
 * Keeps every field of the compact history record in the DynamicObject held by AbstractEntity, so
 * each getter and setter pair reads and writes one property key, and the object keeps no copy of
 * its own. The no-argument constructor leaves setup to AbstractEntity, while the other wraps an
 * existing DynamicObject. Keys differ in style: the ids and businessKey use camelCase and the rest
 * are lower case. A setter and its getter must therefore use exactly the same spelling.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricProcCompactEntityImpl extends AbstractEntity implements HistoricProcCompactEntity {

    private static final long serialVersionUID = 1L;
    public static final String ACTINFO = "actinfo";

    public HistoricProcCompactEntityImpl() {
    }

    public HistoricProcCompactEntityImpl(final DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Only processInstanceId goes into the state map, so a change to any other field leaves
        // the returned map unchanged.
        Map<String, Object> persistentState = new HashMap<String, Object>(16);
        persistentState.put("processInstanceId", this.getProcessInstanceId());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "processInstanceId")
    public Long getProcessInstanceId() {
        return this.dynamicObject.getLong("processInstanceId");
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        this.dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "processDefinitionId")
    public Long getProcessDefinitionId() {
        // Unlike getProcessInstanceId, the stored value passes through normalizeId, so the caller
        // gets normalizeId's result rather than the raw stored Long.
        return normalizeId(this.dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        this.dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public String getBusinessKey() {
        return this.dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        this.dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public String getEntityNumber() {
        return this.dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    public String getBillNo() {
        return this.dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        this.dynamicObject.set("billno", billNo);
    }

    @Override
    public String getProcessType() {
        return this.dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        this.dynamicObject.set("processtype", processType);
    }

    @Override
    public String getBizTraceNo() {
        return this.dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        this.dynamicObject.set("biztraceno", bizTraceNo);
    }
}
