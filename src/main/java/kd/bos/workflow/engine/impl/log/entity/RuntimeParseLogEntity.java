/*
 * Declares the accessors of a runtime parse log record: user, entity number, bill number, name,
 * activity name and id, parse time, process definition and instance ids, task id and business key.
 * It also covers a log message and its detail, parse scene and type, process type, a description,
 * and a sub-process value held as a String. getUserName and setUserName are declared again without
 * bodies, so implementers must supply them; the operation name, description and date accessors
 * keep their LogItemEntity defaults.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;

public interface RuntimeParseLogEntity extends LogItemEntity {

    public String getUserName();

    public void setUserName(String userName);

    public String getEntityNumber();

    public void setEntityNumber(String entityNumber);

    public String getBillNo();

    public void setBillNo(String billNo);

    public String getName_2();

    public void setName(String name);

    public String getActivityName();

    public void setActivityName(String activityName);

    public Date getParseTime();

    public void setParseTime(Date parseTime);

    public Long getProcessDefintionId();

    public void setProcessDefintionId(Long processDefintionId);

    public Long getProcessInstanceId();

    public void setProcessInstanceId(Long processInstanceId);

    public Long getTaskId();

    public void setTaskId(Long taskId);

    public String getBusinessKey();

    public void setBusinessKey(String businessKey);

    public String getLogMsg();

    public void setLogMsg(String logMsg);

    public String getParseScene();

    public void setLogMsgDetail(String logMsgDetail); 
    
    public String getLogMsgDetail();
    
    public void setParseScene(String parseScene);
    
    public String getProcessType();
    
    public void setProcessType(String processType);

    public String getActivityId();

    public void setActivityId(String activityId);
    
    public String getParseType();

    public void setParseType(String parseType);
    
    public String getDesc();

    public void setDesc(String desc);
    
    /**
     * Returns a String rather than a boolean, matching the String taken by setSubProcess.
     */
    public String isSubProcess();

    public void setSubProcess(String subProcess);

}
