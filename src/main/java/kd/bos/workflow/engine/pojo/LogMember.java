package kd.bos.workflow.engine.pojo;

import java.io.Serializable;

/**
 * One entry of the addressing run-time log: a name, the process definition it concerns, whether it
 * belongs to a sub-process, and the text.
 */
public class LogMember implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Long processDefinitionId;
	private boolean sub;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public boolean getSub() {
		return sub;
	}

	public void setSub(boolean sub) {
		this.sub = sub;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "LogMember [name=" + name + ", processDefinitionId=" + processDefinitionId + ", sub=" + sub + ", content=" + content + "]";
	}

}
