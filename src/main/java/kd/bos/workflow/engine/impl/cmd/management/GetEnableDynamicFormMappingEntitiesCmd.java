package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;

/**
 * The enabled dynamic form mappings of the given entities.
 */
public class GetEnableDynamicFormMappingEntitiesCmd implements Command<List<DynamicFormMappingEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	private Set<String> entityNumbers;

	public GetEnableDynamicFormMappingEntitiesCmd(Set<String> entityNumbers) {
		this.entityNumbers = entityNumbers;
	}

	@Override
	public List<DynamicFormMappingEntity> execute(CommandContext commandContext) {
		return new DynamicFormMappingEntityManagerImpl(commandContext.getProcessEngineConfiguration())
				.getEnableDynamicFormMappingEntitiesByEntityNumbers(entityNumbers);
	}
}
