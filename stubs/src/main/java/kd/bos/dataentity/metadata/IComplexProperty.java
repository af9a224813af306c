/* Stand-in for the host platform: a property holding one referenced data entity. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

	IDataEntityType getComplexType();
}
