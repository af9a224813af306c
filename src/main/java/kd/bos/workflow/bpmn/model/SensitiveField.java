/*
 * Describes a sensitive data field on a node: its display text as a locale string and the field
 * data as a string.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 节点敏感数据字段
 */
public class SensitiveField extends BaseElement {

	private static final long serialVersionUID = 8410928083803280969L;

	private ILocaleString showtext;

	private String sensitiveFieldData;

	public ILocaleString getShowtext() {
		return showtext;
	}

	public void setShowtext(ILocaleString showtext) {
		this.showtext = showtext;
	}

	public String getSensitiveFieldData() {
		return sensitiveFieldData;
	}

	public void setSensitiveFieldData(String sensitiveFieldData) {
		this.sensitiveFieldData = sensitiveFieldData;
	}

	@Override
	public SensitiveField clone() {
		SensitiveField clone = new SensitiveField();
		// Only the field data and display text are set; base element values such as the id are not
		// copied, and the locale string object is passed across as is.
		clone.setSensitiveFieldData(getSensitiveFieldData());
		clone.setShowtext(getShowtext());
		return clone;
	}

}
