/*
 * Base command that changes a process instance's suspension state: execute rejects an empty id,
 * then passes the id and the subclass's getNewState value to the execution entity manager, and
 * returns null.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public abstract class AbstractSetProcessInstanceStateCmd
        implements Command<Void> {

    protected final Long processInstanceId;

    public AbstractSetProcessInstanceStateCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(processInstanceId))
            throw new WFIllegalArgumentException("ProcessInstanceId cannot be null.");

        commandContext.getExecutionEntityManager()
                .setProcessInstanceState(processInstanceId, getNewState());
        return null;
    }

    /**
     * Each subclass supplies the target state, which is read once per execute call.
     */
    protected abstract SuspensionState getNewState();
}
