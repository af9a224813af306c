/*
 * Declares how history records are written and searched: add copies a live abnormal-subscription
 * record into history, and findManualRelieveSubs finds manually relieved history rows by
 * subscription and relieve date.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricEvtAbnormalSubEntityManager extends EntityManager<HistoricEvtAbnormalSubEntity> {

    void add(EvtAbnormalSubEntity evtAbnormalSubEntity);

    List<HistoricEvtAbnormalSubEntity> findManualRelieveSubs(Set<Long> subscriptionIds, Date startDate, Date endDate);
}
