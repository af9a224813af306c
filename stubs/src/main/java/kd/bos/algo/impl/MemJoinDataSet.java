/* Stand-in for the host platform: the join of two in-memory DataSets, run as SQL on the private H2 database. */
package kd.bos.algo.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

class MemJoinDataSet implements JoinDataSet {

	private final MemDataSet left;
	private final MemDataSet right;
	private final JoinType type;
	private final StringBuilder on = new StringBuilder();
	private String[] leftFields;
	private String[] rightFields;

	MemJoinDataSet(MemDataSet left, MemDataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	@Override
	public JoinDataSet on(String leftField, String rightField) {
		on.append(on.length() == 0 ? "" : " and ").append("t0.").append(AlgoSql.quote(leftField))
				.append(" = t1.").append(AlgoSql.quote(rightField));
		return this;
	}

	@Override
	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	@Override
	public DataSet finish() {
		StringBuilder sql = new StringBuilder("select ");
		AlgoSql.selectList(sql, "t0", leftFields);
		if (rightFields != null && rightFields.length > 0) {
			sql.append(", ");
			AlgoSql.selectList(sql, "t1", rightFields);
		}
		sql.append(" from t0 ").append(type == JoinType.INNER ? "inner" : type.name().toLowerCase())
				.append(" join t1 on ").append(on);
		return AlgoSql.query(sql.toString(), left, right);
	}
}
