/*
 * Tracks one chain of delegation: the assignor ids passed through, in the order added, and the
 * time window shared by every step. That window narrows as steps are added: the start moves later
 * and the end moves earlier.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DelegationPath {

    /**
     * Constructors copy the ids into this list, so later changes to the passed list do not affect
     * it.
     */
    private List<Long> preAssignorIds = new ArrayList<>();

    private Date maxStartTime;

    private Date minEndTime;

    DelegationPath(Long preAssignorId, Date startTime, Date endTime) {
        this.preAssignorIds.add(preAssignorId);
        this.maxStartTime = startTime;
        this.minEndTime = endTime;
    }

    DelegationPath(List<Long> preAssignorIds, Date startTime, Date endTime) {
        this.preAssignorIds.addAll(preAssignorIds);
        this.maxStartTime = startTime;
        this.minEndTime = endTime;
    }

    public List<Long> getPreAssignorIds() {
        return preAssignorIds;
    }

    public void addPreAssignorIdsForOne(Long preAssignorId) {
        this.preAssignorIds.add(preAssignorId);
    }

    public void addPreAssignorIds(List<Long> preAssignorIds) {
        this.preAssignorIds.addAll(preAssignorIds);
    }

    public Date getMaxStartTime() {
        return maxStartTime;
    }

    public void setMaxStartTime(Date startTime) {
        // Keeps the later start; if the stored start is before the given one, the given one wins.
        // The stored start must not be null.
        this.maxStartTime = this.maxStartTime.before(startTime) ? startTime : maxStartTime;
    }

    public Date getMinEndTime() {
        return minEndTime;
    }

    public void setMinEndTime(Date endTime) {
        // Keeps the earlier end; if the stored end is before the given one, it stays. The stored
        // end must not be null.
        this.minEndTime = this.minEndTime.before(endTime) ? minEndTime : endTime;
    }
}
