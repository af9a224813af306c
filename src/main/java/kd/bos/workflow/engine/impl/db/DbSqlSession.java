/*
 * Acts as a per-command unit of work for workflow persistence: callers stage inserts, deletes,
 * filter deletes, log records and raw batch SQL in memory, while cache-backed reads go through an
 * EntityCache so they share one entity instance per id. flush first derives the changed entities
 * from the cache, cancels inserts that are also deleted, and drops entries claimed by verification
 * SQL. It then converts what is left to DynamicObject arrays and writes it inside one new
 * transaction in a fixed order. flushLog writes log entities separately through LogORM, outside
 * that transaction. Entity managers come from the current CommandContext, so queries and flush
 * need an active command context.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.Session;
import kd.bos.workflow.engine.impl.persistence.cache.CachedEntity;
import kd.bos.workflow.engine.impl.persistence.cache.EntityCache;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFVerifySqlSaveException;

/**
 * Staged work stays in the instance collections until flush or flushLog converts and clears it;
 * close writes nothing.
 */
public class DbSqlSession implements Session {

	/**
	 * Logger bound to the runtime class, so subclasses log under their own name.
	 */
	private Log log = LogFactory.getLog(this.getClass());

	/** 用于缓存状态 */
	protected EntityCache entityCache;

	/** 缓存操作：insert */
	protected Map<Class<? extends Entity>, Map<Long, Entity>> insertedObjects;

	/** 缓存操作：delete */
	protected Map<Class<? extends Entity>, Map<Long, Entity>> deletedObjects;

	/** 日志 insert */
	protected Map<Class, List<Entity>> logInsterObjects;

	/** 日志 delete */
	protected Map<String, List<QFilter[]>> logDeleteObjects;

	/** 缓存操作：delete filter */
	protected Map<String, List<QFilter>> deletedFilters;

	/** 缓存操作：update */
	protected List<Entity> updatedObjects;

	/** 批量执行的SQL */
	protected List<BatchSQLInfo> batchSqlInfos;

	/** 需要验证执行条数的SQL */
	protected List<BatchSQLInfo> verifySqlInfos;

	/**
	 * Maps an entity number to the physical tables whose rows keyed by FID are removed with plain
	 * DELETE statements during flush; stays null until init runs, which getEntityToTables triggers
	 * on first use.
	 */
	protected static Map<String, String[]> entityToTables = null;

	/**
	 * Builds a fresh map on each call, replacing any earlier one; entity names missing from it
	 * fall back to DeleteServiceHelper deletes in flushAll.
	 */
	public static void init() {
		entityToTables = new HashMap<>(32);
		entityToTables.put("wf_participant", new String[] { "T_WF_PARTICIPANT", "T_WF_PARTICIPANT_L" });

		entityToTables.put("wf_variableinstance", new String[] { "T_WF_VARIABLE" });

		entityToTables.put("wf_hivarinst", new String[] { "T_WF_HIVARINST" });

		entityToTables.put("wf_hiconditioninst", new String[] { "t_wf_hiconditioninst" });

		entityToTables.put("wf_hiparticipant", new String[] { "T_WF_HIPARTICIPANT", "T_WF_HIPARTICIPANT_L" });

		// Deleting wf_task ids 7 and 8, for example, queues three DELETE statements, one per
		// listed table, each carrying both ids.
		entityToTables.put("wf_task", new String[] { "T_WF_TASK", "T_WF_TASK_L", "T_WF_TASK_A" });
		entityToTables.put("wf_hitaskinst",
				new String[] { "T_WF_HITASKINST", "T_WF_HITASKINST_L", "T_WF_HITASKINST_A" });
		entityToTables.put("wf_hiactinst", new String[] { "T_WF_HIACTINST", "T_WF_HIACTINST_L" });
		entityToTables.put("wf_hiuseractinst", new String[] { "t_wf_hiuseractinst", "t_wf_hiuseractinst_l" });
		entityToTables.put("wf_eventlogentry", new String[] { "T_WF_EVTLOG" });
		entityToTables.put("wf_job", new String[] { "t_wf_jobrecord" });
		entityToTables.put("wf_timerjob", new String[] { "t_wf_timerjob" });
		entityToTables.put("wf_deadletterjob", new String[] { "t_wf_deadletterjob", "t_wf_deadletterjob_l" });
		entityToTables.put("wf_suspendedjob", new String[] { "t_wf_suspendedjob" });
		entityToTables.put("wf_execution", new String[] { "t_wf_execution", "t_wf_execution_l" });
		entityToTables.put("wf_hicomment",
				new String[] { "t_wf_hicomment", "t_wf_hicomment_l", "t_wf_hicomment_A" });

		entityToTables.put("wf_failedjob", new String[] { "t_wf_failedjob", "t_wf_failedjob_l" });

		entityToTables.put("wf_dynamicresource", new String[] { "t_wf_dynresource", "t_wf_dynresource_l" });

		entityToTables.put("wf_hidynamicresource", new String[] { "t_wf_hidynresource", "t_wf_hidynresource_l" });

		entityToTables.put("wf_operationlog", new String[] { "t_wf_operationlog", "t_wf_operationlog_l" });
		entityToTables.put("wf_hiattachment", new String[] { "t_wf_hiattachment", "t_wf_hiattachment_l" });
		entityToTables.put("wf_taskhandlelog", new String[] { "t_wf_taskhandlelog", "t_wf_taskhandlelog_l" });
		entityToTables.put("wf_appmodelrelation", new String[] { "t_wf_appmodelrelation" });
		entityToTables.put("wf_tohandlegroup", new String[] { "t_wf_tohandlegroup" });

		entityToTables.put("wf_nocode_hitaskinst", new String[] { "t_wf_nocode_hitaskinst", "t_wf_nocode_hitaskinst_l",
				"t_wf_nocode_hitaskinst_A" });
		entityToTables.put("wf_nocode_hiactinst", new String[] { "t_wf_nocode_hiactinst", "t_wf_nocode_hiactinst_l" });
		entityToTables.put("wf_nocode_hiparticipant",
				new String[] { "t_wf_nocode_hiparticipant", "t_wf_nocode_hiparticipant_l" });
		entityToTables.put("wf_nocode_hivarinst", new String[] { "t_wf_nocode_hivarinst" });
		entityToTables.put("wf_nocode_hiuseractinst",
				new String[] { "t_wf_nocode_hiuseractinst", "t_wf_nocode_hiuseractinst_l" });
		entityToTables.put("wf_nocode_hicomment", new String[] { "t_wf_nocode_hicomment", "t_wf_nocode_hicomment_l",
				"t_wf_nocode_hicomment_A" });

		entityToTables.put("wf_nocode_hidynresource",
				new String[] { "t_wf_nocode_hidynresource", "t_wf_nocode_hidynresource_l" });
		entityToTables.put("wf_nocode_taskjob", new String[] { "t_wf_nocode_taskjob", "t_wf_nocode_taskjob_l" });

	}

