/*
 * Handles the messages for leaving a flow element: message models come from the element's
 * out-messages, and the result taken from the element's current task decides which of them may be
 * sent.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.List;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class LeavingNotifyListener extends ComingNotifyListener {

    private static final long serialVersionUID = -4177296821788027764L;

    @Override
    protected List<MessageSendModel> getMessageSendModels(FlowElement flowElement) {
        // The cast needs the element to implement IMessageSupport, otherwise it throws
        // ClassCastException.
        return ((IMessageSupport)flowElement).getOutMsg();
    }

    @Override
    protected String getSendEvt(DelegateExecution execution, FlowElement flowElement) {
        // The result depends on the element kind, and the first matching branch wins: audit tasks
        // read the current task's local auditNumber, bill tasks the _operation_ variable, and user
        // tasks the result number of the first comment on the current task. Any other element, or
        // nothing found, gives null.
        String auditNumber = null;
        if(flowElement instanceof AuditTask) {
            if(((ExecutionEntityImpl)execution).getCurrentTask() != null) {
                auditNumber = (String) ((ExecutionEntityImpl)execution).getCurrentTask().getVariableLocal("auditNumber");
            }
        } else if(flowElement instanceof BillTask) {
            auditNumber = (String) execution.getVariable("_operation_");
        } else if(flowElement instanceof UserTask) {
            List<CommentEntity> coms = Context.getProcessEngineConfiguration().getCommentEntityManager().findCommentsByTaskId(execution.getCurrentTaskId());
            if(!coms.isEmpty())
                auditNumber = coms.get(0).getResultNumber();
        }
        return auditNumber;
    }

    @Override
    protected boolean canSend(String evt, MessageSendModel sendModel) {
        // Example: with evt "reject", a model whose send event is "end" or "reject" passes and one
        // set to "approve" does not; a null evt leaves only the "end" models.
        return getType().equals(sendModel.getSendevt()) || (evt != null && evt.equals(sendModel.getSendevt()));
    }

    @Override
    protected String getType() {
        return "end";
    }
}
