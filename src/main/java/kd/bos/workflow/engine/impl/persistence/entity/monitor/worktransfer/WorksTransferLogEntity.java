/*
 * Defines the fields of one work-transfer log record: the batch message, the process or role
 * number and name, the process version and bill number, and the task, process definition, role and
 * process instance ids. It also covers the original and new assignees, the transfer type, the
 * activity, and the creator and modifier ids. The manager fills it and the implementation stores
 * each field in a dynamic object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 任务转移记录
 *
 */
public interface WorksTransferLogEntity extends Entity {
    public ILocaleString getBatchNoMsg();

    public void setBatchNoMsg(ILocaleString batchnomsg);

    public String  getNumber();
    public void setNumber(String number);

    @Override
    public ILocaleString getName();
    public void setName(ILocaleString name);

    public String getProcVersion();

    public void setProcVersion(String procversion);

    public void setBillNo(String BillNo);
    public String getBillNo();

    public Long getTaskId();

    public void setTaskId(Long taskId);

    public Long getProcessDefinitionId();

    public void setProcessDefinitionId(Long processDefinitionId);

    public Long getRoleId();

    public void setRoleId(Long roleId);

    public Long getOrigAuditorId();

    public void setOrigAuditorId(Long origauditorid);

    public ILocaleString getOrigAuditorName();

    public void setOrigAuditorName(ILocaleString origauditorname);


    /**
     * This id is a String, while the original assignee id is a Long, because the manager stores
     * the whole new-assignee id string, cut to 2000 characters.
     */
    public String getNewAuditorId();

    public void setNewAuditorId(String newauditorid);

    public ILocaleString getNewAuditorName();

    public void setNewAuditorName(ILocaleString newauditorname);

    public String getType();

    public void setType(String type);

    public String getActivityId();

    public void setActivityId(String activityId);

    public ILocaleString getActivityName();

    public void setActivityName(ILocaleString activityname);

    public Long getModifierId();

    public void setModifierId(Long modifier);

    public Long getCreatorId();

    public void setCreatorId(Long creater);


    /**
     * The manager sets this only for "execution" transfers, where the instance id arrives through
     * the task id argument.
     */
    public Long getProcessInstanceId();

    public void setProcessInstanceId(Long id);

}
