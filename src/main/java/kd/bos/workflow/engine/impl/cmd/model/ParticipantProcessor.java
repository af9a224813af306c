/*
 * Stores and re-applies the participant lists held in the dynamic parts of a workflow model. On
 * save, each process overload passes a partial to saveParticipants. That method takes the
 * participant entities from whichever kind of partial it is and tags each with the property it
 * belongs to. It then queues SQL deletes of the activity's earlier rows on the shared
 * ModelProcessorContext and inserts fresh rows, keyed by model or definition, activity and scheme.
 * On load, updateBpmnModel groups the stored rows by owner, activity and property and writes their
 * values back into the matching BPMN element lists.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicPartialConstant;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.context.ModelProcessorContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.exception.WFErrorCode;

public class ParticipantProcessor extends AbstractProcessor {

	/**
	 * Saves participants for a model: the model id is set, and the process definition and scheme
	 * ids are null. Any failure is rethrown as a KDException carrying only the original message.
	 */
	@Override
	public void process(ModelProcessorContext context, Long modelId, DynamicModelPartial partial) {
		try {
			saveParticipants(context, partial, modelId, null, null);
		} catch (Exception e) {
			throw new KDException(WFErrorCode.saveParticipantModelError(), new Object[] {e.getMessage()});
		}
	}

	/**
	 * Same as the scheme overload, with no scheme id.
	 */
	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial dynPartial, Long procDefId) {
		process(context, dynPartial, procDefId, null);
	}

	/**
	 * Saves participants for a process definition, optionally within a dynamic config scheme; the
	 * model id is null here.
	 */
	@Override
	public void process(ModelProcessorContext context, DynamicModelPartial partial, Long procDefId, Long schemeId) {
		try {
			saveParticipants(context, partial, null, procDefId, schemeId);
		} catch (Exception e) {
			throw new KDException(WFErrorCode.saveParticipantModelError(), new Object[] {e.getMessage()});
		}
	}

	/**
	 * Queues deletion of the activity's earlier rows from T_WF_PARTICIPANTMODEL and
	 * T_WF_PARTICIPANTMODEL_L. Each activity is deleted at most once per context, because its id
	 * is recorded after queuing. A later partial for the same activity (for example its black list
	 * after its participants) therefore skips deletion, and its rows add to the ones just inserted
	 * instead of wiping them. Nothing is queued when no earlier rows are found.
	 */
	private void deleteParticipant(ModelProcessorContext context, String activityId, Long modelId, Long schemeId) {
		List<Long> modelParticipantIds = context.getParticipantModelIdsByActId(modelId, schemeId, activityId);
		if (modelParticipantIds == null || modelParticipantIds.isEmpty()
				|| context.isParticipantProcessed(activityId)) {
			this.logger.debug(
					String.format("%s no participantModels, modelId: %s, schemeId: %s", new Object[] {
							activityId, modelId, schemeId}));
			return;
		}
		// Each id becomes a one-element parameter row for the single placeholder, so each DELETE
		// statement runs once per id.
		List<Object[]> delParticipantIds = new ArrayList<>(modelParticipantIds.size());
		for (Long partcipantId : modelParticipantIds) {
			delParticipantIds.add(new Object[] {partcipantId});
		}
		context.addSqlParams("DELETE FROM T_WF_PARTICIPANTMODEL WHERE FID = ? ", delParticipantIds);
		context.addSqlParams("DELETE FROM T_WF_PARTICIPANTMODEL_L WHERE FID = ? ", delParticipantIds);
		context.addProcessedParticipantActId(activityId);
	}

	/**
	 * Takes the participant list from the partial by its runtime type and tags each entry with a
	 * property name, which updateBpmnModel later uses to route the rows back. A partial of any
	 * other type leaves the list empty. The activity's old rows are then still queued for
	 * deletion, but nothing new is inserted.
	 */
	private void saveParticipants(ModelProcessorContext context, DynamicModelPartial dynamicModelPartial, Long modelId,
			Long processDefId, Long schemeId) {
		BaseElement flowElement = dynamicModelPartial.getFlowElement();
		// Starts as a mutable empty list so that the range-setting branch can append both the
		// allow list and the black list to it.
		List<ParticipantModelEntityImpl> participants = new ArrayList(0);
		IDynamicPartial dynamicPartial = dynamicModelPartial.getPartial();
		if ((dynamicPartial instanceof ParticipatantModel)) {
			participants = ((ParticipatantModel) dynamicPartial).getParticipant();
			setPropertyName(dynamicModelPartial.getPartialPropertyName(), participants);
		} else if ((dynamicPartial instanceof ParticipantRangeSettingModel)) {
			ParticipantRangeSettingModel participantRangeSettingModel = (ParticipantRangeSettingModel) dynamicPartial;
			List<ParticipantModelEntityImpl> participants_allow =
					participantRangeSettingModel.getParticipantAllow();
			if ((participants_allow != null) && (!participants_allow.isEmpty())) {
				setPropertyName(DynamicPartialConstant.ALLOWLISTOR, participants_allow);
				participants.addAll(participants_allow);
			}
			List<ParticipantModelEntityImpl> participants_blackList =
					participantRangeSettingModel.getParticipantBlackList();
			if ((participants_blackList != null) && (!participants_blackList.isEmpty())) {
				setPropertyName(DynamicPartialConstant.BLACKLISTOR, participants_blackList);
				participants.addAll(participants_blackList);
			}
		} else if ((dynamicPartial instanceof MessageSendModel)) {
			participants = ((MessageSendModel) dynamicPartial).getReceiver();
			setMsgSendModelPropName(participants, dynamicPartial);
		} else if ((dynamicPartial instanceof Circulate)) {
			participants = ((Circulate) dynamicPartial).getParticipant();
			setPropertyName(dynamicModelPartial.getPartialPropertyName(), participants);
		} else if ((dynamicPartial instanceof AutoCoordinate)) {
			participants = ((AutoCoordinate) dynamicPartial).getParticipant();
			setPropertyName(dynamicModelPartial.getPartialPropertyName(), participants);
		}
		saveParticipant(context, flowElement, participants, modelId, processDefId, schemeId);
	}

	/**
	 * Only partials whose type is receiver get tagged. The start and reject send events mark
	 * receivers as incoming-message receivers, and any other event marks them as outgoing. For
	 * other partial types, the existing property values stay as they are.
	 */
	private void setMsgSendModelPropName(List<ParticipantModelEntityImpl> participants,
			IDynamicPartial dynamicPartial) {
		String sendevt = ((MessageSendModel) dynamicPartial).getSendevt();
		if ("receiver".equalsIgnoreCase(dynamicPartial.getPartialType())) {
			if (("start".equals(sendevt)) || ("reject".equals(sendevt))) {
				setPropertyName(DynamicPartialConstant.INMSGRECEIVER, participants);
			} else {
				setPropertyName(DynamicPartialConstant.OUTMSGRECEIVER, participants);
			}
		}
	}

	/**
	 * A null or empty list is left alone; otherwise each entry's property is overwritten.
	 */
	private void setPropertyName(String propertyName, List<ParticipantModelEntityImpl> participants) {
		if ((participants == null) || (participants.isEmpty())) {
			return;
		}
		for (ParticipantModelEntityImpl participant : participants) {
			participant.setProperty(propertyName);
		}
	}

	/**
	 * Old rows are queued for deletion before the new rows are inserted. Deletion is looked up by
	 * model id and scheme id, while the new rows also carry the process definition id.
	 */
	private void saveParticipant(ModelProcessorContext context, BaseElement flowElement,
			List<ParticipantModelEntityImpl> participants, Long modelId, Long processDefId,
			Long schemeId) {
		deleteParticipant(context, flowElement.getId(), modelId, schemeId);
		insertParticipantModelEntity(flowElement, modelId, processDefId, schemeId, participants);
	}

	/**
	 * Turns each passed entity into a new row, changing it in place. The id it carried in the
	 * model JSON is kept as modelJsonPartId, the owner, activity, name and scheme are set, and the
	 * id is cleared so that insert assigns a new one. The new ids are collected and returned, or
	 * an empty list is returned for no input.
	 */
	private List<Long> insertParticipantModelEntity(BaseElement flowElement, Long modelId, Long processDefId,
			Long schemeId, List<ParticipantModelEntityImpl> participantEntitys) {
		if ((participantEntitys == null) || (participantEntitys.isEmpty())) {
			return Collections.emptyList();
		}
		List<Long> participantIds = new ArrayList(participantEntitys.size());
		CommandContext commandContext = Context.getCommandContext();
		// The activity name is resolved once and shared by all rows of this activity.
		ILocaleString activityName = getActivityName(flowElement, modelId, processDefId, schemeId);
		for (ParticipantModelEntityImpl participantEntity : participantEntitys) {
			participantEntity.setModelId(modelId);
			// This must run before setId(null), because updateParticipants later matches BPMN
			// participants to stored rows by this saved id.
			participantEntity.setModelJsonPartId(participantEntity.getId());
			participantEntity.setProcdefId(processDefId);
			participantEntity.setTaskActivityId(flowElement.getId());
			participantEntity.setActivityName(activityName);
			participantEntity.setSchemeId(schemeId);
			participantEntity.setId(null);
			commandContext.getParticipantModelEntityManager().insert(participantEntity);
			participantIds.add(participantEntity.getId());
		}
		return participantIds;
	}

	/**
	 * Finds the resource that holds the activity's multilingual names. It uses the model's BPMN
	 * XML if a model id is given, otherwise the process definition's resource. If that still
	 * yields no id, it falls back to the scheme's JSON resource. With no resource at all, the
	 * element's plain name is wrapped in a LocaleString.
	 */
	private ILocaleString getActivityName(BaseElement flowElement, Long modelId, Long processDefId,
			Long schemeId) {
		CommandContext commandContext = Context.getCommandContext();
		Long resId = Long.valueOf(0L);
		if (!WfUtils.isEmpty(modelId)) {
			ModelEntity modelEntity = commandContext.getModelEntityManager().findById(modelId, "bpmnxmlid");
			if (modelEntity != null) {
				resId = modelEntity.getBPMNXMLID();
			}
		} else if (!WfUtils.isEmpty(processDefId)) {
			ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager()
					.findById(processDefId, "resourceid");
			if (procDef != null) {
				resId = procDef.getResourceId();
			}
		}
		if (WfUtils.isEmpty(resId)) {
			DynamicConfigSchemeEntity dynamicConfigSchemeEntity = commandContext
					.getDynamicConfigSchemeEntityManager().findById(schemeId, "jsonresourceid");
			if (dynamicConfigSchemeEntity != null) {
				resId = dynamicConfigSchemeEntity.getJsonResourceId();
			}
		}
		if (!WfUtils.isEmpty(resId)) {
			ResourceEntity resourceEntity = commandContext.getResourceEntityManager().findById(resId);
			// The lookup key is built from the activity id, so names are found per activity in the
			// resource.
			String multiKey = BpmnModelUtil.getActivityNameMultiKey(flowElement.getId());
			return BpmnModelUtil.getMultiLangFieldValueFromResource(resourceEntity, multiKey,
					flowElement.getName());
		}
		return new LocaleString(flowElement.getName());
	}

	/**
	 * Applies stored participant rows to an in-memory BpmnModel. For each group, the activity and
	 * property are taken from the group key. User-task properties go to the matching part of the
	 * user task. Message-receiver properties go to the in- or out-message lists of any supported
	 * element type.
	 */
	@Override
	public void updateBpmnModel(BpmnModel bpmnModel, List<AbstractEntity> partEntities) {
		Map<String, List<ParticipantModelEntityImpl>> participantMap = groupParticipantByProperty(partEntities);
		String[] procIdActIdProperty = null;
		// keys have the form "procId-activityId-property"
		for (Map.Entry<String, List<ParticipantModelEntityImpl>> entry : participantMap.entrySet()) {
			// Example: a key built from procId 1001 and activity UserTask1 splits into 1001,
			// UserTask1 and the property. The split relies on none of the three parts containing a
			// hyphen.
			procIdActIdProperty = entry.getKey().split("-");
			List<ParticipantModelEntityImpl> participants = entry.getValue();
			String activityId = "";
			if (procIdActIdProperty.length >= 2) {
				activityId = procIdActIdProperty[1];
			}
			// An empty activity id returns from the whole method, so any groups not yet visited
			// are left unapplied.
			if (WfUtils.isEmpty(activityId)) {
				return;
			}
			String property = "";
			if (procIdActIdProperty.length >= 3) {
				property = procIdActIdProperty[2];
			}
			// If no element is found, the instanceof checks are false and no type matches later,
			// so the group changes nothing.
			FlowElement flowElement = bpmnModel.getFlowElement(activityId);
			if ((flowElement instanceof UserTask)) {
				UserTask userTask = (UserTask) flowElement;
				// The property is never null here (it defaults to an empty string), so the switch
				// cannot throw, and any unknown property matches no case.
				switch (property) {
					case DynamicPartialConstant.PARTICIPANT:
						updateParticipantModel(userTask, participants, property);
						break;
					case DynamicPartialConstant.ALLOWLISTOR:
					case DynamicPartialConstant.BLACKLISTOR:
						updateParticipantRangeSettingModel(userTask, participants, property);
						break;
					case DynamicPartialConstant.AUTOCIRCULATOR:
						updateCirculateModel(userTask, participants);
						break;
					case DynamicPartialConstant.AUTOCOORDINATOR:
						updateAutoCoordinateModel(userTask, participants);
				}
			}
			// Message receivers are handled outside the user-task check, because auto, wait,
			// broadcast, call-activity and notify tasks carry messages too.
			if ((DynamicPartialConstant.OUTMSGRECEIVER.equals(property)) || (DynamicPartialConstant.INMSGRECEIVER.equals(property))) {
				updateMessageSendModel(flowElement, participants, property);
			}
		}
	}

	/**
	 * Groups rows under keys of the form procId-activityId-property. The procId is the process
	 * definition id, or the model id when that is empty, so rows saved against a model and against
	 * a definition both get an owner. Rows with equal keys share one list, in input order.
	 */
	private Map<String, List<ParticipantModelEntityImpl>> groupParticipantByProperty(
			List<AbstractEntity> partEntities) {
		ParticipantModelEntityImpl participant = null;
		Map<String, List<ParticipantModelEntityImpl>> participantMap = new HashMap();
		String key = null;
		List<ParticipantModelEntityImpl> participants = null;
		for (AbstractEntity item : partEntities) {
			// Every entity passed in must be a ParticipantModelEntityImpl; any other
			// AbstractEntity throws a ClassCastException.
			participant = (ParticipantModelEntityImpl) item;
			Long procId = participant.getProcdefId();
			if (WfUtils.isEmpty(procId)) {
				procId = participant.getModelId();
			}
			key = String.format("%s-%s-%s", new Object[] {procId,
					participant.getTaskActivityId(), participant.getProperty()});
			participants = participantMap.get(key);
			if (participants == null) {
				participants = new ArrayList();
				participantMap.put(key, participants);
			}
			participants.add(participant);
		}
		return participantMap;
	}

	/**
	 * Updates the task's main participant list in place. The participant model is also passed to
	 * updateBpmnModelProperty under the same property, but only when instanceofUserTaskOnly
	 * accepts the task type. A task without a participant model is skipped.
	 */
	private void updateParticipantModel(UserTask userTask, List<ParticipantModelEntityImpl> participants,
			String property) {
		ParticipatantModel participatantModel = userTask.getParticipant();
		if (participatantModel != null) {
			List<ParticipantModelEntityImpl> srcParticipants = participatantModel.getParticipant();
			updateParticipants(srcParticipants, participants);
			if (BpmnModelUtil.instanceofUserTaskOnly(userTask.getType())) {
				updateBpmnModelProperty(userTask, property, participatantModel);
			}
		}
	}

	/**
	 * Sends allow-list rows to the range setting's allow list and black-list rows to its black
	 * list; a task with no range setting is skipped.
	 */
	private void updateParticipantRangeSettingModel(UserTask userTask,
			List<ParticipantModelEntityImpl> participants, String property) {
		ParticipantRangeSettingModel participantRangeSettingModel = userTask.getParticipantRangeSetting();
		if (participantRangeSettingModel != null) {
			if (DynamicPartialConstant.ALLOWLISTOR.equals(property)) {
				List<ParticipantModelEntityImpl> srcParticipantAllow =
						participantRangeSettingModel.getParticipantAllow();
				updateParticipants(srcParticipantAllow, participants);
			} else if (DynamicPartialConstant.BLACKLISTOR.equals(property)) {
				List<ParticipantModelEntityImpl> srcParticipantBlackList =
						participantRangeSettingModel.getParticipantBlackList();
				updateParticipants(srcParticipantBlackList, participants);
			}
		}
	}

	/**
	 * A task with no circulate model, or a model with no circulate, is skipped.
	 */
	private void updateCirculateModel(UserTask userTask, List<ParticipantModelEntityImpl> participants) {
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (circulateModel != null) {
			Circulate circulate = circulateModel.getCirculate();
			if (circulate != null) {
				List<ParticipantModelEntityImpl> srcCirculators = circulate.getParticipant();
				updateParticipants(srcCirculators, participants);
			}
		}
	}

	/**
	 * A task with no auto-coordinate model, or a model with no auto-coordinate, is skipped.
	 */
	private void updateAutoCoordinateModel(UserTask userTask, List<ParticipantModelEntityImpl> participants) {
		AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
		if (autoCoordinateModel != null) {
			AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
			if (autoCoordinate != null) {
				List<ParticipantModelEntityImpl> srcCoordinator = autoCoordinate.getParticipant();
				updateParticipants(srcCoordinator, participants);
			}
		}
	}

	/**
	 * Picks the element's in- or out-message list by element type. Notify tasks are checked only
	 * for incoming messages. Any other element type, or a null element, leaves the list empty, so
	 * nothing is updated.
	 */
	private void updateMessageSendModel(FlowElement flowElement, List<ParticipantModelEntityImpl> receivers,
			String property) {
		List<MessageSendModel> msgs = new ArrayList();
		if (DynamicPartialConstant.INMSGRECEIVER.equals(property)) {
			if ((flowElement instanceof UserTask)) {
				msgs = ((UserTask) flowElement).getInMsg();
			} else if ((flowElement instanceof AutoTask)) {
				msgs = ((AutoTask) flowElement).getInMsg();
			} else if ((flowElement instanceof WaitTask)) {
				msgs = ((WaitTask) flowElement).getInMsg();
			} else if ((flowElement instanceof BroadcastTask)) {
				msgs = ((BroadcastTask) flowElement).getInMsg();
			} else if ((flowElement instanceof CallActivity)) {
				msgs = ((CallActivity) flowElement).getInMsg();
			} else if ((flowElement instanceof NotifyTask)) {
				msgs = ((NotifyTask) flowElement).getInMsg();
			}
		} else if (DynamicPartialConstant.OUTMSGRECEIVER.equals(property)) {
			if ((flowElement instanceof UserTask)) {
				msgs = ((UserTask) flowElement).getOutMsg();
			} else if ((flowElement instanceof AutoTask)) {
				msgs = ((AutoTask) flowElement).getOutMsg();
			} else if ((flowElement instanceof WaitTask)) {
				msgs = ((WaitTask) flowElement).getOutMsg();
			} else if ((flowElement instanceof BroadcastTask)) {
				msgs = ((BroadcastTask) flowElement).getOutMsg();
			} else if ((flowElement instanceof CallActivity)) {
				msgs = ((CallActivity) flowElement).getOutMsg();
			}
		}
		if ((msgs == null) || (msgs.isEmpty())) {
			return;
		}
		setMsgSendReceiver(receivers, msgs);
	}

	private void setMsgSendReceiver(List<ParticipantModelEntityImpl> receivers,
			List<MessageSendModel> msgSendModels) {
		if ((msgSendModels == null) || (msgSendModels.isEmpty())) {
			return;
		}
		// Every message on the element is updated against the same stored receiver rows.
		for (MessageSendModel msgSendModel : msgSendModels) {
			List<ParticipantModelEntityImpl> scrReceivers = msgSendModel.getReceiver();
			updateParticipants(scrReceivers, receivers);
		}
	}

	/**
	 * Copies stored values back into the BPMN participants in place. Only entries of type person
	 * are considered. A source entry takes a target's value when the target's modelJsonPartId
	 * equals the source's id, and the source's value is non-empty and differs from it. Example: a
	 * source with id 7 and value A, and a target with modelJsonPartId 7 and value B: the source
	 * becomes B. If several targets match, the last one that differs wins.
	 */
	private void updateParticipants(List<ParticipantModelEntityImpl> srcParticipants,
			List<ParticipantModelEntityImpl> targetParticipants) {
		if ((srcParticipants == null) || (srcParticipants.isEmpty())) {
			return;
		}
		for (ParticipantModelEntityImpl srcParticipant : srcParticipants) {
			if (!"person".equals(srcParticipant.getType())) {
				continue;
			}
			Long srcParticipantId = srcParticipant.getId();
			String srcValue = srcParticipant.getValue();
			for (ParticipantModelEntityImpl targetParticipant : targetParticipants) {
				Long targetPartId = targetParticipant.getModelJsonPartId();
				String targetValue = targetParticipant.getValue();
				if ((srcParticipantId != null) && (srcParticipantId.equals(targetPartId))
						&& (!WfUtils.isEmpty(srcValue)) && (!srcValue.equals(targetValue))) {
					srcParticipant.setValue(targetValue);
				}
			}
		}
	}

	@Override
	public String getEntityNumber() {
		return "wf_participantmodel";
	}
}
