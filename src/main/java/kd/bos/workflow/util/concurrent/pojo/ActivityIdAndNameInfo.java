/*
 * Holds a node ID string and its localized name as a plain mutable bean, and renders both in
 * toString with the name written out as JSON through SerializationUtils.
 */
package kd.bos.workflow.util.concurrent.pojo;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 当前节点IDANDNAME
 */
public class ActivityIdAndNameInfo {
    // 节点ID
    private String activityIds;
    //节点名称
    private LocaleString activityNames;

    public String getActivityIds() {
        return activityIds;
    }

    public void setActivityIds(String activityIds) {
        this.activityIds = activityIds;
    }

    public LocaleString getActivityNames() {
        return activityNames;
    }

    public void setActivityNames(LocaleString activityNames) {
        this.activityNames = activityNames;
    }

    @Override
    public String toString() {
        // A null name is printed as the literal text null, so toString never hands null to
        // SerializationUtils.
        return "ActivityIdAndNameInfo [activityIds=" + activityIds + ", activityNames="
            + (activityNames == null ? "null" : SerializationUtils.toJsonString(activityNames)) + "]";
    }
}
