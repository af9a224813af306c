/*
 * Carries paging bounds as a first-row offset and a maximum row count, set once by the constructor
 * and read back through the two getters.
 */
package kd.bos.workflow.engine.impl;

/**
 * 分页参数：起始行与最大行数。
 */
public class Page {

	protected int firstResult;
	protected int maxResults;

	public Page(int firstResult, int maxResults) {
		this.firstResult = firstResult;
		this.maxResults = maxResults;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public int getMaxResults() {
		return maxResults;
	}

}
