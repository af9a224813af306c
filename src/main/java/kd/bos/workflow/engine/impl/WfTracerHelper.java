/*
 * Defines tracer tag names for workflow tracing and joins a parent tag with suffixes into dotted
 * hierarchical tags.
 */
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.WfUtils;

public class WfTracerHelper {

	//和系统外部系统集成或对外统一接口，用类似BIZTOWORKFLOW.TASKCMD这样的层级格式！
	public static final String BIZTOWORKFLOW = "BIZTOWORKFLOW";
	
	/**
	 * Top-level workflow tags; the WF_-prefixed constants after the next comment are the lower
	 * level.
	 */
	public static final String PROCESSFLOW = "WF_PROCESSFLOW";
	public static final String JOB = "WF_JOB";
	
	///// 再下一层子类
	public static final String BIZ = "WF_BIZINVOKE";
	public static final String START = "WF_START";
	public static final String TASK = "WF_TASK";
	public static final String PARTICIPANT = "WF_PARTICIPANT";
	public static final String RUNNTIMING = "WF_RUNNTIMING";
	public static final String HISTORY = "WF_HISTORY";
	public static final String ENTITY = "WF_ENTITY";
	
	public static String wrapTagValue(String parent, String... suffix) {
		// Passes "." to WfUtils.strAppend as the separator between the parent and the suffixes.
		return WfUtils.strAppend(parent, ".", suffix);
	}
}
