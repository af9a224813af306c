/*
 * Holds a wait state's close operations and the business event thrown when the wait closes, with
 * clone producing a separate deep copy of both.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class WaitActions extends BaseElement {
    private static final long serialVersionUID = 5857923102346457908L;
    // 取消事件配置
    private List<WaitCloseOperation> operations;
    // 关闭等待状态时抛出的业务事件
    private WaitCloseEvent closeEvent;

    public List<WaitCloseOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<WaitCloseOperation> operations) {
        this.operations = operations;
    }

    public WaitCloseEvent getCloseEvent() {
        return closeEvent;
    }

    public void setCloseEvent(WaitCloseEvent closeEvent) {
        this.closeEvent = closeEvent;
    }

    /**
     * Clones each operation into a new list and clones the close event; an empty operation list or
     * a null event leaves the clone's field null. Only these two fields are set on the new object.
     */
    @Override
    public WaitActions clone() {
        WaitActions clone = new WaitActions();
        if (operations != null && !operations.isEmpty()) {
            List<WaitCloseOperation> clonedOperations = new ArrayList<WaitCloseOperation>(operations.size());
            for(WaitCloseOperation operation: operations) {
                clonedOperations.add(operation.clone());
            }
            clone.setOperations(clonedOperations);
        }
        if(this.closeEvent != null) {
            clone.setCloseEvent(this.closeEvent.clone());
        }
        return clone;
    }
}
