/* Stand-in for the host platform: the arguments of a push (convert source bills into target bills). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {

	private String sourceEntityNumber;
	private String targetEntityNumber;
	private boolean hasRight;
	private boolean autoSave;
	private List<ListSelectedRow> selectedRows = new ArrayList<>();
	private final List<String> ruleIds = new ArrayList<>();

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	public boolean isAutoSave() {
		return autoSave;
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public List<String> getRuleIds() {
		return ruleIds;
	}
}
