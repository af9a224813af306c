/*
 * Evaluates a condition expression against a variable scope and returns a map whose "isPassed"
 * entry holds the result. An empty expression is never evaluated and gives false. A KDBizException
 * raised while evaluating is rethrown as a KDException with BosErrorCode.systemError, carrying the
 * original message.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 计算审核点是否通过
 */
public class CalculateAuditPointCheckResultCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = -4573221442893640451L;

    private String conditionExpression;

    private VariableScope variableScope;

    /**
     * Passed through unchanged to ConditionUtil.hasTrueCondition together with the expression and
     * scope.
     */
    private String key;

    public CalculateAuditPointCheckResultCmd(String conditionExpression, VariableScope variableScope, String key) {

        this.conditionExpression = conditionExpression;
        this.variableScope = variableScope;
        this.key = key;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> checkResult = new HashMap<>();
        // The default stands when the expression is empty, so no expression means not passed.
        Boolean isPassed = Boolean.FALSE;
        try {
            if (!WfUtils.isEmpty(this.conditionExpression)) {
                isPassed = ConditionUtil.hasTrueCondition(this.conditionExpression, this.variableScope, this.key);
            }
        } catch (KDBizException e) {
            checkResult.put("failedReason", e.getMessage());
            // The exception carries the message out; the map holding "failedReason" is never
            // returned.
            throw new KDException(BosErrorCode.systemError, new Object[] { e.getMessage() });
        }
        checkResult.put("isPassed", isPassed);
        return checkResult;
    }

}
