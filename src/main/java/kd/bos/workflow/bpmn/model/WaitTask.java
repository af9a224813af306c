/*
 * Holds the settings of a waiting task in a process model: an entity number, a timing model, an
 * event id, and lists of incoming and outgoing message definitions. clone builds a new instance
 * and fills it through setValues, which copies the superclass state and then copies the timing
 * model and any non-empty message lists. copy first passes the old and new model keys to the
 * superclass handlers for the timing condition and for both message lists, and only then runs the
 * superclass copy.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class WaitTask extends EventSupportTask implements IMessageSupport,IEntitySupport{
	private static final long serialVersionUID = -8954595768832310960L;
	private String entityNumber;
	private TimingModel timingModel;
	private Long eventId;
	/*
	 * 增加扩展属性
	 * 在活动内定义输入输出消息使用
	 */
	private List<MessageSendModel> inMsg;
	private List<MessageSendModel> outMsg;
	

	public TimingModel getTimingModel() {
		return timingModel;
	}

	public void setTimingModel(TimingModel timingModel) {
		this.timingModel = timingModel;
	}
	@Override
	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	@Override
	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	@Override
	public List<MessageSendModel> getOutMsg() {
		return outMsg;
	}

	@Override
	public void setOutMsg(List<MessageSendModel> outMsg) {
		this.outMsg = outMsg;
	}
	
	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	@Override
	public WaitTask clone() {
		WaitTask clone = new WaitTask();
		clone.setValues(this);
		return clone;
	}
	
	/**
	 * Copies the source into this instance. A null timing model, or a null or empty message list
	 * on the source, leaves this instance's field untouched, so a clone made from a fresh instance
	 * keeps null there instead of an empty list.
	 */
	public void setValues(WaitTask otherElement) {
		super.setValues(otherElement);
		this.setEntityId(otherElement.getEntityId());
		this.setEventId(otherElement.getEventId());
		this.setEntityName(otherElement.getEntityName());
		this.setEntityNumber(otherElement.getEntityNumber());
		if (otherElement.timingModel != null) {
			// The timing model is taken through its own clone rather than assigned, so the two
			// tasks do not share the same TimingModel reference.
			this.setTimingModel(otherElement.timingModel.clone());
		}
		if (otherElement.inMsg != null && !otherElement.inMsg.isEmpty()) {
			this.setInMsg(BpmnModelUtil.getClonedMessageModel(otherElement.inMsg));
		}
		if (otherElement.outMsg != null && !otherElement.outMsg.isEmpty()) {
			this.setOutMsg(BpmnModelUtil.getClonedMessageModel(otherElement.outMsg));
		}
		// Event parameters are copied last, after the entity, timing and message fields have been
		// set.
		this.cloneEventParams(otherElement);
	}

	@Override
	public BaseElement copy(DuplicateModel model) {
		// The key handling for the timing condition and the messages runs on this element's own
		// objects before super.copy, and it is skipped when there is no timing model or no
		// condition.
		copyForTimingModel(model);
		copyForMessage(model);
		return super.copy(model);
	}

	private void copyForTimingModel(DuplicateModel model) {
		TimingModel timingModel = this.getTimingModel();
		if (null != timingModel) {
			ConditionalRuleEntity condition = timingModel.getCondition();
			if (null != condition) {
				super.copyForConditionalRuleEntity(condition, model.getModelKeyOld(), model.getModelKey());
			}
		}
	}

	private void copyForMessage(DuplicateModel model) {
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();

		// in
		super.copyForMessage(getInMsg(), oldValue, newValue);
		// out
		super.copyForMessage(getOutMsg(), oldValue, newValue);
	}
	
	
	
	
}
