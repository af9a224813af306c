/*
 * Declares the calculator that call activities use through expressions, with expression strings
 * that refer to a bean named callActivityCalc and its methods for business keys, key count and
 * completion.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import java.util.Collection;

import kd.bos.workflow.engine.delegate.DelegateExecution;

public interface CallActivityCalculator {

    public static String CALLACTIVITYVARIABLE = "businessKey";
    public static String GETBUSINESSKEYSCONSTANT = "#{callActivityCalc.getBusinessKeys}";
    public static String GETCALLACTIVITYCOUNT = "#{callActivityCalc.getbusinessKeysCount}";
    /**
     * Holds the bean name that the expression constants refer to, taken from
     * createCallActivityCalc when the interface initializes.
     */
    public static Object CALLACTIVITYCALC = createCallActivityCalc();
    public static String COMPLETION = "#{callActivityCalc.hasCompleted}";

    static Object createCallActivityCalc() {
        return "callActivityCalc";
    }

    int getbusinessKeysCount(DelegateExecution execution);

    boolean hasCompleted(DelegateExecution execution);

    Collection<String> getBusinessKeys(DelegateExecution execution);
}
