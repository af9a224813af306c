/*
 * Plain implementation of a conditional-rule entry that also carries extension attributes. Most
 * text getters return a single space in place of null, so callers such as the rule manager can
 * call contains on them without a null check. valuetype, id and conditionalRuleId are returned as
 * stored. The entry converts itself into a clone, a state map and a DynamicObject, each taking a
 * different set of fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttributesImpl;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;

public class ConditionalEntityImpl
        implements ConditionalEntity, HasExtensionAttributes {

    /**
     * Extension attributes live only here; clone, getPersistentState and getDynamicObject leave
     * them out.
     */
    protected ExtensionAttributesImpl extensionAttributesImpl = new ExtensionAttributesImpl();
    // 分录id
    protected String id;
    protected Long conditionalRuleId;
    protected String leftbracket;
    protected String paramnumber;
    protected String operation;
    protected String value;
    protected String rightbracket;
    protected String logic;
    protected String valuetype;
    protected String entitynumber;
    protected int seq;

    public ConditionalEntityImpl() {

    }

    /**
     * Takes an existing entry id; the constructor below leaves id null.
     */
    public ConditionalEntityImpl(String id, Long conditionalRuleId, String leftbracket, String paramnumber, String operation, String value,
            String rightbracket, String logic, String valuetype, String entitynumber, int seq) {

        this.id = id;
        this.conditionalRuleId = conditionalRuleId;
        this.leftbracket = leftbracket;
        this.paramnumber = paramnumber;
        this.operation = operation;
        this.value = value;
        this.rightbracket = rightbracket;
        this.logic = logic;
        this.valuetype = valuetype;
        this.entitynumber = entitynumber;
        this.seq = seq;
    }

    public ConditionalEntityImpl(Long conditionalRuleId, String leftbracket, String paramnumber, String operation, String value,
            String rightbracket, String logic, String valuetype, String entitynumber, int seq) {
        super();
        this.conditionalRuleId = conditionalRuleId;
        this.leftbracket = leftbracket;
        this.paramnumber = paramnumber;
        this.operation = operation;
        this.value = value;
        this.rightbracket = rightbracket;
        this.logic = logic;
        this.valuetype = valuetype;
        this.entitynumber = entitynumber;
        this.seq = seq;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Left out of fastjson output, since the parent rule already gives the link.
     */
    @Override
    @JSONField(serialize = false)
    public Long getConditionalRuleId() {
        return conditionalRuleId;
    }

    @Override
    public void setConditionalRuleId(Long conditionalRuleId) {
        this.conditionalRuleId = conditionalRuleId;
    }

    @Override
    public String getOperation() {
        // A null operation reads as a single space, the same as the other bracket, parameter,
        // value, logic and entity-number getters.
        return operation != null ? operation : " ";
    }

    @Override
    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String getValue() {
        return value != null ? value : " ";
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getLogic() {
        return logic != null ? logic : " ";
    }

    @Override
    public void setLogic(String logic) {
        this.logic = logic;
    }

    @Override
    public String getLeftbracket() {
        return leftbracket != null ? leftbracket : " ";
    }

    @Override
    public void setLeftbracket(String leftbracket) {
        this.leftbracket = leftbracket;
    }

    @Override
    public String getParamnumber() {
        return paramnumber != null ? paramnumber : " ";
    }

    @Override
    public void setParamnumber(String paramnumber) {
        this.paramnumber = paramnumber;
    }

    @Override
    public String getRightbracket() {
        return rightbracket != null ? rightbracket : " ";
    }

    @Override
    public void setRightbracket(String rightbracket) {
        this.rightbracket = rightbracket;
    }

    @Override
    public String getValuetype() {
        // Unlike most text getters, a null value type stays null.
        return valuetype;
    }

    @Override
    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    @Override
    public String getEntitynumber() {
        return entitynumber != null ? entitynumber : " ";
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public ConditionalEntity clone() {
        // Values are copied through the getters, so null text fields come back as a single space
        // in the clone, and the id stays unset.
        ConditionalEntity conditional = new ConditionalEntityImpl();
        conditional.setConditionalRuleId(getConditionalRuleId());
        conditional.setLeftbracket(getLeftbracket());
        conditional.setParamnumber(getParamnumber());
        conditional.setOperation(getOperation());
        conditional.setValue(getValue());
        conditional.setRightbracket(getRightbracket());
        conditional.setLogic(getLogic());
        conditional.setValuetype(getValuetype());
        conditional.setEntitynumber(getEntitynumber());
        conditional.setSeq(getSeq());
        return conditional;
    }

    @Override
    @JSONField(serialize = false)
    public Object getPersistentState() {
        // Holds the id, brackets, parameter, operation, value, logic, value type and seq, but not
        // the rule id or entity number, so a change to only those two leaves this map the same.
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("id", this.getId());
        state.put("leftbracket", this.getLeftbracket());
        state.put("paramnumber", this.getParamnumber());
        state.put("operation", this.getOperation());
        state.put("value", this.getValue());
        state.put("rightbracket", this.getRightbracket());
        state.put("logic", this.getLogic());
        state.put("valuetype", this.getValuetype());
        state.put("seq", this.getSeq());
        return state;
    }

    // ExtensionAttribute
    @Override
    @JSONField(serialize = false)
    public Map<String, List<ExtensionAttribute>> getAttributes() {
        return extensionAttributesImpl.getAttributes();
    }

    @Override
    @JSONField(serialize = false)
    public String getAttributeValue(String namespace, String name) {
        return extensionAttributesImpl.getAttributeValue(namespace, name);
    }

    @Override
    public void addAttribute(ExtensionAttribute attribute) {
        extensionAttributesImpl.addAttribute(attribute);
    }

    @Override
    public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
        extensionAttributesImpl.setAttributes(attributes);
    }

    @Override
    public String toString() {
        // Rule id and the six entry parts joined by spaces. For rule 12 with null brackets,
        // parameter amount, operation >, value 100 and logic and, it gives "12   amount > 100
        // and".
        return String.format("%s %s %s %s %s %s %s", getConditionalRuleId(), getLeftbracket(), getParamnumber(), getOperation(), getValue(),
                getRightbracket(), getLogic());
    }

    @Override
    @JSONField(serialize = false)
    public DynamicObject getDynamicObject(DynamicObjectType dynObjType) {
        // Copies the same fields as getPersistentState plus entity number; the rule id is not set
        // on the object.
        DynamicObject dynamicObject = new DynamicObject(dynObjType);
        dynamicObject.set("id", this.getId());
        dynamicObject.set("leftbracket", this.getLeftbracket());
        dynamicObject.set("paramnumber", this.getParamnumber());
        dynamicObject.set("operation", this.getOperation());
        dynamicObject.set("value", this.getValue());
        dynamicObject.set("rightbracket", this.getRightbracket());
        dynamicObject.set("logic", this.getLogic());
        dynamicObject.set("valuetype", this.getValuetype());
        dynamicObject.set("entitynumber", this.getEntitynumber());
        dynamicObject.set("seq", this.getSeq());
        return dynamicObject;
    }
}
