/*
 * Logs the source and target entity numbers of a data transfer, then passes the call unchanged to
 * BaseCleaner.transferToTargetEntity, which does the transfer with the same filters,
 * multi-language flag and table name.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class DefaultEntityTransferCleaner extends BaseCleaner {

    private static Log log = LogFactory.getLog(DefaultEntityTransferCleaner.class);
    
    @Override
	public void transferToTargetEntity(String sourceEntityNumber, String targetEntityNumber, QFilter[] filters,
			boolean hasMultiLang, String tableName) {
		log.debug(String.format("实体数据转移开始执行，从[%s]转移至[%s]。", sourceEntityNumber, targetEntityNumber));
		super.transferToTargetEntity(sourceEntityNumber, targetEntityNumber, filters, hasMultiLang, tableName);
	}

}
