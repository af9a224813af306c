/*
 * Read-only view of a quality rule: its descriptive fields and priority, its param map and the
 * thresholds derived from it, and the ids of subscriptions it shields.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface EvtRuleEntity extends Entity {

    String getNumber();

    String getTriggerTime();

    String getScene();

    String getExplain();

    String getErrorLevel();

    String getDealOption();

    /**
     * The preset flag comes back as a String, not a boolean.
     */
    String isPreset();

    String getStatus();

    @Override
    int getPriority();

    Map<String, Object> getParam();

    double getFailureRate();

    long getOvertimeDuration();

    double getOvertimeRate();

    int getBaseCount();

    String getPlugin();

    List<Long> getShieldSubs();

}
