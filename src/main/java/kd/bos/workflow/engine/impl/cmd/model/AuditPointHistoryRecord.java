/*
 * Holds the result and context of one audit point check in a workflow run as a mutable bean:
 * display text, check outcome and failure reason, the process, execution, task and bill ids it
 * belongs to, rule settings and the assignee. Records sort by auditPointSeq alone through
 * compareTo, but equals and hashCode use every field. Both of those read the fields in the same
 * order, so records that are equal always get the same hash. Sorting needs auditPointSeq set on
 * every record in the list.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Objects;

/**
 * Plain value holder whose setters copy their argument straight into a field, with no checks.
 * Equality and ordering are the only logic in the class.
 */
public class AuditPointHistoryRecord implements Comparable<AuditPointHistoryRecord>
{

    /**
     * 审核点顺序<br>
     * 在接口API返回值内，表示该类实例的正确显示顺序 1, 2, ..., n
     */
    private Integer auditPointSeq;

    /**
     * 显示名称
     */
    private String displayName;

    /**
     * 检查结果
     */
    private String checkResult;

    /**
     * 检查失败原因
     */
    private String failedReason;

    /**
     * 备注
     */
    private String description;

    /**
     * 流程实例id
     */
    private Long processInstanceId;
    
    /**
     * Activity id, held as a String while the other ids in this class are Long values. Like every
     * field, it takes part in equals and hashCode.
     */
    private String actId;

    private Long processDefinitionId;
    
    /**
     * 执行实例id
     */
    private Long executionId;

    /**
     * 活动实例id
     */
    private Long activityInstanceId;

    /**
     * 任务id
     */
    private Long taskId;

    /**
     * 单据id
     */
    private String businessKey;

    /**
     * 单据实体编号
     */
    private String entityNumber;

    /**
     * 审核点类型<br>
     * 规则判断 / 自定义
     */
    private String type;

    /**
     * 规则内容
     */
    private String businessRule;

    /**
     * 在检查结果不通过时，是否需要进一步输入原因
     */
    private boolean needReason;

    /**
     * 检查失败原因表达式，因为检查失败后，有可能需要业务单据数据拼接失败原因
     */
    private String failedReasonExpression;

    /**
     * 在检查结果为不通过时，审核点任务是否需要被标记为错误
     */
    private boolean needMark;

    /**
     * 检查失败时，是否立即阻断交互并显示错误信息
     */
    private boolean immediately;
    
    /**
     * 候选人用户id
     */
    private Long assigneeId;

    /**
     * 候选人名称
     */
    private String assigneeName;

    /**
     * May return null until the setter has been called. compareTo calls a method on this value
     * directly, so sorting a record with no sequence throws NullPointerException.
     */
    public Integer getAuditPointSeq()
    {
        return auditPointSeq;
    }

    public void setAuditPointSeq(Integer auditPointSeq)
    {
        this.auditPointSeq = auditPointSeq;
    }

    public Long getProcessInstanceId()
    {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId)
    {
        this.processInstanceId = processInstanceId;
    }

    public Long getExecutionId()
    {
        return executionId;
    }

    public void setExecutionId(Long executionId)
    {
        this.executionId = executionId;
    }

    public Long getActivityInstanceId()
    {
        return activityInstanceId;
    }

    public void setActivityInstanceId(Long activityInstanceId)
    {
        this.activityInstanceId = activityInstanceId;
    }

    public Long getTaskId()
    {
        return taskId;
    }

    public void setTaskId(Long taskId)
    {
        this.taskId = taskId;
    }

    public String getActId() {
		return actId;
	}

	public void setActId(String actId) {
		this.actId = actId;
	}

	public String getBusinessKey()
    {
        return businessKey;
    }

    public void setBusinessKey(String businessKey)
    {
        this.businessKey = businessKey;
    }
    
