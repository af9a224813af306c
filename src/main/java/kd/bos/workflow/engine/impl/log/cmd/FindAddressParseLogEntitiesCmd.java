/*
 * Finds address-procedure parse logs for a document identified by entity number plus a value that
 * may be either its bill number or its business key. At most 1000 rows are returned in ascending
 * order. Blank input gives an empty list without any query.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;

/**
 * 查找这个单据对应的日志信息
 *
 */
public class FindAddressParseLogEntitiesCmd implements Command<List<RuntimeParseLogEntity>> {

    private final String billnoOrBusinessKey;
    private final String entityNumber;

    public FindAddressParseLogEntitiesCmd(String billnoOrBusinessKey, String entityNumber) {
        this.billnoOrBusinessKey = billnoOrBusinessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
        // Both values are needed because each one feeds a required filter.
        if (StringUtils.isBlank(billnoOrBusinessKey) || StringUtils.isBlank(entityNumber)) {
            return new ArrayList<>();
        }
        QFilter qFilter1 = new QFilter("entitynumber", "=", entityNumber);
        QFilter qFilter2 = new QFilter("opname", "in", Lists.newArrayList(SceneType.ADDRESS_PROCEDURE.getType(), SceneType.JUST_ADDRESS_PROCEDURE.getType()));
        // The one value is tested against both columns, so "A1" matches rows whose billno is A1 or
        // whose businesskey is A1.
        QFilter qFilter = new QFilter("billno", "=", billnoOrBusinessKey).or("businesskey", "=", billnoOrBusinessKey);
        // The combined condition is entity AND scene type AND (billno OR businesskey).
        QFilter[] qFilters = qFilter1.and(qFilter2).and(qFilter).toArray();
        return commandContext.getParseLogManager().getParseLogListDataByEntityNumANdBillNo(0, 1000, qFilters, "asc");
    }
}
