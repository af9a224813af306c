package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;

/**
 * 实体模型校验器
 */
public abstract class MainProcessValidatorImpl extends ValidatorImpl {
	/**
	 * 按照实体属性进行验证
	 * @param process
	 * @param errors 校验错误信息集合
	 * @param keyMap 信息收集凭据
	 */
	public abstract void validate(kd.bos.workflow.bpmn.model.Process process,
			List<ValidationError> errors, Map<String, Object> keyMap);

	/**
	 * 按照Sql收集需要验证的数据
	 * @param process
	 * @param dataList 收集信息集合
	 * @param keyMap 收集凭据
	 */
	public abstract void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process,
			List<ValidationData> dataList, Map<String, Object> keyMap);
}
