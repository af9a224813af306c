/*
 * Handles only entity data transfer, forwarding every argument unchanged to the
 * DefaultEntityTransferCleaner singleton fetched from the type container by class name; its other
 * operations keep the empty interface defaults.
 */
package kd.bos.workflow.engine.impl.clean.calculator;

import kd.bos.dataentity.TypesContainer;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultEntityTransferCleaner;

public class TransferEntityCalculator implements CleanDataCalculator {


    @Override
    public void executeTransfer(String sourceEntityNumber, String targetEntityNumber, QFilter[] filters, boolean hasMultiLang, String sourceTableName) {
        //实体数据流转
        DefaultEntityTransferCleaner transferCleaner = TypesContainer.getOrRegisterSingletonInstance(DefaultEntityTransferCleaner.class.getName());
        transferCleaner.transferToTargetEntity(sourceEntityNumber,targetEntityNumber,filters, hasMultiLang, sourceTableName);
    }

}
