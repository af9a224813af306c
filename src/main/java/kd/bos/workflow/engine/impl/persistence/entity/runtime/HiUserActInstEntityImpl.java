/*
 * Implements the path-history record as a view over a DynamicObject of type wf_hiuseractinst. Each
 * getter reads, and each setter writes, one property under a key from HiUserActInstEntityConstant.
 * Apart from the serial id, the class has no fields of its own. Getters for id values pass the
 * stored long through normalizeId from AbstractEntity, while strings, dates and locale strings are
 * returned as read. getPersistentState builds a map of the id plus each non-null property, and
 * toString prints a short summary of the last and current node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.BUSINESSKEY;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.CURRENTACTID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.CURRENTACTINSTID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.CURRENTEXECUTIONID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.CURRENTNODENAME;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.ENDTIME;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.ENDTYPE;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.EXECUTIONID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.JOINFLAG;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.LASTNODEACTINSTID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.LASTNODECID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.LASTNODENAME;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.LASTUSERNODEACTID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.PATHJSON;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.PROINSTID;
import static kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityConstant.TASKID;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 流程实例图历史记录实现
 */
public class HiUserActInstEntityImpl extends AbstractEntity implements HiUserActInstEntity, Serializable {

	private static final long serialVersionUID = -1845026576700256369L;

	/**
	 * Leaves setup to AbstractEntity's default constructor. Every accessor reads
	 * this.dynamicObject, so that object has to exist before any of them is called.
	 */
	public HiUserActInstEntityImpl() {
    }

    /**
     * Hands an existing DynamicObject to AbstractEntity, and the accessors then work on the
     * this.dynamicObject it keeps.
     */
    public HiUserActInstEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * The attribute names the same key the getter reads, so annotation and accessor refer to one
     * property; change both together.
     */
    @Override
    @SimplePropertyAttribute(name = CURRENTACTID)
    public String getCurrentActId() {
        return this.dynamicObject.getString(CURRENTACTID);
    }

    @Override
    public void setCurrentActId(String currentActId) {
        this.dynamicObject.set(CURRENTACTID, currentActId);
    }

    @Override
    @SimplePropertyAttribute(name = LASTUSERNODEACTID)
    public String getLastUserNodeActId() {
        return this.dynamicObject.getString(LASTUSERNODEACTID);
    }

    @Override
    public void setLastUserNodeActId(String lastUserNode) {
        this.dynamicObject.set(LASTUSERNODEACTID, lastUserNode);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESSKEY)
    public String getBusinesskey() {
        return this.dynamicObject.getString(BUSINESSKEY);
    }

    @Override
    public void setBusinesskey(String businesskey) {
        this.dynamicObject.set(BUSINESSKEY, businesskey);
    }

    /**
     * Id values are returned through normalizeId rather than as the raw getLong value, so what
     * callers see for an unset id depends on that base-class method.
     */
    @Override
    @SimplePropertyAttribute(name = PROINSTID)
    public Long getProinstId() {
        return normalizeId(this.dynamicObject.getLong(PROINSTID));
    }

    @Override
    public void setProinstId(Long proinstId) {
        // Setters store the boxed value unchanged; the reading side is where normalizeId applies.
        this.dynamicObject.set(PROINSTID, proinstId);
    }

    @Override
    @SimplePropertyAttribute(name = PATHJSON)
    public String getPathJson() {
        return this.dynamicObject.getString(PATHJSON);
    }

    @Override
    public void setPathJson(String pathJson) {
        this.dynamicObject.set(PATHJSON, pathJson);
    }

    @Override
    @SimplePropertyAttribute(name = LASTNODECID)
    public Long getLastNodeCid() {
        return normalizeId(this.dynamicObject.getLong(LASTNODECID));
    }

    @Override
    public void setLastNodeCid(Long cid) {
        this.dynamicObject.set(LASTNODECID, cid);
    }

    @Override
    @SimplePropertyAttribute(name = CURRENTACTINSTID)
    public Long getCurrentActinstId() {
        return normalizeId(this.dynamicObject.getLong(CURRENTACTINSTID));
    }

    @Override
    public void setCurrentActinstId(final Long currentActinstId) {
        this.dynamicObject.set(CURRENTACTINSTID, currentActinstId);
    }

    @Override
    @SimplePropertyAttribute(name = LASTNODEACTINSTID)
    public Long getLastNodeActinstId() {
        return normalizeId(this.dynamicObject.getLong(LASTNODEACTINSTID));
    }

    @Override
    public void setLastNodeActinstId(final Long lastNodeActinstId) {
        this.dynamicObject.set(LASTNODEACTINSTID, lastNodeActinstId);
    }

    @Override
    @SimplePropertyAttribute(name = ENDTIME)
    public Date getEndTime() {
        // Returned as the Date the dynamic object holds, with no conversion.
        return this.dynamicObject.getDate(ENDTIME);
    }

    @Override
    public void setEndTime(Date endTime) {
        this.dynamicObject.set(ENDTIME, endTime);
    }

    @Override
    @SimplePropertyAttribute(name = EXECUTIONID)
    public Long getExecutionId() {
        return normalizeId(this.dynamicObject.getLong(EXECUTIONID));
    }

