/*
 * Queries historic condition rule instances for one entity by bill number or business key, using
 * the same four ANDed filters as the condition parse log lookup: entity number, billno or
 * businesskey equal to the one argument, opname among the selected ConditionType names, and
 * expression unequal to one fixed string. The result list comes straight from the historic
 * condition rule instance manager.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;

/**
 * 根据单据编号或业务键查询流程实例中选中的历史分支条件解析结果
 */
public class FindHistoricConditionRuleInstanceListByBillCmd
        implements Command<List<HistoricConditionRuleInstanceEntity>> {
    private final String entityNumber;
    private final String billNoOrBusinessKey;

    public FindHistoricConditionRuleInstanceListByBillCmd(String entityNumber, String billNoOrBusinessKey) {
        this.entityNumber = entityNumber;
        this.billNoOrBusinessKey = billNoOrBusinessKey;
    }

    @Override
    public List<HistoricConditionRuleInstanceEntity> execute(CommandContext commandContext) {
        final QFilter eqEntityNumber = new QFilter("entitynumber", "=", entityNumber);
        final QFilter eqBillNo = new QFilter("billno", "=", billNoOrBusinessKey);
        final QFilter eqBusinessKey = new QFilter("businesskey", "=", billNoOrBusinessKey);
        final QFilter eqBusinessKeyOrEqBillNo = eqBillNo.or(eqBusinessKey);

        // Only constants whose getSelected returns true contribute, and opname is matched against
        // their enum names rather than any display text.
        final List<String> selectedTypeList = Arrays.stream(ConditionType.values())
            .filter(ConditionType::getSelected)
            .map(Enum::name)
            .collect(Collectors.toList());

        final QFilter inSelectedTypeList = new QFilter("opname", "in", selectedTypeList);

        // 排除特殊表达式
        final QFilter notEq = new QFilter("expression", "!=", "${ auditNumber IN \"Consent\" }");

        // toArray flattens the combined filter into the array form findByQueryFilters expects.
        final QFilter[] qFilters = eqEntityNumber.and(eqBusinessKeyOrEqBillNo).and(inSelectedTypeList)
                .and(notEq).toArray();
        return commandContext.getHistoricConditionRuleInstanceEntityManager().findByQueryFilters(qFilters);
    }
}
