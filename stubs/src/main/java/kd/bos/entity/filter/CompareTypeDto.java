/* Stand-in for the host platform: a compare type (operator) of a filter: id, caption and how its value is input. */
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private LocaleString name;
	private boolean needInput;
	private String value;
	private int groupId;
	private int inputCtlType;
	private boolean multi;
	private boolean fieldCompare;
	private boolean number;
	private boolean between;

	public CompareTypeDto() {
	}

	public CompareTypeDto(String id, LocaleString name, boolean needInput, String value, int groupId, int inputCtlType,
			boolean multi, boolean fieldCompare, boolean number, boolean between) {
		this.id = id;
		this.name = name;
		this.needInput = needInput;
		this.value = value;
		this.groupId = groupId;
		this.inputCtlType = inputCtlType;
		this.multi = multi;
		this.fieldCompare = fieldCompare;
		this.number = number;
		this.between = between;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public boolean isNeedInput() {
		return needInput;
	}

	public void setNeedInput(boolean needInput) {
		this.needInput = needInput;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getInputCtlType() {
		return inputCtlType;
	}

	public void setInputCtlType(int inputCtlType) {
		this.inputCtlType = inputCtlType;
	}

	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public boolean isFieldCompare() {
		return fieldCompare;
	}

	public void setFieldCompare(boolean fieldCompare) {
		this.fieldCompare = fieldCompare;
	}

	public boolean isNumber() {
		return number;
	}

	public void setNumber(boolean number) {
		this.number = number;
	}

	public boolean isBetween() {
		return between;
	}

	public void setBetween(boolean between) {
		this.between = between;
	}
}
