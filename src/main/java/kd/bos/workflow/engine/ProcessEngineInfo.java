/*
 * Exposes a process engine's name, resource URL and exception text, all as strings.
 */
package kd.bos.workflow.engine;

/**
 * 流程引擎信息
 * 
 */
public interface ProcessEngineInfo {

	public String getName();

	public String getResourceUrl();

	public String getException();

}
