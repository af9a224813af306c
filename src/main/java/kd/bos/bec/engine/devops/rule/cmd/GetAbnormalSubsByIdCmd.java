/*
 * Loads abnormal-subscription records whose id is in a given list, either with all fields or with
 * the given select fields. A null or empty id list gives a new empty list without any query.
 */
package kd.bos.bec.engine.devops.rule.cmd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据ID获取异常订阅信息
 */
public class GetAbnormalSubsByIdCmd implements Command<List<EvtAbnormalSubEntity>> {
    private List<Long> evtAbnormalSubIds;
    private String selectFields;
    public GetAbnormalSubsByIdCmd(List<Long> evtAbnormalSubIds,String selectFields){
        this.evtAbnormalSubIds=evtAbnormalSubIds;
        this.selectFields=selectFields;
    }
    @Override
    public List<EvtAbnormalSubEntity> execute(CommandContext commandContext) {
        if(WfUtils.isEmptyForCollection(evtAbnormalSubIds)){
            // A fresh list is returned instead of running a query with an empty in-filter.
            return new ArrayList<>(0);
        }
        // A null or empty selectFields uses the one-argument query. Otherwise the string is passed
        // as is, together with "id", to the three-argument overload, so its format must suit that
        // method.
        if(WfUtils.isEmpty(selectFields)){
            return commandContext.getEvtAbnormalSubEntityManager().findByQueryFilters(
                    new QFilter[]{new QFilter("id", "in", evtAbnormalSubIds)});
        }else {
            return commandContext.getEvtAbnormalSubEntityManager().findByQueryFilters(
                    new QFilter[]{new QFilter("id", "in", evtAbnormalSubIds)},selectFields,"id");
        }
    }
}