	public static Map<String, String[]> getEntityToTables() {
		// Reinitialises when the map is null or empty, so the first caller populates it.
		if ((entityToTables == null) || (entityToTables.isEmpty())) {
			init();
		}
		return entityToTables;
	}

	public DbSqlSession(EntityCache entityCache) {
		// Every staging collection starts empty; only the entity cache comes from the caller, and
		// it is what selects, update and determineUpdatedObjects read and write.
		this.insertedObjects = new HashMap<>(32);
		this.deletedObjects = new HashMap<>(32);
		this.logInsterObjects = new HashMap<>(32);
		this.logDeleteObjects = new HashMap<>(32);
		this.deletedFilters = new HashMap<>();
		this.updatedObjects = new ArrayList<>(32);
		this.batchSqlInfos = new ArrayList<>();
		this.verifySqlInfos = new ArrayList<>();

		this.entityCache = entityCache;
	}

	/**
	 * 获取已缓存待插入且未被删除的实体
	 */
	public <T extends Entity> List<T> selectCachedEntitys(Class<? extends Entity> clazz) {
		// Returns staged inserts of exactly this class, in staging order, so callers can see rows
		// that flush has not yet written.
		Map<Long, Entity> em = insertedObjects.get(clazz);
		if ((em == null) || (em.isEmpty())) {
			return Collections.emptyList();
		}
		Collection<Entity> entitys = em.values();
		Map<Long, Entity> deleteEntitys = deletedObjects.get(clazz);
		List<T> result = new ArrayList<>();
		for (Entity e : entitys) {
			// An entity staged for both insert and delete is hidden, matching what
			// removeUnnecessaryOperations cancels at flush.
			if ((deleteEntitys != null) && (deleteEntitys.containsKey(e.getId()))) {
				continue;
			}
			result.add((T) e);
		}

		return result;
	}

	/**
	 * insert entity object 入库缓存
	 * 
	 * @param entity
	 */
	public void insert(Entity entity) {

		// Ids are assigned here, before staging, because the maps and the cache are keyed by id;
		// an entity that already has one keeps it.
		if (WfUtils.isEmpty(entity.getId())) {
			Long id = ORM.create().genLongId(entity.getDynObjTypeName());
			entity.setId(id);
		}
		log.debug("--：insert entity: " + entity);
		// true stamps creation info; update calls the same helper with false.
		EntityUtil.addCreateAndModifyInfo(entity.getDynamicObject(), true);
		Class<? extends Entity> clazz = entity.getClass();
		if (!insertedObjects.containsKey(clazz)) {
			insertedObjects.put(clazz, new LinkedHashMap<>());
		}
		// Keyed by id within a LinkedHashMap, so staging the same id twice keeps one entry holding
		// the later object, in the first position.
		insertedObjects.get(clazz).put(entity.getId(), entity);
		// Caching the new entity lets selectById find it before flush; determineUpdatedObjects
		// skips it while it is in insertedObjects, so it is written once, as an insert.
		entityCache.put(entity, false);
		entity.setInserted(true);
	}

	public void insertLog(Entity entity) {
		// Log entities get ids the same way but bypass the entity cache and the create/modify
		// stamp, and only flushLog writes them.
		if (WfUtils.isEmpty(entity.getId())) {
			Long id = ORM.create().genLongId(entity.getDynObjTypeName());
			entity.setId(id);
		}
		// Kept as a plain list per class, so the same entity added twice is written twice.
		Class<?> clazz = entity.getClass();
		if (!logInsterObjects.containsKey(clazz)) {
			logInsterObjects.put(clazz, new ArrayList<>());
		}
		logInsterObjects.get(clazz).add(entity);
		entity.setInserted(true);
	}

	/**
	 * update entity object 入库缓存
	 * 
	 * @param entity
	 */
	public void update(Entity entity) {
		// Only marks the entity and stamps modify info; whether it is written is decided at flush
		// by determineUpdatedObjects, which keeps cached entities whose CachedEntity reports a
		// change.
		entityCache.put(entity, false);
		entity.setUpdated(true);
		EntityUtil.addCreateAndModifyInfo(entity.getDynamicObject(), false);
	}

	/**
	 * delete entity object 入库缓存
	 * 
	 * @param entity
	 */
	public void delete(Entity entity) {
		// Null is ignored; deletes are keyed by class and id, so repeated deletes of one entity
		// collapse to one.
		if (entity != null) {
			Class<? extends Entity> clazz = entity.getClass();
			if (!deletedObjects.containsKey(clazz)) {
				deletedObjects.put(clazz, new LinkedHashMap<>());
			}
			deletedObjects.get(clazz).put(entity.getId(), entity);
			entity.setDeleted(true);
		}
	}

	public void deleteLog(String entityNumber, QFilter[] qFilters) {
		// Filter arrays accumulate per entity number and are applied one by one through LogORM in
		// flushDeleteLog.
		List<QFilter[]> filter = logDeleteObjects.get(entityNumber);
		if (filter == null)
			filter = new ArrayList<>(10);
		filter.add(qFilters);
		logDeleteObjects.put(entityNumber, filter);
	}

