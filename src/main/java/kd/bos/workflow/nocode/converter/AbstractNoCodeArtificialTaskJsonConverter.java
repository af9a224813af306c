/*
 * Adds the settings shared by manual-handling task nodes on top of the node converter. Going to
 * the workflow form, it puts false under the allow-send-to-do property, fixes the processing page,
 * and turns the participant value and the task subject into workflow property structures; the
 * reverse direction reads those structures back. Each direction first calls the superclass
 * conversion and then edits the properties object it returned, so the superclass result must
 * contain a properties object. Subclasses can change the no-code participant key through
 * getNoCodeParticipantProperty, while the workflow side always uses the fixed participant keys.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 无代码-人工办理类节点转换适配器基类
 * 
 */
public abstract class AbstractNoCodeArtificialTaskJsonConverter extends NoCodeNodeJsonConverter {

	protected static final String KEY_PROCESSINGPAGE = "processingPage";
	protected static final String KEY_SUBJECT = "subject";
	// 任务主题相关属性
	protected static final String KEY_SUBJECT_ID = "id";
	protected static final String KEY_SUBJECT_TYPE = "type";
	protected static final String KEY_SUBJECT_TIMING = "timing";
	protected static final String KEY_SUBJECT_CUSTOMSUBJECT = "customSubject";
	// 参与人（加工方式）相关属性
	private static final String KEY_PARTICIPANT_GROUP = "participant";
	private static final String KEY_PARTICIPANT_PROPERTY = "participant";

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
		JSONObject properties = workflowJson.getJSONObject("properties");
		properties.put(NoCodeConverterConstants.PROPERTY_ALLOWSENDTODO, false);
		properties.put(KEY_PROCESSINGPAGE, "bos_nocode_approvalpage");
		convertParticipantsToWorkflowJson(noCodeJson, properties);
		convertSubjectsToWorkflowJson(noCodeJson, properties);
		return workflowJson;
	}

	/**
	 * 加工方式-->参与人转换
	 * 
	 * @param noCodeJson
	 * @param properties
	 */
	private void convertParticipantsToWorkflowJson(JSONObject noCodeJson, JSONObject properties) {
		// Returns before touching properties when the node has no participant value, so no empty
		// participant group is ever written.
		Object noCodeParticipant = noCodeJson.get(getNoCodeParticipantProperty());
		if (noCodeParticipant == null)
			return;
		JSONObject participantGroup = new JSONObject();
		// The raw no-code value is stored through setNoCodePropertyValue in addition to the list
		// that createParticipantJson builds from it.
		setNoCodePropertyValue(properties, KEY_PARTICIPANT_PROPERTY, noCodeParticipant);
		JSONArray participants = createParticipantJson(noCodeParticipant, KEY_PARTICIPANT_PROPERTY);
		participantGroup.put(KEY_PARTICIPANT_PROPERTY, participants);
		properties.put(KEY_PARTICIPANT_GROUP, participantGroup);
	}

	protected String getNoCodeParticipantProperty() {
		return KEY_PARTICIPANT_PROPERTY;
	}

	/**
	 * 任务主题转换
	 * 
	 * @param noCodeJson
	 * @param properties
	 */
	protected void convertSubjectsToWorkflowJson(JSONObject noCodeJson, JSONObject properties) {
		String subject = noCodeJson.getString(NoCodeConverterConstants.PROPERTY_TASKSUBJECT);
		if (WfUtils.isNotEmpty(subject)) {
			String content = getContentExpression(subject);
			JSONArray subjects = new JSONArray();
			// Both timings use the same expression, so a subject "S" yields two entries that
			// differ only in timing and in the id each gets from its own getListElementId call.
			subjects.add(createSubjectJson("normal", content));
			subjects.add(createSubjectJson("reject", content));

			properties.put(KEY_SUBJECT, subjects);
			// The original subject text is also stored, and convertSubjectsToNoCodeJson reads it
			// back first; an empty or null subject writes neither the list nor the stored text.
			setNoCodePropertyValue(properties, KEY_SUBJECT, subject);
		}
	}

	private JSONObject createSubjectJson(String timing, String subject) {
		JSONObject taskSubject = new JSONObject();
		taskSubject.put(KEY_SUBJECT_ID, BpmnDiffUtil.getListElementId(KEY_SUBJECT));
		taskSubject.put(KEY_SUBJECT_TYPE, "expression");
		taskSubject.put(KEY_SUBJECT_TIMING, timing);
		taskSubject.put(KEY_SUBJECT_CUSTOMSUBJECT, subject);
		return taskSubject;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
		JSONObject properties = workflowJson.getJSONObject("properties");
		convertParticipantsToNoCodeJson(noCodeJson, properties);
		convertSubjectsToNoCodeJson(noCodeJson, properties);
		return noCodeJson;
	}

	/**
	 * 参与人转换为无代码模型字段
	 * 
	 * @param noCodeJson
	 * @param properties
	 */
	private void convertParticipantsToNoCodeJson(JSONObject noCodeJson, JSONObject properties) {
		JSONObject participantGroup = properties.getJSONObject(KEY_PARTICIPANT_GROUP);
		// A missing group or an empty list ends the conversion without adding any participant key
		// to the no-code JSON.
		if (participantGroup == null || participantGroup.isEmpty()) {
			return;
		}
		JSONArray participants = participantGroup.getJSONArray(KEY_PARTICIPANT_PROPERTY);
		if (participants == null || participants.isEmpty()) {
			return;
		}
		Object noCodeParticipant = getNoCodeParticipant(participants, KEY_PARTICIPANT_PROPERTY, properties);
		noCodeJson.put(getNoCodeParticipantProperty(), noCodeParticipant);
	}

	private void convertSubjectsToNoCodeJson(JSONObject noCodeJson, JSONObject properties) {
		// Reads the stored subject first and falls back to the value under getOriginalContentKey;
		// when both are null the no-code JSON gets no subject key.
		String taskSubject = (String) getNoCodePropertyValue(properties, KEY_SUBJECT);
		if (taskSubject == null) {
			taskSubject = (String) getNoCodePropertyValue(properties, getOriginalContentKey(KEY_SUBJECT));
		}
		if (taskSubject != null) {
			noCodeJson.put(NoCodeConverterConstants.PROPERTY_TASKSUBJECT, taskSubject);
		}
	}
}
