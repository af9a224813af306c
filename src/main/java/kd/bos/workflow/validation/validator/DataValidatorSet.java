/*
 * Keyed by runtime class, so a subclass and its parent class each keep a validator; the name can't
 * change after construction.
 */
package kd.bos.workflow.validation.validator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 验证器集合：以名称标识的一组DataValidatorImpl，按加入的先后执行；同一类的验证器只保留一个
 */
public class DataValidatorSet {

	protected String name;
	protected Map<Class<? extends DataValidatorImpl>, DataValidatorImpl> validators = new LinkedHashMap<Class<? extends DataValidatorImpl>, DataValidatorImpl>();

	public DataValidatorSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Collection<DataValidatorImpl> getValidators() {
		// A live view of the map: later additions show in it, in order of first addition.
		return validators.values();
	}

	/**
	 * A validator of a class already in the set replaces the earlier one.
	 */
	public void addValidator(DataValidatorImpl validator) {
		validators.put(validator.getClass(), validator);
	}
}
