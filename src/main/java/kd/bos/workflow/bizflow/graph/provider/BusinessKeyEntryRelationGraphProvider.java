/*
 * Provider for a bill whose entry rows were selected: it keeps the selected row data, passes the
 * bill's entity and primary key as text to the parent provider, and supplies the entry-aware
 * builder.
 */
package kd.bos.workflow.bizflow.graph.provider;

import kd.bos.workflow.bizflow.graph.model.SelectedRowData;

/**
 * 选择了业务流单据中分录数据的场景
 */
public class BusinessKeyEntryRelationGraphProvider extends BusinessKeyRelationGraphProvider {
	private SelectedRowData rowData;

	public BusinessKeyEntryRelationGraphProvider(String billEntityNumber, SelectedRowData rowData) {
		super(billEntityNumber, String.valueOf(rowData.getPrimaryKeyValue()));
		this.rowData = rowData;
	}

	@Override
	protected BusinessKeyEntryBillRelationBuilder createRelationBuilder() {
		return new BusinessKeyEntryBillRelationBuilder(this);
	}

	protected SelectedRowData getRowData() {
		return rowData;
	}

}
