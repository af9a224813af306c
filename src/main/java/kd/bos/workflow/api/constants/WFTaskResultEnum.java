package kd.bos.workflow.api.constants;

/**
 * The parts of a task's handling result a plug-in can ask for: the decision number and the
 * decision type.
 */
public enum WFTaskResultEnum {
    /**
     * Renaming a constant changes both its name() and what valueOf accepts.
     */
    auditNumber, auditType;
}
