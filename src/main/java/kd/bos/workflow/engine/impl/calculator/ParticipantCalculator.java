/*
 * Declares the operations for resolving workflow participants. These turn participant types and
 * settings into user ids, map user ids to string open ids, check candidate user ids against a
 * variable scope, and find the users of the next task. It also declares a boolean check on a
 * delegate execution, and the interface holds no state.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

public interface ParticipantCalculator {
    List<String> getOpenIds(List<Long> userIds);

    List<Long> getUserIds(Long srcProcInstId, String participantType, String participants, VariableScope variableScope, boolean finalHandler);

    List<Long> getUserIds(String participantType, VariableScope variableScope, List<? extends ParticipantModelEntity> participantEntities);

    List<String> getOpenIds(Long procInstId, String initiator, String participantType, VariableScope variableScope);

    /**
     * Takes the target node ids as one string, alongside separate maps for model variables,
     * extension parameters and participant parameters.
     */
    List<Long> getNextTaskUsers(Long userId, Long procInstId, String targetNodeIds, String sourceNodeId, VariableScope variableScope,
                                Map<String, String> modelVarList, Map<String, String> modelExtParam, String initiator, Map<String, String> modelParticipantParam);

    List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds);

    boolean isYunzhjiaTaskAgree(DelegateExecution execution);

    /**
     * Unlike the other getUserIds overloads, this one also receives the UserTask and its
     * BpmnModel, giving implementations the node's own configuration.
     */
    List<Long> getUserIdsWithPlugin(String participantType, VariableScope variableScope, UserTask userTask, BpmnModel bpmnModel, List<? extends ParticipantModelEntity> participants);
}