    public String getEntityNumber()
    {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber)
    {
        this.entityNumber = entityNumber;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getBusinessRule()
    {
        return businessRule;
    }

    public void setBusinessRule(String businessRule)
    {
        this.businessRule = businessRule;
    }

    public String getCheckResult()
    {
        return checkResult;
    }

    public void setCheckResult(String checkResult)
    {
        this.checkResult = checkResult;
    }

    public boolean isNeedReason()
    {
        return needReason;
    }

    /**
     * The parameter is named isNeedReason but is stored in needReason, the field that equals and
     * hashCode read.
     */
    public void setNeedReason(boolean isNeedReason)
    {
        this.needReason = isNeedReason;
    }

    public String getFailedReasonExpression()
    {
        return failedReasonExpression;
    }

    public void setFailedReasonExpression(String failedReasonExpression)
    {
        this.failedReasonExpression = failedReasonExpression;
    }

    public String getFailedReason()
    {
        return failedReason;
    }

    public void setFailedReason(String failedReason)
    {
        this.failedReason = failedReason;
    }

    public boolean isNeedMark()
    {
        return needMark;
    }

    /**
     * Stores into needMark. Its getter keeps the boolean "is" prefix, so the bean property name is
     * needMark.
     */
    public void setNeedMark(boolean isNeedMark)
    {
        this.needMark = isNeedMark;
    }

    public boolean isImmediately()
    {
        return immediately;
    }

    public void setImmediately(boolean isImmediately)
    {
        this.immediately = isImmediately;
    }

    public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Long getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(Long assigneeId) {
		this.assigneeId = assigneeId;
	}

	public String getAssigneeName() {
		return assigneeName;
	}

	public void setAssigneeName(String assigneeName) {
		this.assigneeName = assigneeName;
	}

	/**
	 * Sorts in ascending sequence order using Integer.compareTo. For example, sequence 2 against 5
	 * gives a negative value, so 2 comes first. A null sequence on either side throws. No other
	 * field is consulted, so two records with the same sequence compare as 0 even when equals
	 * returns false for them.
	 */
	@Override
    public int compareTo(AuditPointHistoryRecord o)
    {
        return auditPointSeq.compareTo(o.getAuditPointSeq());
    }

    /**
     * Returns true only when obj is an AuditPointHistoryRecord, or a subclass of it, and all
     * fields match. A null obj fails the instanceof test and gives false. Object fields are
     * compared with Objects.equals and the three boolean flags with ==.
     */
    @Override
    public boolean equals(Object obj) {
        // The reference check does not return early. When obj is this, the field-by-field
        // comparison also succeeds, so the result stays true.
        boolean isEquals = false;
        if (this == obj) {
            isEquals = true;
        }
        // Every object field is compared with Objects.equals() on this side's and the other side's
        // values, so null fields compare as equal to null and never throw.
        if (obj instanceof AuditPointHistoryRecord) {
            if (Objects.equals(((AuditPointHistoryRecord) obj).auditPointSeq, this.auditPointSeq)
                    && Objects.equals(((AuditPointHistoryRecord) obj).displayName, this.displayName)
                    && Objects.equals(((AuditPointHistoryRecord) obj).checkResult, this.checkResult)
                    && Objects.equals(((AuditPointHistoryRecord) obj).failedReason, this.failedReason)
                    && Objects.equals(((AuditPointHistoryRecord) obj).description, this.description)
                    && Objects.equals(((AuditPointHistoryRecord) obj).processInstanceId, this.processInstanceId)
                    && Objects.equals(((AuditPointHistoryRecord) obj).actId, this.actId)
                    && Objects.equals(((AuditPointHistoryRecord) obj).processDefinitionId, this.processDefinitionId)
                    && Objects.equals(((AuditPointHistoryRecord) obj).executionId, this.executionId)
                    && Objects.equals(((AuditPointHistoryRecord) obj).activityInstanceId, this.activityInstanceId)
                    && Objects.equals(((AuditPointHistoryRecord) obj).taskId, this.taskId)
                    && Objects.equals(((AuditPointHistoryRecord) obj).businessKey, this.businessKey)
                    && Objects.equals(((AuditPointHistoryRecord) obj).entityNumber, this.entityNumber)
                    && Objects.equals(((AuditPointHistoryRecord) obj).type, this.type)
                    && Objects.equals(((AuditPointHistoryRecord) obj).businessRule, this.businessRule)
                    && ((AuditPointHistoryRecord) obj).needReason == this.needReason
                    && Objects.equals(((AuditPointHistoryRecord) obj).failedReasonExpression, this.failedReasonExpression)
                    && ((AuditPointHistoryRecord) obj).needMark == this.needMark
                    && ((AuditPointHistoryRecord) obj).immediately == this.immediately
                    && Objects.equals(((AuditPointHistoryRecord) obj).assigneeId, this.assigneeId)
                    && Objects.equals(((AuditPointHistoryRecord) obj).assigneeName, this.assigneeName))

            {
                isEquals = true;
            }
        }
        return isEquals;
    }

    /**
     * Appends every field, in the same order as equals, to one string and folds its characters
     * into an int with multiplier 131. Null fields append "null" and booleans append "true" or
     * "false", so the same field values always give the same hash.
     */
    @Override
    public int hashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.auditPointSeq);
        sb.append(this.displayName);
        sb.append(this.checkResult);
        sb.append(this.failedReason);
        sb.append(this.description);
        sb.append(this.processInstanceId);
        sb.append(this.actId);
        sb.append(this.processDefinitionId);
        sb.append(this.executionId);
        sb.append(this.activityInstanceId);
        sb.append(this.taskId);
        sb.append(this.businessKey);
        sb.append(this.entityNumber);
        sb.append(this.type);
        sb.append(this.businessRule);
        sb.append(this.needReason);
        sb.append(this.failedReasonExpression);
        sb.append(this.needMark);
        sb.append(this.immediately);
        sb.append(this.assigneeId);
        sb.append(this.assigneeName);
        // No separator is placed between field values, so moving text between neighbouring fields
        // yields the same string. For example, displayName "ab" with checkResult "c" gives the
        // same string as "a" with "bc". The hashes then collide, but equals still tells the two
        // records apart.
        char[] charArr = sb.toString().toCharArray();
        int hash = 0;
        for (char c : charArr) {
            // Polynomial fold over the string's characters. For the string "ab", the hash is 97
            // after the first character and 131*97+98 = 12805 after the second. Longer strings
            // overflow int, which wraps silently, so the result can be negative but stays
            // deterministic.
            hash = 131 * hash + c;
        }
        return hash;
    }

}
