/*
 * Describes an element that invokes another process: how the target is found (calledWay, with an
 * address key or the called process id, number and name), the bound entity, parameters passed in
 * and out, message lists, an optional skip condition, and a dynamicReject flag. The dynamicReject
 * flag is kept among the inherited attributes rather than in a field. clone creates an empty
 * instance and hands it to setValues, so all copy rules sit in one place. Scalar fields and the
 * addSignMsg map are shared, while parameter lists, message lists and the skip condition are
 * rebuilt from per-element clones.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 调用活动
 */
public class CallActivity extends Activity implements IMessageSupport, IEntitySupport, ISupportSkipCondition {

	private static final long serialVersionUID = 1L;
	/**
	 * Allowed values of calledWay; setCalledWay stores any string without comparing it to these.
	 */
	public static final String CALLEDWAY_PROCESSADDRESS = "processAddress";
	public static final String CALLEDWAY_BINDBYPRODEFID = "bindByProdefId";

	public static final String CALLEDTYPE_AUDITFLOW = "auditFlow";
	public static final String CALLEDTYPE_BIZFLOW = "bizFlow";

	protected String entityName;
	protected String entityId;
	protected String entityNumber;
	protected String calledType;
	/**
	 * Defaults to true for a new instance; setValues always overwrites it with the source's value.
	 */
	protected boolean blockMainProcess = true;
	protected String calledWay;// 调用方式：processAddress-地址，bindByProdefId-流程定义ID
	protected String callProcessName;// 调用流程名
	protected String callProcessNumber;// 调用流程number
	protected Long callProcessId;// 调用流程Id

	protected String addressKey;
	protected String addressKeyName;
	
	/**
	 * Null means no skip condition; setValues clones it only when the source has one.
	 */
	protected ConditionalRuleEntity skipCondition;

	/**
	 * Both parameter lists start empty, not null, so a new activity's getters return a usable
	 * list; setValues replaces them only when the source list has elements.
	 */
	protected List<IOParameter> inParameters = new ArrayList<IOParameter>();
	protected List<IOParameter> outParameters = new ArrayList<IOParameter>();
	/**
	 * Unlike the parameter lists these start null, so readers of getInMsg or getOutMsg must handle
	 * null when no messages were set or copied.
	 */
	protected List<MessageSendModel> inMsg;
	protected List<MessageSendModel> outMsg;

	private String floatLayerBillSummary;
	private String bizFlowbillSummary;

	protected boolean inheritBusinessKey;
	protected String auditFlowId;
	protected String calledElement;//被调用流程id

	protected boolean inheritVariables;//是否继承变量

	/**
	 * setValues passes the source map straight to setAddSignMsg, so a clone and its source hold
	 * the same map and a change through either is seen by both.
	 */
	private Map<String, String> addSignMsg;

	public Map<String, String> getAddSignMsg() {
		return addSignMsg;
	}

	public void setAddSignMsg(Map<String, String> addSignMsg) {
		this.addSignMsg = addSignMsg;
	}

	public String getCalledElement() {
		return calledElement;
	}

	public void setCalledElement(String calledElement) {
		this.calledElement = calledElement;
	}
	
	public boolean isInheritVariables() {
		return inheritVariables;
	}

	public void setInheritVariables(boolean inheritVariables) {
		this.inheritVariables = inheritVariables;
	}

	public List<IOParameter> getInParameters() {
		return inParameters;
	}

	public void setInParameters(List<IOParameter> inParameters) {
		this.inParameters = inParameters;
	}

	public List<IOParameter> getOutParameters() {
		return outParameters;
	}

	public void setOutParameters(List<IOParameter> outParameters) {
		this.outParameters = outParameters;
	}

	public boolean isInheritBusinessKey() {
		return inheritBusinessKey;
	}

	public void setInheritBusinessKey(boolean inheritBusinessKey) {
		this.inheritBusinessKey = inheritBusinessKey;
	}

	public String getAuditFlowId() {
		return auditFlowId;
	}

	public void setAuditFlowId(String auditFlowId) {
		this.auditFlowId = auditFlowId;
	}

	public String getCalledType() {
		return calledType;
	}

	public void setCalledType(String calledType) {
		this.calledType = calledType;
	}

	public boolean isBlockMainProcess() {
		return blockMainProcess;
	}

	public void setBlockMainProcess(boolean blockMainProcess) {
		this.blockMainProcess = blockMainProcess;
	}

	public String getCalledWay() {
		return calledWay;
	}

	public void setCalledWay(String calledWay) {
		this.calledWay = calledWay;
	}

	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	public List<MessageSendModel> getOutMsg() {
		return outMsg;
	}

	public void setOutMsg(List<MessageSendModel> outMsg) {
		this.outMsg = outMsg;
	}

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	public ConditionalRuleEntity getSkipCondition() {
		return skipCondition;
	}

