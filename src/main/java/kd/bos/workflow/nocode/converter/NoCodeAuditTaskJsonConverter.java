/*
 * Converts approval task nodes, adding decision options, entity and bill settings, a transfer flag
 * and notification messages to the manual-task conversion. Going forward, the decision array from
 * the no-code JSON is edited in place and placed into properties, and each decision may append an
 * out message to one array shared in properties. Task-arrival messages go into a separate
 * in-message array. The reverse direction undoes the terminate rewrite on each decision and
 * rebuilds notification settings by finding messages by their send event.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicPartialConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;

/**
 * 审批类节点JSON 转换适配器
 * 
 */
public class NoCodeAuditTaskJsonConverter extends AbstractNoCodeArtificialTaskJsonConverter {

	private static final String KEY_DECISIONOPTIONS = "decisionOptions";
	private static final String KEY_DECISION_ID = "id";
	private static final String KEY_DECISION_NAME = "name";
	private static final String KEY_DECISION_NUMBER = "number";
	private static final String KEY_DECISION_AUDITTYPE = "auditType";
	private static final String KEY_DECISION_DEFAULTDECISION = "defaultDecision";
	private static final String KEY_ENTITYID = "entityId";
	private static final String KEY_ENTITYNAME = "entityName";
	private static final String KEY_ENTITYNUMBER = "entityNumber";
	private static final String KEY_ENDTYPE = "endType";
	private static final String KEY_BILLSETTING = "billSetting";
	private static final String KEY_BILLSETTING_FORMKEY = "formKey";

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
		JSONObject properties = workflowJson.getJSONObject("properties");
		// decision options - 审批决策
		convertDecisionOptions(noCodeJson, properties);
		// endtype - 结束方式
		properties.put(KEY_ENTITYID, context.getEntityId());
		properties.put(KEY_ENTITYNAME, context.getEntityName());
		properties.put(KEY_ENTITYNUMBER, context.getEntityNumber());
		properties.put(KEY_ENDTYPE, "pc");
		JSONObject billSetting = new JSONObject();
		billSetting.put(KEY_BILLSETTING_FORMKEY, context.getEntityNumber());
		properties.put(KEY_BILLSETTING, billSetting);
		// allowtransfer - 允许转交
		Boolean allowTransfer = noCodeJson.getBoolean(NoCodeConverterConstants.PROPERTY_ALLOWTRANSFER);
		properties.put(NoCodeConverterConstants.PROPERTY_ALLOWTRANSFER, Boolean.TRUE.equals(allowTransfer));
		// in messages - 消息通知
		convertInMessages(noCodeJson, properties);
		String approveMsgRequired = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_NOTIFYMSGMUSTINPUT);
		setNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_NOTIFYMSGMUSTINPUT, approveMsgRequired);
		return workflowJson;
	}

	/**
	 * 审批决策转工作流模型JSON
	 * 
	 * @param noCodeJson
	 * @param properties
	 */
	private void convertDecisionOptions(JSONObject noCodeJson, JSONObject properties) {
		// With no decision array the node gets two defaults, agree and reject-terminate. Otherwise
		// the given items are reused, so the no-code input itself is modified and shares its array
		// with properties.
		JSONArray decisionOptions = null;
		JSONArray decisionItems = noCodeJson.getJSONArray(KEY_DECISIONOPTIONS);
		if (decisionItems == null) {
			decisionOptions = createDecisionOptionsJson();
		} else {
			for (Object item : decisionItems) {
				JSONObject decisionItem = (JSONObject) item;
				String id = decisionItem.getString(KEY_DECISION_ID);
				// A generated id is written back into the item, so it also appears in the no-code
				// input.
				if (WfUtils.isEmpty(id)) {
					id = BpmnDiffUtil.getListElementId(KEY_DECISIONOPTIONS);
					decisionItem.put(KEY_DECISION_ID, id);
				}
				// Each call extends the out-message array already in properties. With a null or
				// empty decision array this never runs and no out-message key is written.
				convertOutMessages(noCodeJson, properties, decisionItem);
				// The null check comes first because getBoolean returns a Boolean that would throw
				// on unboxing if the key were absent.
				if (decisionItem.get("terminateFlow") != null
						&& decisionItem.getBoolean("terminateFlow")) {
					String originAuditType = decisionItem.getString(KEY_DECISION_AUDITTYPE);
					// Example: {auditType:"approve", terminateFlow:true} becomes
					// {auditType:"terminate", originAuditType:"approve"}; convertToNoCodeJson
					// reverses this.
					decisionItem.put("originAuditType", originAuditType);

					decisionItem.put(KEY_DECISION_AUDITTYPE, "terminate");
				}
			}
			decisionOptions = decisionItems;
		}
		properties.put(KEY_DECISIONOPTIONS, decisionOptions);
	}

	/**
	 * 任务到达消息转工作流模型Json
	 * 
	 * @param noCodeJson
	 * @param properties
	 */
	private void convertInMessages(JSONObject noCodeJson, JSONObject properties) {
		// in messages - 消息通知
		JSONArray inMsgs = new JSONArray();
		String content = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_NOTIFYAPPROVERMSG);
		// Only a non-empty approver message creates an entry, sent on taskReceived to the current
		// participant; the in-message array is put even when it stays empty.
		if (WfUtils.isNotEmpty(content)) {
			JSONObject inMsg = super.createInMsgJson(noCodeJson, NoCodeConverterConstants.PROPERTY_NOTIFYAPPROVERMSG, "taskReceived");
			JSONArray receivers = new JSONArray();
			receivers.add(createPersonRelationSelfParticipantJson("PROC_currentParticipant", DynamicPartialConstant.INMSGRECEIVER));
			inMsg.put(KEY_MSG_RECEIVER, receivers);
			inMsgs.add(inMsg);
		}
		properties.put(KEY_INMSG, inMsgs);
	}

	private void convertOutMessages(JSONObject noCodeJson, JSONObject properties, JSONObject decisionItem) {
		JSONArray outMsgs = properties.getJSONArray(KEY_OUTMSG);
		// A null or empty existing array is replaced by a new one, so the first decision starts
		// the list and later ones append to it.
		if (outMsgs == null || outMsgs.isEmpty()) {
			outMsgs = new JSONArray();
		}
		if (decisionItem.get("sendMessage") != null
				&& decisionItem.getBoolean("sendMessage")) {
			String content = decisionItem.getString("message");
			if (WfUtils.isNotEmpty(content)) {
				String auditType = decisionItem.getString(KEY_DECISION_AUDITTYPE);
				// The decision's number becomes the send event, and convertToNoCodeJson looks up
				// the consent and terminate messages by those numbers; the decision item supplies
				// the content under the key message.
				outMsgs.add(createNotifyProcInitiatorMsgJson(decisionItem, "message",
						decisionItem.getString(KEY_DECISION_NUMBER)));
			}
		}

		properties.put(KEY_OUTMSG, outMsgs);
	}

	/**
	 * 通知流程申请人消息JSON
	 * 
	 * @param noCodeJson
	 * @param contentProperty
	 * @param sendEvent
	 * @return
	 */
	private JSONObject createNotifyProcInitiatorMsgJson(JSONObject noCodeJson, String contentProperty,
			String sendEvent) {
		JSONObject outMsg = super.createOutMsgJson(noCodeJson, contentProperty, sendEvent);
		JSONArray receivers = new JSONArray();
		// Receivers are the process initiator, whereas in messages target the current participant.
		receivers.add(createPersonRelationSelfParticipantJson("PROC_initiator", DynamicPartialConstant.OUTMSGRECEIVER));
		outMsg.put(KEY_MSG_RECEIVER, receivers);
		return outMsg;
	}

	private JSONArray createDecisionOptionsJson() {
		JSONArray decisionOptions = new JSONArray();
		String name = WFMultiLangConstants.getAgreeName().toString();
		// Only the agree decision is the default; createDecisionJson leaves defaultDecision out
		// entirely for the other one.
		decisionOptions.add(createDecisionJson(name, WfConstanst.DECISION_NUMBER_CONSENT, "approve", true));

		name = WFMultiLangConstants.getRejectTerminalName().toString();
		decisionOptions.add(createDecisionJson(name, WfConstanst.DECISION_NUMBER_TERMINATE, "terminate", false));
		return decisionOptions;
	}

	private JSONObject createDecisionJson(String name, String number, String type, boolean isDefault) {
		JSONObject decision = new JSONObject();
		decision.put(KEY_DECISION_ID, BpmnDiffUtil.getListElementId(KEY_DECISIONOPTIONS));
		decision.put(KEY_DECISION_NAME, name);
		decision.put(KEY_DECISION_NUMBER, number);
		decision.put(KEY_DECISION_AUDITTYPE, type);
		if (isDefault) {
			decision.put(KEY_DECISION_DEFAULTDECISION, true);
		}
		return decision;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
		JSONObject properties = workflowJson.getJSONObject("properties");
		// allowTransfer
		Boolean allowTransfer = properties.getBoolean(NoCodeConverterConstants.PROPERTY_ALLOWTRANSFER);
		// Always written, with a missing flag read back as false.
		noCodeJson.put(NoCodeConverterConstants.PROPERTY_ALLOWTRANSFER, Boolean.TRUE.equals(allowTransfer));

		JSONArray decisionOptions = properties.getJSONArray(KEY_DECISIONOPTIONS);
		// An absent or empty array leaves decisionOptions out of the no-code JSON. Otherwise the
		// workflow items are edited in place and the same array is handed over.
		if (decisionOptions != null && !decisionOptions.isEmpty()) {
			for (Object decisionOption : decisionOptions) {
				JSONObject decisionItem = (JSONObject) decisionOption;
				if (decisionItem.get("terminateFlow") != null
						&& decisionItem.getBoolean("terminateFlow")) {
					// Restores the audit type saved by the forward step and drops the helper key;
					// if originAuditType is absent, the audit type becomes null.
					decisionItem.put(KEY_DECISION_AUDITTYPE, decisionItem.getString("originAuditType"));
					decisionItem.remove("originAuditType");
				}
			}
			noCodeJson.put(KEY_DECISIONOPTIONS, decisionOptions);
		}
		// in messages - 消息通知
		JSONObject notifyApproverMsg = getOriginalMsgInfo(properties.getJSONArray(KEY_INMSG),
				"taskReceived", NoCodeConverterConstants.PROPERTY_NOTIFYAPPROVERMSG);
		// Each lookup is written only when a message with the matching send event exists, so
		// absent notifications leave their keys unset.
		if (notifyApproverMsg != null) {
			noCodeJson.put(NoCodeConverterConstants.PROPERTY_NOTIFYAPPROVERMSG, notifyApproverMsg);
		}
		// out messages - 消息通知
		JSONObject notifyInitiatorPassMsg = getOriginalMsgInfo(properties.getJSONArray(KEY_OUTMSG),
				WfConstanst.DECISION_NUMBER_CONSENT, NoCodeConverterConstants.PROPERTY_NOTIFYINITIATORPASSMSG);
		if (notifyInitiatorPassMsg != null) {
			noCodeJson.put(NoCodeConverterConstants.PROPERTY_NOTIFYINITIATORPASSMSG, notifyInitiatorPassMsg);
		}
		JSONObject notifyInitiatorRejectMsg = getOriginalMsgInfo(properties.getJSONArray(KEY_OUTMSG),
				WfConstanst.DECISION_NUMBER_TERMINATE, NoCodeConverterConstants.PROPERTY_NOTIFYINITIATORREJECTMSG);
		if (notifyInitiatorRejectMsg != null) {
			noCodeJson.put(NoCodeConverterConstants.PROPERTY_NOTIFYINITIATORREJECTMSG, notifyInitiatorRejectMsg);
		}
		// Unlike the message settings above, this value is written even when null.
		String approveMsgRequired = (String) getNoCodePropertyValue(properties, NoCodeConverterConstants.PROPERTY_NOTIFYMSGMUSTINPUT);
		noCodeJson.put(NoCodeConverterConstants.PROPERTY_NOTIFYMSGMUSTINPUT, approveMsgRequired);
		return noCodeJson;
	}

	/**
	 * Returns the first message whose send event matches, as an object holding its notify flag and
	 * the content stored under getOriginalContentKey(contentProperty). A null or empty array, or
	 * no match, yields null.
	 */
	private JSONObject getOriginalMsgInfo(JSONArray msgs, String sendEvt, String contentProperty) {
		if (msgs != null && !msgs.isEmpty()) {
			for (Object item : msgs) {
				JSONObject msg = (JSONObject) item;
				if (sendEvt.equals(msg.getString(KEY_MSG_SENDEVT))) {
					JSONObject ret = new JSONObject();
					ret.put(NoCodeConverterConstants.PROPERTY_NOTIFYMSG_CHECK, msg.getBoolean(KEY_MSG_NOTIFY));
					ret.put(NoCodeConverterConstants.PROPERTY_NOTIFYMSG_CONTENT,
							msg.getString(this.getOriginalContentKey(contentProperty)));
					return ret;
				}
			}
		}
		return null;
	}

	@Override
	protected String getStencilType(String type) {
		// Every approval node uses the AuditTask stencil regardless of the no-code type.
		return "AuditTask";
	}

	@Override
	protected Long getTemplateId() {
		return NoCodeConverterConstants.TEMPLATEID_NOCODEAUDITTASK;
	}
}
