/* Stand-in for the host platform: a DataSet joined with a HashTable on one key; the result holds the chosen left fields and the right fields. */
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class MemHashJoinDataSet implements HashJoinDataSet {

	private final MemDataSet left;
	private final HashTable table;
	private final String leftField;
	private final String[] rightFields;
	private final boolean leftOuter;
	private String[] leftFields;

	MemHashJoinDataSet(MemDataSet left, HashTable table, String leftField, String[] rightFields, boolean leftOuter) {
		this.left = left;
		this.table = table;
		this.leftField = leftField;
		this.rightFields = rightFields;
		this.leftOuter = leftOuter;
	}

	@Override
	public HashJoinDataSet selectLeftFields(String[] leftFields) {
		this.leftFields = leftFields;
		return this;
	}

	@Override
	public DataSet finish() {
		RowMeta lm = left.getRowMeta();
		RowMeta rm = table.getRowMeta();
		String[] lf = leftFields;
		if (lf == null) {
			Field[] all = lm.getFields();
			lf = new String[all.length];
			for (int i = 0; i < all.length; i++) {
				lf[i] = all[i].getName();
			}
		}
		Field[] fields = new Field[lf.length + rightFields.length];
		for (int i = 0; i < lf.length; i++) {
			fields[i] = lm.getFields()[lm.getFieldIndex(lf[i])];
		}
		for (int i = 0; i < rightFields.length; i++) {
			fields[lf.length + i] = rm.getFields()[rm.getFieldIndex(rightFields[i])];
		}
		RowMeta meta = new RowMeta(fields);
		List<Row> rows = new ArrayList<>();
		for (Row row : left.rows()) {
			Row match = table.get(row.get(leftField));
			if (match == null && !leftOuter) {
				continue;
			}
			Object[] values = new Object[fields.length];
			for (int i = 0; i < lf.length; i++) {
				values[i] = row.get(lf[i]);
			}
			for (int i = 0; i < rightFields.length; i++) {
				values[lf.length + i] = match == null ? null : match.get(rightFields[i]);
			}
			rows.add(new MemRow(meta, values));
		}
		return new MemDataSet(meta, rows);
	}
}
