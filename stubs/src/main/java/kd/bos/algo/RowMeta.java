/* Stand-in for the host platform: the fields of a DataSet. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {

	private final Field[] fields;
	private final Map<String, Integer> indexes = new HashMap<>();

	public RowMeta(Field[] fields) {
		this.fields = fields;
		for (int i = fields.length - 1; i >= 0; i--) {
			indexes.put(fields[i].getName().toLowerCase(), i);
		}
	}

	public Field[] getFields() {
		return fields;
	}

	/** The index of the field (name case-insensitive), -1 if there is none. */
	public int getFieldIndex(String name) {
		Integer index = indexes.get(name.toLowerCase());
		return index == null ? -1 : index;
	}
}
