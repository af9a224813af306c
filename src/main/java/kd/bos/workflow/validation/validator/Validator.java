package kd.bos.workflow.validation.validator;

/**
 * 验证器的相关操作
 * 
 *
 */
public interface Validator {

}
