/*
 * Computes the localized subject text of a bill from its business data. It wraps the business key
 * and entity number in a BusinessModelVariableScope and hands that scope, the same key and number,
 * the bill subject model manager from the command context and the subjectForPC flag to
 * BillSubjectCalculatorUtil, whose result is returned unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

/**
 * 根据业务数据动态获取单据主题
 */
public class GetSubjectValueCmd implements Command<ILocaleString>, Serializable {
	private static final long serialVersionUID = -813426908406200775L;
	private String businessKey;
	private String entityNumber;
	/**
	 * Passed through to the calculator as given; this command does not read it.
	 */
	private Boolean subjectForPC;
	
	public GetSubjectValueCmd(String businessKey, String entityNumber, Boolean subjectForPC) {
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
		this.subjectForPC = subjectForPC;
	}

	@Override
	public ILocaleString execute(CommandContext commandContext) {
		// The scope is built from the same key and entity number that are passed beside it, so the
		// calculator works on one bill.
		VariableScope scope = new BusinessModelVariableScope(businessKey, entityNumber);
		BillSubjectModelEntityManager dataManager = commandContext.getBillSubjectModelEntityManager();
		return BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, scope, dataManager, subjectForPC);
	}

}
