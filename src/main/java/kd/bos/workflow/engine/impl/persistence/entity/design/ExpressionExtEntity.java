/*
 * Declares the property contract for an expression extension record as get and set pairs.
 * ExpressionExtEntityImpl implements every pair over a DynamicObject, and
 * ExpressionExtEntityManager uses the number and use count to look records up and test whether
 * they are in use.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public abstract interface ExpressionExtEntity extends Entity{
	
	public abstract String getEntitynumber();

	public abstract void setEntitynumber(String paramString);

	public abstract String getExpressionTemplate();

	public abstract void setExpressionTemplate(String paramString);

	public abstract String getStructurenumber();

	public abstract void setStructurenumber(String paramString);

	public abstract String getParseclass();

	public abstract void setParseclass(String paramString);

	public abstract String getNumber();

	public abstract void setNumber(String paramString);

	public abstract ILocaleString getName();

	public abstract void setName(ILocaleString paramILocaleString);

	public abstract String getControltype();

	public abstract void setControltype(String paramString);

	public abstract String getValuetype();

	public abstract void setValuetype(String paramString);

	public abstract String getComparetype();

	public abstract void setComparetype(String paramString);

	/**
	 * The primitive boolean return leaves no separate unset state for callers to test.
	 */
	public abstract boolean getHasquotes();

	public abstract void setHasquotes(boolean paramBoolean);

	/**
	 * Order is a primitive int while the use count below is a boxed Integer, so only the use count
	 * can carry null through this contract.
	 */
	public abstract int getOrder();

	public abstract void setOrder(int paramInt);

	public abstract String getValueentitynumber();

	public abstract void setValueentitynumber(String paramString);

	public abstract String getValuecomboitems();

	public abstract void setValuecomboitems(String paramString);
	
	/**
	 * ExpressionExtEntityManagerImpl.hasUsed unboxes this value to compare it with zero.
	 */
	public abstract Integer getUsecount();

	public abstract void setUsecount(Integer paramInteger);
	
	public abstract String getType();

	public abstract void setType(String paramString);
	
	public abstract boolean getIsPreinsData();
	
	public abstract void setIsPreinsData(boolean paramBoolean);
}
