/*
 * Presents a platform DynamicObject record as a conditional rule. Each getter and setter here
 * reads or writes a named field on that record, while extension attributes are kept apart in
 * extensionAttributesImpl. Every getEntryentity call turns the rows under entryentity into new
 * ConditionalEntityImpl objects, and setEntryentity rebuilds the record's rows from such objects.
 * clone, getPersistentState and copy all walk those rows: clone rebuilds them on a fresh instance,
 * getPersistentState adds the element, type, property and row states to the parent's state map,
 * and copy rewrites model keys in place when a model is duplicated.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.ExtensionAttributesImpl;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class ConditionalRuleEntityImpl extends BaseConditionalRuleEntityImpl
		implements ConditionalRuleEntity, HasExtensionAttributes, IDynamicPartial, IBaseData {

	private static final String PARAMNUMBER = "paramnumber";
	private static final String VALUE = "value";

	public ConditionalRuleEntityImpl() {
	}

	public ConditionalRuleEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	/**
	 * Extension attributes are held only here, not on the record, so getPersistentState leaves
	 * them out and clone does not carry them to the copy.
	 */
	protected ExtensionAttributesImpl extensionAttributesImpl = new ExtensionAttributesImpl();

	@Override
	public void setType(String type) {
		this.dynamicObject.set("type", type);
	}

	@Override
	@SimplePropertyAttribute(name = "type")
	public String getType() {
		return this.dynamicObject.getString("type");
	}

	@SimplePropertyAttribute(name = "elementid")
	public String getElementid() {
		return this.dynamicObject.getString("elementid");
	}

	public void setElementid(String elementid) {
		this.dynamicObject.set("elementid", elementid);
	}

	/**
	 * Excluded from fastjson serialization, yet still written by getPersistentState and copied by
	 * clone.
	 */
	@JSONField(serialize = false)
	@SimplePropertyAttribute(name = "property")
	public String getProperty() {
		return this.dynamicObject.getString("property");
	}

	public void setProperty(String property) {
		this.dynamicObject.set("property", property);
	}

	@SuppressWarnings("unchecked")
	@SimplePropertyAttribute(name = "entryentity")
	public List<ConditionalEntity> getEntryentity() {
		// Builds a new list on every call. Each ConditionalEntityImpl gets its row's own fields,
		// and this rule's getId() as its owner id; seq is read as an int. Changing the returned
		// objects does not touch the record, so pass them back through setEntryentity to store
		// them.
		DynamicObjectCollection items = this.dynamicObject.getDynamicObjectCollection("entryentity");
		List<ConditionalEntity> conditionals = new ArrayList<>();
		for (DynamicObject item : items) {
			conditionals.add(
					new ConditionalEntityImpl(item.getString("id"), this.getId(), item.getString("leftbracket"),
							item.getString("paramnumber"), item.getString("operation"), item.getString("value"),
							item.getString("rightbracket"), item.getString("logic"), item.getString("valuetype"),
							item.getString("entitynumber"), item.getInt("seq")));
		}
		return conditionals;
	}

	/**
	 * A non-empty list replaces every row: the collection is cleared first, then each entity
	 * builds a row of the collection's own row type, which is added in list order. A null or empty
	 * list only clears the rows.
	 */
	public void setEntryentity(List<ConditionalEntity> entryentity) {
		DynamicObjectCollection items = this.dynamicObject.getDynamicObjectCollection("entryentity");
		if (entryentity != null && !entryentity.isEmpty()) {
			if (!items.isEmpty()) {
				items.clear();
			}
			DynamicObjectType dynObjType = items.getDynamicObjectType();
			for (ConditionalEntity entity : entryentity) {
				items.add(entity.getDynamicObject(dynObjType));
			}
			this.dynamicObject.set("entryentity", items);
		} else {
			items.clear();
		}
	}

	@SimplePropertyAttribute(name = "creatorId")
	public Long getCreatorId() {
		// The creatorId field can hold a referenced record, whose id is returned, or a plain Long,
		// which goes through the inherited normalizeId. Any other content, null included, gives
		// null.
		Object orgUnit = this.dynamicObject.get("creatorId");
		if (orgUnit instanceof DynamicObject) {
			return Long.valueOf(((DynamicObject) orgUnit).getLong("id"));
		}
		if (orgUnit instanceof Long) {
			return normalizeId((Long) orgUnit);
		}
		return null;
	}

	public void setCreatorId(Long creatorId) {
		this.dynamicObject.set("creatorId", creatorId);
	}

	@Override
	@JSONField(serialize = false)
	public String getPartialType() {
		return "condition";
	}

	public ConditionalRuleEntity clone() {
		ConditionalRuleEntityImpl conditionalRule = new ConditionalRuleEntityImpl();
		conditionalRule.setId(getId());
		conditionalRule.setShowtext(getShowtext());
		conditionalRule.setDescription(getDescription());
		conditionalRule.setValidtime(getValidtime());
		conditionalRule.setExpression(getExpression());
		conditionalRule.setVersion(getVersion());
		conditionalRule.setProcdefid(getProcdefid());
		conditionalRule.setPlugin(getPlugin());
		conditionalRule.setModifierId(getModifierId());
		conditionalRule.setModifyDate(getModifyDate());
		conditionalRule.setElementid(getElementid());
		conditionalRule.setType(getType());
		conditionalRule.setEntryentity(getEntryentity());
		conditionalRule.setCreateDate(getCreateDate());
		conditionalRule.setCreatorId(getCreatorId());
		conditionalRule.setProperty(getProperty());
		// Rows are cloned one by one, and the result replaces the rows set a few lines above.
		// Because setEntryentity clears the collection before adding, the copy ends with one set
		// of rows, not two.
		List<ConditionalEntity> entryentity = new ArrayList<>();
		List<ConditionalEntity> conditionalEntity = getEntryentity();
		if (conditionalEntity != null && !conditionalEntity.isEmpty()) {
			for (ConditionalEntity conditional : conditionalEntity) {
				entryentity.add(conditional.clone());
			}
		}
		conditionalRule.setEntryentity(entryentity);
		return conditionalRule;
	}

	@JSONField(serialize = false)
	public Object getPersistentState() {
		// The parent's persistent state must be a mutable Map for this cast and the puts to work.
		// The keys added here overwrite any same-named keys it already holds.
		Map<String, Object> state = (Map) super.getPersistentState();
		state.put("elementid", getElementid());
		state.put("type", getType());
		state.put("property", getProperty());

		state.put("entryentity", getConditionalsState());

		return state;
	}

	private List<Map<String, Object>> getConditionalsState() {
		List<Map<String, Object>> condStates = null;
		List<ConditionalEntity> conditionalEntity = getEntryentity();
		if (conditionalEntity != null) {
			// Holds one state map per row, in getEntryentity order; it is empty when there are no
			// rows.
			condStates = new ArrayList<>(conditionalEntity.size());
			for (ConditionalEntity cond : conditionalEntity) {
				condStates.add((Map) cond.getPersistentState());
			}
		}
		return condStates;
	}

	@JSONField(serialize = false)
	public Map<String, List<ExtensionAttribute>> getAttributes() {
		return this.extensionAttributesImpl.getAttributes();
	}

	@JSONField(serialize = false)
	public String getAttributeValue(String namespace, String name) {
		return this.extensionAttributesImpl.getAttributeValue(namespace, name);
	}

	public void addAttribute(ExtensionAttribute attribute) {
		this.extensionAttributesImpl.addAttribute(attribute);
	}

	public void setAttributes(Map<String, List<ExtensionAttribute>> attributes) {
		this.extensionAttributesImpl.setAttributes(attributes);
	}

	@Override
	@JSONField(serialize = false)
	public String getConditionRule() {
		// A non-empty expression wins over the plugin. For example, an empty expression with a
		// plugin set gives the plugin, and if both are empty the plugin value is returned as it
		// is.
		if (WfUtils.isNotEmpty(getExpression())) {
			return getExpression();
		}
		return getPlugin();
	}

	public void copy(DuplicateModel model) {
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		if (null != this) {
			// getCopyValueForReplace gets the stored value with the old and new model keys. The
			// field is overwritten only when it returns a non-empty string; otherwise the stored
			// value stays.
			String itemId = BpmnModelUtil.getCopyValueForReplace(getElementid(), oldValue, newValue);
			if (WfUtils.isNotEmpty(itemId)) {
				setElementid(itemId);
			}
			String expression = BpmnModelUtil.getCopyValueForReplace(getExpression(), oldValue, newValue);
			if (WfUtils.isNotEmpty(expression)) {
				setExpression(expression);
			}
			// Works on the record's rows directly instead of on getEntryentity, whose objects are
			// detached, so the paramnumber and value rewrites stay on the record. Null rows are
			// skipped.
			DynamicObjectCollection entities = getDynamicObject().getDynamicObjectCollection("entryentity");
			if (WfUtils.isNotEmptyForCollection(entities)) {
				String paramnumber = null;
				String value = null;
				for (DynamicObject conditionalEntity : entities) {
					if (null != conditionalEntity) {
						paramnumber = BpmnModelUtil.getCopyValueForReplace(conditionalEntity.getString("paramnumber"),
								oldValue, newValue);
						if (WfUtils.isNotEmpty(paramnumber)) {
							conditionalEntity.set("paramnumber", paramnumber);
						}
						value = BpmnModelUtil.getCopyValueForReplace(conditionalEntity.getString("value"), oldValue,
								newValue);
						if (WfUtils.isNotEmpty(value)) {
							conditionalEntity.set("value", value);
						}
					}
				}
			}
		}
	}

	@Override
	public String getBaseDataType() {
		// Reference records for this rule use the CONDITION_RULE base-data type.
		return BaseDataRefRecordConstants.CONDITION_RULE;
	}
}
