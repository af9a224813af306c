/* Stand-in for the host platform: the data model of a form (the host's entity data model). */
package kd.bos.form;

public interface IDataModel {

	Object getValue(String key);

	void setValue(String key, Object value);
}
