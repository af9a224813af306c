/*
 * Holds the property keys of the path-history record. HiUserActInstEntityImpl passes these
 * constants to its dynamic object in every get and set. getPersistentState repeats the same
 * strings as literal map keys, so changing a value here also means changing that map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * The Class HiUserActInstEntityConstant.
 */
public class HiUserActInstEntityConstant {
    /** 开始节点StartEvent对应的节点实例id. */
    public final static String STARTNODE_ACTINSTID = "1";
    public final static String CURRENTACTID = "currentActId";
    public final static String LASTUSERNODEACTID = "lastUserNodeActId";
    public final static String BUSINESSKEY = "businesskey";
    public final static String PROINSTID = "proInstId";
    public final static String PATHJSON = "pathJson";
    public final static String LASTNODECID = "lastNodeCid";
    public final static String CURRENTACTINSTID = "currentActInstId";
    public final static String LASTNODEACTINSTID = "lastNodeActInstId";
    public final static String ENDTIME = "endTime";
    public final static String EXECUTIONID = "executionId";
    /**
     * Unlike the camel-case keys around it, this one is all lower case; the keys are exact
     * strings, so case matters.
     */
    public final static String TASKID = "taskid";
    public final static String LASTNODENAME = "lastNodeName";
    public final static String CURRENTNODENAME = "currentNodeName";
    public final static String CURRENTEXECUTIONID = "currentExecutionId";
    public final static String JOINFLAG = "joinFlag";
    /**
     * Not referenced by any accessor of HiUserActInstEntityImpl.
     */
    public final static String ACTIVE = "active";
    
    /** 结束类型 */
    public final static String ENDTYPE = "endType";
    /** 流程实例结束类型为ForkJump或者驳回 */
    public final static String ENDTYPE_FORKJUMPORREJECT = "forkJumpOrReject";
    /** 流程实例结束类型为强制收回 */
    public final static String ENDTYPE_STRONGCONTROLWITHDRAW = "strongControlWithdraw";
}
