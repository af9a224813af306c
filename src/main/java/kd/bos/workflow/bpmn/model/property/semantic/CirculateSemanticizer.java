/*
 * Turns a circulation or auto-coordination setting stored as JSON into one readable line of
 * labelled parts. convert reads the display text for the request's language, the trigger, each
 * participant and the recipient mode. It sends keys and coded values through translate, which
 * picks a label set from the path given at construction. resolveParticipant builds one
 * participant's text from ParticipantHelper, plus any condition expression. The path field is the
 * only state, and it decides which labels appear.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

public class CirculateSemanticizer implements Semanticizer {

	/**
	 * Property path of the edited value. translate compares it with two fixed paths to choose
	 * labels, and any other path leaves keys and values untranslated.
	 */
	private String path;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}


	private static final String SHOW_TEXT="showtext";
	private static final String TRIGGER="trigger";
	private static final String PARTICIPANT="participant";
	private static final String RADIOGROUP_PARTICIPANT="radiogroup_participant";
	private static final String START="start";
	private static final String END="end";
	private static final String TYPE="type";
	private static final String CONDRULE="condrule";
	private static final String EXPRESSION="expression";
	private static final String ALL="all";
	private static final String CONDITION="condition";
	public CirculateSemanticizer(String path) {
		this.path=path;
	}
	@Override
	public String convert(String value, String elementType) {

		// The value must parse to a JSON object node, since its fields are read straight off the
		// result.
		JsonNode circulateNode= BpmnDiffUtil.getNode(value);
		StringBuilder sb = new StringBuilder();
		JsonNode showTextNode= circulateNode.get(SHOW_TEXT);
		String showText =null;
		// showtext holds one entry per language; only the entry matching the current request
		// language is used, so a missing language leaves showText null.
		if(showTextNode!=null) {
			String lang=RequestContext.get().getLang().toString();
			JsonNode showTextValue=showTextNode.get(lang);
			if(showTextValue!=null) {
				showText =showTextValue.asText();
			}
		}
		JsonNode triggerNode=circulateNode.get(TRIGGER);
		String trigger=null;
		if(triggerNode!=null) {
			trigger=triggerNode.asText();
		}
		JsonNode participantNode=circulateNode.get(PARTICIPANT);
		StringBuilder partsb = new StringBuilder();
		// Participants are joined one per line, and pindex counts entries so no newline follows
		// the last; three participants a, b, c give "a\nb\nc". A missing or non-array participant
		// field gives an empty string.
		if(participantNode!=null&&participantNode.isArray()) {
			Iterator<JsonNode> pvalueIt = participantNode.iterator();
			int psize = participantNode.size();
			int pindex = 0;
			while (pvalueIt.hasNext()) {
				JsonNode pNode=pvalueIt.next();
				String pshowText=resolveParticipant(pNode);
				partsb.append(pshowText);
				if(pindex++!=psize-1) {
					partsb.append("\n");
				}
			}
		}
		String participantStr = partsb.toString();
		JsonNode radioNode=circulateNode.get(RADIOGROUP_PARTICIPANT);
		String radio=null;
		if(radioNode!=null) {
			radio=radioNode.asText();
		}
		// The output order is fixed: display text, trigger, participants, then recipient mode,
		// each written as label, full-width colon, value and full-width semicolon. trigger and
		// radio are translated too, so codes such as start or condition become readable phrases.
		sb.append(translate(SHOW_TEXT)).append("：").append(showText).append("；")
		.append(translate(TRIGGER)).append("：").append(translate(trigger)).append("；")
		.append(translate(PARTICIPANT)).append("：").append(participantStr).append("；")
		.append(translate(RADIOGROUP_PARTICIPANT)).append("：").append(translate(radio)).append("；")
		;
		String showValue = sb.toString();
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}
	@Override
	public String translate(String prop) {
		// A null key or value stays null, which lets convert pass an unset trigger or radio value
		// straight through.
		if(prop==null) {
			return null;
		}
		// the same property layout is shared by circulation and auto-coordination, only the labels differ
		if("properties.circulateModel.circulate".equals(path)) {
			return translateForCircluate(prop);
		}else if("properties.autoCoordinateModel.autoCoordinate".equals(path)) {
			return translateForAutoCoordinate(prop);
		}else {
			return prop;
		}
		
		
	}
	/**
	 * Maps keys and coded values to circulation labels through ResManager by resource id; any
	 * other string, including free text, comes back unchanged.
	 */
	private String translateForCircluate(String prop) {
		String translation=null;
		switch (prop) {
		case SHOW_TEXT:
			translation= ResManager.loadKDString("显示文字", "CirculateSemanticizer_0", "bos-wf-engine");
			break;
		case TRIGGER:
			translation= ResManager.loadKDString("触发时机", "CirculateSemanticizer_1", "bos-wf-engine");
			break;
		case PARTICIPANT:
			translation= ResManager.loadKDString("参与人", "CirculateSemanticizer_2", "bos-wf-engine");
			break;
		case RADIOGROUP_PARTICIPANT:
			translation= ResManager.loadKDString("任务会传阅给哪些人", "CirculateSemanticizer_3", "bos-wf-engine");
			break;
		case START:
			translation= ResManager.loadKDString("正常进入时", "CirculateSemanticizer_4", "bos-wf-engine");
			break;
		case END:
			translation= ResManager.loadKDString("离开节点时", "CirculateSemanticizer_5", "bos-wf-engine");
			break;
		case ALL:
			translation= ResManager.loadKDString("所有参与人都会收到传阅信息", "CirculateSemanticizer_6", "bos-wf-engine");
			break;
		case CONDITION:
			translation= ResManager.loadKDString("当满足条件时传阅给对应的参与人", "CirculateSemanticizer_7", "bos-wf-engine");
			break;
			default:translation=prop;
		}
		return translation;
	}
	/**
	 * Same mapping as the circulation labels, except for the recipient-mode key and the all and
	 * condition values, which use their own resource ids for coordination wording.
	 */
	private String translateForAutoCoordinate(String prop) {
		String translation=null;
		switch (prop) {
		case SHOW_TEXT:
			translation= ResManager.loadKDString("显示文字", "CirculateSemanticizer_0", "bos-wf-engine");
			break;
		case TRIGGER:
			translation= ResManager.loadKDString("触发时机", "CirculateSemanticizer_1", "bos-wf-engine");
			break;
		case PARTICIPANT:
			translation= ResManager.loadKDString("参与人", "CirculateSemanticizer_2", "bos-wf-engine");
			break;
		case RADIOGROUP_PARTICIPANT:
			translation= ResManager.loadKDString("任务会协办给哪些人", "CirculateSemanticizer_8", "bos-wf-engine");
			break;
		case START:
			translation= ResManager.loadKDString("正常进入时", "CirculateSemanticizer_4", "bos-wf-engine");
			break;
		case END:
			translation= ResManager.loadKDString("离开节点时", "CirculateSemanticizer_5", "bos-wf-engine");
			break;
		case ALL:
			translation= ResManager.loadKDString("所有参与人都会收到协办任务", "CirculateSemanticizer_9", "bos-wf-engine");
			break;
		case CONDITION:
			translation= ResManager.loadKDString("当满足条件时协办给对应的参与人", "CirculateSemanticizer_10", "bos-wf-engine");
			break;
			default:translation=prop;
		}
		return translation;
	}
	/**
	 * Builds the receiver prefix for the participant's type followed by the participant text. When
	 * condrule.expression exists, it appends a localized condition label and the expression. The
	 * type may be null when the field is absent.
	 */
	private String resolveParticipant(JsonNode participantNode) {
		StringBuilder sb = new StringBuilder();
		JsonNode typeNode= participantNode.get(TYPE);
		String type =null;
		if(typeNode!=null) {
			type =typeNode.asText();
		}
		String prefix = ParticipantHelper.receiverPrefix(type);
		// A new ObjectMapper is made per participant; convertValue turns the node into a plain map
		// for ParticipantHelper.getTextFromParams.
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> valueMap = mapper.convertValue(participantNode , Map.class);
		final String participant = ParticipantHelper.getTextFromParams(valueMap);
		sb.append(prefix)
		.append(participant);
		String expression=null;
		JsonNode condruleNode= participantNode.get(CONDRULE);
		if(condruleNode!=null) {
			JsonNode expressionNode=condruleNode.get(EXPRESSION);
			if(expressionNode!=null) {
				expression=expressionNode.asText();
				sb.append(ResManager.loadKDString("；条件：", "ParticipantSemanticizer_0", "bos-wf-engine"))
				.append(expression);
			}
		}
		return sb.toString();
	}

}
