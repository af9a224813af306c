/*
 * Persistence contract for abnormal-subscription records, on top of the generic EntityManager. It
 * offers bulk and per-subscription lookups, moving a record to history, an id lookup by deal
 * option, and a lookup over a set of subscription ids and a push-date range.
 * CompleteRelieveSuspendSubCmd calls moveToHistory only after changing each record's state.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface EvtAbnormalSubEntityManager extends EntityManager<EvtAbnormalSubEntity> {
    /**
     * 获取所有异常订阅
     *
     * @return
     */
    List<EvtAbnormalSubEntity> findAllEvtAbnormalSubEntitys();

    /**
     * 查询指定订阅ID的异常订阅
     *
     * @return
     */
    public List<EvtAbnormalSubEntity> getEvtAbnormalSubBySubId(Long id);

    /**
     * 对指定的异常恢复信息进行移动到历史
     *
     * @param cr
     */
    void moveToHistory(EvtAbnormalSubEntity cr);

    /**
     * 获取处理方案为dealOption的异常恢复值id集合
     * @param dealOption
     * @return
     */
    List<Long> findAbnormalSubsIdByDealOption(String dealOption);

    /**
     * Takes a set of subscription ids with a start and an end push date; it has no Javadoc, unlike
     * the other methods.
     */
    List<EvtAbnormalSubEntity> findManualRelieveSubs(Set<Long> subIds, Date startPushDate, Date endPushDate);
}
