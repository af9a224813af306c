/*
 * Implements the conversion record on top of the DynamicObject held by AbstractEntity. Every
 * getter reads, and every setter writes, the property with the same lowercase name.
 * getDynObjTypeName names the entity type those properties belong to. The three id getters pass
 * the stored long through normalizeId, while the string getters return the stored text unchanged.
 * getPersistentState copies the id and all ten fields into a new map, so a new property needs an
 * interface pair, a getter and setter here, and an entry in that map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 单据转换记录（实体 bpm_execonversion）
 */
public class ExeConversionEntityImpl extends AbstractEntity implements ExeConversionEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defers entirely to AbstractEntity's default constructor, so any setup of the backing object
	 * happens there.
	 */
	public ExeConversionEntityImpl() {
	}

	/**
	 * Wraps an already loaded DynamicObject; the getters read its current property values each
	 * time, and this class keeps no copy of them.
	 */
	public ExeConversionEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String getDynObjTypeName() {
		// The property names used by the getters and setters below must exist on this entity type.
		return "bpm_execonversion";
	}

	@Override
	public Object getPersistentState() {
		// Builds a new map on every call, keyed by the same property names the setters write, so
		// two calls can be compared entry by entry.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put("id", getId());
		persistentState.put("srcexecutionid", getSrcExecutionId());
		persistentState.put("srcbusinesskey", getSrcBusinesskey());
		persistentState.put("srcentitynumber", getSrcEntityNumber());
		persistentState.put("procinstid", getProcinstId());
		persistentState.put("activityid", getActivityId());
		persistentState.put("bizcode", getBizCode());
		persistentState.put("type", getType());
		persistentState.put("tagexecutionid", getTagExecutionId());
		persistentState.put("tagbusinesskey", getTagBusinesskey());
		persistentState.put("tagentitynumber", getTagEntityNumber());
		return persistentState;
	}

	/**
	 * The annotation binds this getter to the srcexecutionid property; the other annotated getters
	 * follow the same pattern with their own names.
	 */
	@SimplePropertyAttribute(name = "srcexecutionid")
	@Override
	public Long getSrcExecutionId() {
		// The raw long goes through normalizeId before it is returned, as it does for procinstid
		// and tagexecutionid.
		return normalizeId(dynamicObject.getLong("srcexecutionid"));
	}

	@Override
	public void setSrcExecutionId(Long srcExecutionId) {
		// Stores the value as given; only the getter applies normalizeId, so a value read back may
		// differ from the one written.
		dynamicObject.set("srcexecutionid", srcExecutionId);
	}

	@SimplePropertyAttribute(name = "srcbusinesskey")
	@Override
	public String getSrcBusinesskey() {
		// String properties are returned as stored, with no normalization.
		return dynamicObject.getString("srcbusinesskey");
	}

	@Override
	public void setSrcBusinesskey(String srcBusinesskey) {
		dynamicObject.set("srcbusinesskey", srcBusinesskey);
	}

	@SimplePropertyAttribute(name = "srcentitynumber")
	@Override
	public String getSrcEntityNumber() {
		return dynamicObject.getString("srcentitynumber");
	}

	@Override
	public void setSrcEntityNumber(String srcEntityNumber) {
		dynamicObject.set("srcentitynumber", srcEntityNumber);
	}

	@SimplePropertyAttribute(name = "procinstid")
	@Override
	public Long getProcinstId() {
		return normalizeId(dynamicObject.getLong("procinstid"));
	}

	@Override
	public void setProcinstId(Long procinstId) {
		dynamicObject.set("procinstid", procinstId);
	}

	@SimplePropertyAttribute(name = "activityid")
	@Override
	public String getActivityId() {
		return dynamicObject.getString("activityid");
	}

	@Override
	public void setActivityId(String activityId) {
		dynamicObject.set("activityid", activityId);
	}

	@SimplePropertyAttribute(name = "bizcode")
	@Override
	public String getBizCode() {
		return dynamicObject.getString("bizcode");
	}

	@Override
	public void setBizCode(String bizCode) {
		dynamicObject.set("bizcode", bizCode);
	}

	@SimplePropertyAttribute(name = "type")
	@Override
	public String getType() {
		return dynamicObject.getString("type");
	}

	@Override
	public void setType(String type) {
		dynamicObject.set("type", type);
	}

	@SimplePropertyAttribute(name = "tagexecutionid")
	@Override
	public Long getTagExecutionId() {
		return normalizeId(dynamicObject.getLong("tagexecutionid"));
	}

	@Override
	public void setTagExecutionId(Long tagExecutionId) {
		dynamicObject.set("tagexecutionid", tagExecutionId);
	}

	@SimplePropertyAttribute(name = "tagbusinesskey")
	@Override
	public String getTagBusinesskey() {
		return dynamicObject.getString("tagbusinesskey");
	}

	@Override
	public void setTagBusinesskey(String tagBusinesskey) {
		dynamicObject.set("tagbusinesskey", tagBusinesskey);
	}

	@SimplePropertyAttribute(name = "tagentitynumber")
	@Override
	public String getTagEntityNumber() {
		return dynamicObject.getString("tagentitynumber");
	}

	@Override
	public void setTagEntityNumber(String tagEntityNumber) {
		dynamicObject.set("tagentitynumber", tagEntityNumber);
	}
}
