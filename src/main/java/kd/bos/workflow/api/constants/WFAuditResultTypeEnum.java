package kd.bos.workflow.api.constants;

/**
 * The decision types of an approval: approve, reject, terminate.
 */
public enum WFAuditResultTypeEnum {

    /**
     * Each value string equals its constant name, so getValue() and name() agree. Keep the two in
     * step.
     */
    approve("approve"), reject("reject"), terminate("terminate");

    private final String value;

    WFAuditResultTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
