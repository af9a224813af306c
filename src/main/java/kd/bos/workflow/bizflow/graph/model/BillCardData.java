/*
 * Works out a card's name, department and status text by evaluating field expressions against a
 * bill. setBill stores the bill together with a variable scope built from it and the workflow
 * service. Each getter goes through getParsedValue, which rewrites the expression for unreadable
 * fields and has the repository service evaluate it. Before setBill, the getters return the raw
 * expressions.
 */
package kd.bos.workflow.bizflow.graph.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 卡片数据
 */
public class BillCardData {

	private DynamicObject bill;

	private BusinessModelVariableScope variableScope;

	private WorkflowService service;

	/**
	 * Only ever added to, never cleared. Each addCanNotReadFields call merges its input into this
	 * set.
	 */
	protected Set<String> canNotReadFields = new HashSet<>(16);

	protected String nameField;

	protected String departmentField;

	protected String statusField;

	/**
	 * Scope and service are set together with the bill, so they are in place whenever
	 * getParsedValue gets past its bill check.
	 */
	public void setBill(DynamicObject bill) {
		this.bill = bill;
		this.variableScope = new BusinessModelVariableScope(bill);
		this.service = ServiceFactory.getService(WorkflowService.class);
	}

	public void setNameField(String nameField) {
		this.nameField = nameField;
	}

	public void setDepartmentField(String departmentField) {
		this.departmentField = departmentField;
	}

	public void setStatusField(String statusField) {
		this.statusField = statusField;
	}

	public void addCanNotReadFields(Set<String> canNotReadFields) {
		// Input that WfUtils.isNotEmptyForCollection rejects is skipped.
		if (WfUtils.isNotEmptyForCollection(canNotReadFields)) {
			this.canNotReadFields.addAll(canNotReadFields);
		}
	}

	public String getName() {
		return getParsedValue(nameField);
	}

	public String getDepartment() {
		return getParsedValue(departmentField);
	}

	public String getStatus() {
		return getParsedValue(statusField);
	}

	/**
	 * A null expression gives "". With no bill, the expression itself is returned, so nameField
	 * "billno" yields "billno". Otherwise the value is evaluated, and a null result becomes "".
	 */
	private String getParsedValue(String expression) {
		if (expression == null) {
			return "";
		}
		if (bill == null) {
			return expression;
		}
		expression = BizFlowGraphUtil.getExpressionWithCanNotReadFields(expression, canNotReadFields);
		String value = service.getRepositoryService().getBillExpressionParsedValue(bill, expression, variableScope);
		return value == null ? "" : value;
	}

}
