/*
 * Holds a process plugin entry: the event it fires on and its extension interface implementation,
 * both as strings.
 */
package kd.bos.workflow.bpmn.model;

public class ProcessPlugin extends BaseElement {

	/** 流程触发的事件 **/
	private String event;

	/** 扩展接口实现 **/
	private String extItf;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getExtItf() {
		return extItf;
	}

	public void setExtItf(String extItf) {
		this.extItf = extItf;
	}

	@Override
	public BaseElement clone() {
		ProcessPlugin model = new ProcessPlugin();
		model.setEvent(getEvent());
		model.setExtItf(getExtItf());
		return model;
	}
}
