/*
 * Command that fetches the BPMN model for a process definition and instance through
 * ProcessDefinitionUtil, using the scheme-aware overload when a process scheme id is set.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class GetBpmnModelCmd implements Command<BpmnModel>, Serializable {

  private static final long serialVersionUID = 8167762371289445046L;
  protected Long processDefinitionId;
  protected Long processInstanceId;
  protected Long processSchemeId;

  public GetBpmnModelCmd(Long processDefinitionId, Long processInstanceId) {
	  // Passes a null scheme id. The three-argument constructor takes the scheme id second and the
	  // instance id third, so the order of the arguments changes between the two constructors.
	  this(processDefinitionId,null,processInstanceId);
  }
  
  public GetBpmnModelCmd(Long processDefinitionId, Long processSchemeId, Long processInstanceId) {
    this.processDefinitionId = processDefinitionId;
    this.processInstanceId = processInstanceId;
    this.processSchemeId = processSchemeId;
  }

  public BpmnModel execute(CommandContext commandContext) {
	    
	  // Without a scheme id, the two-argument getBpmnModel is used.
	  if (processSchemeId != null) {
		  return ProcessDefinitionUtil.getBpmnModel(processDefinitionId,processSchemeId,processInstanceId);
	  }

	  return ProcessDefinitionUtil.getBpmnModel(processDefinitionId,processInstanceId);
  } 
}
