/* Stand-in for the host platform: what every field of an entity offers. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {

	LocaleString getDisplayName();
}
