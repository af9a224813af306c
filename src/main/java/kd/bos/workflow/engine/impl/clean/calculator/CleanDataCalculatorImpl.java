/*
 * Dispatcher behind the CleanDataCalculator entry point. Each of the three operations looks up a
 * container-held singleton of a specialised calculator by class name and forwards the arguments
 * unchanged. Timing cleanup goes to CleanRegularTimeDataCalculator, process-linked cleanup to
 * CleanProcDataCalculator, and entity transfer to TransferEntityCalculator. Each of those classes
 * overrides only the one method it handles, so calling any other operation on them reaches the
 * empty interface default.
 */
package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class CleanDataCalculatorImpl implements kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator {


    @Override
    public void executeTimingCleaners(String appName) {
        kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator cleanDataCalculator = TypesContainer.getOrRegisterSingletonInstance(kd.bos.workflow.engine.impl.clean.calculator.CleanRegularTimeDataCalculator.class.getName());
        cleanDataCalculator.executeTimingCleaners(appName);
    }

    @Override
    public void executeProcessCleaners(CommandContext commandContext, String cleanMoment, List<String> businessKeys, List<Long> procInstIds) {
        //流程关联清理
        kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator cleanDataCalculator = TypesContainer.getOrRegisterSingletonInstance(kd.bos.workflow.engine.impl.clean.calculator.CleanProcDataCalculator.class.getName());
        cleanDataCalculator.executeProcessCleaners(commandContext, cleanMoment, businessKeys, procInstIds);

    }

    @Override
    public void executeTransfer(String sourceEntityNumber, String targetEntityNumber, QFilter[] filters, boolean hasMultiLang, String sourceTableName) {
        //实体数据流转
        kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator cleanDataCalculator = TypesContainer.getOrRegisterSingletonInstance(kd.bos.workflow.engine.impl.clean.calculator.TransferEntityCalculator.class.getName());
        // The transfer calculator in turn delegates to a DefaultEntityTransferCleaner singleton,
        // so there are two hops before any data moves.
        cleanDataCalculator.executeTransfer(sourceEntityNumber, targetEntityNumber, filters, hasMultiLang, sourceTableName);
    }

}
