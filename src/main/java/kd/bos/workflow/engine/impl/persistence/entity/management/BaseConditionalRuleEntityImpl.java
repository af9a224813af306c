/*
 * Implements the conditional rule as a thin view over the inherited dynamicObject, where each
 * getter reads one named property and each setter writes it, so the class keeps no fields of its
 * own. Id getters pass their value through normalizeId, and modifierid accepts either a nested
 * DynamicObject or a plain Long. clone builds a new instance property by property, and
 * getPersistentState reports a map of the rule's content fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 泛化条件服务对象
 */
public class BaseConditionalRuleEntityImpl extends AbstractEntity implements BaseConditionalRuleEntity {

	/**
	 * Creates an instance without a supplied dynamic object; clone uses this constructor and then
	 * sets each copied value.
	 */
	public BaseConditionalRuleEntityImpl() {
	}

	/**
	 * Wraps an existing dynamic object, so every accessor reads and writes that object directly.
	 */
	public BaseConditionalRuleEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = "description")
	public ILocaleString getDescription() {
		return dynamicObject.getLocaleString("description");
	}

	@Override
	public void setDescription(ILocaleString description) {
		dynamicObject.set("description", description);
	}

	@Override
	@SimplePropertyAttribute(name = "expression")
	public String getExpression() {
		return dynamicObject.getString("expression");
	}

	@Override
	public void setExpression(String expression) {
		dynamicObject.set("expression", expression);
	}

	@Override
	@SimplePropertyAttribute(name = "version")
	public String getVersion() {
		return dynamicObject.getString("version");
	}

	@Override
	public void setVersion(String version) {
		dynamicObject.set("version", version);
	}

	@Override
	@SimplePropertyAttribute(name = "plugin")
	public String getPlugin() {
		return dynamicObject.getString("plugin");
	}

	@Override
	public void setPlugin(String plugin) {
		dynamicObject.set("plugin", plugin);
	}

	@Override
	@SimplePropertyAttribute(name = "showtext")
	public ILocaleString getShowtext() {
		return dynamicObject.getLocaleString("showtext");
	}

	@Override
	public void setShowtext(ILocaleString showtext) {
		dynamicObject.set("showtext", showtext);
	}

	/**
	 * fastjson skips this getter when serializing, as it does for procdefid, modifierid and the
	 * persistent state.
	 */
	@Override
	@JSONField(serialize = false)
	@SimplePropertyAttribute(name = "validtime")
	public Date getValidtime() {
		return dynamicObject.getDate("validtime");
	}

	@Override
	public void setValidtime(Date validtime) {
		dynamicObject.set("validtime", validtime);
	}

	@Override
	@JSONField(serialize = false)
	@SimplePropertyAttribute(name = "procdefid")
	public Long getProcdefid() {
		return normalizeId(dynamicObject.getLong("procdefid"));
	}

	@Override
	public void setProcdefid(Long procdefid) {
		dynamicObject.set("procdefid", procdefid);
	}

	@Override
	@JSONField(serialize = false)
	@SimplePropertyAttribute(name = "modifierid")
	public Long getModifierId() {
		// 字段值可能是DynamicObject（取其主键），也可能直接是编号
		Object obj = dynamicObject.get("modifierid");
		// A referenced record yields its primary key cast to Long, and a plain value is cast
		// directly. A null value returns null without reaching normalizeId.
		if (obj instanceof DynamicObject) {
			Object pk = ((DynamicObject) obj).getPkValue();
			return normalizeId((Long) pk);
		}
		return obj == null ? null : normalizeId((Long) obj);
	}

	@Override
	public void setModifierId(Long modifierId) {
		dynamicObject.set("modifierid", modifierId);
	}

	@Override
	public BaseConditionalRuleEntity clone() {
		// The copy also takes over the id and the modify date besides the rule properties, so it
		// carries the same identity as the original.
		BaseConditionalRuleEntity other = new BaseConditionalRuleEntityImpl();
		other.setId(getId());
		other.setShowtext(getShowtext());
		other.setDescription(getDescription());
		other.setValidtime(getValidtime());
		other.setExpression(getExpression());
		other.setVersion(getVersion());
		other.setProcdefid(getProcdefid());
		other.setPlugin(getPlugin());
		other.setModifierId(getModifierId());
		other.setModifyDate(getModifyDate());
		return other;
	}

	@Override
	@JSONField(serialize = false)
	public Object getPersistentState() {

		// Only content fields go into this map, and the id, modifierid and modify date are left
		// out, so changing only those leaves the returned state unchanged.
		Map<String, Object> persistentState = new HashMap<>();
		persistentState.put("showtext", getShowtext());
		persistentState.put("description", getDescription());
		persistentState.put("validtime", getValidtime());
		persistentState.put("expression", getExpression());
		persistentState.put("version", getVersion());
		persistentState.put("procdefid", getProcdefid());
		persistentState.put("plugin", getPlugin());
		return persistentState;
	}

}
