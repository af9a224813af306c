/*
 * A task carrying a sequence number and an optional judge condition, which it can evaluate against
 * process variables. clone and setValues copy both, cloning the condition, and copy rewrites the
 * condition for a duplicated model from the old model key to the new one before the parent copy
 * runs.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class JudgeTask extends Task {

	private int seq;	//序号
	
	private ConditionalRuleEntityImpl judgeCondition;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public ConditionalRuleEntityImpl getJudgeCondition() {
		return judgeCondition;
	}

	public void setJudgeCondition(ConditionalRuleEntityImpl judgeCondition) {
		this.judgeCondition = judgeCondition;
	}

	public JudgeTask clone() {
		JudgeTask judgeTask = new JudgeTask();
		judgeTask.setValues(this);
		return judgeTask;
	}

	public void setValues(JudgeTask other) {
		super.setValues(other);
		setSeq(other.getSeq());
		if (other.getJudgeCondition() != null) {
			// If the source has no condition, this task keeps its own.
			setJudgeCondition((ConditionalRuleEntityImpl) other.getJudgeCondition().clone());
		}
	}

	@Override
	public BaseElement copy(DuplicateModel model) {
		if (judgeCondition != null) {
			// Runs before super.copy, so the condition is already rewritten when the parent copies
			// the rest.
			super.copyForConditionalRuleEntity(judgeCondition, model.getModelKeyOld(), model.getModelKey());
		}
		return super.copy(model);
	}

	/**
	 * 判定条件是否满足，未设置判定条件时视为满足
	 *
	 * @param variableScope 上下环境变量
	 * @return boolean 判定条件是否满足
	 */
	public boolean hasTrueCondition(VariableScope variableScope) {
		// 组装条件实例KEY
		String key = ConditionUtil.getConInstKey(this.getNumber(), ConditionalRuleType.JUDGECONDITION.name());
		// A null condition returns true before ConditionUtil is called, so in that case the key is
		// built but not used.
		return judgeCondition == null || ConditionUtil.hasTrueCondition(judgeCondition, variableScope, key);
	}
}
