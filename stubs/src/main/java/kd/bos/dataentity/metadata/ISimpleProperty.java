/* Stand-in for the host platform: a property holding a plain value (number, text, date ...). */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

	boolean isPrimaryKey();

	boolean isLocalizable();

	Object getDefaultValue();

	/** The column type, a java.sql.Types code. */
	int getDbType();
}
