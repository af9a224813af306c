/* Stand-in for the host platform: a property holding a collection of entries. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