	public void setSkipCondition(ConditionalRuleEntity skipCondition) {
		this.skipCondition = skipCondition;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getCallProcessName() {
		return callProcessName;
	}

	public void setCallProcessName(String callProcessName) {
		this.callProcessName = callProcessName;
	}

	public String getCallProcessNumber() {
		return callProcessNumber;
	}

	public void setCallProcessNumber(String callProcessNumber) {
		this.callProcessNumber = callProcessNumber;
	}

	public Long getCallProcessId() {
		return callProcessId;
	}

	public void setCallProcessId(Long callProcessId) {
		this.callProcessId = callProcessId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getAddressKey() {
		return addressKey;
	}

	public void setAddressKey(String addressKey) {
		this.addressKey = addressKey;
	}

	public String getAddressKeyName() {
		return addressKeyName;
	}

	public void setAddressKeyName(String addressKeyName) {
		this.addressKeyName = addressKeyName;
	}

	public String getFloatLayerBillSummary() {
		return floatLayerBillSummary;
	}

	public void setFloatLayerBillSummary(String floatLayerBillSummary) {
		this.floatLayerBillSummary = floatLayerBillSummary;
	}

	public String getBizFlowbillSummary() {
		return bizFlowbillSummary;
	}

	public void setBizFlowbillSummary(String bizFlowbillSummary) {
		this.bizFlowbillSummary = bizFlowbillSummary;
	}
	
	/**
	 * Reads the inherited attribute rather than a field. A null value gives false, and
	 * equalsIgnoreCase is needed because setDynamicReject stores upper-case text: a stored "TRUE"
	 * compared with "true" yields true, while any other text yields false.
	 */
	public boolean isDynamicReject() {
		String val = getAttributeValue("dynamicReject");
		return val == null ? false : Boolean.TRUE.toString().equalsIgnoreCase(val);
	}
	
	public void setDynamicReject(boolean dynamicReject) {
		// Always writes "TRUE" or "FALSE" instead of removing the attribute, so after any call the
		// attribute is present and isDynamicReject reads it back through a case-insensitive match.
		if (dynamicReject) {
			addAttribute("dynamicReject", Boolean.TRUE.toString().toUpperCase());
		} else {
			addAttribute("dynamicReject", Boolean.FALSE.toString().toUpperCase());
		}
	}

	public CallActivity clone() {
		CallActivity clone = new CallActivity();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Copies otherElement into this instance: inherited state via the parent's setValues, then
	 * each scalar field, then per-element copies of the lists. A null or empty source list leaves
	 * this instance's current list as it is instead of clearing it, so on a target that already
	 * holds parameters or messages those remain.
	 */
	public void setValues(CallActivity otherElement) {
		super.setValues(otherElement);
		this.setCalledElement(otherElement.getCalledElement());
		this.setInheritBusinessKey(otherElement.isInheritBusinessKey());
		this.setAuditFlowId(otherElement.getAuditFlowId());
		this.setInheritVariables(otherElement.isInheritVariables());
		this.setBlockMainProcess(otherElement.isBlockMainProcess());
		this.setCalledType(otherElement.getCalledType());
		this.setCalledWay(otherElement.getCalledWay());
		this.setEntityNumber(otherElement.getEntityNumber());
		this.setEntityName(otherElement.getEntityName());
		this.setCallProcessId(otherElement.getCallProcessId());
		this.setCallProcessName(otherElement.getCallProcessName());
		this.setCallProcessNumber(otherElement.getCallProcessNumber());
		this.setEntityId(otherElement.getEntityId());
		this.setAddressKey(otherElement.getAddressKey());
		this.setAddressKeyName(otherElement.getAddressKeyName());
		this.setBizFlowbillSummary(otherElement.getBizFlowbillSummary());
		this.setFloatLayerBillSummary(otherElement.getFloatLayerBillSummary());
		this.setAddSignMsg(otherElement.getAddSignMsg());

		// The new list holds IOParameter clones, not the source's objects, and is sized to the
		// source.
		List<IOParameter> ti = otherElement.getInParameters();
		if (ti != null && !ti.isEmpty()) {
			inParameters = new ArrayList<IOParameter>(ti.size());
			for (IOParameter parameter : ti) {
				inParameters.add(parameter.clone());
			}
		}
		
		if (otherElement.getSkipCondition() != null) {
			// The casts require the stored condition to be a BaseConditionalRuleEntity whose clone
			// is a ConditionalRuleEntity; any other runtime type makes this line throw
			// ClassCastException.
			this.setSkipCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getSkipCondition()).clone());
		}

		List<IOParameter> to = otherElement.getOutParameters();
		if (to != null && !to.isEmpty()) {
			outParameters = new ArrayList<IOParameter>(to.size());
			for (IOParameter parameter : to) {
				outParameters.add(parameter.clone());
			}
		}
		List<MessageSendModel> s = otherElement.getInMsg();
		List<MessageSendModel> t = null;
		if (s != null && !s.isEmpty()) {
			t = new ArrayList<MessageSendModel>(s.size());
			for (MessageSendModel tmp : s) {
				t.add(tmp.clone());
			}
			this.setInMsg(t);
		}
		s = otherElement.getOutMsg();
		if (s != null && !s.isEmpty()) {
			t = new ArrayList<MessageSendModel>(s.size());
			for (MessageSendModel tmp : s) {
				t.add(tmp.clone());
			}
			this.setOutMsg(t);
		}

	}
}
