/*
 * Pairs a Circulate setting with a flag that is true by default; clone copies both, and the copy
 * shares the same Circulate instance instead of cloning it.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 抄送节点属性
 */
public class CirculateModel extends BaseElement {
	private boolean circulateWhenMatch = true;// 匹配时抄送
	private Circulate circulate;
	
	public CirculateModel clone() {
		CirculateModel clone = new CirculateModel();
		clone.setCirculateWhenMatch(isCirculateWhenMatch());
		clone.setCirculate(getCirculate());
		return clone;
	}
	
	public boolean isCirculateWhenMatch() {
		return circulateWhenMatch;
	}
	public void setCirculateWhenMatch(boolean circulateWhenMatch) {
		this.circulateWhenMatch = circulateWhenMatch;
	}
	public Circulate getCirculate() {
		return circulate;
	}
	public void setCirculate(Circulate circulate) {
		this.circulate = circulate;
	}
	
}
