package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement plus the parameter rows to execute with it as a batch.
 */
public class BatchSQLInfo {
	private String batchSql;

	private List<Object[]> paramsList;

	private Integer batchCount;

	/**
	 * The batch count only sizes the initial list; a null count throws here when unboxed.
	 */
	public BatchSQLInfo(String batchSql, Integer batchCount) {
		this.batchSql = batchSql;
		this.batchCount = batchCount;
		this.paramsList = new ArrayList<>(batchCount.intValue());
	}

	/**
	 * The given list is kept as is, so addParam writes into the caller's list, and a null list
	 * makes addParam throw.
	 */
	public BatchSQLInfo(String batchSql, List<Object[]> paramsList, Integer batchCount) {
		this.batchSql = batchSql;
		this.paramsList = paramsList;
		this.batchCount = batchCount;
	}

	/**
	 * Getter method for property <tt>batchSql</tt>.
	 * 
	 * @return property value of batchSql
	 */
	public String getBatchSql() {
		return batchSql;
	}

	/**
	 * Setter method for property <tt>batchSql</tt>.
	 * 
	 * @param batchSql value to be assigned to property batchSql
	 */
	public void setBatchSql(String batchSql) {
		this.batchSql = batchSql;
	}

	/**
	 * Getter method for property <tt>paramsList</tt>.
	 * 
	 * @return property value of paramsList
	 */
	public List<Object[]> getParamsList() {
		return paramsList;
	}

	/**
	 * Setter method for property <tt>paramsList</tt>.
	 * 
	 * @param paramsList value to be assigned to property paramsList
	 */
	public void setParamsList(List<Object[]> paramsList) {
		this.paramsList = paramsList;
	}

	/**
	 * Getter method for property <tt>batchCount</tt>.
	 * 
	 * @return property value of batchCount
	 */
	public Integer getBatchCount() {
		return batchCount;
	}

	/**
	 * Setter method for property <tt>batchCount</tt>.
	 * 
	 * @param batchCount value to be assigned to property batchCount
	 */
	public void setBatchCount(Integer batchCount) {
		this.batchCount = batchCount;
	}

	public void addParam(Object[] param) {
		this.paramsList.add(param);
	}
}