	public void deleteByFilters(String entityNumber, QFilter[] qFilters) {
		// Loads only the ids that match, without the cache or paging, and stages each as an
		// ordinary delete; rows are read now but removed only at flush.
		EntityQueryBuilder<Entity> qb = new EntityQueryBuilder<Entity>(entityNumber, qFilters, "id", null);
		List<Entity> entities = selectCollection(qb, null, false);
		if (entities != null) {
			for (Entity entity : entities) {
				delete(entity);
			}
		}
	}

	/**
	 * 缓存按filter删除：记录到deletedFilters，flush到DB时根据filters进行删除
	 */
	public void deleteByCacheFilter(String entityNumber, QFilter filter) {

		// A null number or filter is ignored; stored filters are folded with QFilter.or per entity
		// in flushAll and deleted before any other write, without checking them against staged
		// inserts.
		if (entityNumber == null || filter == null) {
			return;
		}
		List<QFilter> filters = deletedFilters.get(entityNumber);
		if (filters == null)
			filters = new ArrayList<>();

		filters.add(filter);
		deletedFilters.put(entityNumber, filters);
	}

	/**
	 * SQL queued here runs as the last step of flushAll, after all entity writes and deletes;
	 * matchBatchInfo appends to the same list.
	 */
	public void addBatchSQLInfo(BatchSQLInfo batchSqlInfo) {
		this.batchSqlInfos.add(batchSqlInfo);
	}

	/**
	 * Verification SQL runs in flushAll before inserts or after updates depending on
	 * BatchVerifySqlInfo.isUpdate, and a short row count rolls the whole flush back.
	 */
	public void addVerifySqlInfos(BatchSQLInfo conditionSqlInfo) {
		this.verifySqlInfos.add(conditionSqlInfo);
	}

	/**
	 * 处理语句冲突：验证SQL对应主键的对象不再走普通的update；插入类的验证SQL对应主键的对象不再走普通的insert
	 */
	private void removeVerifySqlConflictInfos() {
		// Runs after determineUpdatedObjects has rebuilt updatedObjects and before the transfer
		// steps, so an entity a verification statement covers by class and id is written only by
		// that statement.
		for (BatchSQLInfo verifySqlInfo : this.verifySqlInfos) {
			if (verifySqlInfo instanceof BatchVerifySqlInfo) {
				Long id = ((BatchVerifySqlInfo) verifySqlInfo).getId();
				Class<? extends Entity> entityClass = ((BatchVerifySqlInfo) verifySqlInfo).getEntityClass();
				boolean isInsert = (!((BatchVerifySqlInfo) verifySqlInfo).isUpdate());

				// Every verification entry removes matching updates, whether it is of the insert
				// or the update kind.
				Iterator<Entity> iter = this.updatedObjects.iterator();

				while (iter.hasNext()) {
					Entity entity = iter.next();
					if ((entity.getClass().equals(entityClass)) && (entity.getId().equals(id))) {
						iter.remove();
					}
				}
				// 针对插入的对象
				if ((isInsert) && (entityClass != null) && (this.insertedObjects.containsKey(entityClass))
						&& (WfUtils.isNotEmpty(id)) && (this.insertedObjects.get(entityClass).containsKey(id))) {
					// Insert-kind entries also cancel the staged insert of the same class and id;
					// an empty id skips this.
					this.insertedObjects.get(entityClass).remove(id);
				}
			}
		}
	}

	/***************************************************************************
	 * EntityQueryBuilder查询
	 */

	/**
	 * EntityQueryBuilder + 分页
	 * 
	 * @param qb
	 * @param page
	 * @return 实体LIST
	 */
	public <T extends Entity> List<T> selectCollection(EntityQueryBuilder<T> qb, Page page) {
		// Defaults to cache-backed results, so entities already held by this session are returned
		// instead of fresh copies.
		return selectCollection(qb, page, true);
	}

	public <T extends Entity> List<T> selectCollection(EntityQueryBuilder<T> qb, Page page, boolean useCache) {
		// Without a page the range is 0 to Integer.MAX_VALUE, which the clamping below turns into
		// the whole result.
		if (page != null) {
			return selectCollectionWithRawParameter(qb, page.getFirstResult(), page.getMaxResults(), useCache);
		}
		return selectCollectionWithRawParameter(qb, 0, Integer.MAX_VALUE, useCache);
	}

