/*
 * Base implementation for event-center jobs. It keeps the three extra event fields in the wrapped
 * dynamic object, under the keys held by the constants below. Each setter writes straight into the
 * dynamic object and each getter reads from it, so the values live only there. getPersistentState
 * extends the parent's map with these fields, and subclasses can add their own fields on top by
 * calling super first.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntityImpl;

/**
 * 事件中心实现
 */

public class AbstractEvtJobEntityImpl extends AbstractJobEntityImpl implements AbstractEvtJobEntity {

	public static final String SRCTRACEID = "srcTraceId";
	public static final String BIZKEY = "bizKey";
	public static final String ROOTEVENTINSTID = "rootEventInstId";



	public AbstractEvtJobEntityImpl(){
		
	}
	public AbstractEvtJobEntityImpl(DynamicObject dynamicObject){
		super(dynamicObject);
	}

	/**
	 * Builds on the parent map and adds each event field only when WfUtils.isNotEmpty accepts it;
	 * for example, a job with bizKey set and no trace id adds a bizKey entry and no srcTraceId
	 * entry.
	 */
	@Override
	public Object getPersistentState() {
		@SuppressWarnings("unchecked")
		Map<String,Object> persistentState = (Map<String,Object> ) super.getPersistentState();

		if (WfUtils.isNotEmpty(getSrcTraceId())) {
			persistentState.put(AbstractEvtJobEntityImpl.SRCTRACEID, getSrcTraceId());
		}

		
		if (WfUtils.isNotEmpty(getBizKey())) {
			persistentState.put(AbstractEvtJobEntityImpl.BIZKEY, getBizKey());
		}
		
		if (WfUtils.isNotEmpty(getRootEventInstId())) {
			persistentState.put(AbstractEvtJobEntityImpl.ROOTEVENTINSTID, getRootEventInstId());
		}

		return persistentState;
	}

	@Override
	public void setSrcTraceId(String srcTraceId) {
		dynamicObject.set(AbstractEvtJobEntityImpl.SRCTRACEID, srcTraceId);
	}

	@Override
	@SimplePropertyAttribute(name=AbstractEvtJobEntityImpl.SRCTRACEID)
	public String getSrcTraceId() {
		return dynamicObject.getString(AbstractEvtJobEntityImpl.SRCTRACEID);
	}

	@Override
	public void setBizKey(String evtSoureKey) {
		dynamicObject.set(AbstractEvtJobEntityImpl.BIZKEY, evtSoureKey);
	}

	@Override
	@SimplePropertyAttribute(name=AbstractEvtJobEntityImpl.BIZKEY)
	public String getBizKey() {
		return dynamicObject.getString(AbstractEvtJobEntityImpl.BIZKEY);
	}

	@Override
	public void setRootEventInstId(Long firstEventInstId) {
		dynamicObject.set(AbstractEvtJobEntityImpl.ROOTEVENTINSTID, firstEventInstId);
	}

	@Override
	@SimplePropertyAttribute(name=AbstractEvtJobEntityImpl.ROOTEVENTINSTID)
	public Long getRootEventInstId() {
		// Returns the boxed Long as getLong reads it, without the normalizeId step that the
		// subclasses apply to their id getters.
		return dynamicObject.getLong(AbstractEvtJobEntityImpl.ROOTEVENTINSTID);
	}

	/**
	 * The biz trace number is not kept here: the getter returns an empty string and the setter
	 * ignores its argument.
	 */
	@Override
	@SimplePropertyAttribute(name="biztraceno")
	public String getBizTraceNo() {
		return "";
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		
	}




}
