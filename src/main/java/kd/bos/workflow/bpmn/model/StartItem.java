/*
 * Describes one start entry for a process node: the entity it applies to, a conditional rule,
 * whether starting is allowed, a batch number and name, and a JSON list of operations.
 * getOperationNumbers turns that JSON into a comma-joined list of operation numbers. clone
 * produces a new entry with its own rule object, while copy rewrites the node id in place for a
 * duplicated model and returns the same object.
 */
package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class StartItem extends BaseElement {

	private static final long serialVersionUID = -7692491477776574741L;

	private String nodeid;
	
	private String entitynumber;
	
	private String entityname;
	
	private ConditionalRuleEntity condition;
	
	private boolean allowstart;

    private String batchnumber;

    private String batchnumname;
	
	/**
	 * JSON array text whose objects each carry a number key, read by getOperationNumbers.
	 */
	private String operation;
	
	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getEntityname() {
		return entityname;
	}

	public void setEntityname(String entityname) {
		this.entityname = entityname;
	}

	public ConditionalRuleEntity getCondition() {
		return condition;
	}

	public void setCondition(ConditionalRuleEntity condition) {
		this.condition = condition;
	}

	public boolean isAllowstart() {
		return allowstart;
	}

	public void setAllowstart(boolean allowstart) {
		this.allowstart = allowstart;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

    public String getBatchnumber() {
        return batchnumber;
    }

    public void setBatchnumber(String batchnumber) {
        this.batchnumber = batchnumber;
    }

    public String getBatchnumname() {
        return batchnumname;
    }

    public void setBatchnumname(String batchnumname) {
        this.batchnumname = batchnumname;
    }

    public String getOperationNumbers() {
		// Null or empty operation text yields an empty string without any parsing.
		if (WfUtils.isNotEmpty(operation)) {
			JSONArray opers = JSON.parseArray(operation);
			StringBuilder sb = new StringBuilder();
			// Joins each object's number with commas, with none after the last; for example
			// [{"number":"submit"},{"number":"audit"}] gives submit,audit, and an empty array
			// gives an empty string.
			for (int i = 0, size = opers.size(); i < size; i++) {
				JSONObject oper = opers.getJSONObject(i);
				sb.append(oper.getString("number"));
				if (i < size - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return "";
    }

	/**
	 * 复制启动项，节点标识不复制
	 */
	@Override
	public StartItem clone() {
		StartItem item = new StartItem();
		item.setEntitynumber(this.getEntitynumber());
		item.setEntityname(this.getEntityname());
		if (this.getCondition() != null) {
			// Gives the new item its own rule object from BaseConditionalRuleEntity.clone instead
			// of sharing this entry's rule.
			ConditionalRuleEntity ce = (ConditionalRuleEntity) ((BaseConditionalRuleEntity) this.getCondition()).clone();
			item.setCondition(ce);
		}
		item.setAllowstart(this.isAllowstart());
		item.setOperation(this.getOperation());
        item.setBatchnumber(this.getBatchnumber());
        item.setBatchnumname(this.getBatchnumname());
        return item;
	}

	@Override
	public StartItem copy(DuplicateModel model) {
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		String nodeId = this.getNodeid();
		// Only a non-empty node id is rewritten from the old model key to the new one; every other
		// field stays as it is, and this same instance is returned rather than a new one.
		if (WfUtils.isNotEmpty(nodeId)) {
			this.setNodeid(BpmnModelUtil.getCopyValueForReplace(nodeId, oldValue, newValue));
		}
		return this;
	}

}
