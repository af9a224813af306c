/*
 * Contract with a single report method, which receives an execution entity together with a
 * ChildInstanceReport to pass on.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public interface IReport {

    /**
     * 上报
     *
     * @param execution
     * @param childInstanceReport
     */
    public void report(ExecutionEntity execution, ChildInstanceReport childInstanceReport);
}
