/*
 * Records the outcome of initializing one process engine as its name, resource location and an
 * exception text that is null on success; all three are set once by the constructor and only read
 * afterwards.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;

import kd.bos.workflow.engine.ProcessEngineInfo;

/**
 * 流程引擎的初始化信息：名称、资源标识与初始化异常（无异常时为 null）。
 */
public class ProcessEngineInfoImpl implements Serializable, ProcessEngineInfo {

	private static final long serialVersionUID = 1L;

	String name;
	String resourceUrl;
	String exception;

	public ProcessEngineInfoImpl(String name, String resourceUrl, String exception) {
		this.name = name;
		this.resourceUrl = resourceUrl;
		this.exception = exception;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getResourceUrl() {
		return resourceUrl;
	}

	@Override
	public String getException() {
		return exception;
	}

}
