/*
 * Routes comment persistence for no-code processes to their own entity, tables and storage key,
 * and makes every comment it creates a NoCodeCommentEntityImpl. All other behaviour is inherited
 * from CommentEntityManagerImpl.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

public class NoCodeCommentEntityManagerImpl extends CommentEntityManagerImpl {

	public NoCodeCommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * Must match NoCodeCommentEntityImpl.getDynObjTypeName(), because both name the same
	 * "wf_nocode_hicomment" entity.
	 */
	@Override
	public String getEntityName() {
		return "wf_nocode_hicomment";
	}

	@Override
	public String getTableName() {
		return "t_wf_nocode_hicomment";
	}

	/**
	 * The table name with "_l" appended, here "t_wf_nocode_hicomment_l".
	 */
	@Override
	public String getMultiLangTableName() {
		return "t_wf_nocode_hicomment_l";
	}

	@Override
	public String getSeparateStorageKey() {
		return SeparateStorageType.NOCODE.getKey();
	}

	@Override
	public Class<? extends CommentEntity> getManagedEntityClass() {
		return NoCodeCommentEntityImpl.class;
	}

	@Override
	public CommentEntity create() {
		return new NoCodeCommentEntityImpl();
	}

	/**
	 * Wraps an existing loaded record, whereas the no-argument create() above yields an empty
	 * entity.
	 */
	@Override
	public CommentEntity create(DynamicObject source) {
		return new NoCodeCommentEntityImpl(source);
	}
}