	/**
	 * EntityQueryBuilder + 分页参数
	 * 
	 * @param qb
	 * @param firstResult
	 * @param maxResults
	 * @return 实体LIST
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> List<T> selectCollectionWithRawParameter(EntityQueryBuilder<T> qb, int firstResult,
			int maxResults, boolean useCache) {
		List<T> list = new ArrayList<>(16);

		// A first or max of -1 yields an empty list, as does a missing builder or entity name.
		if ((qb == null) || (qb.getEntityName() == null) || (firstResult == -1) || (maxResults == -1)) {
			return list;
		}

		// Rows are loaded with the builder's own limit; paging below is applied in memory to that
		// array.
		DynamicObject[] dynObjects = BusinessDataServiceHelper.load(qb.getEntityName(), qb.getSelectFields(),
				qb.getFilters(), qb.getOrderBys(), qb.getLimit());
		if (dynObjects != null) {
			// Clamps both ends without overflow: with 10 rows, first 8 and max 5, from is 8 and to
			// is 8 + min(5, 2) = 10, giving 2 rows; first 15 gives from 10 and an empty slice.
			int from = Math.min(Math.max(firstResult, 0), dynObjects.length);
			int to = from + Math.min(Math.max(maxResults, 0), dynObjects.length - from);
			dynObjects = Arrays.copyOfRange(dynObjects, from, to);
		}
		return cacheLoadOrStoreWithCollection(qb.getEntityName(), dynObjects, useCache);
	}

	/**
	 * JDBC查询 + JDBC参数
	 * 
	 * @param sql
	 * @param params
	 * @return 实体LIST
	 */
	public <T extends Entity> List<T> selectCollection(String sql, Object[] params, String entityName,
			String selectFields) {
		// The SQL must return an fid column; only those ids are read here, then the objects are
		// loaded through BusinessDataReader.
		DataSet ds = DB.queryDataSet(entityName, DBRoute.workflow, sql, params);
		try {
			// selectFields must not be null, since it is split on commas to build the sub-entity
			// type used for loading.
			DynamicObjectType type = getDynamicObject(entityName, selectFields);

			List<Long> listIds = new ArrayList<Long>(16);
			while (ds.hasNext()) {
				Row row = ds.next();
				listIds.add(row.getLong("fid"));
			}
			// Loaded objects pass through the cache, so ids the session already holds return their
			// cached instances.
			DynamicObject[] objs = BusinessDataReader.load(listIds.toArray(new Object[listIds.size()]), type, true);
			return cacheLoadOrStoreWithCollection(entityName, objs, true);
		} finally {
			// The DataSet is closed even if loading or caching throws.
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * 主键查询
	 * 
	 * @param entityClass
	 * @param id
	 * @return 实体
	 */
	public <T extends Entity> T selectById(Class<T> entityClass, Long id) {
		return selectById(entityClass, id, null);
	}

	/**
	 * 主键查询 + 查询字段
	 * 
	 * @param entityClass
	 * @param id
	 * @param fields
	 * @return 实体
	 */
	public <T extends Entity> T selectById(Class<T> entityClass, Long id, String fields) {
		// Both shorter overloads end in the four-argument form with the cache enabled.
		return selectById(entityClass, id, fields, true);
	}

	/**
	 * 主键查询 + 查询字段 + 是否使用缓存
	 * 
	 * @param entityClass
	 * @param id
	 * @param fields
	 * @return 实体
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> T selectById(Class<T> entityClass, Long id, String fields, boolean useCache) {
		T entity = null;
		// The class resolves to its entity manager through the current CommandContext, which
		// supplies the entity number and the default select fields.
		AbstractEntityManager entityMgr = getEntityMgr(entityClass);
		String entityName = entityMgr.getEntityName();
		String selectFields = entityMgr.getSelectFields();
		// 如果使用缓存，先查缓存
		if (useCache) {
			// A cache hit returns at once, so the requested field list is ignored for entities
			// already held.
			entity = this.entityCache.findInCache(entityClass, id);
			if (entity != null) {
				return entity;
			}
		}

		DynamicObject dynObj = null;
		// Load failures are logged at debug and treated like a missing row, so callers get null
		// rather than an exception.
		try {
			if (WfUtils.isNotEmpty(fields)) {
				dynObj = BusinessDataServiceHelper.loadSingle(id, entityName, fields);
			} else {
				dynObj = BusinessDataServiceHelper.loadSingle(id, entityName, selectFields);
			}
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		log.debug("The Object[" + id + "] of " + entityName + " in db is " + dynObj);
		if (dynObj == null) {
			return null;
		}
		entity = (T) entityMgr.create(dynObj);

		// Only a full load is cached: fields that are empty or equal to the manager's select
		// fields, ignoring case, are stored, while a narrower list such as only id returns an
		// entity that is not put in the cache.
		boolean putCache = (WfUtils.isEmpty(fields)) || (fields.equalsIgnoreCase(selectFields));
		if (putCache) {
			this.entityCache.put(entity, true);
		}
		return entity;
	}

	public boolean exist(String entiyNumber, Long id) {
		// Existence checks go straight to the database and ignore staged inserts and deletes.
		return QueryServiceHelper.exists(entiyNumber, id);
	}

	public boolean exist(String entiyNumber, QFilter[] qFilters) {
		return QueryServiceHelper.exists(entiyNumber, qFilters);
	}

	/**
	 * 加载数据到缓存
	 * 
	 * @param entityNumber
	 * @param loadedObjects
	 * @param useCache
	 * @return 实体LIST
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Entity> List<T> cacheLoadOrStoreWithCollection(String entityNumber,
			DynamicObject[] loadedObjects, boolean useCache) {
		// Null or empty input gives an empty, mutable list.
		List<T> filteredObjects = new ArrayList<>(16);

		if ((loadedObjects == null) || (loadedObjects.length == 0)) {
			return filteredObjects;
		}
		for (DynamicObject loadedObject : loadedObjects) {
			// The manager is looked up per row; with useCache each entity is swapped for the
			// cached instance of the same class and id if one exists.
			T entity = (T) this.getEntityMgr(entityNumber).create(loadedObject);
			if (useCache) {
				T cachedEntity = cacheLoadOrStore(entity);
				filteredObjects.add(cachedEntity);
			} else {
				filteredObjects.add(entity);
			}
		}
		return filteredObjects;
	}

	@SuppressWarnings("unchecked")
	protected <T extends Entity> T cacheLoadOrStore(T entity) {
		// Check if the cache contains the element
		T cachedEntity = (T) this.entityCache.findInCache(entity.getClass(), entity.getId());
		// A cached instance wins over freshly loaded data, keeping unflushed changes and one
		// object per id.
		if (cachedEntity != null) {
			// Entity is found in the cache, return this instance
			return cachedEntity;
		}

		// Entity is not yet in the cache, adding it now
		this.entityCache.put(entity, true);
		// Stored with flag true, the same flag selectById uses for loaded rows, while insert and
		// update pass false.
		return entity;
	}

	/**
	 * * flushLog 日志的处理
	 */
	@Override
	public void flushLog() {
		// Log records go through LogORM, apart from the transaction flush opens; inserts are
		// written before filter deletes.
		LogORM logORM = LogORM.create();
		flushInsertLog(logORM);
		flushDeleteLog(logORM);
	}

	/**
	 * 开启事务，批量执行SQL
	 */
	@Override
	public void flush() {
		// Order matters: the update list is rebuilt from the cache, then insert/delete pairs
		// cancel out, then verification SQL claims its ids, and only then are the staged
		// collections converted and cleared.
		determineUpdatedObjects();
		removeUnnecessaryOperations();
		// 处理可能存在的语句间冲突
		this.removeVerifySqlConflictInfos();
		// 转换一下数据对象
		Map<Class, List<DynamicObject>> dyInserts = transferInserts();
		// Each transfer returns null when its source is empty, which the check below relies on.
		Map<Class, List<DynamicObject>> dyupdates = transferUpdates();
		Map<String, Long[]> dydeletesByDt = null;
		try{
			// Must run before transferDeletes, which clears deletedObjects; a failure here is only
			// logged and leaves the event-entity deletes out.
			dydeletesByDt = this.collectDeletesByDt();
		} catch (Exception e) {
			log.info(WfUtils.getExceptionStacktrace(e));
		}
		
		Map<Class, Long[]> dydeletes = transferDeletes();

		// flushAll, and with it a new transaction, runs only when some staged collection or queued
		// SQL produced work.
		if ((dyInserts != null) || (dyupdates != null) || (dydeletes != null) || (dydeletesByDt != null) || (!verifySqlInfos.isEmpty())
				|| ((batchSqlInfos != null) && (!batchSqlInfos.isEmpty()))) {
			flushAll(dyInserts, dyupdates, dydeletes, dydeletesByDt);
		}

	}

	private void flushInsertLog(LogORM logORM) {

		// Log inserts are cleared while being converted, so a class whose insert fails is logged
		// and not retried, while other classes still proceed.
		Map<Class, List<DynamicObject>> dyLogInserts = transferLogInserts();
		if ((dyLogInserts == null) || (dyLogInserts.size() == 0)) {
			return;
		}
		for (Map.Entry<Class, List<DynamicObject>> entity : dyLogInserts.entrySet()) {
			try {
				if (entity.getValue().size() > 0) {
					logORM.insert(entity.getValue());
				}
			} catch (Throwable e) {
				log.error("insert runtimelog is faile : message :" + WfUtils.getExceptionStacktrace(e));
			}
		}

	}

	private void flushDeleteLog(LogORM logORM) {
		// A failure stops the loop and skips the clear below, so all filters stay queued for a
		// later flushLog.
		try {
			if (logDeleteObjects.size() == 0) {
				return;
			}
			for (Map.Entry<String, List<QFilter[]>> entry : logDeleteObjects.entrySet()) {
				List<QFilter[]> filterList = entry.getValue();
				String entityNumber = entry.getKey();
				if (WfUtils.isNotEmptyForCollection(filterList)) {
					for (QFilter[] qFilter : filterList) {
						logORM.delete(entityNumber, qFilter);
					}
				}
			}
			logDeleteObjects.clear();
		} catch (Throwable e) {
			log.error("delete logEntity is fail : message :" + WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 批量删除
	 */
	private Map<String, Long[]> collectDeletesByDt() {
		// Gathers ids of event-type job and timer-job entities and of every dead-letter job under
		// the evt_job, evt_timerjob and evt_deadletterjob entity names; these deletes come in
		// addition to the per-class deletes transferDeletes builds from the same entities.
		if (deletedObjects.size() == 0) {
			return null;
		}
		log.debug("the size of batch delete object is " + deletedObjects.size());
		Map<String, List<Long>> batDeletesTmp = new HashMap<>();

		Collection<Map<Long, Entity>> entitys = deletedObjects.values();
		for (Map<Long, Entity> entityMaps : entitys) {
			for (Entity entity : entityMaps.values()) {
				String dt = null;
				// Job and timer-job entities qualify only when their job type is exactly event;
				// entities of other classes are skipped.
				if ((entity instanceof JobEntity) && ("event".equals(((JobEntity) entity).getJobType()))) {
					dt = "evt_job";
				} else if ((entity instanceof TimerJobEntity) && ("event".equals(((TimerJobEntity) entity).getJobType()))) {
					dt = "evt_timerjob";
				} else if (entity instanceof DeadLetterJobEntity) {
					dt = "evt_deadletterjob";
				}
				if (WfUtils.isNotEmpty(dt)) {
					List<Long> ids = batDeletesTmp.get(dt);
					if (ids == null) {
						ids = new ArrayList<>();
						batDeletesTmp.put(dt, ids);
					}
					ids.add(entity.getId());
				}
			}

		}
		// Converts each id list to an array, so evt_job with ids [5, 9] becomes {5, 9}.
		Map<String, Long[]> batDeletes = new HashMap<>(batDeletesTmp.size());
		for (Map.Entry<String, List<Long>> entry : batDeletesTmp.entrySet()) {
			List<Long> ids = entry.getValue();
			batDeletes.put(entry.getKey(), ids.toArray(new Long[ids.size()]));
		}
		
		return batDeletes;  
	}
	/**
	 * Writes everything in one new transaction in this order: filter deletes, insert-kind
	 * verification SQL, inserts, updates, update-kind verification SQL, per-class deletes,
	 * event-entity deletes, then batch SQL. Any exception marks rollback and is rethrown, so the
	 * writes of this flush roll back together.
	 */
	private void flushAll(Map<Class, List<DynamicObject>> dyInserts, Map<Class, List<DynamicObject>> dyupdates,
			Map<Class, Long[]> dydeletes, Map<String, Long[]> dydeletesByDt) {
		// requiresNew opens a transaction of its own; the millisecond timestamp only tags the log
		// lines.
		TXHandle txHandle = TX.requiresNew();
		long txNo = System.currentTimeMillis();
		try {
			ORM orm = ORM.create();
			StringBuilder sb = new StringBuilder();
			sb.append("starting new transcation,No is ").append(txNo);
			// One delete per entity number, with its filters combined through QFilter.or starting
			// from the first.
			if (!this.deletedFilters.isEmpty()) {
				Iterator<Map.Entry<String, List<QFilter>>> iter = this.deletedFilters.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, List<QFilter>> entry = iter.next();
					List<QFilter> filters = entry.getValue();
					QFilter filter = null;
					for (QFilter f : filters) {
						if (filter == null) {
							filter = f;
						} else {
							filter.or(f);
						}
					}
					QueryServiceHelper.query(entry.getKey(), "id", new QFilter[] { filter });
					DeleteServiceHelper.delete(entry.getKey(), new QFilter[] { filter });
				}
			}
			// 1.前验证的SQL 
			if ((this.verifySqlInfos != null) && (!this.verifySqlInfos.isEmpty())) {
				// Skips update-kind BatchVerifySqlInfo entries; every other entry runs before any
				// insert.
				for (BatchSQLInfo sqlInfo : this.verifySqlInfos) {
					if ((sqlInfo instanceof BatchVerifySqlInfo) && (((BatchVerifySqlInfo) sqlInfo).isUpdate())) {
						continue;
					}
					int count = WfDBUtils.executeBatch(sqlInfo.getBatchSql(), sqlInfo.getParamsList(),
							sqlInfo.getBatchCount());
					// Fewer affected rows than the expected batch count throws
					// WFVerifySqlSaveException, which the catch below turns into a rollback.
					if (count < sqlInfo.getBatchCount().intValue()) {
						throw new WFVerifySqlSaveException(null, WFErrorCode.conditonSaveError(),
								String.format("VerifySql insert count : %s-%s sql : %s", new Object[] { Integer.valueOf(count),
										sqlInfo.getBatchCount(), sqlInfo.getBatchSql() }));
					}
					sb.append(String.format("excute VerifySql [%s]  [%s] nums",
							new Object[] { sqlInfo.getBatchSql(), Integer.valueOf(count) }));
				}
			}

			 // 2.执行插入数据。
			if ((dyInserts != null) && (dyInserts.size() > 0)) {
				// Each class's DynamicObjects go to SaveServiceHelper together, which handles both
				// new and existing rows.
				Iterator<Map.Entry<Class, List<DynamicObject>>> iter = dyInserts.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Class, List<DynamicObject>> entry = iter.next();
					DynamicObject[] dyns = entry.getValue().toArray(new DynamicObject[0]);
					batchInsertOrUpdate(dyns);
				}
			}
			// 3.更新数据 
			if ((dyupdates != null) && (dyupdates.size() > 0)) {
				Iterator<Map.Entry<Class, List<DynamicObject>>> iter = dyupdates.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Class, List<DynamicObject>> entry = iter.next();
					Class key = entry.getKey();
					// Each class is saved the same way as inserts, and its count goes to the trace
					// log.
					DynamicObject[] dyns = dyupdates.get(key).toArray(new DynamicObject[0]);
					sb.append(String.format("update [%s]  [%s] nums",
							new Object[] { key, Integer.valueOf(dyns == null ? 0 : dyns.length) }));
					batchInsertOrUpdate(dyns);
				}
			}    
		   // 4.验证SQL 
			if ((this.verifySqlInfos != null) && (!this.verifySqlInfos.isEmpty())) {
				// Mirrors the first pass: insert-kind BatchVerifySqlInfo entries are skipped, so
				// the update checks run after inserts and updates.
				for (BatchSQLInfo sqlInfo : this.verifySqlInfos) {
					if ((sqlInfo instanceof BatchVerifySqlInfo) && (!((BatchVerifySqlInfo) sqlInfo).isUpdate()))
						continue;
					int count = WfDBUtils.executeBatch(sqlInfo.getBatchSql(), sqlInfo.getParamsList(),
							sqlInfo.getBatchCount());
					if (count < sqlInfo.getBatchCount().intValue()) {
						throw new WFVerifySqlSaveException(null, WFErrorCode.conditonSaveError(),
								String.format("VerifySql update count : %s-%s sql : %s", new Object[] { Integer.valueOf(count),
										sqlInfo.getBatchCount(), sqlInfo.getBatchSql() }));
					}
					sb.append(String.format("excute VerifySql [%s]  [%s] nums",
							new Object[] { sqlInfo.getBatchSql(), Integer.valueOf(count) }));
				}

			}

                //5. 删除 
			if ((dydeletes != null) && (dydeletes.size() > 0)) {
				// Each class resolves to its entity type through its manager; ids are removed
				// either by queued SQL or by DeleteServiceHelper.
				Iterator<Map.Entry<Class, Long[]>> iter = dydeletes.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Class, Long[]> entry = iter.next();
					Class key = entry.getKey();
					AbstractEntityManager dataMgr = this.getEntityMgr(key);
					IDataEntityType type = orm.getDataEntityType(dataMgr.getEntityName());
					Long[] ids = dydeletes.get(key);
					sb.append(String.format("delete [%s]  [%s] nums",
							new Object[] { key, Integer.valueOf(ids == null ? 0 : ids.length) }));
					if ((ids != null) && (ids.length != 0)) {
						// When the entity name has table mappings, plain DELETE statements are
						// appended to batchSqlInfos and run in the last step of this same
						// transaction, and the service delete is skipped.
						if (matchBatchInfo(ids, type.getName())) {
							continue;
						}
						DeleteServiceHelper.delete(type, ids);
						sb.append(String.format("cannot match batchdel [%s]", new Object[] { type.getName() }));
					}
				}

			}
			
			// 6.删除
			if (dydeletesByDt != null && !dydeletesByDt.isEmpty()){
				// Deletes by the evt_* entity names from collectDeletesByDt, always through
				// DeleteServiceHelper.
				Iterator<Map.Entry<String, Long[]>> iter = dydeletesByDt.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Long[]> entry = iter.next();
					String dt = entry.getKey();
					IDataEntityType type = orm.getDataEntityType(dt);
					Long[] ids = dydeletesByDt.get(dt);	
					sb.append(String.format("delete [%s]  [%s] nums",
							new Object[] { dt, Integer.valueOf(ids == null ? 0 : ids.length) }));
					DeleteServiceHelper.delete(type, ids);
				}
			}
			// Runs caller-queued SQL plus the DELETE statements matchBatchInfo added; unlike
			// verification SQL, counts are only logged.
			if ((this.batchSqlInfos != null) && (!this.batchSqlInfos.isEmpty())) {
				for (BatchSQLInfo sqlInfo : this.batchSqlInfos) {
					int count = WfDBUtils.executeBatch(sqlInfo.getBatchSql(), sqlInfo.getParamsList(),
							sqlInfo.getBatchCount());
					sb.append(String.format("excute batchsql [%s]  [%s] nums",
							new Object[] { sqlInfo.getBatchSql(), Integer.valueOf(count) }));
				}
			}
			sb.append("end to flush transcation,No is ").append(txNo);
			log.debug(sb.toString());
		} catch (WFVerifySqlSaveException exception) {
			log.error("conditionSql excute error");
			// Verification failures get their own log line but roll back the same way.
			txHandle.markRollback();
			throw exception;
		} catch (Exception e) {
			log.error("flush transcation to be occured, the msg is" + e.getMessage() + ",and transcation No is " + txNo);
			txHandle.markRollback();
			throw e;
		} finally {
			// The handle is closed on every path, including after a rollback mark.
			txHandle.close();
			this.log.debug("successful to flush transcation,No is " + txNo);
		}
	}

