/*
 * Behavior bound to subprocess activities; its execute override performs no work when an execution
 * reaches it.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * activity implementation which realizes  subprocess behavior
 */
public class SubProcessActivityBehavior extends AbstractBpmnActivityBehavior {

    private static final long serialVersionUID = 1L;


    @Override
    public void execute(DelegateExecution execution) {
       
    }

}
