/*
 * Stores a condition parse log record in the inherited dynamicObject: each setter writes one field
 * under a ConditionParseLogConstant key and each getter reads it back, so the class keeps no
 * fields of its own. getPersistentState copies all twenty keys of ConditionParseLogConstant into a
 * map, taking the id from getId and the op date from getCreateDate. Three setters shorten their
 * input before writing: the log message to 400 characters, and the key and the expression to 499;
 * every other value is stored as given.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.log.constants.ConditionParseLogConstant;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * The op date is reached through getCreateDate and setCreateDate over the opdate key; getOpDate
 * and setOpDate are not overridden, so they keep the LogItemEntity defaults that return null and
 * ignore the value.
 */
public class ConditionParseLogEntityImpl extends AbstractEntity implements LogItemEntity, ConditionParseLogEntity {

    @Override
    public Object getPersistentState() {
        // Each entry is read through its getter at call time, so the map reflects the dynamic
        // object's current values, including any truncation the setters applied.
        Map<String, Object> persistentState = new HashMap<>( 18 );
        persistentState.put( ConditionParseLogConstant.ID, getId() );
        persistentState.put( ConditionParseLogConstant.USER_NAME, getUserName() );
        persistentState.put( ConditionParseLogConstant.EXECUTION_ID, getExecutionId() );
        persistentState.put( ConditionParseLogConstant.ACTIVITY_ID, getActivityId() );
        persistentState.put( ConditionParseLogConstant.ACTIVITY_INST_ID, getActivityInstId() );
        persistentState.put( ConditionParseLogConstant.PROCESS_DEFINITION_ID, getProcessDefinitionId() );
        persistentState.put( ConditionParseLogConstant.PROCESS_INSTANCE_ID, getProcessInstanceId() );
        persistentState.put( ConditionParseLogConstant.OP_NAME, getOpName() );
        persistentState.put( ConditionParseLogConstant.OP_DESC, getOpDesc() );
        // The opdate entry comes from getCreateDate, which reads the same opdate field.
        persistentState.put( ConditionParseLogConstant.OP_DATE, getCreateDate() );
        persistentState.put( ConditionParseLogConstant.PROCESS_NAME, getProcessName() );
        
        persistentState.put( ConditionParseLogConstant.BILL_NO, getBillNo() );
      
        persistentState.put( ConditionParseLogConstant.KEYWORD, getKey() );
        persistentState.put( ConditionParseLogConstant.LOG_MSG, getLogMsg() );
        persistentState.put( ConditionParseLogConstant.LOG_MSG_TAG, getLogMsgDetail() );
        persistentState.put( ConditionParseLogConstant.EXPRESSION, getExpression() );
        persistentState.put( ConditionParseLogConstant.BUSINESS_KEY, getBusinessKey() );
        persistentState.put( ConditionParseLogConstant.ITEM_NAME, getItemName());
        persistentState.put( ConditionParseLogConstant.ENTITY_NUMBER, getEntityNumber());
        persistentState.put( ConditionParseLogConstant.SUPER_PROCESS_NAME, getSuperProcessName());
        return persistentState;
    }

	@SimplePropertyAttribute(name = ConditionParseLogConstant.ACTIVITY_ID)
    @Override
    public String getActivityId() {
         
        return dynamicObject.getString( ConditionParseLogConstant.ACTIVITY_ID );
    }
    @Override
    public void setActivityId(String activityId) {
       dynamicObject.set( ConditionParseLogConstant.ACTIVITY_ID , activityId);
    }