	private boolean matchBatchInfo(Long[] ids, String dtName) {
		// Returns false when the entity name has no table mapping, leaving the delete to
		// DeleteServiceHelper.
		String[] tableNames = getTableNames(dtName);
		if (tableNames.length == 0) {
			return false;
		}
		// One single-parameter row per id, shared by every table's statement.
		List<Object[]> params = new ArrayList<>(ids.length);

		for (int i = 0; i < ids.length; i++) {
			params.add(new Object[] { ids[i] });
		}

		for (String tName : tableNames) {
			// One statement per mapped table with the same parameters: wf_execution ids [3, 4]
			// queue DELETE FROM t_wf_execution WHERE FID = ? and the same for t_wf_execution_l,
			// each with rows {3} and {4}.
			BatchSQLInfo batch = new BatchSQLInfo(String.format("DELETE FROM %s WHERE FID = ?", new Object[] { tName }),
					params, Integer.valueOf(200));
			this.batchSqlInfos.add(batch);
		}
		return true;
	}

	private String[] getTableNames(String dtName) {
		// Unmapped names give an empty array rather than null.
		Map<String, String[]> t = getEntityToTables();
		if ((t != null) && (t.get(dtName) != null)) {
			return t.get(dtName);
		}
		return new String[0];
	}

	private void batchInsertOrUpdate(DynamicObject[] dyns) {
		// Null or empty input only logs.
		if ((dyns == null) || (dyns.length == 0)) {
			log.debug("empty dyns to save");
			return;
		}
		// A single object is saved without a type argument.
		if (dyns.length == 1) { // 如果只有一条，则直接保存
			SaveServiceHelper.save(dyns);
			return;
		}
		boolean batch = true; // 批量开关
		IDataEntityType last = null;
		// Batching needs every object to share one IDataEntityType instance, compared by
		// reference; the first mismatch turns batching off.
		for (DynamicObject obj : dyns) { // 判断能否批量操作。
			IDataEntityType dt = obj.getDataEntityType();
			if (last == null) {
				last = dt;
			}
			if (last != dt) {
				batch = false;
				String traceNo = RequestContext.getOrCreate().getTraceId();
				log.debug(
						String.format("lastisnot equlas cur [%s],curJob[%s] ",
								new Object[] { last.getName(), traceNo }));
				break;
			}
		}
		if (batch) {
			// All share a type: one save call with that type.
			SaveServiceHelper.save(last, dyns);
		} else {
			// Mixed types: each object is saved alone with its own type.
			for (DynamicObject obj : dyns) {
				SaveServiceHelper.save(obj.getDataEntityType(), new DynamicObject[] { obj });
			}
		}
	}

