/*
 * Stores a work-transfer log record in a DynamicObject of type "wf_workstransferlog". Each getter
 * reads and each setter writes the property named by the matching constant. getPersistentState
 * copies the non-null fields into a map for the persistence layer. Several id getters pass the
 * stored value through the inherited normalizeId, while the task and process instance getters
 * return the raw stored Long.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * @Description: 任务转出记录
 *
 */
public class WorksTransferLogEntityImpl extends AbstractEntity implements WorksTransferLogEntity, Serializable {

    private static final long serialVersionUID = 1809235803926702047L;

    /**
     * The no-argument constructor is what the manager's create() builds through the managed entity
     * class.
     */
    public WorksTransferLogEntityImpl() {

    }

    /**
     * Wraps a dynamic object that already exists, for example one loaded by a query, so the
     * accessors read its values.
     */
    public WorksTransferLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }


    @Override
    public Object getPersistentState() {
        // Builds the map of column name to value that the persistence layer writes. The initial
        // capacity of 24 is set above the number of keys this method can add, so the map does not
        // resize.
        Map<String, Object> persistentState = new HashMap<>(24);
        Long id = getId();
        // The id is put even when it is null, unlike every field below.
        persistentState.put("id", id);
        ILocaleString batchno = getBatchNoMsg();
        // From here on, a field goes into the map only when its getter returns non-null, so a null
        // field has no key. A task-type log with no role, for example, may omit the role key,
        // depending on what getRoleId returns.
        if (null != batchno) {
            persistentState.put(WorksTransferLogEntityConstants.BATCHNOMSG, batchno);
        }
        String number = getNumber();
        if (number != null) {
            persistentState.put(WorksTransferLogEntityConstants.NUMBER, number);
        }
        ILocaleString name = getName();
        if (name != null) {
            persistentState.put(WorksTransferLogEntityConstants.NAME, name);
        }
        String procversion = getProcVersion();
        if (procversion != null) {
            persistentState.put(WorksTransferLogEntityConstants.PROCVERSION, procversion);
        }
        String billno = getBillNo();
        if (billno != null) {
            persistentState.put(WorksTransferLogEntityConstants.BILLNO, billno);
        }

        Long taskid = getTaskId();
        if (taskid != null) {
            persistentState.put(WorksTransferLogEntityConstants.TASKID, taskid);
        }
        Long processdefinitionid = getProcessDefinitionId();
        if (processdefinitionid != null) {
            persistentState.put(WorksTransferLogEntityConstants.PROCESSDEFINITIONID, processdefinitionid);
        }
        Long roleid = getRoleId();
        if (roleid != null) {
            persistentState.put(WorksTransferLogEntityConstants.ROLEID, roleid);
        }
        Long origauditorid = getOrigAuditorId();
        if (origauditorid != null) {
            persistentState.put(WorksTransferLogEntityConstants.ORIGAUDITORID, origauditorid);
        }

        ILocaleString origauditorname = getOrigAuditorName();
        if (origauditorname != null) {
            persistentState.put(WorksTransferLogEntityConstants.ORIGAUDITORNAME, origauditorname);
        }

        String newauditorid = getNewAuditorId();
        if (newauditorid != null) {
            persistentState.put(WorksTransferLogEntityConstants.NEWAUDITORID, newauditorid);
        }
        ILocaleString newauditorname = getNewAuditorName();
        if (newauditorname != null) {
            persistentState.put(WorksTransferLogEntityConstants.NEWAUDITORNAME, newauditorname);
        }

        String type = getType();
        if (type != null) {
            persistentState.put(WorksTransferLogEntityConstants.TYPE, type);
        }
        String activityid = getActivityId();
        if (activityid != null) {
            persistentState.put(WorksTransferLogEntityConstants.ACTIVITYID, activityid);
        }
        ILocaleString activityname = getActivityName();
        if (activityname != null) {
            persistentState.put(WorksTransferLogEntityConstants.ACTIVITYNAME, activityname);
        }

        Long creatorId = getCreatorId();
        if (creatorId != null) {
            persistentState.put(WorksTransferLogEntityConstants.CREATORID, creatorId);
        }
        Long modifierid = getModifierId();
        if (modifierid != null) {
            persistentState.put(WorksTransferLogEntityConstants.MODIFIERID, modifierid);
        }

        // The create and modify dates are added by the inherited helper after the fields, into the
        // same map.
        addToCreateAndModifyDate(persistentState);

        return persistentState;
    }

    @Override
    public String getDynObjTypeName() {
        // This type name decides which dynamic-object type backs the entity, and so which table
        // the constants map onto.
        return "wf_workstransferlog";
    }

    /**
     * The attribute binds this getter to the named property; each getter below follows the same
     * pattern.
     */
    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.BATCHNOMSG)
    public ILocaleString getBatchNoMsg() {
        return this.dynamicObject.getLocaleString(WorksTransferLogEntityConstants.BATCHNOMSG);
    }

    @Override
    public void setBatchNoMsg(ILocaleString batchnomsg) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.BATCHNOMSG, batchnomsg);
    }


    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.NUMBER)
    public String getNumber() {
        return this.dynamicObject.getString(WorksTransferLogEntityConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.NAME)
    public ILocaleString getName() {
        return this.dynamicObject.getLocaleString(WorksTransferLogEntityConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.PROCVERSION)
    public String getProcVersion() {
        return this.dynamicObject.getString(WorksTransferLogEntityConstants.PROCVERSION);
    }

    @Override
    public void setProcVersion(String procversion) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.PROCVERSION, procversion);

    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.BILLNO)
    public String getBillNo() {
        return this.dynamicObject.getString(WorksTransferLogEntityConstants.BILLNO);
    }

    @Override
    public void setBillNo(String billno) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.BILLNO, billno);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.TASKID)
    public Long getTaskId() {
        // The raw stored value is returned without normalizeId, so an "execution" log shows the 0
        // the manager writes here.
        return this.dynamicObject.getLong(WorksTransferLogEntityConstants.TASKID);
    }

    @Override
    public void setTaskId(Long taskId) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.TASKID, taskId);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.PROCESSDEFINITIONID)
    public Long getProcessDefinitionId() {
        // The stored value passes through the inherited normalizeId, as do the role,
        // original-assignee, creator and modifier id getters.
        return normalizeId(this.dynamicObject.getLong(WorksTransferLogEntityConstants.PROCESSDEFINITIONID));
    }

    @Override
    public void setProcessDefinitionId(Long proceissdefinitionid) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.PROCESSDEFINITIONID, proceissdefinitionid);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.ROLEID)
    public Long getRoleId() {
        return normalizeId(this.dynamicObject.getLong(WorksTransferLogEntityConstants.ROLEID));
    }

    @Override
    public void setRoleId(Long roleId) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.ROLEID, roleId);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.ORIGAUDITORID)
    public Long getOrigAuditorId() {
        return normalizeId(this.dynamicObject.getLong(WorksTransferLogEntityConstants.ORIGAUDITORID));
    }

    @Override
    public void setOrigAuditorId(Long origauditorid) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.ORIGAUDITORID, origauditorid);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.ORIGAUDITORNAME)
    public ILocaleString getOrigAuditorName() {
        return this.dynamicObject.getLocaleString(WorksTransferLogEntityConstants.ORIGAUDITORNAME);
    }

    @Override
    public void setOrigAuditorName(ILocaleString origauditorname) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.ORIGAUDITORNAME, origauditorname);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.NEWAUDITORID)
    public String getNewAuditorId() {
        // The value is read as a string because it may hold several assignee ids.
        return this.dynamicObject.getString(WorksTransferLogEntityConstants.NEWAUDITORID);
    }

    @Override
    public void setNewAuditorId(String newauditorid) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.NEWAUDITORID, newauditorid);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.NEWAUDITORNAME)
    public ILocaleString getNewAuditorName() {
        return this.dynamicObject.getLocaleString(WorksTransferLogEntityConstants.NEWAUDITORNAME);
    }

    @Override
    public void setNewAuditorName(ILocaleString newauditorname) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.NEWAUDITORNAME, newauditorname);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.TYPE)
    public String getType() {
        return this.dynamicObject.getString(WorksTransferLogEntityConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.ACTIVITYID)
    public String getActivityId() {
        return this.dynamicObject.getString(WorksTransferLogEntityConstants.ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.ACTIVITYID, activityId);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.ACTIVITYNAME)
    public ILocaleString getActivityName() {
        return this.dynamicObject.getLocaleString(WorksTransferLogEntityConstants.ACTIVITYNAME);
    }

    @Override
    public void setActivityName(ILocaleString activityname) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.ACTIVITYNAME, activityname);
    }


    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.CREATORID)
    public Long getCreatorId() {
        return normalizeId(this.dynamicObject.getLong(WorksTransferLogEntityConstants.CREATORID));
    }

    @Override
    public void setCreatorId(Long createrId) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.CREATORID, createrId);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.MODIFIERID)
    public Long getModifierId() {
        return normalizeId(this.dynamicObject.getLong(WorksTransferLogEntityConstants.MODIFIERID));
    }

    @Override
    public void setModifierId(Long modifier) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.MODIFIERID, modifier);
    }

    @Override
    @SimplePropertyAttribute(name = WorksTransferLogEntityConstants.PROCESSINSTANCEID)
    public Long getProcessInstanceId() {
        // The raw stored value is returned, like getTaskId, with no normalizeId step.
        return this.dynamicObject.getLong(WorksTransferLogEntityConstants.PROCESSINSTANCEID);
    }

    @Override
    public void setProcessInstanceId(Long id) {
        this.dynamicObject.set(WorksTransferLogEntityConstants.PROCESSINSTANCEID, id);
    }

}
