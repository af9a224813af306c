/*
 * Keyed by runtime class with a name fixed at construction; there is no method to remove a
 * validator once added.
 */
package kd.bos.workflow.validation.validator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 验证器集合：以名称标识的一组MainProcessValidatorImpl，按加入的先后执行；同一类的验证器只保留一个
 */
public class MainProcessValidatorSet {

	protected String name;
	protected Map<Class<? extends MainProcessValidatorImpl>, MainProcessValidatorImpl> validators = new LinkedHashMap<Class<? extends MainProcessValidatorImpl>, MainProcessValidatorImpl>();

	public MainProcessValidatorSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Collection<MainProcessValidatorImpl> getValidators() {
		return validators.values();
	}

	/**
	 * A validator of a class already in the set replaces the earlier one.
	 */
	public void addValidator(MainProcessValidatorImpl validator) {
		// A null validator throws NullPointerException at getClass; re-adding a class keeps its
		// first position in the order but replaces the object.
		validators.put(validator.getClass(), validator);
	}
}
