/* Stand-in for the host platform: a row selected in a list: the key of the bill (and entry). */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object primaryKeyValue;
	private final boolean selected;
	private String entryEntityKey;
	private Object entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this(primaryKeyValue, true);
	}

	public ListSelectedRow(Object primaryKeyValue, boolean selected) {
		this.primaryKeyValue = primaryKeyValue;
		this.selected = selected;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public boolean isSelected() {
		return selected;
	}

	/** The entry the selected row belongs to; null for a bill row. */
	public String getEntryEntityKey() {
		return entryEntityKey;
	}

	public void setEntryEntityKey(String entryEntityKey) {
		this.entryEntityKey = entryEntityKey;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}
}
