/*
 * Declares the persistent identity link record, which ties a user or group to a task, a process
 * instance and a process definition. It also carries the display data of that task: subject,
 * sender and starter names, processing pages, bill data and generic business fields. It extends
 * IdentityLink, Entity and AttributeModifyRecordWare, so an implementation must also meet those
 * contracts. Several values exist twice, as an id and as a loaded object (task, process instance,
 * process definition), and nothing in this interface keeps the two in step.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;
import kd.bos.workflow.engine.task.IdentityLink;

public interface IdentityLinkEntity extends IdentityLink, Entity, AttributeModifyRecordWare {

	public void setCompositeTaskId(Long compositeTaskId);

	public Long getCompositeTaskId();

	public boolean isUser() ;

	public void setType(String type) ;

	public void setUserId(Long userId) ;

	public void setTaskId(Long taskId) ;

	public void setProcessInstanceId(Long processInstanceId);

	/**
	 * getProcessDefId is declared here next to the inherited getProcessDefinitionId at 252; the
	 * interface does not say whether they return the same value.
	 */
	public Long getProcessDefId() ;
	
	public void setProcessDefId(Long processDefId);

	/**
	 * The object form of taskId. Setting one of the two does not, by this contract, change the
	 * other.
	 */
	public TaskEntity getTask() ;
	
	public void setTask(TaskEntity task) ;

	public ExecutionEntity getProcessInstance() ;
	
	public void setProcessInstance(ExecutionEntity processInstance) ;

	public ProcessDefinitionEntity getProcessDef() ;
	
	public void setProcessDef(ProcessDefinitionEntity processDef) ;
	
	@Override
	public Long getProcessDefinitionId() ;

	public Long getOwnerId();

	public void setOwnerId(Long ownerId);

	/**
	 * ILocaleString values hold text per language, so the names, opinions and subjects below can
	 * differ by locale.
	 */
	public ILocaleString getTransferOpinion();

	public void setTransferOpinion(ILocaleString transferOpinion);

	public Long getParenttaskid();

	public void setParenttaskid(Long parenttaskid);

	/**
	 * The getter is named getPriority_2 and returns Integer, the same type that setPriority takes.
	 */
	public Integer getPriority_2() ;

	public void setPriority(Integer priority);

	public void setUserName(ILocaleString userName);

	public ILocaleString getUserName();

	public void setUserNameFormatter(ILocaleString userNameFormatter);

	public ILocaleString getUserNameFormatter();

	/**
	 * Boolean wrapper, so the value can be null; unboxing it into a boolean throws
	 * NullPointerException. The same holds for isDisplay and isTaskDisplay.
	 */
	public void setIsPublic(Boolean isPublic);

	public Boolean getIsPublic();

	public Long getDelegateId();

	public void setDelegateId(Long delegateId);

	public Boolean isDisplay();

	public void setDisplay(Boolean display);

	public void setTrustName(ILocaleString trustName);

	public ILocaleString getTrustName();

	public void setTrustNameFormat(ILocaleString trustNameFormat);

	public ILocaleString getTrustNameFormat();

	public void setCurrentSubject(ILocaleString currentSubject);

	public ILocaleString getCurrentSubject();

	public Date getReadTime();

	public void setReadTime(Date readTime) ;

	public void setName(ILocaleString name) ;

	@Override
	public ILocaleString getName();

	public void setExecutionId(Long executionId);

	@Override
	public Long getExecutionId();
	
	public void setTaskDefinitionKey(String taskDefinitionKey);

	@Override
	public String getTaskDefinitionKey();

	public String getMobileFormKey();
	
	public void setMobileFormKey(String mobileFormKey);

	@Override
	public String getCategory();

	public void setCategory(String category);

	public void setEntityNumber(String entityNumber);
	
	public String getEntityNumber();

	public ILocaleString getEntityName();

	public void setEntityName(ILocaleString entityName);

	public void setBusinessKey(String businessKey);

	public String getBusinessKey();

	public String getProcessingMobilePage();

	public void setProcessingMobilePage(String processingMobilePage) ;

	public String getProcessingPage();

	public void setProcessingPage(String processingPage) ;

	/**
	 * The sender id is a String, while userId, ownerId and starterId are Long.
	 */
	public void setSenderId(String senderId);

	public String getSenderId() ;

	public void setSenderName(ILocaleString senderName) ;

	public ILocaleString getSenderName();

	public void setStartName(ILocaleString startName) ;

	public ILocaleString getStartName();

	public void setSenderNameFormat(ILocaleString senderNameFormat) ;

	public ILocaleString getSenderNameFormat() ;

	public void setStartNameFormat(ILocaleString startNameFormat) ;

	public ILocaleString getStartNameFormat();
	

	public void setBillNo(String billNo) ;

	public String getBillNo() ;
	
	public Long getStarterId() ;

	public void setStarterId(Long starterId) ;

	public void setEndType(String endType);

	public String getEndType() ;


	public ILocaleString getParticipantName();

	public void setParticipantName(ILocaleString participantName);

	public Long getGroupNumber();

	public void setGroupNumber(Long groupNumber);

	public void setBillType(String billType);

	public String getBillType();

	public String getBizTraceNo();

	public void setBizTraceNo(String bizTraceNo);

	public String getProcessType();

	public void setProcessType(String processtype);

	public Date getBusinessDate();

	public void setBusinessDate(Date bizDate);

	/**
	 * The business number fields are primitive doubles, so unlike the Date and String business
	 * fields they cannot express an absent value.
	 */
	public double getBusinessNumber();

	public void setBusinessNumber(double bizNumber);

	public String getBusinessFormat();

	public void setBusinessFormat(String bizFormat);

	public String getBusinessStr1();

	public void setBusinessStr1(String bizStr1);

	public String getBusinessStr2();

	public void setBusinessStr2(String bizStr2);

	public Date getBusinessDate2();

	public void setBusinessDate2(Date bizDate2);
	
	public double getBusinessNumber2();

	public void setBusinessNumber2(double bizNumber2);

	public ILocaleString getBusinessMulStr1();

	public void setBusinessMulStr1(ILocaleString bizMulStr1);

	public ILocaleString getBusinessMulStr2();

	public void setBusinessMulStr2(ILocaleString bizMulStr2);
	
	public void setTaskState(String taskState);

	public String getTaskState();

	public void setBizType(String bizType);

	public String getBizType();

	public void setSource(String source);

	public String getSource();

	public Boolean isTaskDisplay();
	
	public void setTaskDisplay(Boolean taskDisplay);

	public void setSourceName(ILocaleString sourceName);

	public ILocaleString getSourceName();

}
