/*
 * Evaluates a failure-reason expression against a business object and a variable scope, and
 * returns the resulting text. The object is either passed in directly or looked up at execution
 * time by business key and entity number, depending on which constructor was used.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 审核点实例
 *
 */
public class GetAuditPointInstanceValuesCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = -507224618120671233L;

    private String businessKey;

    private String entityNumber;

    private String failedReasonExpression;

    private VariableScope variableScope;

    private DynamicObject bizEntityObject;

    public GetAuditPointInstanceValuesCmd(String businessKey, String entityNumber, String failedReasonExpression, VariableScope variableScope) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.failedReasonExpression = failedReasonExpression;
        this.variableScope = variableScope;
    }

    public GetAuditPointInstanceValuesCmd(DynamicObject bizEntityObject, String failedReasonExpression, VariableScope variableScope) {
        this.bizEntityObject = bizEntityObject;
        this.failedReasonExpression = failedReasonExpression;
        this.variableScope = variableScope;
    }

    @Override
    public String execute(CommandContext commandContext) {
        DynamicObject dynamicObject = bizEntityObject;
        // A supplied object takes precedence. The lookup by businessKey and entityNumber runs only
        // when the object is null, and the three-argument constructor leaves both of those null.
        if (bizEntityObject == null) {
            dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
        }
        // contentParser fills the expression from the object and the scope; the string it returns
        // is the command's result as is.
        String failedReason = ExpressionCalculatorUtil.contentParser(failedReasonExpression,dynamicObject,variableScope,true);

        return failedReason;
    }
}
