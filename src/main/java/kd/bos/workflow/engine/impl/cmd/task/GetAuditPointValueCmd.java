/*
 * Evaluates each audit point's instruction text against a business object and a variable scope,
 * and returns the parsed strings in the same order as the audit points. The business object is
 * loaded by business key and entity number before the list is checked. That lookup therefore runs
 * even when there are no audit points.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetAuditPointValueCmd implements Command<List<String>>,Serializable {
    
	private static final long serialVersionUID = 4369887833970939170L;

	private List<AuditPoint> auditPoints;
    
	private String businessKey;
	
	private String entityNumber;
	
	private VariableScope variableScope;
	
	public GetAuditPointValueCmd(List<AuditPoint> auditPoints,String businessKey,String entityNumber,VariableScope variableScope) {
		this.auditPoints = auditPoints;
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
		this.variableScope=variableScope;
	}

	@Override
	public List<String> execute(CommandContext commandContext) {
		// Loaded once and shared by every audit point's evaluation, so all instructions see the
		// same object state.
		final DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
		List<String> auditPointsParsered = null;
		if(WfUtils.isNotEmptyForCollection(auditPoints)) {
			auditPointsParsered = new ArrayList<>(auditPoints.size());
			for(AuditPoint auditPoint : auditPoints) {
				String auditPointDef = auditPoint.getInstruction();
				final String auditPointParsered = ExpressionCalculatorUtil.contentParser(auditPointDef, dynamicObject, variableScope,true);
				auditPointsParsered.add(auditPointParsered);
			}
		}else {
			// A null or empty audit point list yields an empty mutable list, never null.
			auditPointsParsered = new ArrayList<>(1);
		}
		return auditPointsParsered;
	}
	

}
