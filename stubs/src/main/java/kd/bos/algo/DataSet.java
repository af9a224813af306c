/*
 * Stand-in for the host platform: an in-memory table of rows with the relational operations the
 * callers use. Expressions (where, addField, orderBy) are SQL expressions over the field names;
 * a double-quoted text is a string literal.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean isEmpty();

	int count(String field, boolean distinct);

	DataSet addField(String expression, String alias);

	DataSet where(String expression);

	DataSet orderBy(String[] fields);

	DataSet top(int count);

	DataSet limit(int start, int count);

	DataSet union(DataSet other);

	DataSet distinct();

	JoinDataSet join(DataSet right, JoinType type);

	HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean leftOuter);

	HashTable toHashTable(String keyField);

	@Override
	void close();
}
