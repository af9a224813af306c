/*
 * Default processor: createDynProcess returns null, and mergeDynBpmnModel parses a serialized
 * dynamic model and merges it into the base model's main process. Elements missing by id are
 * added. Every dynamic sequence flow is wired to its source and target nodes in the base process,
 * and dynamic nodes get their shape positions. Static user tasks pass their participant list to
 * the base task that has the same id.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 抽象处理器
 */
public class DynProcessAbstractProcessor implements IDynProcessProcessor {

    /**
     * The language is read from the request context when the object is constructed, so it reflects
     * the request that created this instance.
     */
    protected String localeLang = RequestContext.get().getLang().name();
    protected String zhLang = Lang.zh_CN.name();
    protected String twLang = Lang.zh_TW.name();
    protected String enLang = Lang.en_US.name();

    @Override
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
        if (content != null) {
            try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
                ts.addTag("content", content);
                BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
                if (dynBpmnModel != null) {
                    Process newProcess = newBpmnModel.getMainProcess();
                    for (FlowElement dynFlowElement : dynBpmnModel.getMainProcess().getFlowElementList()) {
                        // Elements already present by id are not replaced, but flows and user
                        // tasks below are processed either way.
                        if (newProcess.getFlowElement(dynFlowElement.getId()) == null) {
                            newProcess.addFlowElement(dynFlowElement);
                        }
                        if (dynFlowElement instanceof SequenceFlow) {
                            newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(), dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));

                            // Source and target are looked up in the base process, and the flow is
                            // appended to their lists without checking for an existing entry, so
                            // merging the same content twice would list the flow twice.
                            FlowNode source = newProcess.findFlowElementsOfTypeAndId(FlowNode.class, ((SequenceFlow) dynFlowElement).getSourceRef(), true);
                            source.getOutgoingFlows().add((SequenceFlow) dynFlowElement);
                            ((SequenceFlow) dynFlowElement).setSourceFlowElement(source);
                            // The node is registered again after its flow list changes.
                            newProcess.addFlowElementToMap(source);

                            FlowNode target = newProcess.findFlowElementsOfTypeAndId(FlowNode.class, ((SequenceFlow) dynFlowElement).getTargetRef(), true);
                            target.getIncomingFlows().add((SequenceFlow) dynFlowElement);
                            ((SequenceFlow) dynFlowElement).setTargetFlowElement(target);
                            newProcess.addFlowElementToMap(target);
                        } else if (dynFlowElement instanceof FlowNode) {
                            // Only dynamic nodes get shape graphics copied; existing static nodes
                            // keep their base positions.
                            if (dynFlowElement.isDynamic()) {
                                newBpmnModel.addGraphicInfo(dynFlowElement.getId(), dynBpmnModel.getLocationMap().get(dynFlowElement.getId()));
                            } else {
                                if (dynFlowElement instanceof UserTask) {
                                    UserTask u = (UserTask) dynFlowElement;
                                    if (u != null && u.getParticipant() != null) {
                                        List<ParticipantModelEntityImpl> participants = u.getParticipant().getParticipant();
                                        // An empty participant list leaves the base task's
                                        // participants unchanged.
                                        if (CollectionUtil.isNotEmpty(participants)) {
                                            ((UserTask) newBpmnModel.getFlowElement(u.getId())).getParticipant().setParticipant(participants);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null; subclasses supply the actual flow.
     */
    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel, BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        return null;
    }

}
