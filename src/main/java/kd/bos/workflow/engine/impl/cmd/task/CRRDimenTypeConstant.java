/*
 * Enum of three dimension types, each with a string code from getValue: CONSTANT is "1",
 * BUSINESSFIELD "2", EXPRESSION "3".
 */
package kd.bos.workflow.engine.impl.cmd.task;

public enum CRRDimenTypeConstant {
    CONSTANT("1"), BUSINESSFIELD("2"), EXPRESSION("3");

    private String value;

    CRRDimenTypeConstant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
