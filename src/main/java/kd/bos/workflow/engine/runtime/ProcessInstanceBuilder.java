/*
 * Fluent builder for starting a process instance. Each setter returns the builder, so calls chain.
 * The definition is picked by id, by key or by message name, and the builder also takes a name,
 * business key, and stored or transient variables. start() creates the instance.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Map;

public interface ProcessInstanceBuilder {

	ProcessInstanceBuilder processDefinitionId(Long processDefinitionId);

	ProcessInstanceBuilder processDefinitionKey(String processDefinitionKey);

	ProcessInstanceBuilder messageName(String messageName);

	ProcessInstanceBuilder name(String processInstanceName);
	
	ProcessInstanceBuilder businessKey(String businessKey);

	ProcessInstanceBuilder variables(Map<String, Object> variables);

	ProcessInstanceBuilder variable(String variableName, Object variableValue);
	
	ProcessInstanceBuilder transientVariables(Map<String, Object> variables);

	ProcessInstanceBuilder transientVariable(String variableName, Object variableValue);

	ProcessInstance start();
}
