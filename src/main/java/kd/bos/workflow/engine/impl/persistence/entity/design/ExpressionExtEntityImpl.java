/*
 * Implements the expression extension entity as a thin view over the DynamicObject held by
 * AbstractEntity. Every getter reads, and every setter writes, one DesignConstants key on that
 * object, so the object is the only state and nothing is cached in this class. Each getter's
 * @SimplePropertyAttribute names the same key that the getter reads. getPersistentState returns a
 * newly built map of the id and the populated fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ExpressionExtEntityImpl extends AbstractEntity implements ExpressionExtEntity, Serializable {

	private static final long serialVersionUID = 3594796001668667263L;

	/**
	 * The constructor body sets nothing; the dynamicObject that every accessor uses is the field
	 * inherited from AbstractEntity.
	 */
	public ExpressionExtEntityImpl() {
	}

	/**
	 * Hands the record to AbstractEntity, whose dynamicObject field backs every accessor in this
	 * class.
	 */
	public ExpressionExtEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.ENTITYNUMBER)
	public String getEntitynumber() {
		return this.dynamicObject.getString(DesignConstants.ENTITYNUMBER);
	}

	@Override
	public void setEntitynumber(String entitynumber) {
		this.dynamicObject.set(DesignConstants.ENTITYNUMBER, entitynumber);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.EXPRESSIONTEMPLATE)
	public String getExpressionTemplate() {
		return this.dynamicObject.getString(DesignConstants.EXPRESSIONTEMPLATE);
	}

	@Override
	public void setExpressionTemplate(String expressionTemplate) {
		this.dynamicObject.set(DesignConstants.EXPRESSIONTEMPLATE, expressionTemplate);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.STRUCTURENUMBER)
	public String getStructurenumber() {
		return this.dynamicObject.getString(DesignConstants.STRUCTURENUMBER);
	}

	@Override
	public void setStructurenumber(String structurenumber) {
		this.dynamicObject.set(DesignConstants.STRUCTURENUMBER, structurenumber);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.PARSECLASS)
	public String getParseclass() {
		return this.dynamicObject.getString(DesignConstants.PARSECLASS);
	}

	@Override
	public void setParseclass(String parseclass) {
		this.dynamicObject.set(DesignConstants.PARSECLASS, parseclass);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.NUMBER)
	public String getNumber() {
		return this.dynamicObject.getString(DesignConstants.NUMBER);
	}

	@Override
	public void setNumber(String number) {
		this.dynamicObject.set(DesignConstants.NUMBER, number);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.NAME)
	public ILocaleString getName() {
		// Reads the key as a locale string, which matches the ILocaleString that setName stores.
		return this.dynamicObject.getLocaleString(DesignConstants.NAME);
	}

	@Override
	public void setName(ILocaleString name) {
		this.dynamicObject.set(DesignConstants.NAME, name);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.CONTROLTYPE)
	public String getControltype() {
		return this.dynamicObject.getString(DesignConstants.CONTROLTYPE);
	}

	@Override
	public void setControltype(String controltype) {
		this.dynamicObject.set(DesignConstants.CONTROLTYPE, controltype);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.VALUETYPE)
	public String getValuetype() {
		return this.dynamicObject.getString(DesignConstants.VALUETYPE);
	}

	@Override
	public void setValuetype(String valuetype) {
		this.dynamicObject.set(DesignConstants.VALUETYPE, valuetype);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.COMPARETYPE)
	public String getComparetype() {
		return this.dynamicObject.getString(DesignConstants.COMPARETYPE);
	}

	@Override
	public void setComparetype(String comparetype) {
		this.dynamicObject.set(DesignConstants.COMPARETYPE, comparetype);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.HASQUOTES)
	public boolean getHasquotes() {
		return this.dynamicObject.getBoolean(DesignConstants.HASQUOTES);
	}

	@Override
	public void setHasquotes(boolean hasquotes) {
		this.dynamicObject.set(DesignConstants.HASQUOTES, Boolean.valueOf(hasquotes));
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.VALUEENTITYNUMBER)
	public String getValueentitynumber() {
		return this.dynamicObject.getString(DesignConstants.VALUEENTITYNUMBER);
	}

	@Override
	public void setValueentitynumber(String valueentitynumber) {
		this.dynamicObject.set(DesignConstants.VALUEENTITYNUMBER, valueentitynumber);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.VALUECOMBOITEMS)
	public String getValuecomboitems() {
		return this.dynamicObject.getString(DesignConstants.VALUECOMBOITEMS);
	}

	@Override
	public void setValuecomboitems(String valuecomboitems) {
		this.dynamicObject.set(DesignConstants.VALUECOMBOITEMS, valuecomboitems);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.ORDER)
	public int getOrder() {
		// getInt yields a primitive, so the order comes back as an int with no null case.
		return this.dynamicObject.getInt(DesignConstants.ORDER);
	}

	@Override
	public void setOrder(int seq) {
		this.dynamicObject.set(DesignConstants.ORDER, Integer.valueOf(seq));
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.USECOUNT)
	public Integer getUsecount() {
		// Wraps the primitive from getInt in Integer.valueOf, so the result is a non-null Integer
		// even though the declared type allows null.
		return Integer.valueOf(this.dynamicObject.getInt(DesignConstants.USECOUNT));
	}

	@Override
	public void setUsecount(Integer usecount) {
		this.dynamicObject.set(DesignConstants.USECOUNT, usecount);
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.TYPE)
	public String getType() {
		return this.dynamicObject.getString(DesignConstants.TYPE);
	}

	@Override
	public void setType(String type) {
		this.dynamicObject.set(DesignConstants.TYPE, type);
	}
	
	@Override
	public Object getPersistentState() {
		// A new HashMap is built on every call, keyed by the same names the accessors use. order
		// and ispreinsdata are never put into it.
		Map<String, Object> persistentState = new HashMap<String, Object>();
		Long id = getId();
		// The id goes in unconditionally, so the key is present even when getId returns null.
		persistentState.put("id", id);
		String entityNumber = getEntitynumber();
		// The string fields from entity number through value entity number are added only when
		// WfUtils.isNotEmpty accepts them; otherwise their keys are left out of the map entirely.
		if(WfUtils.isNotEmpty(entityNumber)){
			persistentState.put(DesignConstants.ENTITYNUMBER, entityNumber);
		}
		String expressionTemplate = getExpressionTemplate();
		if(WfUtils.isNotEmpty(expressionTemplate)){
			persistentState.put(DesignConstants.EXPRESSIONTEMPLATE, expressionTemplate);
		}
		String structurenumber = getStructurenumber();
		if(WfUtils.isNotEmpty(structurenumber)){
			persistentState.put(DesignConstants.STRUCTURENUMBER, structurenumber);
		}
		String parseclass = getParseclass();
		if(WfUtils.isNotEmpty(parseclass)){
			persistentState.put(DesignConstants.PARSECLASS, parseclass);
		}
		String number = getNumber();
		if(WfUtils.isNotEmpty(number)){
			persistentState.put(DesignConstants.NUMBER, number);
		}
		
		String controltype = getControltype();
		if(WfUtils.isNotEmpty(controltype)){
			persistentState.put(DesignConstants.CONTROLTYPE, controltype);
		}
		
		String valuetype = getValuetype();
		if(WfUtils.isNotEmpty(valuetype)){
			persistentState.put(DesignConstants.VALUETYPE, valuetype);
		}
		
		String comparetype = getComparetype();
		if(WfUtils.isNotEmpty(comparetype)){
			persistentState.put(DesignConstants.COMPARETYPE, comparetype);
		}
		
		String valueentitynumber = getValueentitynumber();
		if(WfUtils.isNotEmpty(valueentitynumber)){
			persistentState.put(DesignConstants.VALUEENTITYNUMBER, valueentitynumber);
		}
		
		ILocaleString name = getName();
		// From here the tests change from isNotEmpty to plain null checks. An empty
		// valuecomboitems string is therefore still stored, whereas an empty number would have
		// been skipped.
		if(name != null){
			persistentState.put(DesignConstants.NAME, name);
		}
		String valuecomboitems = getValuecomboitems();
		if(valuecomboitems != null){
			persistentState.put(DesignConstants.VALUECOMBOITEMS, valuecomboitems);
		}
		
		boolean hasquotes = getHasquotes();
		// hasquotes is a primitive, so it is always present, stored as a boxed Boolean.
		persistentState.put(DesignConstants.HASQUOTES,hasquotes);
		
		Integer useCount =getUsecount();
		// The use count arrives boxed by getUsecount, so it passes this null check and is stored.
		// For example, a record with number "A", an empty parseclass and a null type yields a map
		// with id, number, hasquotes and usecount, plus whichever of the other fields are filled.
		if(useCount!= null){
			persistentState.put(DesignConstants.USECOUNT, useCount);
		}
		
		String type = getType();
		if(type!= null){
			persistentState.put(DesignConstants.TYPE, type);
		}
		return persistentState;
	}

	@Override
	@SimplePropertyAttribute(name = DesignConstants.ISPREINSDATA)
	public boolean getIsPreinsData() {
		// This flag has an accessor pair and a select field, but getPersistentState does not
		// include it.
		return this.dynamicObject.getBoolean(DesignConstants.ISPREINSDATA);
	}
	
	@Override
	public void setIsPreinsData(boolean isPreinsData) {
		this.dynamicObject.set(DesignConstants.ISPREINSDATA, Boolean.valueOf(isPreinsData));
	}
}
