/*
 * Serializable resource item whose localized content and type both default to null unless an
 * implementer overrides them.
 */
package kd.bos.workflow.engine.impl.persistence;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public interface IDynamicResourceItem extends Serializable {

	default ILocaleString getContent() {
		return null;
	}

	default String getType() {
		return null;
	}

}
