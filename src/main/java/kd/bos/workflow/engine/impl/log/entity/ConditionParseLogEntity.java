/*
 * Declares the accessors of a condition parse log record. They cover process definition, instance,
 * execution, node and node-instance ids; process, parent process, condition item, user and
 * operation names; the linked bill number and entity code; the log message and its detail; a key,
 * the expression and the business key. The user and operation name and description accessors from
 * LogItemEntity are declared again here without bodies, so implementers must supply them instead
 * of inheriting the null and no-op defaults.
 */
package kd.bos.workflow.engine.impl.log.entity;

public interface ConditionParseLogEntity extends LogItemEntity {
	public Long getProcessInstanceId();
	public void setProcessInstanceId(Long processInstanceId);
	public String getSuperProcessName();
	public void setSuperProcessName(String superProcessName);
	public Long getProcessDefinitionId();
    public void setProcessDefinitionId(Long processDefinitionId);
    void setUserName(String username);
    String getUserName();

    void setOpName(String string);

    String getOpName();
    void setOpDesc(String desc);
    String getOpDesc();
    String getItemName();
	public void setItemName(String itemName);

	public String getProcessName();

	public void setProcessName(String processName);
	
	public String getBillNo();
	
	public void setBillNo(String billNo);
	
	/* 关联基础单据编码*/
	public String getEntityNumber();
	
	public void setEntityNumber(String entityNumber);
    public void setExecutionId(Long executionId);
    
    public Long getExecutionId();
	
    public void setActivityId(String activityId);
    
    public String getActivityId();
    
    public void setActivityInstId(Long activityInstId);
    
    public Long getActivityInstId();
    
    public String getLogMsg();
    
    public void setLogMsg(String logMsg);
    
    /**
     * Detail text stored under logmsg_tag; in ConditionParseLogEntityImpl it is kept at any
     * length, while getLogMsg is capped at 400 characters.
     */
    public String getLogMsgDetail();
    
    public void setLogMsgDetail(String logMsgDetail);
    
    /**
     * ConditionParseLogEntityImpl caps the key at 499 characters on write.
     */
    public String getKey();
    
    public void setKey(String key);
    
    /**
     * ConditionParseLogEntityImpl caps the expression at 499 characters on write.
     */
    public String getExpression();
    
    public void setExpression(String expression);
    
    /**
     * 业务主键
     * @return String
     */
    public String getBusinessKey();
    
    /**
     * 业务主键
     * @param businessKey 业务主键
     */
    public void setBusinessKey(String businessKey);

}