	private Map<Class, Long[]> transferDeletes() {

		// Returns null when nothing is staged; otherwise maps each class to its ids and empties
		// deletedObjects.
		if (deletedObjects.size() == 0) {
			return null;
		}

		log.debug("the size of batch delete object is " + deletedObjects.size());
		Map<Class, Long[]> batDeletes = new HashMap<>(16);

		// Order deletes first
		for (Class<? extends Entity> entityClass : EntityDependencyOrder.DELETE_ORDER) {
			// Classes in EntityDependencyOrder.DELETE_ORDER are removed from the map as they are
			// taken, so the loop below sees only the rest.
			if (deletedObjects.containsKey(entityClass)) {
				Map<Long, Entity> deletedObject = deletedObjects.remove(entityClass);
				this.transferDeleteEntities(batDeletes, entityClass, deletedObject.values());
			}
		}

		if (deletedObjects.size() > 0) {
			for (Map.Entry<Class<? extends Entity>, Map<Long, Entity>> entity : deletedObjects.entrySet()) {
				this.transferDeleteEntities(batDeletes, entity.getKey(), entity.getValue().values());
			}
		}
		// Clearing means a later flush will not repeat these deletes.
		deletedObjects.clear();
		return batDeletes;
	}

	private void transferDeleteEntities(Map<Class, Long[]> batDeletes, Class<? extends Entity> entityClass,
			Collection<Entity> entitiesToDelete) {
		// Collect ids to delete
		if ((entitiesToDelete != null) && (!entitiesToDelete.isEmpty())) {
			// Ids are copied in staging order from the LinkedHashMap.
			Long[] ids = new Long[entitiesToDelete.size()];
			int i = 0;
			for (Entity entity : entitiesToDelete) {
				ids[i] = entity.getId();
				i++;
			}
			batDeletes.put(entityClass, ids);
		}
	}

