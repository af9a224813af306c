package kd.bos.workflow.api.constants;

/**
 * The kinds of processes: audit (approval) flows, business flows and no-code flows.
 */
public enum ProcessType {
    /**
     * The constant names are the values. Renaming one changes what name() and valueOf give.
     */
    AuditFlow, BizFlow, NoCodeFlow;
}
