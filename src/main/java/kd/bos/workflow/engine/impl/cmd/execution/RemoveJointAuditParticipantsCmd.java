/*
 * Takes the given users out of the member list of a review task found by business key and node id.
 * execute checks the input, loads the node's tasks, and requires both the first task's category
 * and its flow element to be a YunzhijiaTask. It then opens a runtime log block and hands off to
 * the parallel or sequential branch, chosen by the element's behavior. Each branch rewrites the
 * task-local variables teamMembers, teamMemberNames and teamMemberNamesFormat, then asks the
 * behavior to remove the matching instances. If the behavior is of neither kind, nothing is
 * removed, but the log block is still closed.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 减签会审参与者
 */
public class RemoveJointAuditParticipantsCmd implements Command<Void> {
    
    /**
     * With nodeId, selects the tasks to edit.
     */
    private String businesskey;

    private String nodeId;

    /**
     * User ids to remove; the list must be non-null and non-empty.
     */
    private List<Long> participants;
    
    public RemoveJointAuditParticipantsCmd(
            String businesskey,
            String nodeId,
            List<Long> participants) {
        this.businesskey = businesskey;
        this.nodeId = nodeId;
        this.participants = participants;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // All input is checked before any lookup, so a blank key or node, or an empty list, fails
        // fast without touching the log or the tasks.
        if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(nodeId) || participants == null || participants.isEmpty()) {
            throw new IllegalArgumentException("invalid parameters.");
        }

