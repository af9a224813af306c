/* Stand-in for the host platform: what a list form is shown with. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private boolean lookUp;
	private boolean multiSelect;
	private ListFilterParameter listFilterParameter;
	private ListSelectedRowCollection listSelectedRowCollection;
	private boolean showFrequent;
	private Object[] selectedRows;

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean getLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}

	public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
		this.listSelectedRowCollection = listSelectedRowCollection;
	}

	public boolean getShowFrequent() {
		return showFrequent;
	}

	public void setShowFrequent(boolean showFrequent) {
		this.showFrequent = showFrequent;
	}

	public void setSelectedRows(Object[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	private final List<Object> linkQueryPkIds = new ArrayList<>();
	private final List<String> custPlugins = new ArrayList<>();
	private final FormConfig formConfig = new FormConfig();

	public ListShowParameter() {
		this.listFilterParameter = new ListFilterParameter();
	}

	public void addLinkQueryPkId(Object pkId) {
		linkQueryPkIds.add(pkId);
	}

	public void addCustPlugin(String className) {
		custPlugins.add(className);
	}

	public FormConfig getFormConfig() {
		return formConfig;
	}
}
