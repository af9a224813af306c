/*
 * Read and write access to a single string property on an implementing entity.
 */
package kd.bos.workflow.engine.impl.cmd.model;

public interface IDynamicPartialEntity {

	public String getProperty();

	public void setProperty(String property);

}
