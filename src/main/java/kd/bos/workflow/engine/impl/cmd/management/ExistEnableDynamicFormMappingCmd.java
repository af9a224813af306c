package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntityManagerImpl;

/**
 * Whether an enabled dynamic form mapping links the entity to the dynamic form.
 */
public class ExistEnableDynamicFormMappingCmd implements Command<Boolean>, Serializable {

	private static final long serialVersionUID = 1L;

	private String entityNumber;
	private String dynamicFormNumber;

	public ExistEnableDynamicFormMappingCmd(String entityNumber, String dynamicFormNumber) {
		this.entityNumber = entityNumber;
		this.dynamicFormNumber = dynamicFormNumber;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		return new DynamicFormMappingEntityManagerImpl(commandContext.getProcessEngineConfiguration())
				.isExistEnableDynamicFormMapping(entityNumber, dynamicFormNumber);
	}
}
