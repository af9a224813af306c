/*
 * Checks a parsed process model in two separate ways. The first way records structured errors and
 * warnings through the inherited addError and addWarning helpers. It requires at least one
 * executable process, checks length limits on each process's id, name and documentation, and
 * checks the length of the model's target namespace. The second way returns localized message
 * strings for the main process. It checks the start and end events, the fork/join pairing in audit
 * flows, the flow lines of each element, and whether nodes reached from boundary events carry
 * branches or joins. The two ways share no state.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.ValidatorImpl;

public class BpmnModelValidator extends ValidatorImpl{
	private Log logger  =  LogFactory.getLog(super.getClass());
	@Override
	public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
		 boolean isAtLeastOneExecutable = validateAtLeastOneExecutable(bpmnModel, errors);
		    
		    if (isAtLeastOneExecutable) {
		      for (Process process : bpmnModel.getProcesses()) {

		        if (!process.isExecutable()) {
		          addWarning(errors, "activiti-specific-process-definition-not-executable", process, process, "Process definition is not executable. Please verify that this is intentional.");
		        }
		        
		        handleProcessConstraints(bpmnModel, process, errors);
		      }
		    }

		    // Runs after the process loop and regardless of the executable result, so a model with
		    // no executable process can still get the namespace error.
		    handleBPMNModelConstraints(bpmnModel, errors);
		
	}

	/**
	 * Each limit applies only when the value is non-null. The limits are 255 characters for the id
	 * and name and 2000 for the documentation, so a 256-character id adds an error while a null id
	 * adds nothing.
	 */
	protected void handleProcessConstraints(BpmnModel bpmnModel, Process process, List<ValidationError> errors) {

	    if (process.getId() != null && process.getId().length() > 255) {
	        addError(errors, "activiti-process-definition-id-too-long", process, "The id of the process definition must not contain more than 255 characters");
	    }

	    if (process.getName() != null && process.getName().length() > 255) {
	        addError(errors, "activiti-process-definition-name-too-long", process, "The name of the process definition must not contain more than 255 characters");
	    }

	    if (process.getDocumentation() != null && process.getDocumentation().length() > 2000) {
	        addError(errors, "activiti-process-definition-documentation-too-long", process, "The documentation of the process definition must not contain more than 2000 characters");
	    }

	}

	protected void handleBPMNModelConstraints(BpmnModel bpmnModel, List<ValidationError> errors) {
	    
	    if (bpmnModel.getTargetNamespace() != null && bpmnModel.getTargetNamespace().length() > 255) {
	         addError(errors, "activiti-bpmn-model-target-namespace-too-long", "The targetNamespace of the bpmn model must not contain more than 255 characters");
	    }
	    
	}

	/**
	 * Counts every executable process and adds exactly one model-level error when the count is
	 * zero. The boolean it returns lets validate skip the per-process checks in that case.
	 */
	protected boolean validateAtLeastOneExecutable(BpmnModel bpmnModel, List<ValidationError> errors) {
	    
	    int nrOfExecutableDefinitions = 0;
	    for (Process process : bpmnModel.getProcesses()) {
	      if (process.isExecutable()) {
	        nrOfExecutableDefinitions++;
	      }
	    }
	    
	    if (nrOfExecutableDefinitions == 0) {
	      addError(errors, "activiti-process-definition-not-executable", "All process definition are set to be non-executable (property 'isExecutable' on process). This is not allowed.");
	    }
	    
	    return nrOfExecutableDefinitions > 0;
	    
	  }
	@Override
    public List<String> validateBpmnModel(BpmnModel bpmnModel) {
		List<String> result = new ArrayList<String>();
		Process process = bpmnModel.getMainProcess();
		List<StartEvent> startEvents = process.findFlowElementsOfType(StartEvent.class);
		
		if(startEvents!=null &&startEvents.size()==1){
			StartEvent se = startEvents.get(0);
			result.addAll(validateStartEvent(se));
		}else{
			result.add(ResManager.loadKDString("流程必须有且仅有一个开始节点。", "BpmnModelValidator_15", "bos-wf-engine", new Object[0]));
		}
		// A missing, duplicated or badly wired start event ends validation here, so the end-event
		// and element checks never run on such a model.
		if(!result.isEmpty()){
			return result;
		}
		
		List<EndEvent> endEvents =  process.findFlowElementsOfType(EndEvent.class);
		
		if(endEvents!=null &&endEvents.size()==1){
			EndEvent ee = endEvents.get(0);
			result.addAll(validateEndEvent(ee));
		}else{
			result.add(ResManager.loadKDString("流程必须有且仅有一个结束节点。", "BpmnModelValidator_16", "bos-wf-engine", new Object[0]));
		}
		
		if (!result.isEmpty()) {
			return result;
		}
		List<FlowElement>  elements = process.getFlowElementList();
		// The pairing check runs only for audit flows. Each fork whose out-setting is
		// leave-when-all-meet adds one, and each join whose in-setting is enter-when-all-arrive
		// subtracts one. For example, two such forks and one such join leave pair = 1, which
		// produces the pairing message. A result of zero only means the counts match.
		if (ProcessType.AuditFlow.name().equals(process.getProcessType())) {
			int pair = 0;
			for (FlowElement e : elements) {
				if (e instanceof FlowNode) {
					FlowNode node = (FlowNode) e;
					if (node.getFork() != null && node.getFork()) {
						if (FlowNode.OUTSET_LEAVEWHENALLMEET.equals(node.getOutSet())) {
							pair++;
						}
					}
					if (node.getJoin() != null && node.getJoin()) {
						if (FlowNode.INSET_ENTERWHENALLARRIVE.equals(node.getInSet())) {
							pair--;
						}
					}
				}
			}
			if (pair > 0)
				result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现。", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
			else if (pair < 0) 
				result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现。", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
			// The two model calls run only when nothing has been reported so far. Their return
			// values are not used here. Any exception they throw is reported as the same pairing
			// message.
			try {
				if (result.isEmpty()) {
					process.getForkJoinModels();
					process.getNodeAffectJoinNodeComeFlow();
				}
			} catch (Exception e) {
				result.add(ResManager.loadKDString("流程中拆分和汇聚必须成对出现。", "BpmnModelValidator_1", "bos-wf-engine", new Object[0]));
			}
		}
		// Start and end events were already checked above, so they are only logged here. Boundary
		// events get their own check, and every other element goes through validateFlowElement.
		for(FlowElement element :elements){
			if(element instanceof StartEvent){
				logger.debug("empty infos for StartEvent!");
			}else if(element instanceof EndEvent){
				logger.debug("empty infos for EndEvent!");
			}else if(element instanceof BoundaryEvent){
				result.addAll(validateBoundaryEvent((BoundaryEvent)element));
			}else{
				result.addAll(validateFlowElement(element));
			}
		}
		validateBoundaryBraches(process, result);
		return result;
	}

	/**
	 * Stops at the first offending node, so at most one message is added however many nodes break
	 * the rule. A fork counts only when its out-setting is leave-when-all-meet. Any node flagged
	 * as a join counts, whatever its in-setting.
	 */
	private void validateBoundaryBraches(Process process, List<String> result) {
		Map<String, List<FlowNode>> boundaryNodes = process.getBoundaryNodes();
		if (!boundaryNodes.isEmpty()) {
			Iterator<Map.Entry<String, List<FlowNode>>> iterator = boundaryNodes.entrySet().iterator();
			for (; iterator.hasNext();) {
				Map.Entry<String, List<FlowNode>> entry = iterator.next();
				for (FlowNode fn : entry.getValue()) {
					if (fn.getFork() != null && fn.getFork()) {
						if (FlowNode.OUTSET_LEAVEWHENALLMEET.equals(fn.getOutSet())) {
							result.add(ResManager.loadKDString("边界事件内节点不支持分支汇聚。", "BpmnModelValidator_4", "bos-wf-engine", new Object[0]));
							return;
						}
					}
					if (fn.getJoin() != null && fn.getJoin()) {
						result.add(ResManager.loadKDString("边界事件内节点不支持分支汇聚。", "BpmnModelValidator_4", "bos-wf-engine", new Object[0]));
						return;
					}
				}
			}
		}
	}

	/**
	 * A boundary event needs at least one outgoing line and must have no incoming line. Each rule
	 * that fails adds its own message.
	 */
	private List<String> validateBoundaryEvent(BoundaryEvent boundary){
		List<String> result = new ArrayList<String>();
		if(boundary.getOutgoingFlows().isEmpty()){
			result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]必须有出口线。", "BpmnModelValidator_5", "bos-wf-engine", new Object[0]), boundary.getName(),boundary.getId()));
		}
		if(!boundary.getIncomingFlows().isEmpty()){
			result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]不能有入口线。", "BpmnModelValidator_6", "bos-wf-engine", new Object[0]), boundary.getName(),boundary.getId()));
		}
		return result;
	}
	
	
	/**
	 * Both rules are checked independently. A start event with an incoming line and no outgoing
	 * line therefore yields two messages.
	 */
	public List<String> validateStartEvent(StartEvent start){
		List<String> result = new ArrayList<String>();
		if(!start.getIncomingFlows().isEmpty()){
			result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]必须是起始位置的节点，不能有入口线。", "BpmnModelValidator_7", "bos-wf-engine", new Object[0]), start.getName(),start.getId()));
		}
		if(start.getOutgoingFlows().isEmpty()){
			result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]后面必须连接其他节点。", "BpmnModelValidator_8", "bos-wf-engine", new Object[0]), start.getName(),start.getId()));
		}
		return result;
	}

	/**
	 * This mirrors the start-event check in reverse. An end event must have no outgoing line and
	 * at least one incoming line.
	 */
	public List<String> validateEndEvent(EndEvent end){
		List<String> result = new ArrayList<String>();
		if(!end.getOutgoingFlows().isEmpty()){
			result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]必须是终止位置的节点，不能有出口线。", "BpmnModelValidator_9", "bos-wf-engine", new Object[0]), end.getName(),end.getId()));
		}
		if(end.getIncomingFlows().isEmpty()){
			result.add(String.format(ResManager.loadKDString("%1$s节点[%2$s]前面必须连接其他节点。", "BpmnModelValidator_10", "bos-wf-engine", new Object[0]), end.getName(),end.getId()));
		}
		return result;
	}
	
	/**
	 * A sub-process is checked only for a non-empty sub-process id and then returns, so its lines
	 * are not checked. Other flow nodes need incoming and outgoing lines, and sequence flows need
	 * a source and a target reference.
	 */
	public List<String> validateFlowElement(FlowElement element){
		List<String> result = new ArrayList<String>();
		if (element instanceof SubProcess) {
			SubProcess subProcess = (SubProcess) element;
			if (WfUtils.isEmpty(subProcess.getSubProcessId())) {
				result.add(getFormattedTip(ResManager.loadKDString("%1$s节点[%2$s]的子流程属性不能为空。", "BpmnModelValidator_11", "bos-wf-engine", new Object[0]), subProcess.getName(), subProcess.getId()));
			}
			return result;
		}
		
		if(element instanceof FlowNode){
			FlowNode node = (FlowNode) element;
			if(node.getIncomingFlows().isEmpty()){
				result.add(getFormattedTip(ResManager.loadKDString("%1$s节点[%2$s]必须有入口线。", "BpmnModelValidator_12", "bos-wf-engine", new Object[0]), node.getName(), node.getId()));
			}
			if(node.getOutgoingFlows().isEmpty()) {
			    // A node with no outgoing line is accepted when the source of its first incoming
			    // line is a boundary event of type "BoundaryCompensateEvent". Only that first
			    // incoming line is examined.
			    FlowElement sourceEle = node.getIncomingFlows().isEmpty() ? null : node.getIncomingFlows().get(0).getSourceFlowElement();
			    boolean isCompansate = false;
			    if(sourceEle instanceof BoundaryEvent && "BoundaryCompensateEvent".equals(((BoundaryEvent)sourceEle).getType())) {
			        isCompansate = true;
			    }
				if(!isCompansate) {
					result.add(getFormattedTip(ResManager.loadKDString("%1$s节点[%2$s]必须有出口线。", "BpmnModelValidator_5", "bos-wf-engine", new Object[0]), node.getName(), node.getId()));
				}
			}
		}else if(element instanceof SequenceFlow){
			SequenceFlow flow = (SequenceFlow) element;
			if(WfUtils.isEmpty(flow.getSourceRef())){
				result.add(getFormattedTip(ResManager.loadKDString("%1$s连线[%2$s]必须有源节点。", "BpmnModelValidator_13", "bos-wf-engine", new Object[0]), flow.getName(), flow.getId()));
			}
			if(WfUtils.isEmpty(flow.getTargetRef())){
				result.add(getFormattedTip(ResManager.loadKDString("%1$s连线[%2$s]必须有目标节点。", "BpmnModelValidator_14", "bos-wf-engine", new Object[0]), flow.getName(), flow.getId()));
			}
		}
		return result;
	}
	
	/**
	 * A null or empty name becomes "". The id is cut after its last underscore, so "Task_42"
	 * becomes "42", and an id with no underscore stays whole. The id must not be null.
	 */
	private String getFormattedTip(String tpl, String name,String id){
		name = WfUtils.isNotEmpty(name) ? name : "";
		id = id.substring(id.lastIndexOf('_')+1);
		return String.format(tpl, name, id);
	}

}
