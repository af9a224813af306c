/*
 * Four constants naming job kinds: asynchronous, timer, suspended and dead-letter.
 */
package kd.bos.workflow.engine.impl.cmd.job;

public enum JobType {
    ASYNC, TIMER, SUSPENDED, DEADLETTER;
}
