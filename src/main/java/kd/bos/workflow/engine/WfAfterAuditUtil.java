/*
 * Decides whether the single assignee of an audit task may use after-audit, based on the process
 * model's AfterAuditModel. The TaskEntity overload collects the directly assigned users from the
 * task's identity links and loads the process model. The set overload then checks that there is
 * exactly one participant and that the after-audit button is enabled. For the "auditor" range, it
 * also checks membership in the key-auditor expansion. That expansion is resolved through the
 * current CommandContext, so it needs an active command context.
 */
package kd.bos.workflow.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class WfAfterAuditUtil {

    private WfAfterAuditUtil() {}

    /**
     * 获取设置的关键审批人的成员
     * 
     * @param keyAuditor 设置的关键审批人
     */
    public static Set<Long> getPersonByKeyAuditor(List<Long> keyAuditor) {
        CommandContext commandContext = Context.getCommandContext();
        // Context.getCommandContext reads the context of the command being executed, so this works
        // only inside a command.
        return commandContext.getKeyAuditorEntityManager().getPersonByKeyAuditor(keyAuditor);
    }

    /**
     * 根据任务实体获取是否可以办理后审核
     * 
     * @param task
     * @return true-可以办理后审核，false-不可以办理后审核
     */
    public static Boolean canDoAfterAudit(TaskEntity task) {
        // 只有人工任务才会有“办理后审核”场景
        if ("AuditTask".equals(task.getCategory())) {
            List<IdentityLinkEntity> identityList = task.getIdentityLinks();
            // Example: links for user A and for user B acting as delegate (delegate id set) give
            // participants {A}.
            Set<Long> participants = new HashSet<Long>(identityList.size());
            // 仅有被指派的参与者，才能进行“办理后审核”
            for (IdentityLinkEntity identity : identityList) {
            	 if (WfUtils.isEmpty(identity.getDelegateId())) { // 被代理人为空；被代理人有值的都是被委托人
            		participants.add(identity.getUserId());
            	}     
            }
            // The model is resolved from both the definition and the instance id of the task.
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            return canDoAfterAudit(participants, process);
        }
        return Boolean.FALSE;
    }

    /**
     * 当前审核人、流程推进模型的配置，决定能否进行后审核
     * 
     * @param participants 当前有权审核的人
     * @param process 流程推进模型
     * @return true-可以办理后审核，false-不可以办理后审核
     */
    public static Boolean canDoAfterAudit(Set<Long> participants, kd.bos.workflow.bpmn.model.Process process) {
        // Two assignees, or none, rule out after-audit even if the model allows it.
        if (participants == null || participants.size() != 1) {
            return Boolean.FALSE;
        }
        AfterAuditModel model = process.getAfterAudit();
        if (model == null) {
            return Boolean.FALSE;
        }
        Boolean btn = model.getAfterAuditbtn();
        if(!btn) {
            return Boolean.FALSE;
        }
        //人员范围为审核人时，参与者须为关键审核人
        String range = model.getPersonRange();
        // Any other person range skips the key-auditor check, so the answer is true once the
        // button is on.
        if ("auditor".equals(range)) {
            List<Long> keyAuditor = model.getKeyAuditor();
            if (keyAuditor.isEmpty()) {
                return Boolean.FALSE;
            }
            Set<Long> personInKeyAuditor = getPersonByKeyAuditor(keyAuditor);
            if (personInKeyAuditor.isEmpty()) {
                return Boolean.FALSE;
            }
            // The set has exactly one element here, guaranteed by the size check at the top.
            Long participant = participants.iterator().next();
            if ("auditor".equals(range) && !personInKeyAuditor.contains(participant)) {
                // 人员范围是审核人，那么当前的参与者必须是关键审核人中的
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
