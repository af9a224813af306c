/*
 * Describes a timeout handling operation by name, operation number and a config string, and
 * presents itself as base data under the fixed type key expireOperation. clone copies id, number
 * and the three strings into a new object.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;

/**
 *	超时处理操作 <br>
 *	用户任务、判定任务定义超时的处理操作
 */
public class ExpireOperation extends BaseElement implements IBaseData {

    private static final long serialVersionUID = -3573381562746914836L;
    
    private String name;

    private String operationNumber;
    
    private String config;
    
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperationNumber() {
		return operationNumber;
	}

	public void setOperationNumber(String operationNumber) {
		this.operationNumber = operationNumber;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	@Override
	public BaseElement clone() {
		ExpireOperation model = new ExpireOperation();
		model.setId(this.id);
		model.setNumber(this.number);
		model.setName(this.name);
		model.setOperationNumber(this.operationNumber);
		model.setConfig(this.config);
		return model;
	}

	@Override
	public String getBaseDataType() {
		return "expireOperation";
	}
	
}