	private Map<Class, List<DynamicObject>> transferUpdates() {

		// Groups the update list by concrete class and empties it; null when empty.
		if ((updatedObjects == null) || (updatedObjects.isEmpty())) {
			return null;
		}
		Map<Class, List<DynamicObject>> dyUpdates = new HashMap<>(updatedObjects.size());

		Iterator<Entity> iter = updatedObjects.iterator();
		while (iter.hasNext()) {
			Entity entity = iter.next();
			List<DynamicObject> dyObjs = dyUpdates.get(entity.getClass());
			if (dyObjs == null) {
				dyObjs = new ArrayList<>(16);
			}
			DynamicObject dynObj = entity.getDynamicObject();
			dyObjs.add(dynObj);
			dyUpdates.put(entity.getClass(), dyObjs);
		}
		updatedObjects.clear();
		return dyUpdates;
	}

	private Map<Class, List<DynamicObject>> transferInserts() {

		// Null when nothing is staged; otherwise each class's objects are grouped and
		// insertedObjects is cleared.
		if (insertedObjects.size() == 0) {
			return null;
		}

		Map<Class, List<DynamicObject>> dyInserts = new HashMap<>(16);

		if (insertedObjects.size() > 0) {
			for (Map.Entry<Class<? extends Entity>, Map<Long, Entity>> entity : insertedObjects.entrySet()) {
				this.transferInsertEntities(dyInserts, entity.getValue().values());
			}
		}
		insertedObjects.clear();
		return dyInserts;
	}

