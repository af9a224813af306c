/* Stand-in for the host platform: the DataSet held in memory; the operations with expressions run as SQL on a private H2 database (AlgoSql). */
package kd.bos.algo.impl;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

	private final RowMeta meta;
	private final List<Row> rows;
	private int cursor;

	public MemDataSet(RowMeta meta, List<Row> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	/** Reads every row of the result set; field names are the column labels in lower case. */
	public static MemDataSet of(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		Field[] fields = new Field[n];
		for (int i = 0; i < n; i++) {
			String label = md.getColumnLabel(i + 1);
			if (label == null || label.isEmpty()) {
				label = md.getColumnName(i + 1);
			}
			fields[i] = new Field(label.toLowerCase(), md.getColumnType(i + 1));
		}
		RowMeta meta = new RowMeta(fields);
		List<Row> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] values = new Object[n];
			for (int i = 0; i < n; i++) {
				values[i] = value(rs.getObject(i + 1));
			}
			rows.add(new MemRow(meta, values));
		}
		return new MemDataSet(meta, rows);
	}

	/** A JDBC value as held in a row: large objects read out, time zones dropped. */
	public static Object value(Object v) throws SQLException {
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			return clob.getSubString(1, (int) clob.length());
		}
		if (v instanceof java.sql.Blob) {
			java.sql.Blob blob = (java.sql.Blob) v;
			return blob.getBytes(1, (int) blob.length());
		}
		if (v instanceof java.time.OffsetDateTime) {
			return java.sql.Timestamp.from(((java.time.OffsetDateTime) v).toInstant());
		}
		return v;
	}

	List<Row> rows() {
		return rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return rows.get(cursor++);
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public int count(String field, boolean distinct) {
		if (!distinct) {
			return rows.size();
		}
		Set<Object> seen = new HashSet<>();
		for (Row row : rows) {
			seen.add(row.get(field));
		}
		return seen.size();
	}

	@Override
	public DataSet addField(String expression, String alias) {
		return AlgoSql.query("select t0.*, " + AlgoSql.expression(expression) + " as " + AlgoSql.quote(alias) + " from t0", this);
	}

	@Override
	public DataSet where(String expression) {
		if (expression == null || expression.trim().isEmpty()) {
			return this;
		}
		return AlgoSql.query("select * from t0 where " + AlgoSql.expression(expression), this);
	}

	@Override
	public DataSet orderBy(String[] fields) {
		return AlgoSql.query("select * from t0 order by " + AlgoSql.expression(String.join(",", fields)), this);
	}

	@Override
	public DataSet top(int count) {
		return new MemDataSet(meta, new ArrayList<>(rows.subList(0, Math.min(count, rows.size()))));
	}

	@Override
	public DataSet limit(int start, int count) {
		int from = Math.min(start, rows.size());
		return new MemDataSet(meta, new ArrayList<>(rows.subList(from, Math.min(from + count, rows.size()))));
	}

	/** The rows of both, read by the fields of this DataSet in their order. */
	@Override
	public DataSet union(DataSet other) {
		List<Row> all = new ArrayList<>(rows);
		Field[] fields = meta.getFields();
		for (Row row : other) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				values[i] = row.get(i);
			}
			all.add(new MemRow(meta, values));
		}
		return new MemDataSet(meta, all);
	}

	/** The rows without repeats, in their first order. */
	@Override
	public DataSet distinct() {
		List<Row> distinct = new ArrayList<>();
		Set<List<Object>> seen = new HashSet<>();
		for (Row row : rows) {
			if (seen.add(java.util.Arrays.asList(((MemRow) row).values()))) {
				distinct.add(row);
			}
		}
		return new MemDataSet(meta, distinct);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		return new MemJoinDataSet(this, (MemDataSet) right, type);
	}

	@Override
	public HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean leftOuter) {
		return new MemHashJoinDataSet(this, table, leftField, rightFields, leftOuter);
	}

	@Override
	public HashTable toHashTable(String keyField) {
		HashTable table = new HashTable(meta);
		for (Row row : rows) {
			table.put(row.get(keyField), row);
		}
		return table;
	}

	@Override
	public void close() {
		// nothing held open
	}
}
