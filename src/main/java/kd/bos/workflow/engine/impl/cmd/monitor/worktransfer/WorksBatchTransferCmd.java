/*
 * Transfers one user's workflow work to the given receivers in three steps: pending tasks, process
 * model and definition administrator roles, then workflow roles. Each step first looks up the ids
 * linked to the transferor and runs its transfer command only when that lookup is non-empty, all
 * within the same command context. The titles of the steps that ran are joined, each followed by a
 * semicolon, and their details are concatenated into one title and details map.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class WorksBatchTransferCmd implements Command<Map<String, String>>, Serializable {

    private static final long serialVersionUID = 2217277808324888024L;
    // 移交人
    private Long transferId;
    // 接收人Id
    private String receiverIds;

    private static final String TITLE = "title";
    private static final String DETAILS = "details";

    public WorksBatchTransferCmd(Long transferId, String receiverIds) {
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> results = new HashMap<>();
        StringBuilder title = new StringBuilder();
        StringBuilder details = new StringBuilder();
        // 移交待办任务
        StringBuilder taskIds = new GetTaskIdsByParticipantIdCmd(transferId).execute(commandContext);
        if (taskIds != null && !WfUtils.isEmpty(taskIds.toString())) {
            Map<String, String> taskTransferRes = new AdminTransferTaskCmd(taskIds.toString(), String.valueOf(transferId),
                    receiverIds, null, Boolean.FALSE, Boolean.TRUE).execute(commandContext);
            title.append(taskTransferRes.get(TITLE)).append(";");
            details.append(taskTransferRes.get(DETAILS));
        }
        // 移交流程模型/流程定义管理员
        StringBuilder participantModelIds = new GetParticipantModelIdsByUserIdCmd(transferId).execute(commandContext);
        if (participantModelIds != null && !WfUtils.isEmpty(participantModelIds.toString())) {
            Map<String, String> procDefTransferRes = new TransferProcessModelAndDefinitionCmd(participantModelIds.toString(),
                    String.valueOf(transferId), receiverIds).execute(commandContext);
            title.append(procDefTransferRes.get(TITLE)).append(";");

            details.append(procDefTransferRes.get(DETAILS));
        }
        // 移交涉及的流程角色
        StringBuilder roleIds = new GetWorkflowRoleIdsByAuditorIdCmd(transferId).execute(commandContext);
        if (roleIds != null && !WfUtils.isEmpty(roleIds.toString())) {
            // The three-argument constructor leaves entry ids unset, so every role entry the
            // transferor holds in the found roles is transferred.
            Map<String, String> roleTransferRes = new TransferWorkflowRolesCmd(roleIds.toString(), String.valueOf(transferId),
                    receiverIds).execute(commandContext);
            title.append(roleTransferRes.get(TITLE)).append(";");
            details.append(roleTransferRes.get(DETAILS));
        }

        // If no step ran, both title and details are empty strings.
        results.put(TITLE, title.toString());
        results.put(DETAILS, details.toString());
        return results;
    }
}
