package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

/**
 * 工作流实体类相关操作管理类
 *
 * @param <T> 工作流实体类，必须为 {@link Entity} 的子类
 */
public interface EntityManager<T extends Entity> {

	/**
	 * 获取所有对应查询的字段
	 *
	 * @return 返回字符串，根据文法查询选中字段
	 */
	public String getSelectFields();
	
	/**
	 * 创建实体类
	 *
	 * @return 新建的实体实例
	 */
	public T create();
	
	/**
	 * 根据实体的动态对象 {@link DynamicObject} 创建实体对象
	 * @param dynamicObject 实体动态对象
	 * @return newInstance返回实例
	 */
	public T create(DynamicObject dynamicObject);
	
	/**
	 * 根据主键id查询实体对象
	 * <p> 该方法先查询缓存，如果缓存中没有具体实体对象，则在实体对应数据表中查询 </p>
	 * @param entityId 实体主键id
	 * @return 实体对象
	 */
	public T findById(Long entityId);
	
	/**
	 * 根据主键id查询实体对象
	 * <p> 该方法先查询缓存，如果缓存中没有具体实体对象，则在实体对应数据表中查询 </p>
	 * @param entityId 实体主键id
	 * @param fields 查询表的字段
	 * @return 实体对象
	 */
	public T findById(Long entityId, String fields);
	
	/**
	 * 往数据中插入数据，实体对象插入操作
	 * <p> 插入数据之后，触发监听事件，发布 {@link ActivitiEventType#ENTITY_CREATED} 新建事件 </p>
	 * @param entity 实体对象
	 */
	public void insert(T entity);
	
	/**
	 * 往数据表中插入数据，实体对象插入操作，可以选择是否触发 {@link ActivitiEventType#ENTITY_CREATED} 新建事件类
	 * @param entity 实体对象
	 * @param fireCreateEvent 插入之后，是否触发 {@link ActivitiEventType#ENTITY_CREATED} 新建事件类
	 */
	public void insert(T entity, boolean fireCreateEvent);
	
	/**
	 * 更新实体对象，该方法为 {@link #update(Entity, boolean)} 默认触发回调事件 {@link ActivitiEventType#ENTITY_UPDATED}
	 * @param entity 实体对象
	 * @return 更新后的实体对象
	 */
	public T update(T entity);
	
	/**
	 * 更新实体对象，是否触发更新实体对象事件 {@link ActivitiEventType#ENTITY_UPDATED}
	 * @param entity 实体对象
	 * @param fireUpdateEvent 更新之后是否触发 {@link ActivitiEventType#ENTITY_UPDATED}更新事件
	 * @return 更新后的实体对象
	 */
	public T update(T entity, boolean fireUpdateEvent);
	
	/**
	 * 根据实体id删除指定对象
	 * @param id 实体主键id
	 */
	public void delete(Long id);
	
	/**
	 * 删除实体对象，该操作为 {@link #delete(Entity, boolean)} 实体对象，默认触发事件操作 {@link ActivitiEventType#ENTITY_DELETED}
	 * @param entity 实体对象
	 */
	public void delete(T entity);
	
	/**
	 * 删除实体对象，是否触发 {@link ActivitiEventType#ENTITY_DELETED}删除事件
	 * @param entity 实体对象
	 * @param fireDeleteEvent 删除之后，是否触发 {@link ActivitiEventType#ENTITY_DELETED}删除事件
	 */
	public void delete(T entity, boolean fireDeleteEvent);
	
	/**
	 * 根据实体的条件过滤删除实体对象
	 * @param qFilters 实体条件过滤器
	 */
	public void deleteByFilters(QFilter... qFilters);

	/**
	 * 根据过滤规则，在指定字段中进行查询，然后根据是否去重进行统计个数
	 * @param field 字段
	 * @param qFilters 过滤规则
	 * @param distinct 是否去重
	 * @return 返回查询的count值
	 */
	public long countByFilter(String field, QFilter[] qFilters, boolean distinct);

	/**
	 * 根据 {@link EntityQueryBuilder} 构建的器来查询实体对象
	 * @param queryBuilder 实体器
	 * @return 维护的实体对象
	 */
	public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder);
	
	/**
	 * 根据 {@link EntityQueryBuilder} 构建的查询条件中是否使用缓存来查询实体对象
	 * @param queryBuilder 实体器
	 * @param useCache 是否使用缓存内容
	 * @return 维护的实体对象
	 */
	public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder, boolean useCache);
	
	/**
	 * 根据过滤条件 {@link QFilter} 来查询实体对象
	 * @param qFilters 过滤规则
	 * @return 维护的实体对象
	 */
	public List<T> findByQueryFilters(QFilter... qFilters);
	
	/**
	 * 根据过滤条件 {@link QFilter} 和 useCache 标志来查询实体对象
	 * @param qFilters 过滤规则
	 * @param useCache 是否使用缓存
	 * @return 维护的实体对象
	 */
	public List<T> findByQueryFilters(QFilter[] qFilters, boolean useCache);
	
	/**
	 * 根据过滤规则从查询类中查询，是否使用缓存由实现类决定
	 * @param qFilters 过滤规则
	 * @param fields 所需字段
	 * @param sort 排序，比如： id desc, name asc
	 * @return 维护的实体对象
	 */
	public List<T> findByQueryFilters(QFilter[] qFilters, String fields, String sort);
	
	/**
	 * 根据过滤规则从查询类中查询
	 * @param qFilters 过滤规则
	 * @param fields 所需字段
	 * @param sort 排序，比如： id desc, name asc
	 * @param useCache 是否使用缓存，该缓存为 内存缓存
	 * @return 维护的实体对象
	 */
	public List<T> findByQueryFilters(QFilter[] qFilters, String fields, String sort, boolean useCache);

	/**
	 * 创建实体器，并指定查询字段 {@link EntityQueryBuilder}
	 * @return 实体器
	 */
	public EntityQueryBuilder<T> createQueryBuilder();
	
	/**
	 * 创建实体器{@link EntityQueryBuilder}，并指定流程引擎
	 * @param processEngineConfiguration 流程引擎
	 * @return 实体器
	 */
	public EntityQueryBuilder<T> createQueryBuilder(ProcessEngineConfigurationImpl processEngineConfiguration);
	
	/**
	 * 根据主键id判断是否存在实体对象（根据where语法，往数据库查询是否存在）
	 * @param id 实体id 
	 * @return true：存在 false：非存在；
	 */
	boolean exist(Long id);
	
	/**
	 * 根据过滤器 判断是否存在实体对象（根据where语法，往数据库查询是否存在）
	 * @param qFilters 过滤规则
	 * @return true：存在 false：非存在；
	 */
	boolean exist(QFilter... qFilters);
	
	/**
	 * 添加批量SQL执行内容
	 * @param batchSQLInfo 批量SQL执行内容 {@link BatchSQLInfo}
	 */
	public void addBatchSQLInfo(BatchSQLInfo batchSQLInfo);
}