	private Map<Class, List<DynamicObject>> transferLogInserts() {
		// Same grouping as transferInserts for log entities, clearing the staged lists before they
		// are written.
		if (logInsterObjects.size() == 0) {
			return null;
		}
		Map<Class, List<DynamicObject>> dyInserts = new HashMap<>(16);

		if (logInsterObjects.size() > 0) {
			for (Map.Entry<Class, List<Entity>> entity : logInsterObjects.entrySet()) {
				this.transferInsertEntities(dyInserts, entity.getValue());
			}
		}
		logInsterObjects.clear();
		return dyInserts;
	}

	private void transferInsertEntities(Map<Class, List<DynamicObject>> dyInserts, Collection<Entity> entities) {
		// Groups by each entity's own class, so one collection may feed several keys, and lists
		// already in the map are appended to.
		if ((entities == null) || (entities.isEmpty())) {
			return;
		}
		Iterator<Entity> iter = entities.iterator();

		while (iter.hasNext()) {
			Entity tmp = iter.next();
			List<DynamicObject> dyObjects = dyInserts.get(tmp.getClass());
			if (dyObjects == null) {
				dyObjects = new ArrayList<>(16);
			}
			DynamicObject dynObj = tmp.getDynamicObject();
			dyObjects.add(dynObj);
			dyInserts.put(tmp.getClass(), dyObjects);
		}
	}

	/**
	 * 去除重复的删除；同一会话内先插入后删除的对象，插入和删除都不再执行
	 */
	protected void removeUnnecessaryOperations() {
		// Within each class, drops repeated ids among staged deletes, then cancels any id also
		// staged for insert, so an entity inserted and deleted in one session leaves both maps.
		for (Map.Entry<Class<? extends Entity>, Map<Long, Entity>> entity : deletedObjects.entrySet()) {
			Class<? extends Entity> entityClass = entity.getKey();

			Set<Long> ids = new HashSet<>(16);
			Iterator<Entity> entitiesToDeleteIterator = entity.getValue().values().iterator();
			while (entitiesToDeleteIterator.hasNext()) {
				Entity entityToDelete = entitiesToDeleteIterator.next();
				if (!ids.contains(entityToDelete.getId())) {
					ids.add(entityToDelete.getId());
				} else {
					entitiesToDeleteIterator.remove();
				}
			}
			// Iterates the collected id set rather than the map, so removing from deletedObjects
			// here does not disturb this loop.
			for (Long id : ids) {
				if ((this.insertedObjects.containsKey(entityClass)) && (this.insertedObjects.get(entityClass).containsKey(id))) {
					this.insertedObjects.get(entityClass).remove(id);
					this.deletedObjects.get(entityClass).remove(id);
				}
			}
		}
	}

	/**
	 * 确定更新对象
	 */
	public void determineUpdatedObjects() {
		// Replaces updatedObjects on each call by scanning every cached entity.
		updatedObjects = new ArrayList<>(16);
		Map<Class<?>, Map<Long, CachedEntity>> cachedObjects = this.entityCache.getAllCachedEntities();
		for (Map.Entry<Class<?>, Map<Long, CachedEntity>> entry : cachedObjects.entrySet()) {
			Map<Long, CachedEntity> classCache = entry.getValue();
			for (CachedEntity cachedObject : classCache.values()) {
				Entity cachedEntity = cachedObject.getEntity();
				// An entity qualifies if it is not a staged insert, has changed since it was
				// cached, and either is not staged for delete or is an ExecutionEntity, which is
				// updated even when also deleted.
				if ((!isEntityInserted(cachedEntity)) && ((ExecutionEntity.class
						.isAssignableFrom(cachedEntity.getClass())) || (!isEntityToBeDeleted(cachedEntity)))
						&& (cachedObject.hasChanged())) {
					updatedObjects.add(cachedEntity);
				}
			}
		}
	}

	public boolean isEntityInserted(Entity entity) {
		// True only for an insert staged under this exact class and not yet flushed.
		return (insertedObjects.containsKey(entity.getClass()))
				&& (insertedObjects.get(entity.getClass()).containsKey(entity.getId()));
	}

	public boolean isEntityToBeDeleted(Entity entity) {
		return (deletedObjects.containsKey(entity.getClass()))
				&& (deletedObjects.get(entity.getClass()).containsKey(entity.getId()));
	}

	@Override
	public void close() {
		// Writes nothing; staged work is persisted only by flush and flushLog.
		this.log.debug("close session");
	}

	private DynamicObjectType getDynamicObject(String entityName, String selectFields) {

		// Splits on commas and trims each part, so "id, name" selects id and name.
		String[] properties = selectFields.split(",");
		HashSet<String> select = new HashSet<>(properties.length);

		int len = properties.length;
		for (int i = 0; i < len; i++) {
			String prop = properties[i];
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}
    
	public AbstractEntityManager getEntityMgr(String entityNumber) {
		// Needs an active command context; the manager is resolved from it on each call.
		CommandContext commandContext = Context.getCommandContext();
		return commandContext.getEntityManagerByEntityNumber(entityNumber);
	}

	public AbstractEntityManager getEntityMgr(Class<? extends Entity> entityClass) {
		CommandContext commandContext = Context.getCommandContext();
		return commandContext.getEntityManagerByClass(entityClass);
	}
	
}