    @Override
    public void setExecutionId(Long executionId) {
        this.dynamicObject.set(EXECUTIONID, executionId);
    }

    @Override
    @SimplePropertyAttribute(name = TASKID)
    public Long getTaskId() {
        return normalizeId(this.dynamicObject.getLong(TASKID));
    }

    @Override
    public void setTaskId(Long taskId) {
        this.dynamicObject.set(TASKID, taskId);
    }

    @Override
    @SimplePropertyAttribute(name = LASTNODENAME)
    public ILocaleString getLastNodeName() {
        // Read as a locale string, even though setLastNodeName stores a plain String under the
        // same key.
        return this.dynamicObject.getLocaleString(LASTNODENAME);
    }

    @Override
    public void setLastNodeName(String lastNodeName) {
        this.dynamicObject.set(LASTNODENAME, lastNodeName);
    }

    @Override
    @SimplePropertyAttribute(name = CURRENTNODENAME)
    public ILocaleString getCurrentNodeName() {
        return this.dynamicObject.getLocaleString(CURRENTNODENAME);
    }

    @Override
    public void setCurrentNodeName(String currentNodeName) {
        this.dynamicObject.set(CURRENTNODENAME, currentNodeName);
    }

    @Override
	@SimplePropertyAttribute(name = CURRENTEXECUTIONID)
    public Long getCurrentExecutionId() {
        return normalizeId(this.dynamicObject.getLong(CURRENTEXECUTIONID));
    }

    @Override
    public void setCurrentExecutionId(final Long currentExecutionId) {
        this.dynamicObject.set(CURRENTEXECUTIONID, currentExecutionId);
    }
    
    @SimplePropertyAttribute(name = JOINFLAG)
	@Override
	public String getJoinFlag() {
    	return this.dynamicObject.getString(JOINFLAG);
	}

	@Override
	public void setJoinFlag(String joinFlag) {
		this.dynamicObject.set(JOINFLAG, joinFlag);	
	}
	
    @SimplePropertyAttribute(name = ENDTYPE)
	@Override
	public String getEndType() {
    	return this.dynamicObject.getString(ENDTYPE);
	}

	@Override
	public void setEndType(String endType) {
		this.dynamicObject.set(ENDTYPE, endType);	
	}

    @Override
    public String getDynObjTypeName() {
        // Names the dynamic object type whose properties the constant keys address.
        return "wf_hiuseractinst";
    }

    /**
     * The map always contains id, and every other property goes in only when its getter returns
     * non-null. For example, if only currentActId and businesskey are non-null, the map has
     * exactly three entries. The keys are literals equal to the constants' values, so they do not
     * follow a renamed constant.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>(18);
        persistentState.put("id", getId());
        if (getCurrentActId() != null) {
            persistentState.put("currentActId", getCurrentActId());
        }

        if (getLastUserNodeActId() != null) {
            persistentState.put("lastUserNodeActId", getLastUserNodeActId());
        }

        if (getBusinesskey() != null) {
            persistentState.put("businesskey", getBusinesskey());
        }

        if (getProinstId() != null) {
            persistentState.put("proInstId", getProinstId());
        }

        if (getPathJson() != null) {
            persistentState.put("pathJson", getPathJson());
        }

        if (getLastNodeCid() != null) {
            persistentState.put("lastNodeCid", getLastNodeCid());
        }

        if (getCurrentActinstId() != null) {
            persistentState.put("currentActInstId", getCurrentActinstId());
        }

        if (getLastNodeActinstId() != null) {
            persistentState.put("lastNodeActInstId", getLastNodeActinstId());
        }

        if (getEndTime() != null) {
            persistentState.put("endTime", getEndTime());
        }

        if (getExecutionId() != null) {
            persistentState.put("executionId", getExecutionId());
        }

        if (getExecutionId() != null) {
            persistentState.put("executionId", getExecutionId());
        }

        if (getTaskId() != null) {
            persistentState.put("taskid", getTaskId());
        }

        if (getLastNodeName() != null) {
            persistentState.put("lastNodeName", getLastNodeName());
        }

        if (getCurrentNodeName() != null) {
            persistentState.put("currentNodeName", getCurrentNodeName());
        }

        if (getCurrentExecutionId() != null) {
            persistentState.put("currentExecutionId", getCurrentExecutionId());
        }
        if (getJoinFlag() != null) {
			persistentState.put("joinFlag", getJoinFlag());
		}
        if (getEndType() != null) {
			persistentState.put("endType", getEndType());
		}
        return persistentState;
    }

	/**
	 * Builds one line with last:, current: and pj: sections. The last node shows its activity id
	 * and instance id, the current node shows the same pair, and pj: shows the path JSON.
	 */
	@Override
    public String toString() {
        StringBuilder sbs = new StringBuilder();

        sbs.append("last:[")
            .append(getLastUserNodeActId()).append(',')
            .append(getLastNodeActinstId()).append(']')
          .append("; current:[")
            .append(getCurrentActId()).append(',')
            .append(getCurrentActinstId()).append(',')
            .append("pj:[")
            .append(getPathJson());
            
        return sbs.toString();
    }

}
