/*
 * Exposes the error handler strategy chosen by an implementing class.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * 异常处理策略接口
 */
public interface IErrorHandlerStrategy {
    ErrorHandlerStrategy getErrorHandlerStrategy() ;
}
