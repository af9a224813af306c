/* Stand-in for the host platform: a field control of form design metadata. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {

	private Field<?> field;
	private String fieldId;
	private LocaleString labelWidth;
	private String textAlign;
	private String fieldTextAlign;
	private boolean noDisplayScaleZero;
	private String displayFormatString;
	private String comboShowStyle;
	private String comboShowType;
	private String dateSelectType;
	private String defaultShowPicture;
	private String fieldBackColor;
	private int fieldFontSize;
	private String fieldForeColor;
	private String fieldStyle;
	private String labelDirection;
	private boolean autoWrap;
	private boolean autoTextWrap;

	public Field<?> getField() {
		return field;
	}

	public void setField(Field<?> field) {
		this.field = field;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public LocaleString getLabelWidth() {
		return labelWidth;
	}

	public void setLabelWidth(LocaleString labelWidth) {
		this.labelWidth = labelWidth;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public String getFieldTextAlign() {
		return fieldTextAlign;
	}

	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}

	public boolean isNoDisplayScaleZero() {
		return noDisplayScaleZero;
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
		this.noDisplayScaleZero = noDisplayScaleZero;
	}

	public String getDisplayFormatString() {
		return displayFormatString;
	}

	public void setDisplayFormatString(String displayFormatString) {
		this.displayFormatString = displayFormatString;
	}

	public String getComboShowStyle() {
		return comboShowStyle;
	}

	public void setComboShowStyle(String comboShowStyle) {
		this.comboShowStyle = comboShowStyle;
	}

	public String getComboShowType() {
		return comboShowType;
	}

	public void setComboShowType(String comboShowType) {
		this.comboShowType = comboShowType;
	}

	public String getDateSelectType() {
		return dateSelectType;
	}

	public void setDateSelectType(String dateSelectType) {
		this.dateSelectType = dateSelectType;
	}

	public String getDefaultShowPicture() {
		return defaultShowPicture;
	}

	public void setDefaultShowPicture(String defaultShowPicture) {
		this.defaultShowPicture = defaultShowPicture;
	}

	public String getFieldBackColor() {
		return fieldBackColor;
	}

	public void setFieldBackColor(String fieldBackColor) {
		this.fieldBackColor = fieldBackColor;
	}

	public int getFieldFontSize() {
		return fieldFontSize;
	}

	public void setFieldFontSize(int fieldFontSize) {
		this.fieldFontSize = fieldFontSize;
	}

	public String getFieldForeColor() {
		return fieldForeColor;
	}

	public void setFieldForeColor(String fieldForeColor) {
		this.fieldForeColor = fieldForeColor;
	}

	public String getFieldStyle() {
		return fieldStyle;
	}

	public void setFieldStyle(String fieldStyle) {
		this.fieldStyle = fieldStyle;
	}

	public String getLabelDirection() {
		return labelDirection;
	}

	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public boolean isAutoWrap() {
		return autoWrap;
	}

	public void setAutoWrap(boolean autoWrap) {
		this.autoWrap = autoWrap;
	}

	public boolean isAutoTextWrap() {
		return autoTextWrap;
	}

	public void setAutoTextWrap(boolean autoTextWrap) {
		this.autoTextWrap = autoTextWrap;
	}
}
