/*
 * Dead-letter event job entity that stores error details and localized descriptive fields in a
 * wrapped dynamic object of type "evt_deadletterjob". Getters and setters read and write the keys
 * held by the constants. getPersistentState adds every one of these fields to the map built by the
 * event base class. The execution, process instance and process definition id getters are
 * annotated again here so they map onto the columns listed by EvtDeadLetterJobEntityManagerImpl.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class EvtDeadLetterJobEntityImpl extends AbstractEvtJobEntityImpl implements EvtDeadLetterJobEntity {

	private static final long serialVersionUID = -4356480911834799609L;

	/**
	 * Holds the exceptionStackMessage key, which both stack accessor pairs below share.
	 */
	public static final String EXCEPTIONSTACKTRACE = "exceptionStackMessage";

	public static final String ERRORCODE = "errorCode";
	public static final String ERRORTYPE = "errorType";
	public static final String SOLUTION = "solution";
	public static final String SUBJECT = "subject";

	public static final String ENTRABILLNAME = "entrabillname";
	public static final String KEYVERSION = "keyversion";  
	public static final String ELEMENTNAME = "elementName";
 

	public EvtDeadLetterJobEntityImpl() {
	}

	/**
	 * Same literal as EvtDeadLetterJobEntityManagerImpl.getEntityName, so the manager and the
	 * entity refer to one type.
	 */
	public final String getDynObjTypeName() {
		return "evt_deadletterjob";
	}

	public EvtDeadLetterJobEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	/**
	 * Unlike the base class, which skips empty event fields, this method puts each dead-letter
	 * field unconditionally, so an unset error code still appears as a key in the map.
	 */
	@Override
	public Object getPersistentState() {
		@SuppressWarnings("unchecked")
		Map<String, Object> persistentState = (Map<String, Object>) super
				.getPersistentState();

		persistentState.put(
				EvtDeadLetterJobEntityImpl.ERRORCODE, getErrorCode());

		persistentState.put(
				EvtDeadLetterJobEntityImpl.ERRORTYPE, getErrorType());

		persistentState.put(
				EvtDeadLetterJobEntityImpl.SOLUTION, getSolution());

		persistentState.put(
				EvtDeadLetterJobEntityImpl.EXCEPTIONSTACKTRACE,
				getExceptionStackMessage());

		// Localized values go into the map as ILocaleString objects, not as plain text.
		persistentState.put(
				EvtDeadLetterJobEntityImpl.SUBJECT, getSubject());
		
		persistentState.put(
				EvtDeadLetterJobEntityImpl.ENTRABILLNAME, getEntrabillname());
		persistentState.put(
				EvtDeadLetterJobEntityImpl.KEYVERSION, getKeyversion());
		persistentState.put(
				EvtDeadLetterJobEntityImpl.ELEMENTNAME, getElementName());

		return persistentState;
	}

	/**
	 * Reports only the id and leaves out the error text and the stack message.
	 */
	@Override
	public String toString() {
		return "DeadLetterJobEntity [id=" + getId() + "]";
	}

	/**
	 * Reads the same property as getExceptionStackMessage; likewise setExceptionStacktrace writes
	 * the same key as setExceptionStackMessage, so each pair sees the other's value.
	 */
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.EXCEPTIONSTACKTRACE)
	public String getExceptionStacktrace() {
		return dynamicObject
				.getString(EvtDeadLetterJobEntityImpl.EXCEPTIONSTACKTRACE);
	}

	public void setExceptionStacktrace(String exception) {
		dynamicObject
				.set(EvtDeadLetterJobEntityImpl.EXCEPTIONSTACKTRACE, exception);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.ERRORCODE)
	public String getErrorCode() {
		return dynamicObject.getString(EvtDeadLetterJobEntityImpl.ERRORCODE);
	}

	@Override
	public void setErrorCode(String errorCode) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.ERRORCODE, errorCode);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.ERRORTYPE)
	public String getErrorType() {
		return dynamicObject.getString(EvtDeadLetterJobEntityImpl.ERRORTYPE);
	}

	@Override
	public void setErrorType(String errorType) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.ERRORTYPE, errorType);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.SOLUTION)
	public String getSolution() {
		return dynamicObject.getString(EvtDeadLetterJobEntityImpl.SOLUTION);
	}

	@Override
	public void setSolution(String solution) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.SOLUTION, solution);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.EXCEPTIONSTACKTRACE)
	public String getExceptionStackMessage() {
		return dynamicObject
				.getString(EvtDeadLetterJobEntityImpl.EXCEPTIONSTACKTRACE);
	}

	@Override
	public void setExceptionStackMessage(String exceptionStackMessage) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.EXCEPTIONSTACKTRACE,
				exceptionStackMessage);
	}

	@Override
	public void setSubject(ILocaleString subject) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.SUBJECT, subject);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.SUBJECT)
	public ILocaleString getSubject() {
		// Read with getLocaleString so the value stays a localized string; entrabillname,
		// keyversion and elementName below are read the same way.
		return dynamicObject.getLocaleString(EvtDeadLetterJobEntityImpl.SUBJECT);
	}

	@Override
	public void setEntrabillname(ILocaleString entrabillname) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.ENTRABILLNAME, entrabillname);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.ENTRABILLNAME)
	public ILocaleString getEntrabillname() {
		return dynamicObject.getLocaleString(EvtDeadLetterJobEntityImpl.ENTRABILLNAME);
	}

	@Override
	public void setKeyversion(ILocaleString keyversion) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.KEYVERSION, keyversion);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.KEYVERSION)
	public ILocaleString getKeyversion() {
		return dynamicObject.getLocaleString(EvtDeadLetterJobEntityImpl.KEYVERSION);
	}

	@Override
	@SimplePropertyAttribute(name = EvtDeadLetterJobEntityImpl.ELEMENTNAME)
	public ILocaleString getElementName() {
		return dynamicObject.getLocaleString(EvtDeadLetterJobEntityImpl.ELEMENTNAME);
	}

	@Override
	public void setElementName(ILocaleString elementName) {
		dynamicObject.set(EvtDeadLetterJobEntityImpl.ELEMENTNAME, elementName);
	}
 
	/**
	 * Annotated here so each id maps to its column; each value goes through normalizeId before it
	 * is returned.
	 */
	@Override
	@SimplePropertyAttribute(name = "executionId")
	public Long getExecutionId() {
		return normalizeId(dynamicObject.getLong("executionId"));
	}

	@Override
	@SimplePropertyAttribute(name = "processInstanceId")
	public Long getProcessInstanceId() {
		return normalizeId(dynamicObject.getLong("processInstanceId"));
	}

	@Override
	@SimplePropertyAttribute(name = "processDefinitionId")
	public Long getProcessDefinitionId() {
		return normalizeId(dynamicObject.getLong("processDefinitionId"));
	}

 
}
