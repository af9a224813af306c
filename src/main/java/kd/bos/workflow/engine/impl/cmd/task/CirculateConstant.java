/*
 * Names the trigger key and the "start" and "end" event values used when sending circulation
 * notices.
 */
package kd.bos.workflow.engine.impl.cmd.task;

/**
 * 抄送常量类 
 */
public class CirculateConstant {
	public static final String CIRCULATETRIGGER = "trigger";
	public static final String SENTEVT_IN = "start";
	public static final String SENTEVT_OUT = "end";

}
