/*
 * Fetches address-procedure parse logs for one document by exact entity number and business key,
 * limited to the two address-procedure scene types. The log manager returns at most 1000 rows from
 * offset 0, in ascending order.
 */
package kd.bos.workflow.engine.impl.log.cmd;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.util.QueryWrapper;

/**
 * 根据业务主键和实体编码查找地址解析日志数据
 *
 */
public class FindAddressParseLogByBusinessKey implements Command<List<RuntimeParseLogEntity>> {

    private final String businessKey;
    private final String entityNumber;

    public FindAddressParseLogByBusinessKey(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public List<RuntimeParseLogEntity> execute(CommandContext commandContext) {
        // The three conditions are all required together. The opname check accepts either scene
        // type, so logs from both kinds of address parsing are returned.
        QFilter[] qFilters = new QueryWrapper()
                .eq("entitynumber", entityNumber)
                .eq("businesskey", businessKey)
                .in("opname", Lists.newArrayList(SceneType.ADDRESS_PROCEDURE.getType(), SceneType.JUST_ADDRESS_PROCEDURE.getType()))
                .getQFilters();
        return commandContext.getParseLogManager().getParseLogListDataByEntityNumANdBillNo(0, 1000, qFilters, "asc");
    }
}
