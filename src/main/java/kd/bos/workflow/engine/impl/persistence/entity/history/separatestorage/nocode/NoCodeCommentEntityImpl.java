/*
 * A comment record kept in the separate no-code history storage. It inherits all behaviour from
 * CommentEntityImpl and changes only its dynamic-object type name, its persistent-state value and
 * its string form.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;

public class NoCodeCommentEntityImpl extends CommentEntityImpl {

	private static final long serialVersionUID = 1L;

	public NoCodeCommentEntityImpl() {
	}

	public NoCodeCommentEntityImpl(DynamicObject source) {
		super(source);
	}

	/**
	 * Returns the class object itself, a constant that does not depend on any field value.
	 */
	@Override
	public Object getPersistentState() {
		return NoCodeCommentEntityImpl.class;
	}

	@Override
	public String getDynObjTypeName() {
		return "wf_nocode_hicomment";
	}

	@Override
	public String toString() {
		return "NoCodeCommentEntityImpl[id=" + getId() + "]";
	}
}
