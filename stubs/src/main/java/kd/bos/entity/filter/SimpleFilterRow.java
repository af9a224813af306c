/* Stand-in for the host platform: one row of a filter condition: field, compare type, values, and/or with the row before. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String compareType;
	private List<FilterValue> value = new ArrayList<>();
	/** "1" joins the row to the ones before with OR, anything else with AND. */
	private String logic;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public List<FilterValue> getValue() {
		return value;
	}

	public void setValue(List<FilterValue> value) {
		this.value = value;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}
}
