/* Stand-in for the host platform: the rows of a DataSet indexed by one key field (the first row of a key wins). */
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class HashTable {

	private final RowMeta rowMeta;
	private final Map<Object, Row> rows = new LinkedHashMap<>();

	public HashTable(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void put(Object key, Row row) {
		rows.putIfAbsent(HashTable.key(key), row);
	}

	public Row get(Object key) {
		return rows.get(HashTable.key(key));
	}

	/** Numbers compare by value whatever their class. */
	private static Object key(Object key) {
		return key instanceof Number ? (Object) new java.math.BigDecimal(key.toString()).stripTrailingZeros().toPlainString() : key;
	}
}
