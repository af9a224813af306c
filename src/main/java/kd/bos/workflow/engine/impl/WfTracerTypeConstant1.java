/*
 * Declares a public interface that has no members.
 */
package kd.bos.workflow.engine.impl;

public interface WfTracerTypeConstant1 {

}
