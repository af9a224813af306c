package kd.bos.workflow.engine.impl.calendar;

/**
 * Utility data structure for calculating dates based on the due date expression.
 */
class ValueSet {
    /**
     * Numeric value parsed from the due date expression.
     */
    public int value;
    /**
     * Position in the expression reached after parsing the value.
     */
    public int pos;
}
