/*
 * Holds the result of a task delegation calculation in two plain fields with getters and setters:
 * delegation settings grouped by assignor id, and the set of trustee ids.
 */
package kd.bos.workflow.engine.task.delegatesetting;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;

/**
 * @Description 任务委托计算结果
 *
 */
public class TaskDelegateCalculateResult {

    /**
     * Keyed by assignor id; each value lists the delegation settings for that assignor. Both
     * fields stay null until a setter runs.
     */
    Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys;

    Set<Long> trustees;

    public Map<Long, List<DelegateSettingEntity>> getAssignorIdAndDelegateSettingEntitys() {
        return assignorIdAndDelegateSettingEntitys;
    }

    public void setAssignorIdAndDelegateSettingEntitys(
        Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys) {
        this.assignorIdAndDelegateSettingEntitys = assignorIdAndDelegateSettingEntitys;
    }

    public Set<Long> getTrustees() {
        return trustees;
    }

    public void setTrustees(Set<Long> trustees) {
        this.trustees = trustees;
    }
}
