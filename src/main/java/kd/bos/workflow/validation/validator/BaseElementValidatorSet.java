/*
 * Holds at most one validator per runtime class, so two distinct subclasses both stay; the name is
 * fixed at construction and there is no method to remove a validator.
 */
package kd.bos.workflow.validation.validator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 验证器集合：以名称标识的一组BaseElementValidatorImpl，按加入的先后执行；同一类的验证器只保留一个
 */
public class BaseElementValidatorSet {

	protected String name;
	/**
	 * Re-adding a class replaces the value in place, so the new validator keeps the position of
	 * the first one of its class.
	 */
	protected Map<Class<? extends BaseElementValidatorImpl>, BaseElementValidatorImpl> validators = new LinkedHashMap<Class<? extends BaseElementValidatorImpl>, BaseElementValidatorImpl>();

	public BaseElementValidatorSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Collection<BaseElementValidatorImpl> getValidators() {
		return validators.values();
	}

	/**
	 * A validator of a class already in the set replaces the earlier one.
	 */
	public void addValidator(BaseElementValidatorImpl validator) {
		validators.put(validator.getClass(), validator);
	}
}
