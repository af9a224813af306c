/*
 * Provides the shared persistence logic for one workflow entity type T, with subclasses supplying
 * the managed class and the select-field string. Writes go to the session's DbSqlSession first,
 * and each one may then dispatch a created, updated or deleted event. Reads by id check the
 * session EntityCache before the database. Filter and builder queries go through
 * DbSqlSession.selectCollection, which uses the cache only when the requested fields equal the
 * full select fields. getList runs a database query, overlays matching cached entities by id,
 * drops entities queued for deletion, and then sorts in memory.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.AbstractManager;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.cache.CachedEntity;
import kd.bos.workflow.engine.impl.persistence.cache.EntityCache;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 数据库表与实体类映射管理类，为底层公共类 {@link AbstractManager} 的子类
 *
 * @param <T> 实体对象，必须为 {@link Entity} 的子类
 */
public abstract class AbstractEntityManager<T extends Entity> extends AbstractManager implements EntityManager<T>{

	/**
	 * The constructor registers this manager through init(), so getEntityName() and
	 * getManagedEntityClass() run before any subclass constructor body; subclass overrides of them
	 * must not depend on subclass fields.
	 */
	public AbstractEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
		init();
	}

	private void init() {
		mapToEntityMgr();
	}

	protected void mapToEntityMgr() {
		// Registers this manager with the engine configuration under both the derived entity name
		// and the managed class.
		processEngineConfiguration.mapToEntityMgr(getEntityName(), getManagedEntityClass(), this);
	}

	@Override
	public void insert(T entity) {
		insert(entity, true);
	}

	@Override
	public void insert(T entity, boolean fireCreateEvent) {
		// add entity to session
		getDbSqlSession().insert(entity);

		ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
		// The entity is added to the session whether or not an event fires; the ENTITY_CREATED
		// event needs both the caller's flag and an enabled dispatcher.
		if (fireCreateEvent && eventDispatcher.isEnabled()) {
			eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
		}
	}

	@Override
	public T update(T entity) {
	    return update(entity, true);
	}
	
	@Override
	public T update(T entity, boolean fireUpdateEvent) {	
		getDbSqlSession().update(entity);
		if(fireUpdateEvent && getEventDispatcher().isEnabled()){
			getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, entity));
		}
		return entity;
	}

	@Override
	public void delete(Long id) {
		// The entity is looked up through findById, so a cached instance is preferred; an empty or
		// unknown id does nothing.
		T entity = findById(id);
		if(entity!= null){
			delete(entity);
		}
	}

	@Override
	public void delete(T entity) {
	    delete(entity, true);
	}
	
	@Override
    public void delete(T entity, boolean fireDeleteEvent) {
        // A null entity is ignored, which lets delete(Long) and callers pass lookup results
        // straight through.
        if (entity == null) return;
        getDbSqlSession().delete(entity);
        if (fireDeleteEvent && getEventDispatcher().isEnabled()){
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
        }
	}
	
	/**
	 * 删除实体缓存数据
	 * @param entityNumber 实体编号
	 * @param filter 实体过滤条件
	 */
	public void deleteByCacheFilter(String entityNumber, QFilter filter) {
		// The session delete is skipped only when the entity number is empty and the filter is
		// also null.
		if (WfUtils.isNotEmpty(entityNumber) || filter != null) {
			getDbSqlSession().deleteByCacheFilter(entityNumber, filter);
		}
	}
	
	/**
	 * 根据模板过滤，统计某个字段的查询count，可以根据是否去重参数进行统计，支持distinct语义
	 * @param field 统计字段
	 * @param qFilters 满足条件
	 * @param distinct 是否去重，true：count(distinct select) false:count(select)
	 * @return count sql运行结果，count结果参考
	 */
	@Override
	public long countByFilter(String field, QFilter[] qFilters, boolean distinct) {
		// try-with-resources closes the DataSet after counting. Through createAlgoKey the query
		// key ends in ".countByFilter".
		try (DataSet ds = QueryServiceHelper.queryDataSet(createAlgoKey(), getEntityName(), field, qFilters, null)) {
			// 特别注意：统计某个字段的内容去重以后的数Count.给第二个参数传true
			return ds.count(field, distinct);
		}

	}

	@Override
	public T findById(Long entityId, String fields){
		logger.debug("starting findById,params is ["+ getClass().getName()+"],entityId:["+entityId+"]");
		// Returns null without touching the cache or the database when WfUtils.isEmpty treats the
		// id as empty.
		if( WfUtils.isEmpty(entityId) ){
			return null;
		}
		// The cache is keyed by the managed class and the id, so an entity already loaded or
		// changed in this session is returned as the same instance, without a database read.
		T cachedEntity = (T) getEntityCache().findInCache(getManagedEntityClass(), entityId);
		if (cachedEntity != null){
			return cachedEntity;
		}
		logger.debug("cannot find entity["+entityId+"] in the cache,will be find it by function findByORM");
		return getDbSqlSession().selectById(getManagedEntityClass(), entityId, fields, false);
	}

	@Override
	public T findById(Long entityId){
		return findById(entityId, null);
	}
	
	@Override
	public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder, boolean useCache) {
		return getDbSqlSession().selectCollection(queryBuilder, null, useCache);
	}

	@Override
	public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder){
		// Cache use is decided from the builder's own select fields, so a builder narrowed to
		// fewer fields bypasses the cache.
		return getDbSqlSession().selectCollection(queryBuilder, null, useCache(queryBuilder.getSelectFields()));
	}
	
	public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder, CachedEntityMatcher<T> cachedEntityMatcher,
			Object parameter, boolean checkCache){
		return getList(queryBuilder, cachedEntityMatcher, parameter, checkCache);
	}

	@Override
	public List<T> findByQueryFilters(QFilter... filters){
		EntityQueryBuilder<T> builder = createEntityQueryBuilder(filters);
		return findByQueryBuilder(builder);
	}

	/**
	 * 根据 QFilter 和 useCache 标志来查询
	 * @param filters 过滤条件
	 * @param useCache 是否使用缓存
	 * @return 返回查询结果集
	 */
	@Override
	public List<T> findByQueryFilters(QFilter[] filters, boolean useCache){
		EntityQueryBuilder<T> builder = createEntityQueryBuilder(filters);
		return findByQueryBuilder(builder, useCache);
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] qFilters, String fields, String sort){
		return findByQueryFilters(qFilters, fields, sort, useCache(fields));
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] qFilters, String fields, String sort, boolean useCache){
		EntityQueryBuilder<T> builder = createEntityQueryBuilder(qFilters, fields, sort);
		return getDbSqlSession().selectCollection(builder, null, useCache);
	}
	
	/**
	 * True only when fields exactly equals getSelectFields(); for example, "id,name" against
	 * "name,id" is false, and a null select-field string always gives false.
	 */
	private boolean useCache(String fields){
		String selectFields = getSelectFields();
		return selectFields != null && selectFields.equals(fields);
	}


	protected List<T> findEntityBySQLFilter(String sql,Object[] params){
		return  getDbSqlSession().selectCollection(sql, params, getEntityName(),getSelectFields());
	}

	protected List<T> findEntityBySQLFilter(String sql,Object[] params,String selectedfields){
		return  getDbSqlSession().selectCollection(sql, params, getEntityName(),selectedfields);
	}

	@Override
	public EntityQueryBuilder<T> createQueryBuilder() {
		return new EntityQueryBuilder<T>(getEntityName(), getSelectFields());
	}
	
	@Override
	public EntityQueryBuilder<T> createQueryBuilder(ProcessEngineConfigurationImpl processEngineConfiguration) {
		EntityQueryBuilder<T> t = new EntityQueryBuilder<T>(getEntityName(),getSelectFields());
		t.setConfigurationImpl(processEngineConfiguration);
		return t;
	}

	public T findOneByCondition(QFilter[] qFilters, String fields, String sort){
		EntityQueryBuilder<T> t = createEntityQueryBuilder(qFilters, fields, sort);
		return findOneByCondition(t);
	}

	public T findOneByCondition(EntityQueryBuilder<T> eb){
		// setLimit(1) changes the caller's builder itself, and the builder keeps the limit after
		// this call.
		eb.setLimit(1);
		List<T> list = findByQueryBuilder(eb);
		if(list != null && list.size()>0){
			return list.get(0);
		}
		return null;
	}
	
	public Entity findDBOneByCondition(String sql,Object[] params){
		List<T> ret = findEntityBySQLFilter(sql, params);
		// A null or empty result gives null; otherwise the first row in the database's order is
		// returned.
		if(ret==null  || ret.isEmpty()){return null;}
		return ret.get(0);
	}

	@Override
	public void deleteByFilters(QFilter... qFilters){
		getDbSqlSession().deleteByFilters(getEntityName(),qFilters );
	}

	public abstract Class<? extends T> getManagedEntityClass();

	@Override
	public abstract String getSelectFields();

	public List<Class<? extends T>> getManagedEntitySubClasses() {
		// Returns a new, non-null, empty list by default, so the subclass loops in
		// getListFromCache and getList do nothing unless a subclass overrides this.
		return new ArrayList<Class<? extends T>>();
	}
	
	protected DbSqlSession getDbSqlSession() {
		return getSession(DbSqlSession.class);
	}

	protected EntityCache getEntityCache() {
		return getSession(EntityCache.class);
	}
	
	@Override
	public T create() {
		return EntityUtil.<T>createEntity(getManagedEntityClass());
	}
	
	@Override
	public T create(DynamicObject dynamicObject) {
		// fixSpecialProp runs only on this path, after the entity is built from the DynamicObject,
		// so subclasses can adjust properties that the DynamicObject cannot carry.
		T t = EntityUtil.<T>createEntity(getManagedEntityClass(), dynamicObject);
		fixSpecialProp(t);
		return t;
	}
	
	@Override
	public void addBatchSQLInfo(BatchSQLInfo batchSQLInfo){
		getDbSqlSession().addBatchSQLInfo(batchSQLInfo);
	}
	
	@Override
	public boolean exist(Long id) {
		return getDbSqlSession().exist(getEntityName(),id);
	}
	
	@Override
	public boolean exist(QFilter... qFilters) {
		return getDbSqlSession().exist(getEntityName(),qFilters);
	}
	
	/**
	 * 某些实体对象，由于某些参数是不能标记暂存的，这些属性 需要在子类中修正下
	 * @param t 保存的实体对象，比如：{@link ExecutionEntity}
	 */
	protected void fixSpecialProp(T t){

	}
	
	public String getEntityName(){
		// The entity name is derived from the simple class name of the managed class, so renaming
		// that class changes the name used in every query and delete.
		return WfUtils.getDynObjectTypeName(getManagedEntityClass().getSimpleName());
	}
	/**
	 * 实体对应表名(物理表)，默认为空串
	 */
	public String getTableName(){
		return "";
	}

	/**
	 * 实体对应的多语参数表(物理表)，默认为空串
	 */
	public String getMultiLangTableName(){
		return "";
	}

	/**
	 * 暂存表相关的实体存储标识，默认为空串
	 */
	public String getSeparateStorageKey(){
		return "";
	}

	protected String createAlgoKey() {
		// Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller; a call
		// from countByFilter yields "bos.wf.<runtime class name>.countByFilter".
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		return new StringBuffer("bos.wf.").append(getClass().getName()).append(".").append(methodName).toString();
	}

	protected EntityQueryBuilder<T> createEntityQueryBuilder(QFilter[] filters) {
		return createEntityQueryBuilder(filters, "");
	}

	protected EntityQueryBuilder<T> createEntityQueryBuilder(QFilter[] filters, String orderBy) {
		return createEntityQueryBuilder(filters, getSelectFields(), orderBy);
	}

	/**
	 * The filters, the fields and the order are applied in turn to a builder that already has the
	 * entity name and the default select fields.
	 */
	protected EntityQueryBuilder<T> createEntityQueryBuilder(QFilter[] filters, String fields, String orderBy) {
		return createQueryBuilder().addFilters(filters).setSelectFields(fields).orderBy(orderBy);
	}
	
	protected Map<String, Object> exportRowToMap(Row row,RowMeta rowMeta){
		// Returns null rather than an empty map when there is no row metadata.
		if(WfUtils.isNullObject(rowMeta)){   //无数据时避免NPE
			return null;
		}
		Map<String,Object> ret=new HashMap<String,Object>();
    	Field[] fields=rowMeta.getFields();
    	for(Field field:fields){
    		// Keys are lower-cased, and only a column named id in any case is read as a Long. For
    		// example, a column "ID" becomes key "id" with a Long value. Two columns whose names
    		// differ only in case map to one key, and the later one wins.
    		if("id".equals(field.getName().toLowerCase())){
    			ret.put(field.getName().toLowerCase(), row.getLong(field.getName()));
    		}else{
    			ret.put(field.getName().toLowerCase(), row.get(field.getName()));
    		}
    	}
    	return ret; 
	}
	
	protected List<T> getListFromCache(CachedEntityMatcher<T> entityMatcher, Object parameter) {
        // Builds results from the session cache alone, with no database query; a null matcher
        // yields an empty list.
        Collection<CachedEntity> cachedObjects = getEntityCache().findInCacheAsCachedObjects(getManagedEntityClass());
        DbSqlSession dbSqlSession = getDbSqlSession();

        List<T> result = new ArrayList<T>(cachedObjects != null ? cachedObjects.size() : 0);

        if (cachedObjects != null && entityMatcher != null) {
            for (CachedEntity cachedObject : cachedObjects) {
                @SuppressWarnings("unchecked")
                T cachedEntity = (T) cachedObject.getEntity();
                // The matcher gets null as the database result, and an entity already queued for
                // deletion in this session is excluded.
                if (entityMatcher.isRetained(null, cachedObjects, cachedEntity, parameter) && !dbSqlSession.isEntityToBeDeleted(cachedEntity)) {
                    result.add(cachedEntity);
                }
            }
        }

        // Execution sub-classes
        if (getManagedEntitySubClasses() != null && entityMatcher != null) {
            for (Class<? extends T> entitySubClass : getManagedEntitySubClasses()) {
                Collection<CachedEntity> subclassCachedObjects = getEntityCache().findInCacheAsCachedObjects(entitySubClass);
                if (subclassCachedObjects != null) {
                    for (CachedEntity subclassCachedObject : subclassCachedObjects) {
                        @SuppressWarnings("unchecked")
                        T cachedSubclassEntity = (T) subclassCachedObject.getEntity();
                        // The main class's cached collection is passed even while scanning a
                        // subclass, so the matcher always sees the same context collection.
                        if (entityMatcher.isRetained(null, cachedObjects, cachedSubclassEntity, parameter) && !dbSqlSession.isEntityToBeDeleted(cachedSubclassEntity)) {
                            result.add(cachedSubclassEntity);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Whether or not relationship-based entity counts in
     * {@link ExecutionEntity} is enabled globally.
     */
    protected boolean isExecutionRelatedEntityCountEnabledGlobally() {
        return processEngineConfiguration.getPerformanceSettings().isEnableExecutionRelationshipCounts();
    }

    /**
     * Whether or not to count relationship-based entities
     * on the given {@link ExecutionEntity}.
     */
    protected boolean isExecutionRelatedEntityCountEnabled(ExecutionEntity executionEntity) {
        // Only CountingExecutionEntity instances can enable counting; any other ExecutionEntity,
        // or null, gives false.
        if (executionEntity instanceof CountingExecutionEntity) {
            return isExecutionRelatedEntityCountEnabled((CountingExecutionEntity) executionEntity);
        }
        return false;
    }

    protected boolean isExecutionRelatedEntityCountEnabled(CountingExecutionEntity executionEntity) {
        // Counting needs both the global performance setting and the entity's own flag.
        return isExecutionRelatedEntityCountEnabledGlobally() && executionEntity.isCountEnabled();
    }
    
    protected List<T> getList(
    		EntityQueryBuilder<T> qb,
    		CachedEntityMatcher<T> cachedEntityMatcher, 
    		Object parameter,
    		boolean checkCache){
    	// The database query may already return cached instances, depending on whether the
    	// builder's fields equal the full select fields.
    	Collection<T> result = findByQueryBuilder(qb);
    	if(checkCache){
    		// cached entity
            Collection<CachedEntity> cachedObjects = getEntityCache().findInCacheAsCachedObjects(getManagedEntityClass());
            // With the default non-null subclass list this branch is always entered, so the result
            // is rebuilt as a map keyed by id even when the cache is empty.
            if(cachedObjects !=null  && cachedObjects.size()>0  || (getManagedEntitySubClasses() != null)){
                // LinkedHashMap keeps the database order, and a cached entity with an existing id
                // replaces that entry in place, while new ids are appended. For example, database
                // ids 1,2 and matching cached ids 2,3 give 1, cached 2, 3.
                LinkedHashMap<Long, T> entityMap = new LinkedHashMap<Long, T>(result.size());
                for (T entity : result) {
                	entityMap.put(entity.getId(), entity);
                }
                              
                if (cachedObjects !=null && cachedEntityMatcher !=null) {                	
                    for (CachedEntity cachedObject : cachedObjects) {
                        @SuppressWarnings("unchecked")
                        T cachedEntity = (T) cachedObject.getEntity();
                        // The matcher sees the database result and the cached collection, and it
                        // decides whether each cached entity, possibly new or modified in this
                        // session, belongs in the query result.
                        if (cachedEntityMatcher.isRetained(result, cachedObjects, cachedEntity, parameter)) {
                            entityMap.put(cachedEntity.getId(), cachedEntity);
                        }
                    }
                }
                
                // Execution sub-classes
                if (getManagedEntitySubClasses() != null && cachedEntityMatcher != null) {
                    for (Class<? extends T> entitySubClass : getManagedEntitySubClasses()) {
                        Collection<CachedEntity> subclassCachedObjects = getEntityCache().findInCacheAsCachedObjects(entitySubClass);
                        if(subclassCachedObjects !=null){
                            for (CachedEntity subclassCachedObject : subclassCachedObjects) {
                                @SuppressWarnings("unchecked")
                                T cachedSubclassEntity = (T) subclassCachedObject.getEntity();
                                if (cachedEntityMatcher.isRetained(result, cachedObjects, cachedSubclassEntity, parameter)) {
                                    entityMap.put(cachedSubclassEntity.getId(), cachedSubclassEntity);
                                }
                            }
                        }
                    }
                }
                // From here the removals below go through the map's values view and delete the map
                // entries.
                result = entityMap.values();
            }
    	}
    	ArrayList<T> ret = null;
    	if (result !=null  && result.size()>0) {
    		Iterator<T> resultIterator = result.iterator();
            while (resultIterator.hasNext()) {
                T resultevent = resultIterator.next();
                // Entities queued for deletion in this session are removed even though the
                // database still returns them.
                if(getDbSqlSession().isEntityToBeDeleted(resultevent)){
                	resultIterator.remove();
                }
            }
            ret = new ArrayList<T>(result);
		}else{
			ret = new ArrayList<T>();
		}
    	// The sort runs after the merge because cached entities appended at the end would
    	// otherwise break the database ordering.
    	if(WfUtils.isNotEmpty(qb.getOrderBys())) {
    		sortList(ret, qb.getOrderBys());
    	}
    	return ret;
    }

	/**
	 * 对list根据orderBy排序
	 * @param ret
	 * @param orderBy  "name",  "name desc",  "name asc"
	 */
	private void sortList(ArrayList<T> ret, String orderBy) {
		// 获取字段和排序方向
		String regex = "^\\s*(\\w+)(\\s+((desc)|(asc)))?\\s*$";
		// Only a single field name with an optional lower-case "asc" or "desc" is accepted. "id
		// desc, name asc", "a.b" or "name DESC" fail the match, so the list keeps its merged
		// order.
		if (!orderBy.matches(regex)) {
			return;
		}

		final String ASC = "asc";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(orderBy);

		// The pattern is anchored to the whole string, so this loop body runs at most once.
		while (matcher.find()) {
			final String field = matcher.group(1);
			String dir = matcher.group(3);
            // 默认asc
			final String direction = (dir == null) ? ASC : dir;

			Collections.sort(ret, new Comparator<T>() {
				public int compare(T entity, T other) {
					try {
						// Values are read through bean getters by property name, so the order
						// field must match a readable bean property of T.
						Object val = PropertyUtils.getProperty(entity, field);
						Object otherVal = PropertyUtils.getProperty(other, field);
						if (val == null || otherVal == null) {
							if (val == otherVal) {
								return 0;
							}
							// A null sorts before a non-null value in ascending order and after it
							// in descending order; two nulls are equal.
							int c = (val == null) ? -1 : 1;
							return ASC.equals(direction) ? c : -c;
						}

						// 支持简单属性类型
                        if (val instanceof String) {
                            // Ordering is decided by the type of the first value. A mismatched
                            // type in the other value throws ClassCastException, which is logged
                            // and treated as equal.
                            return ASC.equals(direction) ? (val.toString().compareTo(otherVal.toString())) : (otherVal.toString().compareTo(val.toString()));
                        } else if (val instanceof Integer) {
                            return ASC.equals(direction) ? Integer.compare((Integer) val, (Integer) otherVal) : Integer.compare((Integer) otherVal, (Integer) val);
                        } else if (val instanceof Long) {
                            return ASC.equals(direction) ? Long.compare((Long) val, (Long) otherVal) : Long.compare((Long) otherVal, (Long) val);
                        } else if (val instanceof Double) {
                            return ASC.equals(direction) ? Double.compare((Double) val, (Double) otherVal) : Double.compare((Double) otherVal, (Double) val);
                        }

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    // Any type other than String, Integer, Long or Double compares as equal, and
                    // because Collections.sort is stable those entities keep their merged order.
                    return 0;
                }
            });
        }
    }

}
