/*
 * Linkage settings for approval nodes: whether the node is bound to its previous and to its next
 * node, each with a sign string describing the node's behavior when that neighbour cancels. clone
 * creates a fresh instance and fills it through setValues, which first copies the inherited
 * ControlIntensity settings and then these four fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 *	审批类节点联动控制
 */
public class LinkControlIntensity extends ControlIntensity {
	
	/**
	 * 与上游节点联动
	 */
	private boolean bindToPrevNode;
	
	/**
	 * 与下游节点联动
	 */
	private boolean bindToNextNode;
	
	/**
	 * 获取当前节点在上一节点取消操作时的行为
	 */
	private String bindToPrevNodeSign;
	
	/**
	 * 获取当前节点在下一节点取消操作时的行为
	 */
	private String bindToNextNodeSign;
	

	public boolean isBindToPrevNode() {
		return bindToPrevNode;
	}

	public void setBindToPrevNode(boolean bindToPrevNode) {
		this.bindToPrevNode = bindToPrevNode;
	}

	public boolean isBindToNextNode() {
		return bindToNextNode;
	}

	public void setBindToNextNode(boolean bindToNextNode) {
		this.bindToNextNode = bindToNextNode;
	}

	public String getBindToPrevNodeSign() {
		return bindToPrevNodeSign;
	}

	public void setBindToPrevNodeSign(String bindToPrevNodeSign) {
		this.bindToPrevNodeSign = bindToPrevNodeSign;
	}

	public String getBindToNextNodeSign() {
		return bindToNextNodeSign;
	}

	public void setBindToNextNodeSign(String bindToNextNodeSign) {
		this.bindToNextNodeSign = bindToNextNodeSign;
	}

	@Override
	public LinkControlIntensity clone() {
		LinkControlIntensity control = new LinkControlIntensity();
		control.setValues(this);
		return control;
	}
	
	/**
	 * The parent's fields are filled first, then the two flags and the two sign strings, which the
	 * copy shares with the source as the same String references.
	 */
	public void setValues(LinkControlIntensity other) {
		super.setValues(other);
		setBindToPrevNode(other.isBindToPrevNode());
		setBindToNextNode(other.isBindToNextNode());
		setBindToPrevNodeSign(other.getBindToPrevNodeSign());
		setBindToNextNodeSign(other.getBindToNextNodeSign());
	}
}
