/*
 * Delegation setting entity whose state lives entirely in the DynamicObject inherited from
 * AbstractEntity, with no fields of its own. Each setter writes one keyed value into that object,
 * and each getter reads it back. Getters for reference-type ids turn either a loaded referenced
 * object or a raw id into a plain id. getPersistentState gathers the current values into a
 * key-to-value map, then passes the map to the inherited addToCreateAndModifyDate before returning
 * it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import static kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityConstant.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DelegateSettingEntityImpl extends AbstractEntity implements DelegateSettingEntity {

	private static final long serialVersionUID = -4043659834977549949L;

	public DelegateSettingEntityImpl() {
	}

	/**
	 * Wraps an already loaded dynamic object, so the getters see its stored values straight away.
	 */
	public DelegateSettingEntityImpl(DynamicObject object) {
		super(object);
	}

	@Override
	public String getDynObjTypeName() {
		// This type name ties the entity to the "wf_delegatesetting" dynamic object type, whose
		// property names are the constants used below.
		return "wf_delegatesetting";
	}

	@Override
	public Object getPersistentState() {

		// Keys come from DelegateSettingEntityConstant. Every constant key except SOURCE can
		// appear in this map.
		Map<String, Object> persistentState = new HashMap<String, Object>(20);

		Long assignorId = getAssignorId();
		// A null field is left out of the map rather than stored as null. For example, with no
		// trustee set, the map has no "trusteeid" key at all.
		if (assignorId != null) {
			persistentState.put(ASSIGNORID, assignorId);
		}

		Long trusteeId = getTrusteeId();
		if (trusteeId != null) {
			persistentState.put(TRUSTEEID, trusteeId);
		}

		String scope = getScope();
		if (scope != null) {
			persistentState.put(SCOPE, scope);
		}

		Long procDefId = getProcessDefinitionId();
		if (procDefId != null) {
			persistentState.put(PROCESSDEFINITIONID, procDefId);
		}

		String delegateNodeId = getDelegateNodeId();
		if (delegateNodeId != null) {
			persistentState.put(DELEGATENODEID, delegateNodeId);
		}
		
		ILocaleString delegateNodeName = getDelegateNodeName();
		if (delegateNodeName != null) {
			persistentState.put(DELEGATENODENAME, delegateNodeName);
		}
		
		String entraBillId = getEntraBillId();
		if (entraBillId != null) {
			persistentState.put(ENTRABILLID, entraBillId);
		}

		String delegateRule = getDelegateRule();
		if (delegateRule != null) {
			persistentState.put(DELEGATERULE, delegateRule);
		}

		String delegateExpr = getDelegateExpression();
		if (delegateExpr != null) {
			persistentState.put(DELEGATEEXPRESSION, delegateExpr);
		}

		ILocaleString deleRuleShowText = getDeleRuleShowText();
		if (deleRuleShowText != null) {
			persistentState.put(DELERULESHOWTEXT, deleRuleShowText);
		}

		Date startTime = getStartTime();
		if (startTime != null) {
			persistentState.put(STARTTIME, startTime);
		}

		Date endTime = getEndTime();
		if (endTime != null) {
			persistentState.put(ENDTIME, endTime);
		}

		// Unlike the other fields, these three flags are put in without a null check, so their
		// keys are always present, holding whatever getBoolean returned.
		persistentState.put(SENDMSGTOASSIGNOR, isSendMsgToAssignor());
		persistentState.put(RECEIVETODOTASK, isReceiveTodoTask());
		persistentState.put(ISLATESTVERSION, isLatestVersion());

		String status = getStatus();
		if (status != null) {
			persistentState.put(STATUS, status);
		}

		// delegatetodo is also always written, even when status is absent.
		persistentState.put(DELEGATETODO, isDelegateTodo());

		Long creatorId = getCreatorId();
		if (creatorId != null) {
			persistentState.put(CREATORID, creatorId);
		}

		Long modifierId = getModifierId();
		if (modifierId != null) {
			persistentState.put(MODIFIERID, modifierId);
		}

		// The map is passed to the inherited helper only after every field entry is in place, and
		// the same map is returned.
		addToCreateAndModifyDate(persistentState);
		return persistentState;
	}

	@SimplePropertyAttribute(name = ASSIGNORID)
	@Override
	public Long getAssignorId() {
		Long assignorId = null;
		// The stored value may be a loaded referenced DynamicObject or a raw Long, for example
		// right after setAssignorId(42L). Both give 42. Any other type, or null, gives null. In
		// the object branch the primary key must be a Long, or the cast throws ClassCastException.
		Object assignor = dynamicObject.get(ASSIGNORID);
		if (assignor instanceof DynamicObject) {
            assignorId = (Long) (((DynamicObject) assignor).getPkValue());
        } else if (assignor instanceof Long) {
            assignorId = (Long) assignor;
        }
        return assignorId;
	}

	@Override
	public void setAssignorId(Long assignorId) {
		// Stores the raw Long id, so a later get takes the Long branch until the field is reloaded
		// as a referenced object.
		this.dynamicObject.set(ASSIGNORID, assignorId);
	}

	@SimplePropertyAttribute(name = TRUSTEEID)
	@Override
	public Long getTrusteeId() {
		Long trusteeId = null;
		Object trustee = dynamicObject.get(TRUSTEEID);
		// Uses the same two-branch lookup as getAssignorId: a referenced object's primary key, or
		// a raw Long.
		if (trustee instanceof DynamicObject) {
            trusteeId = (Long) (((DynamicObject) trustee).getPkValue());
        } else if (trustee instanceof Long) {
            trusteeId = (Long) trustee;
        }
        return trusteeId;
	}

	@Override
	public void setTrusteeId(Long trusteeId) {
		this.dynamicObject.set(TRUSTEEID, trusteeId);
	}

	@SimplePropertyAttribute(name = SCOPE)
	@Override
	public String getScope() {
		// Read as a string field. The accepted scope values are not checked here.
		return dynamicObject.getString(SCOPE);
	}

	@Override
	public void setScope(String scope) {
		this.dynamicObject.set(SCOPE, scope);
	}

	@SimplePropertyAttribute(name = PROCESSDEFINITIONID)
	@Override
	public Long getProcessDefinitionId() {
		Long procDefId = null;
		Object procDef=dynamicObject.get(PROCESSDEFINITIONID);
		// A process definition reference is resolved the same way: primary key if loaded as an
		// object, the Long itself if set directly, null otherwise.
		if(procDef instanceof DynamicObject){
			procDefId=(Long)(((DynamicObject) procDef).getPkValue());
		}else if(procDef instanceof Long){
			procDefId=(Long)procDef;
		}
		return procDefId;
	}

	@Override
	public void setProcessDefinitionId(Long procDefId) {
		this.dynamicObject.set(PROCESSDEFINITIONID, procDefId);
	}

	@SimplePropertyAttribute(name = DELEGATENODEID)
	@Override
	public String getDelegateNodeId() {
		return dynamicObject.getString(DELEGATENODEID);
	}

	@Override
	public void setDelegateNodeId(String delegateNodeId) {
		this.dynamicObject.set(DELEGATENODEID, delegateNodeId);
	}

	@SimplePropertyAttribute(name = DELEGATENODENAME)
	@Override
	public ILocaleString getDelegateNodeName() {
		// Returns the multilingual value as stored, without choosing a language.
		return dynamicObject.getLocaleString(DELEGATENODENAME);
	}

	@Override
	public void setDelegateNodeName(ILocaleString delegateNodeName) {
		this.dynamicObject.set(DELEGATENODENAME, delegateNodeName);
	}
	
	@SimplePropertyAttribute(name = ENTRABILLID)
	@Override
	public String getEntraBillId() {
		String entraBillId=null;
		Object entraBill = dynamicObject.get(ENTRABILLID);
		// Unlike the other reference ids, the bill key is a String. A referenced object's primary
		// key is therefore cast to String, and a non-String key would throw ClassCastException.
		if (entraBill instanceof DynamicObject) {
			entraBillId = (String) (((DynamicObject) entraBill).getPkValue());
        } else if (entraBill instanceof String) {
        	entraBillId = (String) entraBill;
        }
        return entraBillId;
	}

	/**
	 * This is the only setter carrying the property annotation, and it repeats the getter's
	 * ENTRABILLID name.
	 */
	@SimplePropertyAttribute(name = ENTRABILLID)
	@Override
	public void setEntraBillId(String entraBillId) {
		this.dynamicObject.set(ENTRABILLID, entraBillId);	
	}

	@SimplePropertyAttribute(name = DELEGATERULE)
	@Override
	public String getDelegateRule() {
		return dynamicObject.getString(DELEGATERULE);
	}

	@Override
	public void setDelegateRule(String delegateRule) {
		this.dynamicObject.set(DELEGATERULE, delegateRule);
	}

	@SimplePropertyAttribute(name = DELEGATEEXPRESSION)
	@Override
	public String getDelegateExpression() {
		return dynamicObject.getString(DELEGATEEXPRESSION);
	}

	@Override
	public void setDelegateExpression(String delegateExpression) {
		this.dynamicObject.set(DELEGATEEXPRESSION, delegateExpression);
	}

	@SimplePropertyAttribute(name = DELERULESHOWTEXT)
	@Override
	public ILocaleString getDeleRuleShowText() {
		return dynamicObject.getLocaleString(DELERULESHOWTEXT);
	}

	@Override
	public void setDeleRuleShowText(ILocaleString deleRuleShowText) {
		this.dynamicObject.set(DELERULESHOWTEXT, deleRuleShowText);
	}

	@SimplePropertyAttribute(name = STARTTIME)
	@Override
	public Date getStartTime() {
		// Start and end times are stored independently. No ordering between them is enforced here.
		return dynamicObject.getDate(STARTTIME);
	}

	@Override
	public void setStartTime(Date time) {
		this.dynamicObject.set(STARTTIME, time);
	}

	@SimplePropertyAttribute(name = ENDTIME)
	@Override
	public Date getEndTime() {
		return dynamicObject.getDate(ENDTIME);
	}

	@Override
	public void setEndTime(Date time) {
		this.dynamicObject.set(ENDTIME, time);
	}

	@SimplePropertyAttribute(name = SENDMSGTOASSIGNOR)
	@Override
	public Boolean isSendMsgToAssignor() {
		// The flag is read through getBoolean, the same as the other flags below.
		return dynamicObject.getBoolean(SENDMSGTOASSIGNOR);
	}

	@Override
	public void setSendMsgToAssignor(Boolean sendMsgToAssignor) {
		this.dynamicObject.set(SENDMSGTOASSIGNOR, sendMsgToAssignor);
	}

	@SimplePropertyAttribute(name = RECEIVETODOTASK)
	@Override
	public Boolean isReceiveTodoTask() {
		return dynamicObject.getBoolean(RECEIVETODOTASK);
	}

	@Override
	public void setReceiveTodoTask(Boolean receiveTodoTask) {
		this.dynamicObject.set(RECEIVETODOTASK, receiveTodoTask);
	}

	@SimplePropertyAttribute(name = STATUS)
	@Override
	public String getStatus() {
		return dynamicObject.getString(STATUS);
	}

	@Override
	public void setStatus(String status) {
		this.dynamicObject.set(STATUS, status);
	}

	@SimplePropertyAttribute(name = DELEGATETODO)
	@Override
	public Boolean isDelegateTodo() {
		return dynamicObject.getBoolean(DELEGATETODO);
	}

	@Override
	public void setDelegateTodo(Boolean delegateTodo) {
		this.dynamicObject.set(DELEGATETODO, delegateTodo);
	}

	@SimplePropertyAttribute(name = CREATORID)
	@Override
	public Long getCreatorId() {
		Long creatorId = null;
		Object creator = dynamicObject.get(CREATORID);
		// Creator id is resolved like the assignor: a loaded reference gives its Long primary key,
		// and a raw Long is returned as is.
		if (creator instanceof DynamicObject) {
			creatorId = (Long) (((DynamicObject) creator).getPkValue());
		} else if (creator instanceof Long) {
			creatorId = (Long) creator;
		}
        return creatorId;
	}

	@Override
	public void setCreatorId(Long creatorId) {
		this.dynamicObject.set(CREATORID, creatorId);	
	}

	@SimplePropertyAttribute(name = MODIFIERID)
	@Override
	public Long getModifierId() {
		Long modifierId = null;
		Object modifier = dynamicObject.get(MODIFIERID);
		// Modifier id follows the same object-or-Long lookup, giving null for anything else.
		if (modifier instanceof DynamicObject) {
			modifierId = (Long) (((DynamicObject) modifier).getPkValue());
		} else if (modifier instanceof Long) {
			modifierId = (Long) modifier;
		}
		return modifierId;
	}

	@Override
	public void setModifierId(Long modifierId) {
		this.dynamicObject.set(MODIFIERID, modifierId);		
	}

	@SimplePropertyAttribute(name = ISLATESTVERSION)
	@Override
	public Boolean isLatestVersion() {
		// This value is written to the persistent map unconditionally along with the two message
		// and to-do flags.
		return dynamicObject.getBoolean(ISLATESTVERSION);
	}

	@Override
	public void setLatestVersion(Boolean isLatestVersion) {
		this.dynamicObject.set(ISLATESTVERSION, isLatestVersion);
	}

	/**
	 * This is the only getter without a SimplePropertyAttribute, and its value is not included by
	 * getPersistentState.
	 */
	@Override
	public String getSource() {
		return dynamicObject.getString(SOURCE);
	}

	@Override
	public void setSource(String source) {
		this.dynamicObject.set(SOURCE, source);
	}
}
