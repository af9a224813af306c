package kd.bos.workflow.engine.impl.cfg;

/**
 * 流程服务调用事务传播属性
 */
public enum TransactionPropagation {

     /**
    * 加入当前事务或者新建一个事务
    */
    REQUIRED,

    /**
     * 新建一个事务
     */
    REQUIRES_NEW,

    /**
     * 不以事务的方式执行
     */
    NOT_SUPPORTED

}
