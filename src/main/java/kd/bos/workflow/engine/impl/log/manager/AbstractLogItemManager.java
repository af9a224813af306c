/*
 * Base manager for log item entities that permits only writing records and deleting them by
 * filter. Both insert overloads hand the entity to DbSqlSession.insertLog, and deleteByFilters
 * passes the subclass's entity name and filters to DbSqlSession.deleteLog. Every other inherited
 * operation for reading, counting, checking existence, updating, deleting by id or entity,
 * building queries and adding batch SQL is overridden to throw KDBizException. Subclasses
 * therefore need their own overrides to offer any read or query path.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.log.entity.LogItemEntity;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public abstract class AbstractLogItemManager<T extends LogItemEntity>
    extends AbstractEntityManager<T> {

  public AbstractLogItemManager(
      ProcessEngineConfigurationImpl processEngineConfigurationImpl) {
    super(processEngineConfigurationImpl);
  }

  @Override
  public void insert(T entity) {
    // Goes to insertLog, the log-specific write on the DB session, instead of the inherited insert
    // path.
    getDbSqlSession().insertLog(entity);
  }

  @Override
  public void insert(T entity, boolean fireCreateEvent) {
    // The fireCreateEvent flag is ignored; this overload does the same insertLog call as the
    // single-argument one.
    getDbSqlSession().insertLog(entity);
  }

  @Override
  public T update(T entity) {
    // Log records cannot be updated once written; both update overloads throw.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public T update(T entity, boolean fireUpdateEvent) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public void delete(Long id) {
    // Deleting by id or by entity is rejected; deleteByFilters is the only removal path these
    // overrides leave open.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public void delete(T entity) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public void delete(T entity, boolean fireDeleteEvent) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public void deleteByCacheFilter(String entityNumber, QFilter filter) {
    // Even filter deletion through the entity cache is refused, which keeps removal on the
    // deleteLog path below.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public long countByFilter(String selectProperty, QFilter[] filters, boolean distinct) {
    // Counting is refused here; a subclass must override this to report record counts.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public T findById(Long entityId, String field) {
    // Single-record lookups by id, with or without a field list, all throw.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public T findById(Long entityId) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder, boolean useCache) {
    // Every query-builder and filter-based find overload throws, whether or not a cache is
    // requested.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder,
      CachedEntityMatcher<T> cachedEntityMatcher, Object param, boolean useCache) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public List<T> findByQueryFilters(QFilter[] filters) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public List<T> findByQueryFilters(QFilter[] filters, boolean useCache) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public List<T> findByQueryFilters(QFilter[] filters, String selectProperties,
      String orderByClause) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public List<T> findByQueryFilters(QFilter[] filters, String selectProperties,
      String orderByClause, boolean useCache) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  protected List<T> findEntityBySQLFilter(String sqlfilter, Object[] params) {
    // SQL-filter lookups are protected hooks and are closed off as well, so a subclass using them
    // must override these too.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  protected List<T> findEntityBySQLFilter(String sqlfilter, Object[] params,
      String selectConditions) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public EntityQueryBuilder<T> createQueryBuilder() {
    // No query builder can be created, which also rules out any inherited code path that starts
    // from one.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public EntityQueryBuilder<T> createQueryBuilder(
      ProcessEngineConfigurationImpl processEngineConfigurationImpl) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public T findOneByCondition(QFilter[] filter, String selectProperty, String orderByClause) {
    // One-record lookups by condition or builder throw, as does the raw SQL variant returning
    // Entity.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public T findOneByCondition(EntityQueryBuilder<T> eb) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public Entity findDBOneByCondition(String sql, Object[] params) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  /**
   * Not an override; it is the only delete this class offers, and it works on the table named by
   * getEntityName with the given filters.
   */
  public void deleteByFilters(QFilter[] filters) {
    getDbSqlSession().deleteLog(getEntityName(), filters);
  }

  @Override
  protected EntityQueryBuilder<T> createEntityQueryBuilder(QFilter[] filters) {
    // The protected builder factories throw, so inherited helpers that build queries from filters
    // fail too.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  protected EntityQueryBuilder<T> createEntityQueryBuilder(QFilter[] filters, String orderbyClause) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  protected EntityQueryBuilder<T> createEntityQueryBuilder(QFilter[] filters, String selectProperties,
      String orderbyClause) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public void addBatchSQLInfo(BatchSQLInfo batchSQLInfo) {
    // Batched SQL cannot be queued through a log manager.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public boolean exist(Long entityId) {
    // Existence checks by id or by filters throw, so callers cannot test for a record before
    // writing one.
    throw new KDBizException("The unified logging framework does not allow this method");
  }

  @Override
  public boolean exist(QFilter[] filters) {
    throw new KDBizException("The unified logging framework does not allow this method");
  }
}
