package kd.bos.workflow.validation.validator;

import java.util.List;

import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;

/**
 * sql规则校验器
 *
 * @see ValidatorImpl
 *
 */
public abstract class DataValidatorImpl extends ValidatorImpl {

	/**
	 * 按照SQL规则集进行校验。
	 * @param collator 收集到的待验证数据
	 * @param errors 校验错误信息集合
	 */
	public abstract void validate(ValidationDataCollator collator,
			List<ValidationError> errors);

}
