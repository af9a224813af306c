/*
 * Registers users as related persons of one process instance by calling the operation log entity
 * manager. The constructor falls back to the current user when no assignee ids are given. The
 * instance id is checked only when the command runs, where a null id or one that WfUtils.isEmpty
 * treats as empty is rejected with an exception.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFTaskException;

public class AddProcessRelationPersonCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    private List<Long> assigneeIds;

    public AddProcessRelationPersonCmd(Long processInstanceId, List<Long> assigneeIds) {
        this.processInstanceId = processInstanceId;

        // A null or empty list becomes a one-element list holding the current user id. That id is
        // read from RequestContext when the command is built, not when it runs.
        if(null == assigneeIds || assigneeIds.isEmpty()){
            assigneeIds = new ArrayList<>(1);
            assigneeIds.add(Long.valueOf(RequestContext.get().getCurrUserId()));
        }
        // A non-empty list is stored as given.
        this.assigneeIds = assigneeIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Rejected when the command runs, not in the constructor.
        if(null == processInstanceId){
            throw new WFIllegalArgumentException("processInstanceId is null");
        }
        if (!WfUtils.isEmpty(processInstanceId)) {
            /**
             * 添加流程关联人
             */
            commandContext.getOperationLogEntityManager().addProcessRelationPerson(processInstanceId, assigneeIds, 10);

        } else {
            // Reached for a non-null id that WfUtils.isEmpty treats as empty; it fails with a
            // localized task exception.
            ErrorCode errorCode = new ErrorCode("bos.wf.AddProcessRelationCmd",
                    ResManager.loadKDString("添加流程关联人失败：没有相关流程。",
                            "AddProcessRelationCmd_0", "bos-wf-engine", new Object[0]));
            throw new WFTaskException(errorCode);
        }

        return null;
    }
}
