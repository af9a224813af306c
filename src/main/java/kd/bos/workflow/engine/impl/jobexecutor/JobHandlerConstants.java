/*
 * Holds reserved key names for a job's serialized request context and its lock.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

public final class JobHandlerConstants {
    /**
    * context在作业延时时的上下文
    * key为该字符串，value为序列化后的json
    * 获取时也以该key获取
    */
    public final static String RQUESTCONTEXT = "_requestContext_";
    public final static String LOCKKEY = "_lockKey_";
    private JobHandlerConstants(){
    }
}
