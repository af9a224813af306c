/*
 * Describes a timing or delay setting, or an event trigger: a type, a duration kept as text with
 * its unit, a conditional rule, and an event with its name and selection type. getCalendarUnit
 * maps the unit text to a java.util.Calendar field constant. toString formats the entry for the
 * information log in one of two shapes depending on type. clone yields a new model with its own
 * rule object.
 */
package kd.bos.workflow.bpmn.model;

import java.util.Calendar;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 定时及延迟模型类
 */
public class TimingModel extends BaseElement {

	private static final long serialVersionUID = -3572413545371011564L;

	// 类型
	private String type;

	// 时长
	private String duration;

	// 时长单位
	private String unit;

	// 条件规则
	private ConditionalRuleEntity condition;

	// 触发事件
	private String event;

	// 触发事件名称
	private String eventName;
	
	// 事件选择类型
	private String eventType;

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public ConditionalRuleEntity getCondition() {
		return condition;
	}

	public void setCondition(ConditionalRuleEntity condition) {
		this.condition = condition;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public int getCalendarUnit() {
		// minute maps to Calendar.MINUTE, hour to Calendar.HOUR and day to Calendar.DAY_OF_YEAR;
		// an empty, null or unrecognised unit such as week falls through to Calendar.HOUR.
		// Matching is case-sensitive, so Day also gives Calendar.HOUR.
		if (WfUtils.isNotEmpty(unit)) {
			switch (unit) {
			case "minute": {
				return Calendar.MINUTE;
			}
			case "hour": {
				return Calendar.HOUR;
			}
			case "day": {
				return Calendar.DAY_OF_YEAR;
			}
			}
		}
		return Calendar.HOUR;
	}

	@Override
	public TimingModel clone() {
		TimingModel model = new TimingModel();
		model.setType(this.getType());
		model.setDuration(this.getDuration());
		model.setUnit(this.getUnit());
		model.setEvent(this.getEvent());
		model.setEventName(this.getEventName());
		model.setEventType(this.getEventType());
		if (this.getCondition() != null) {
			ConditionalRuleEntity ce = (ConditionalRuleEntity) ((BaseConditionalRuleEntity) this.getCondition()).clone();
			model.setCondition(ce);
		}
		return model;
	}

	/**
	 * 信息日志展示用
	 */
	@Override
	public String toString() {
		String rule = condition != null ? condition.getExpression() : "";
		// Only the delay and timing types show duration, unit and condition. For example, type
		// delay with duration 2, unit day and no rule prints {Type: delay, Duration: 2, Unit: day,
		// Condition:  }. Every other type, null included, prints the event fields instead.
		if ("delay".equals(type) || "timing".equals(type)) {
			return String.format("{Type: %s, Duration: %s, Unit: %s, Condition: %s }", type, duration, unit, rule);
		} else {
			return String.format("{Type: %s, Event: %s, EventName: %s }", type, event, eventName);
		}
	}
}
