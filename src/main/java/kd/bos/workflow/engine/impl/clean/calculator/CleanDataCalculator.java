package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Entry point to the cleanup framework; every default method does nothing, so implementations
 * override only what they support.
 */
public interface CleanDataCalculator {
    static CleanDataCalculator create(){
        // One shared CleanDataCalculatorImpl instance for the whole process.
        return TypesContainer.getOrRegisterSingletonInstance(CleanDataCalculatorImpl.class.getName());
    }

    /***
     * 执行流程关联清理
     * @param cleanMoment
     * @param businessKeys
     * @param procInstIds
     */
    default void executeProcessCleaners(CommandContext commandContext, String cleanMoment, List<String> businessKeys, List<Long> procInstIds){

    }

    /***
     * 流程定时器清理
     * @param appName
     */
    default void executeTimingCleaners(String appName){

    }


    /***
     * 实体流转
     * @param sourceEntityNumber
     * @param targetEntityNumber
     * @param filters
     * @param hasMultiLang
     * @param sourceTableName
     */
    default void executeTransfer(String sourceEntityNumber, String targetEntityNumber, QFilter[] filters, boolean hasMultiLang, String sourceTableName){

    }
}
