/* Stand-in for the host platform: the type (metadata) of a data entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	String getName();

	/** The table name. */
	String getAlias();

	LocaleString getDisplayName();

	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	IDataEntityType getParent();

	Object createInstance();
}
