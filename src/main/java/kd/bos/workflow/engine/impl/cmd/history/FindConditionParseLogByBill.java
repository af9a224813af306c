/*
 * Loads the condition parse log rows for one entity whose bill number or business key equals the
 * given value, limited to condition types flagged as selected and excluding one fixed expression.
 * The filters are built fresh on each execute call and joined with AND before the condition parse
 * log manager runs the query.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;

/**
 * 根据业务标识(单据编号或者业务键)获取分支条件解析日志
 *
 */
public class FindConditionParseLogByBill implements Command<List<ConditionParseLogEntity>> {
    private final String entityNumber;
    private final String billNoOrBusinessKey;

    public FindConditionParseLogByBill(String entityNumber, String billNoOrBusinessKey) {
        this.entityNumber = entityNumber;
        this.billNoOrBusinessKey = billNoOrBusinessKey;
    }

    @Override
    public List<ConditionParseLogEntity> execute(CommandContext commandContext) {
        QFilter eqEntityNumber = new QFilter("entitynumber", "=", entityNumber);
        QFilter eqBillNo = new QFilter("billno", "=", billNoOrBusinessKey);
        QFilter eqBusinessKey = new QFilter("businesskey", "=", billNoOrBusinessKey);
        // The single argument is tested against both billno and businesskey, so a match on either
        // column is enough.
        QFilter eqBusinessKeyOrEqBillNo = eqBillNo.or(eqBusinessKey);

        // Enum constant names of every ConditionType whose getSelected is true become the allowed
        // opname values; if none is selected, the list handed to the in-filter is empty.
        List<String> selectedTypeList = Arrays.stream(ConditionType.values())
            .filter(ConditionType::getSelected)
            .map(Enum::name)
            .collect(Collectors.toList());
            
        QFilter inSelectedTypeList = new QFilter("opname", "in", selectedTypeList);

        // 排除特殊表达式
        QFilter notEq = new QFilter("expression", "!=", "${ auditNumber IN \"Consent\" }");

        QFilter[] qFilters = eqEntityNumber.and(eqBusinessKeyOrEqBillNo).and(inSelectedTypeList).and(notEq).toArray();
        return commandContext.getConditionParseLogManager().findByQueryFilters(qFilters);
    }
}