        // Despite the method name, this returns task entities; an empty result means the node
        // holds no open task for this bill.
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businesskey, nodeId);
        if (tasks == null || tasks.isEmpty()) {
        	throw new KDBizException(ResManager.loadKDString("节点必须为当前节点。", "RemoveJointAuditParticipantsCmd_0",
                    "bos-wf-engine", new Object[0]));
        }
        
        // Only the first task is read for its category, definition, variables and execution; any
        // further tasks for the node are not read here.
        TaskEntity task = tasks.get(0);
        
        if (!BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory())) {
            throw new KDBizException(ResManager.loadKDString("节点类型必须是会审节点。", "RemoveJointAuditParticipantsCmd_1",
                    "bos-wf-engine", new Object[0]));
        }
        
        // init must come before any createBlock call; the block opened next is closed after the
        // branch, even when neither behavior type matches.
        RunTimeLog.get().init(SceneType.YUNZHIJIEPARTICIPANTREMOVEBYJOGGLE, LogClassType.PARTICIPANT_LOG_BLOCK);
        FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), nodeId);
        if (elem instanceof YunzhijiaTask) {
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.REMOVEPARTICIPANT_1.getDesc(), task.getName()));
    		// The behavior decides the rule: the parallel branch drops any listed member, while
    		// the sequential branch spares members already reached.
    		Object behavior = ((YunzhijiaTask) elem).getBehavior();
            //并行多实例
            if (behavior instanceof ParallelMultiInstanceBehavior) {
                removeJointAuditParticipantsForParallel(commandContext, task, behavior);
            }
            //串行多实例
            else if (behavior instanceof SequentialMultiInstanceBehavior) {
                removeJointAuditParticipantsForSequential(commandContext, task, behavior);
            }
            RunTimeLog.get().endBlock();
            RunTimeLog.get().end(task);
		} else {
            throw new KDBizException(ResManager.loadKDString("节点类型必须是会审节点。", "RemoveJointAuditParticipantsCmd_2",
                    "bos-wf-engine", new Object[0]));
		}
        
        return null;
	}
    
    
    /**
     * Works on the ordered member list, so the position of each id tells whether that member has
     * already been reached.
     */
    private void removeJointAuditParticipantsForSequential(CommandContext commandContext, TaskEntity task, Object behavior) {
        if (task.getExecution() == null) {
            return;
        }

        // teamMembers is a comma-separated id list whose order lines up with loopCounter.
        String ids = (String)task.getVariableLocal("teamMembers");
        List<Long> userIds = new ArrayList<>(participants.size());
        userIds.addAll(WfUtils.stringToCollection(ids, ","));
        
        RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.REMOVEPARTICIPANT_2.getDesc(), RunTimeLog.get().collectAndSubstitution((List) WfUtils.stringToCollection(ids, ","), "user")));

        // Stays 0 when the execution has no loopCounter variable, so the first member is still
        // protected.
        int loopCounter = 0;
        if (task.getExecution().getVariable("loopCounter") != null) {
        	loopCounter = (Integer) task.getExecution().getVariable("loopCounter"); // 已经签核人的个数
        }
        Iterator<Long> userIdsIter;
        Long userId;
        int i = 0;

        RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.REMOVEPARTICIPANT_4.getDesc(), RunTimeLog.get().collectAndSubstitution(participants, "user")));
        userIdsIter = userIds.iterator();
        // Collects only the ids actually removed, in list order, and this list is what goes to
        // removeInstances.
        List<Long> removeUserIds = new ArrayList<>(userIds.size());
        // 依据当前处理人的签核结果进行移除
        while (userIdsIter.hasNext()) {
            userId = userIdsIter.next();
            // Positions 0 to loopCounter are skipped; for example, with members [A,B,C,D] and
            // loopCounter 1, A and B are kept and only C or D can be removed.
            if (i <= loopCounter) { // 小于等于已经处理过的人
                i ++ ;
                continue;
            }
            if (participants.contains(userId)) {
                removeUserIds.add(userId);
                userIdsIter.remove();
            }
        }
        // The names are rebuilt from the remaining members.
        ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(userIds); 
        ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);
		
        // Rewritten even when no id matched.
        task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));
        // The name variables are set only when non-empty, so an empty result leaves the old value
        // in place.
        if (WfUtils.isNotEmpty(participantName)) {
        	task.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));
    	}
        if (WfUtils.isNotEmpty(participantNameFormater)) {
        	task.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));
    	}
        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.REMOVEPARTICIPANT_6.getDesc(), RunTimeLog.get().collectAndSubstitution(participants, "user")));
        ((SequentialMultiInstanceBehavior) behavior).removeInstances(task, removeUserIds);
    }
    
    /**
     * Runs only when the task has an execution; unlike the sequential branch, no position is
     * protected, so any listed member can be removed.
     */
    protected void removeJointAuditParticipantsForParallel(CommandContext commandContext, TaskEntity task, Object behavior) {
        if (task.getExecution() != null) {
            String ids = (String)task.getVariableLocal("teamMembers");
            // Using a HashSet collapses duplicate ids, and the rewritten teamMembers may come out
            // in a different order.
            Set<Long> userIds = new HashSet<>(participants.size());
            userIds.addAll(WfUtils.stringToCollection(ids, ","));
            
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.REMOVEPARTICIPANT_2.getDesc(), RunTimeLog.get().collectAndSubstitution((List) WfUtils.stringToCollection(ids, ","), "user")));
        	// 依据当前处理人的签核结果进行移除
            Boolean match = false;
            Iterator<Long> iter = userIds.iterator();
            RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.REMOVEPARTICIPANT_4.getDesc(), RunTimeLog.get().collectAndSubstitution(participants, "user")));
            while (iter.hasNext()) {
                if (participants.contains(iter.next())) {
                    iter.remove();
                    match = true;
                }
            }
            
            // Without a match, the variables and instances stay untouched; with one,
            // removeInstances receives the whole participants list, not just the matched ids.
            if (match) {
                task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));
                List<Long> t = new ArrayList<>(userIds);
                ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(t); 
                if (WfUtils.isNotEmpty(participantName)) {
                	task.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));
            	}
                ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);
                if (WfUtils.isNotEmpty(participantNameFormater)) {
                	task.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));
            	}
                ((ParallelMultiInstanceBehavior)behavior).removeInstances(task, participants);
            }
            // Closes the block opened at the start of this branch, whether or not any id matched.
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.REMOVEPARTICIPANT_6.getDesc(), RunTimeLog.get().collectAndSubstitution(participants, "user")));
        }
    }

}
