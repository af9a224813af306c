/*
 * Holds the property names shared by the log entity's getters, setters and persistent-state map
 * and by the manager's query filters, so each column is spelled in one place.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

/**
 * 任务转出记录表字段名
 *
 */
public class WorksTransferLogEntityConstants {

    /**
     * The class is only a holder for constants, so instantiation is blocked.
     */
    private WorksTransferLogEntityConstants() {
    }

    /*批次说明*/
    public static final String BATCHNOMSG = "batchnomsg";
    /*流程或角色标识*/
    public static final String NUMBER = "number";
    /*流程或角色名称*/
    public static final String NAME = "name";
    /*流程版本*/
    public static final String PROCVERSION = "procversion";

    public static final String BILLNO = "billno";

    public static final String TASKID = "taskid";
    /**
     * The manager filters on this column when it reads back whole-instance transfers.
     */
    public static final String PROCESSINSTANCEID = "processinstanceid";
    /*流程模型id*/
    public static final String PROCESSDEFINITIONID = "processdefinitionid";
    public static final String ROLEID = "roleid";
    /*原代办人*/
    public static final String ORIGAUDITORID = "origauditorid";
    /**
     * Holds a localized name, read and written as an ILocaleString.
     */
    public static final String ORIGAUDITORNAME = "origauditorname";

    /*新代办人*/
    public static final String NEWAUDITORID = "newauditorid";
    public static final String NEWAUDITORNAME = "newauditorname";

    /*类型: 任务转出、流程转出、角色转出、流程实例转出*/
    public static final String TYPE = "type";
    /*节点id*/
    public static final String ACTIVITYID = "activityid";
    /*节点名称*/
    public static final String ACTIVITYNAME = "activityname";

    /*操作人*/
    public static final String CREATORID = "creatorid";
    /*操作人*/
    public static final String MODIFIERID = "modifierid";

}
