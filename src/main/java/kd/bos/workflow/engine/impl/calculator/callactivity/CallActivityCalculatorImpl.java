/*
 * Answers the call-activity calculator with fixed values: a count of one, never completed, and one
 * business key.
 */
package kd.bos.workflow.engine.impl.calculator.callactivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateExecution;

public class CallActivityCalculatorImpl implements CallActivityCalculator {
    public int getbusinessKeysCount(DelegateExecution execution) {
        return 1;
    }

    public boolean hasCompleted(DelegateExecution execution) {
        return false;
    }

    public Collection<String> getBusinessKeys(DelegateExecution execution) {
        List<String> businessKeys = new ArrayList<>();
        // The list always has exactly one element, which is whatever getBusinessKey returns for
        // this execution.
        businessKeys.add(execution.getBusinessKey());
        return businessKeys;
    }
}
