package kd.bos.workflow.engine.impl.util;

/**
 * What state a process instance is in when it is asked to be handled.
 */
public enum ProcessInstanceHandleState {
    /**
     * Declaration order fixes each constant's ordinal(), so keep it wherever ordinals are stored.
     */
    NOTEXIST, ISRUNNING, ISRETRYING;
}
