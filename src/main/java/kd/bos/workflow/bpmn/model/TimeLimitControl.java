/*
 * Holds the settings for an overdue task: whether it is handled automatically, with which decision
 * and opinion, and whether a message is sent, with what text and to which receiver. clone fills a
 * new instance from these six fields only; inherited BaseElement state such as id is not copied.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 时限控制
 */
public class TimeLimitControl extends BaseElement {
	/**
	 * 处理人
	 */
	private static final String CURRENT_HANDLER = "currentHandler";

	/**
	 * 流程发起人
	 */
	private static final String PROCESS_INITIATOR = "processInitiator";

	/**
	 * 流程管理员
	 */
	private static final String PROCESS_ADMIN = "processAdmin";

	// 任务超时是否自动处理
	protected boolean autoAuditWhenExpire;

	// 任务超时处理决策主键
	protected String autoDecision;

	// 任务超时处理意见
	protected String autoOpinion;

	// 任务超时发送消息
	protected boolean sendMessage;

	// 任务超时消息内容
	protected String message;

	// 消息接收者
	protected String receiverId;

	@Override
	public TimeLimitControl clone() {
		TimeLimitControl clone = new TimeLimitControl();
		// Each flag is copied independently of the fields it governs, so a clone keeps the opinion
		// and message text even when automatic handling or sending is off.
		clone.setAutoAuditWhenExpire(this.isAutoAuditWhenExpire());
		clone.setAutoOpinion(this.getAutoOpinion());
		clone.setSendMessage(this.isSendMessage());
		clone.setMessage(this.getMessage());
		clone.setReceiverId(this.getReceiverId());
		if (this.getAutoDecision() != null) {
			clone.setAutoDecision(this.getAutoDecision());
		}
		return clone;
	}

	public boolean isAutoAuditWhenExpire() {
		return autoAuditWhenExpire;
	}

	public void setAutoAuditWhenExpire(boolean autoAuditWhenExpire) {
		this.autoAuditWhenExpire = autoAuditWhenExpire;
	}

	public String getAutoDecision() {
		return autoDecision;
	}

	public void setAutoDecision(String autoDecision) {
		this.autoDecision = autoDecision;
	}

	public String getAutoOpinion() {
		return autoOpinion;
	}

	public void setAutoOpinion(String autoOpinion) {
		this.autoOpinion = autoOpinion;
	}

	public boolean isSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(boolean sendMessage) {
		this.sendMessage = sendMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

}
