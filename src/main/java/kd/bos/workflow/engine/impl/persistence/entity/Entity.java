/*
 * Contract shared by workflow entities. It covers a Long id, which also keys entities in
 * EntityCacheImpl; inserted, updated and deleted flags; the persistent state that CachedEntity
 * compares; and create and modify dates. DeploymentManager uses a process definition entity's
 * modify date as the version of its cached entry.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工作流实体：属性存放在 {@link DynamicObject} 中，由会话缓存跟踪插入/更新/删除状态
 */
public interface Entity {

	Long getId();

	void setId(Long id);

	boolean isInserted();

	void setInserted(boolean isInserted);

	boolean isUpdated();

	void setUpdated(boolean isUpdated);

	boolean isDeleted();

	void setDeleted(boolean isDeleted);

	/**
	 * 用于判断实体是否被修改的状态快照
	 */
	Object getPersistentState();

	DynamicObject getDynamicObject();

	/**
	 * 实体对应的动态类型名（实体编码）
	 */
	String getDynObjTypeName();

	Date getCreateDate();

	void setCreateDate(Date createDate);

	Date getModifyDate();

	void setModifyDate(Date modifyDate);

	/**
	 * 名称、描述、分类、执行、任务定义与优先级：有这些属性的实体接口以自己的类型重新声明，
	 * {@link AbstractEntity} 为没有这些属性的实体返回空值
	 */
	Object getName();

	Object getDescription();

	String getCategory();

	Long getExecutionId();

	String getTaskDefinitionKey();

	int getPriority();
}
