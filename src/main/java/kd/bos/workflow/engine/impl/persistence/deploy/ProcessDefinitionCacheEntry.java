/*
 * Holds one deployed process definition together with the BPMN model it was parsed into and the
 * process taken from it, as built by deployers and stored by DeploymentManager under the
 * definition id. The constructor and setters store references without copying or checks, so null
 * parts are allowed. DeploymentManager does not cache entries whose definition or id is null.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * 流程定义缓存项：流程定义及其解析出的 BPMN 模型和主流程
 */
public class ProcessDefinitionCacheEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	protected ProcessDefinition processDefinition;
	protected BpmnModel bpmnModel;
	protected Process process;

	public ProcessDefinitionCacheEntry(ProcessDefinition processDefinition, BpmnModel bpmnModel, Process process) {
		this.processDefinition = processDefinition;
		this.bpmnModel = bpmnModel;
		this.process = process;
	}

	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}
}