    @SimplePropertyAttribute(name = ConditionParseLogConstant.EXECUTION_ID)
    @Override
    public Long getExecutionId() {
        // The stored long is passed through normalizeId before it is returned;
        // getProcessInstanceId and getProcessDefinitionId return the raw getLong value instead.
        return normalizeId( dynamicObject.getLong( ConditionParseLogConstant.EXECUTION_ID ) );
    }
    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set( ConditionParseLogConstant.EXECUTION_ID , executionId);
    }

    @SimplePropertyAttribute(name = ConditionParseLogConstant.ACTIVITY_INST_ID)
    @Override
    public Long getActivityInstId() {
        // Same normalizeId step as getExecutionId.
        return normalizeId( dynamicObject.getLong(ConditionParseLogConstant.ACTIVITY_INST_ID) );
    }
    @Override
    public void setActivityInstId(Long activityInstId) {
        dynamicObject.set( ConditionParseLogConstant.ACTIVITY_INST_ID , activityInstId);
    }

    /**
     * The creation date lives under the opdate key, the same field that getPersistentState reports
     * as OP_DATE.
     */
    @SimplePropertyAttribute( name = ConditionParseLogConstant.OP_DATE )
    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate( ConditionParseLogConstant.OP_DATE );
    }

    @Override
    public void setCreateDate( Date date ) {
        dynamicObject.set( ConditionParseLogConstant.OP_DATE, date );
    }
    
    @SimplePropertyAttribute( name = ConditionParseLogConstant.PROCESS_NAME )
    @Override
    public String getProcessName() {
        return dynamicObject.getString( ConditionParseLogConstant.PROCESS_NAME );
    }
    
    @Override
    public void setProcessName(String processName) {
        dynamicObject.set( ConditionParseLogConstant.PROCESS_NAME, processName);
    }

    @SimplePropertyAttribute( name = ConditionParseLogConstant.PROCESS_INSTANCE_ID )
    @Override
    public Long getProcessInstanceId() {
        return dynamicObject.getLong( ConditionParseLogConstant.PROCESS_INSTANCE_ID );
    }
    
    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set( ConditionParseLogConstant.PROCESS_INSTANCE_ID, processInstanceId);
    }
    /**
     * Read and written under the superprocessname key; unlike most getters here, it carries no
     * SimplePropertyAttribute.
     */
    @Override
    public String getSuperProcessName() {
        return dynamicObject.getString( ConditionParseLogConstant.SUPER_PROCESS_NAME );
    }
    @Override
    public void setSuperProcessName(String superProcessName) {
        dynamicObject.set( ConditionParseLogConstant.SUPER_PROCESS_NAME, superProcessName);
    }
    @SimplePropertyAttribute( name = ConditionParseLogConstant.PROCESS_DEFINITION_ID )
    @Override
    public Long getProcessDefinitionId() {
        return dynamicObject.getLong( ConditionParseLogConstant.PROCESS_DEFINITION_ID );
    }

    @SimplePropertyAttribute( name = ConditionParseLogConstant.LOG_MSG )
    @Override
    public String getLogMsg() {
        return dynamicObject.getString(ConditionParseLogConstant.LOG_MSG);
    }

    @Override
    public String getDynObjTypeName() {
        // Type name of the dynamic object that backs this record.
        return "wf_conditionparselog";
    }
    
    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set( ConditionParseLogConstant.PROCESS_DEFINITION_ID, processDefinitionId);
    }
    
    @Override
    public String toString() {
        // Prints only the dynamic object, since every value of the record is held there.
        return "ConditionParseLogEntityImpl{" +
            "dynamicObject=" + dynamicObject +
            '}';
    }

	@Override
	public void setLogMsg(String logMsg) {
	    // The message must not be null because its length is read directly. Longer messages keep
	    // their first 400 characters: for example, a 450-character message is stored as characters
	    // 0 through 399.
	    if(logMsg.length()>400){
	        logMsg=logMsg.substring(0,400);
	    }
		 dynamicObject.set(ConditionParseLogConstant.LOG_MSG, logMsg);
		
	}

	@Override
	@SimplePropertyAttribute( name = ConditionParseLogConstant.LOG_MSG_TAG )
	public String getLogMsgDetail() {
		// Returns the text exactly as setLogMsgDetail stored it, with no length cap.
		return dynamicObject.getString(ConditionParseLogConstant.LOG_MSG_TAG);
	}

	@Override
	public void setLogMsgDetail(String logMsg) {
		 // Stored without a length cap, unlike setLogMsg.
		 dynamicObject.set(ConditionParseLogConstant.LOG_MSG_TAG, logMsg);
	}

	@Override
	@SimplePropertyAttribute( name = ConditionParseLogConstant.KEYWORD )
	public String getKey() {
		return dynamicObject.getString(ConditionParseLogConstant.KEYWORD);
	}

	@Override
	public void setKey(String key) {
		// A null key passes through unchanged; a 600-character key is stored as its first 499
		// characters, and a key of 499 or fewer characters is stored whole.
		if(key != null && key.length() > 499){
			key = key.substring(0, 499);
		}
		dynamicObject.set(ConditionParseLogConstant.KEYWORD, key);
	}

	@Override
	@SimplePropertyAttribute(name = ConditionParseLogConstant.EXPRESSION )
	public String getExpression() {
		return dynamicObject.getString(ConditionParseLogConstant.EXPRESSION );
	}

	@Override
	public void setExpression(String expression) {
		// Same rule as setKey: a null expression passes through, and a 600-character expression is
		// cut to its first 499 characters.
		if(expression != null && expression.length() > 499){
			expression = expression.substring(0, 499);
		}
		dynamicObject.set(ConditionParseLogConstant.EXPRESSION , expression);
	}
	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set(ConditionParseLogConstant.BUSINESS_KEY , businessKey);
	}
	
	@Override
	@SimplePropertyAttribute(name = ConditionParseLogConstant.BUSINESS_KEY )
	public String getBusinessKey() {
		return dynamicObject.getString(ConditionParseLogConstant.BUSINESS_KEY);
	}
    @Override
    public void setUserName(String userName) {
        dynamicObject.set( ConditionParseLogConstant.USER_NAME, userName );
    }

    @SimplePropertyAttribute( name = ConditionParseLogConstant.USER_NAME )
    @Override
    public String getUserName() {
        return dynamicObject.getString( ConditionParseLogConstant.USER_NAME );
    }

    @Override
    public void setOpName(String opName) {
        dynamicObject.set( ConditionParseLogConstant.OP_NAME, opName );

    }

    @SimplePropertyAttribute( name = ConditionParseLogConstant.OP_NAME )
    @Override
    public String getOpName() {
        return dynamicObject.getString( ConditionParseLogConstant.OP_NAME );
    }

    @Override
    public void setOpDesc(String desc) {
        dynamicObject.set( ConditionParseLogConstant.OP_DESC, desc );
    }

    @SimplePropertyAttribute( name = ConditionParseLogConstant.OP_DESC )
    @Override
    public String getOpDesc() {
        return dynamicObject.getString( ConditionParseLogConstant.OP_DESC );
    }
    
    @SimplePropertyAttribute( name = ConditionParseLogConstant.ITEM_NAME )
    @Override
    public String getItemName() {
        return dynamicObject.getString( ConditionParseLogConstant.ITEM_NAME );
    }
    @Override
    public void setItemName(String itemName) {
        dynamicObject.set( ConditionParseLogConstant.ITEM_NAME, itemName );
    }
    
    @SimplePropertyAttribute( name = ConditionParseLogConstant.BILL_NO )
    @Override
    public String getBillNo() {
        return dynamicObject.getString( ConditionParseLogConstant.BILL_NO );
    }
    
    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set( ConditionParseLogConstant.BILL_NO, billNo );
    }
    
    @SimplePropertyAttribute( name = ConditionParseLogConstant.ENTITY_NUMBER )
    @Override
    public String getEntityNumber() {
        return dynamicObject.getString( ConditionParseLogConstant.ENTITY_NUMBER );
    }
    
    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set( ConditionParseLogConstant.ENTITY_NUMBER, entityNumber );
    }
}
