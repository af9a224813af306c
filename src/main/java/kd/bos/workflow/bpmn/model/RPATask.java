/*
 * Models an RPA node as a Task, with the business entity it works on, the RPA process and robot to
 * run, and the process parameters passed in. clone creates a new RPATask and fills it through the
 * private setValues, which copies the Task values first and then the RPA fields. The parameter
 * list is rebuilt from cloned RPAProcParam items.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * RPA节点模型
 */
public class RPATask extends Task {

    private String entityId;
    private String entityName;
    private String entityNumber;
    private String rpaProcId;
    private String rpaProcCode;
    private String rpaProcVer;
    private String rpaProcName;
    private String rpaRobotId;
    private String rpaRobotAlias;
    /**
     * Null until set; clone keeps it null when the source list is null or empty.
     */
    private List<RPAProcParam> rpaProcParams;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getRpaProcId() {
        return rpaProcId;
    }

    public void setRpaProcId(String rpaProcId) {
        this.rpaProcId = rpaProcId;
    }

    public String getRpaProcCode() {
        return rpaProcCode;
    }

    public void setRpaProcCode(String rpaProcCode) {
        this.rpaProcCode = rpaProcCode;
    }

    public String getRpaProcVer() {
        return rpaProcVer;
    }

    public void setRpaProcVer(String rpaProcVer) {
        this.rpaProcVer = rpaProcVer;
    }

    public String getRpaProcName() {
        return rpaProcName;
    }

    public void setRpaProcName(String rpaProcName) {
        this.rpaProcName = rpaProcName;
    }

    public String getRpaRobotId() {
        return rpaRobotId;
    }

    public void setRpaRobotId(String rpaRobotId) {
        this.rpaRobotId = rpaRobotId;
    }

    public String getRpaRobotAlias() {
        return rpaRobotAlias;
    }

    public void setRpaRobotAlias(String rpaRobotAlias) {
        this.rpaRobotAlias = rpaRobotAlias;
    }

    public List<RPAProcParam> getRpaProcParams() {
        return rpaProcParams;
    }

    public void setRpaProcParams(List<RPAProcParam> rpaProcParams) {
        this.rpaProcParams = rpaProcParams;
    }

    @Override
    public RPATask clone() {
        RPATask clone = new RPATask();
        clone.setValues(this);
        return clone;
    }

    /**
     * This private method is reached through clone, with the new instance as this and the source
     * task as the argument.
     */
    private void setValues(RPATask otherTask) {
        // The inherited Task values are copied before the RPA fields, so these setters have the
        // last word on any overlap.
        super.setValues(otherTask);
        this.setEntityId(otherTask.getEntityId());
        this.setEntityName(otherTask.getEntityName());
        this.setEntityNumber(otherTask.getEntityNumber());
        this.setRpaProcId(otherTask.getRpaProcId());
        this.setRpaProcCode(otherTask.getRpaProcCode());
        this.setRpaProcName(otherTask.getRpaProcName());
        this.setRpaProcVer(otherTask.getRpaProcVer());
        this.setRpaRobotId(otherTask.getRpaRobotId());
        this.setRpaRobotAlias(otherTask.getRpaRobotAlias());

        List<RPAProcParam> params = otherTask.getRpaProcParams();
        // With no parameters the setter is skipped, so the new task's list stays null; an empty
        // source list therefore comes back as null, not as an empty list.
        if (params != null && !params.isEmpty()) {
            // The list is presized to the source size; for 3 params it holds 3 cloned items in the
            // same order.
            List<RPAProcParam> processParams = new ArrayList<RPAProcParam>(params.size());
            for (RPAProcParam param : params) {
                processParams.add(param.clone());
            }
            this.setRpaProcParams(processParams);
        }
    }
}
