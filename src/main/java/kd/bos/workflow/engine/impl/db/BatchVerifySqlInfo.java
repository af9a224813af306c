/*
 * Extra fields over BatchSQLInfo that tie a verified batch statement to an entity. All three are
 * fixed in the constructor and only have getters.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 需要校验影响行数的批量 SQL：记下是插入还是更新，以及对应的实体类与 id，
 * 刷新时影响行数不足即视为并发冲突。
 */
public class BatchVerifySqlInfo extends BatchSQLInfo {

	private boolean update;
	private Class<? extends Entity> entityClass;
	private Long id;

	public BatchVerifySqlInfo(String batchSql, List<Object[]> paramsList, Integer batchCount, boolean update,
			Class<? extends Entity> entityClass, Long id) {
		// The SQL, the parameter rows and the batch count are held by the parent.
		super(batchSql, paramsList, batchCount);
		this.update = update;
		this.entityClass = entityClass;
		this.id = id;
	}

	public boolean isUpdate() {
		return update;
	}

	public Class<? extends Entity> getEntityClass() {
		return entityClass;
	}

	public Long getId() {
		return id;
	}

}
