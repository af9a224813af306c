/*
 * Extends a user task with bill data: the source bill status, the source entity type, a close
 * configuration and an optional embedded call activity. copy rewrites the close event's condition
 * for the new model key before the base copy runs. clone uses setValues, which gives the new task
 * its own copies of the call activity and the close config. getCallActivity pushes the task's
 * entity and message data into the embedded activity before returning it, and getEventParamsJson
 * builds JSON from the close event's parameters.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import kd.bos.workflow.engine.event.util.WaitEventUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class BillTask extends UserTask {
    /**
     * When this is null or not enabled, getCallActivity returns null.
     */
    protected BillTaskCallActivity billTaskCallActivity;
    private static final long serialVersionUID = 1L;
    /**
     * 源单单据状态
     */
    private String sourceBill;
    /**
     * 源单单据类型
     */
    private String sourceEntityNumber;
    /**
     * 单据关闭配置
     */
    private BillCloseConfig billCloseConfig;

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public BillCloseConfig getBillCloseConfig() {
        return billCloseConfig;
    }

    public void setBillCloseConfig(BillCloseConfig billCloseConfig) {
        this.billCloseConfig = billCloseConfig;
    }

    @Override
    public BaseElement copy(DuplicateModel model) {
        // The close condition is rewritten before super.copy, so the base copy runs with the
        // updated condition.
        copyBillCloseConfig(model);
        return super.copy(model);
    }

    /**
     * 复制单据关闭配置中关闭事件的条件规则
     */
    private void copyBillCloseConfig(DuplicateModel model) {
        // If the config, its wait actions, the close event or the condition is null, nothing is
        // rewritten and copy carries on unchanged.
        if (this.billCloseConfig != null && this.billCloseConfig.getWaitActions() != null
            && this.billCloseConfig.getWaitActions().getCloseEvent() != null) {
            WaitCloseEvent closeEvent = this.billCloseConfig.getWaitActions().getCloseEvent();
            if (closeEvent.getCondition() != null) {
                // The inherited helper receives the condition object together with the old and new
                // model keys.
                super.copyForConditionalRuleEntity(closeEvent.getCondition(), model.getModelKeyOld(), model.getModelKey());
            }
        }
    }

    @Override
    public BillTask clone() {
        BillTask clone = new BillTask();
        clone.setValues(this);
        return clone;
    }

    public void setValues(BillTask otherElement) {
        // UserTask's values are copied first, then the fields of BillTask itself.
        super.setValues(otherElement);
        // The call activity and the close config are cloned, not shared; if they are null in the
        // source, they stay unset in the target.
        if (otherElement.getBillTaskCallActivity() != null) {
            setBillTaskCallActivity(otherElement.getBillTaskCallActivity().clone());
        }
        setSourceBill(otherElement.getSourceBill());
        setSourceEntityNumber(otherElement.getSourceEntityNumber());
        if (otherElement.getBillCloseConfig() != null) {
            setBillCloseConfig(otherElement.getBillCloseConfig().clone());
        }
    }

    public BillTaskCallActivity getBillTaskCallActivity() {
        return billTaskCallActivity;
    }

    public void setBillTaskCallActivity(BillTaskCallActivity billTaskCallActivity) {
        this.billTaskCallActivity = billTaskCallActivity;
    }

    private void initCallActivity() {
        // Entity id, name, number, in and out messages, and this task's id overwrite the
        // activity's own values every time getCallActivity is called.
        billTaskCallActivity.setEntityId(getEntityId());
        billTaskCallActivity.setEntityName(getEntityName());
        billTaskCallActivity.setEntityNumber(getEntityNumber());
        billTaskCallActivity.setInMsg(getInMsg());
        billTaskCallActivity.setOutMsg(getOutMsg());
        billTaskCallActivity.setBillTaskId(this.getId());

    }

    public CallActivity getCallActivity() {
        CallActivity callActivity = null;
        if (this.billTaskCallActivity != null && this.billTaskCallActivity.isEnableCallActivity()) {
            initCallActivity();
            // The embedded instance itself is returned, not a copy, so any changes a caller makes
            // also change this task's activity.
            callActivity = this.billTaskCallActivity;
        }
        return callActivity;
    }

    public ObjectNode getEventParamsJson(ExecutionEntity execution) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        if (billCloseConfig != null && billCloseConfig.getWaitActions() != null
            && billCloseConfig.getWaitActions().getCloseEvent() != null) {
            List<EventParam> eventParams = this.billCloseConfig.getWaitActions().getCloseEvent().getParams();
            // Only the close event's parameter list and the execution are passed on; the empty
            // node created above is not used on this path.
            return WaitEventUtil.getEventParamsJson(execution, eventParams);
        }
        // An empty JSON object {} is returned when there is no close config, no wait actions or no
        // close event.
        return  node;
    }
}
