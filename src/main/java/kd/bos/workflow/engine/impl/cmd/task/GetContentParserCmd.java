/*
 * Command that returns the string produced by ExpressionCalculatorUtil.contentParser from the
 * stored subject definition, dynamic object, variable scope and user-format flag; execute ignores
 * the command context and only passes those four values through.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetContentParserCmd implements Command<String>,Serializable{

	private static final long serialVersionUID = 1L;
    private String subjectDef;    
    private DynamicObject dynObj;    
    /**
     * Transient, so a copy restored by Java serialization has a null scope while the other fields
     * survive.
     */
    private transient VariableScope scope;
    private boolean userFormat;
	
    public GetContentParserCmd(String subjectDef,DynamicObject dynObj,VariableScope scope, boolean userFormat) {
    	this.subjectDef = subjectDef;
        this.dynObj = dynObj;
        this.scope = scope;
        this.userFormat = userFormat;
	}
	
	@Override
	public String execute(CommandContext commandContext) {
		return ExpressionCalculatorUtil.contentParser(subjectDef, dynObj, scope, userFormat);
	}

}
