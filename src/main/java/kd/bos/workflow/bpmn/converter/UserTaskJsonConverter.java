/*
 * Turns a workflow designer's JSON for a user-task node into a UserTask model, and registers
 * itself in both converter lookup maps. Before it hands off to the base conversion, it rewrites
 * old JSON shapes inside the properties node. It drops an object-form tasklisteners node, pulls
 * subject out, and wraps a single advAppScheme into an advAppSchemes array. After the base
 * conversion, it runs compatibility passes in a fixed order: macros, bill setting, decision
 * options, messages, listeners, subject, participant display, and business-org fields. Last, it
 * fills in the default processing pages. The org and person passes read entity metadata from
 * EntityMetadataCache and build value-to-caption maps that supply show names for participant
 * settings.
 */
package kd.bos.workflow.bpmn.converter;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.bpmn.model.ExtensionAttribute;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;

public class UserTaskJsonConverter extends BaseBpmnJsonConverter {

	/**
	 * Attribute names for the PC and mobile form keys. billSettingCompatible copies them into the
	 * BillSetting, and they are removed from the task's attributes on every path through that
	 * method.
	 */
	private static final String FORMKEY = "formKey";

	private static final String MOBILFORMKEY = "mobilFormKey";

	/**
	 * Property names of user fields that are left out of both the person option list and the org
	 * option list. The set is filled once by the static block below.
	 */
	private static final Set<String> USERS_NEED_IGNORE = new HashSet<>(2);

	static {
		// 修改人
		USERS_NEED_IGNORE.add("modifier");
		// 审核人
		USERS_NEED_IGNORE.add("auditor");
	}

	/**
	 * Registers this converter in both directions. fillJsonTypes keys it by stencil id and
	 * fillBpmnTypes keys it by model class.
	 */
	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

		fillJsonTypes(convertersToBpmnMap);
		fillBpmnTypes(convertersToJsonMap);
	}

	public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
		// The key matches the value getStencilId returns, so lookup by stencil and lookup by
		// element class both reach this converter.
		convertersToBpmnMap.put("UserTask", UserTaskJsonConverter.class);
	}

	public static void fillBpmnTypes(
			Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		convertersToJsonMap.put(UserTask.class, UserTaskJsonConverter.class);
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "UserTask";
	}

	@Override
	protected BaseElement newInstanceElement(JsonNode elementNode) {
		return new UserTask();
	}

	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap,
			final BaseElement rootElement) {

		// The legacy rewrites below only run when properties is a JSON object. Any other shape
		// goes straight to the base conversion unchanged.
		JsonNode properties = elementNode.get(EDITOR_SHAPE_PROPERTIES);
		JsonNode subject = null;
		if (properties instanceof ObjectNode) {

			JsonNode taskListeners = properties.get("tasklisteners");
			// Only the object form is removed here, so the base conversion never sees it. Other
			// forms of tasklisteners are left in place.
			if (taskListeners instanceof ObjectNode) {
				((ObjectNode) properties).remove("tasklisteners");
			}
			
			// 从老版本中，subject有可能在properties下，也有可能在properties.task下
			subject = properties.get("subject");
			// The subject node is taken out of properties so the base conversion does not map it.
			// It is held in a local and handed to taskSubjectsCompatible later. When subject is
			// not an object, the old location properties.task.subject is tried instead, and the
			// whole task node is removed once a subject is found there.
			if (subject instanceof ObjectNode) {
				((ObjectNode) properties).remove("subject");
			} else {
				JsonNode task = properties.get("task");
				if (task != null) {
					subject = task.get("subject");
					if (subject != null) {
						((ObjectNode) properties).remove("task");
					}
				}
			}
			
			// advAppScheme属性以前的版本中是一个对象，现在已改为列表advAppSchemes
			JsonNode advAppSchemeModelJn = properties.get("advAppSchemeModel");
			// Example: {"advAppScheme":{...}} becomes {"advAppSchemes":[{...}]}. The single object
			// becomes the only element of a new array, and the old key is removed.
			if (advAppSchemeModelJn instanceof ObjectNode) {
				ObjectNode advAppSchemeJn = (ObjectNode) advAppSchemeModelJn.get("advAppScheme");
				if (advAppSchemeJn instanceof ObjectNode) {
					ObjectMapper objectMapper = new ObjectMapper();
					ArrayNode advAppSchemeArr = objectMapper.createArrayNode();
					advAppSchemeArr.add(advAppSchemeJn);
					((ObjectNode) advAppSchemeModelJn).put("advAppSchemes", advAppSchemeArr);
					((ObjectNode) advAppSchemeModelJn).remove("advAppScheme");
				}
			}
		}

		// This must run after the rewrites above so the base converter reads the normalized
		// properties. Each pass that follows works on the typed UserTask it returns.
		UserTask userTask = (UserTask) super.convertJsonToElement(elementNode, modelNode, shapeMap, rootElement);

		// 设置宏信息
		setupMacro(elementNode, rootElement, userTask);

		// 兼容工作流模型中对于单据设置页的设置 -- billPage & mobileBillPage
		billSettingCompatible(userTask, rootElement);

		// 兼容工作流模型中评估决策json数据的设置 --操作 & operation
		operationCompatible(userTask);

		// 任务提醒设置
		messageCompatible(elementNode, userTask, rootElement);

		// 兼容老的事件侦听格式 --
		listenersCompatible(userTask);

		// 兼容老版本中的任务主题格式
		taskSubjectsCompatible(subject, userTask);

		// Clears leftover participant display info when display settings are off.
		userNameFormatCompatible(elementNode, userTask);

		String entraBill = userTask.getEntityNumber();
		// The org-field pass needs an entity number to load bill metadata, so tasks without one
		// skip it entirely.
		if (WfUtils.isNotEmpty(entraBill)) {
			// 业务组织角色 集成 原组织角色特征组
			businessOrgFieldCompatible(userTask, rootElement);
		}

		// 节点查看页面缺省设置
		if (WfUtils.isEmpty(userTask.getProcessingPage())) {
			// Fills in the PC processing page only when none was configured.
			userTask.setProcessingPage("wf_approvalbill");
		}

		if (WfUtils.isEmpty(userTask.getProcessingMobilePage())) {
			// Fills in the mobile processing page only when none was configured.
			userTask.setProcessingMobilePage("wf_approvalbillmob");
		}

		return userTask;
	}

	/**
	 * 业务组织角色 集成 原组织角色特征组
	 */
	private void businessOrgFieldCompatible(UserTask userTask, BaseElement rootElement) {
		// For "role" participants, a plain businessOrgField string is wrapped into JSON as
		// parseInfo, selectType "2" and showName. The isJSONObject check means a field that is
		// already wrapped is left alone, so repeated conversion does not wrap it twice. For
		// example, "ENTI_org" becomes
		// {"parseInfo":"ENTI_org","selectType":"2","showName":<caption>}, and showName is null
		// when the map has no entry. The role field map is loaded at most once per call, on the
		// first role that needs it.
		ParticipatantModel participant = userTask.getParticipant();
		String entraBill = userTask.getEntityNumber();
		if (participant != null && WfUtils.isNotEmpty(entraBill)) {
			List<ParticipantModelEntityImpl> participantModelList = participant.getParticipant();
			if (participantModelList != null) {
				Map<String, LocaleString> fieldMap = null;
				Map<String, LocaleString> orgFieldMapWithoutProcExp = null;
				Map<String, LocaleString> personFieldMap = null;
				for (ParticipantModelEntityImpl participantModel : participantModelList) {
					if ("role".equals(participantModel.getType())) {
						String businessOrgField = participantModel.getBusinessOrgField();
						if (WfUtils.isNotEmpty(businessOrgField) && !WfUtils.isJSONObject(businessOrgField)) {
							JSONObject obj = new JSONObject();
							obj.put("parseInfo", businessOrgField);
							obj.put("selectType", "2");
							if (null == fieldMap) {
								fieldMap = getExtractOrgItems(entraBill);
							}
							obj.put("showName", fieldMap.get(businessOrgField));
							participantModel.setBusinessOrgField(obj.toJSONString());
						}
					} else if ("relation".equals(participantModel.getType())) {
						// Both maps are passed as null. A map loaded inside the callee is kept
						// only in its own parameter, so each relation participant that needs a map
						// loads it again.
						partRelatioConverter(participantModel, entraBill, rootElement, orgFieldMapWithoutProcExp,
								personFieldMap);
					}
				}
			}
		}
	}

	private void partRelatioConverter(ParticipantModelEntityImpl participantModel, String entraBill,
			BaseElement rootElement, Map<String, LocaleString> orgFieldMap, Map<String, LocaleString> personFieldMap) {
		String referencePerson = participantModel.getReferencePerson();
		// Only expression-style references (ENTI_, ENTRY_ or PROC_ prefix) that have no show value
		// yet are converted. Setting the show value below keeps a second run from converting them
		// again.
		if (WfUtils.isNotEmpty(referencePerson)
				&& (referencePerson.startsWith("ENTI_") || referencePerson.startsWith("ENTRY_")
						|| referencePerson.startsWith("PROC_"))
				&& WfUtils.isEmpty(participantModel.getReferencePersonShowValue())) {
			if (null == personFieldMap) {
				personFieldMap = getExtractPersonItems(entraBill, rootElement);
			}
			// The caption lookup uses the original prefixed key, because the person map keys keep
			// the ENTI_/ENTRY_/PROC_ prefixes. For example, "ENTI_creator" is stored as
			// "model.creator", and its show value is the caption for "ENTI_creator", or the raw
			// string if there is none.
			participantModel.setReferencePerson(formatExpression(referencePerson));
			participantModel.setReferencePersonShowValue(
					personFieldMap.get(referencePerson) != null ? personFieldMap.get(referencePerson).toString()
							: referencePerson);
		}

		String referenceOrg = participantModel.getReferenceOrg();
		// Unlike the person reference, the org reference keeps its prefix. It is wrapped in the
		// same parseInfo/selectType/showName JSON used for role participants, and the show value
		// is also stored on its own field.
		if (WfUtils.isNotEmpty(referenceOrg)
				&& (referenceOrg.startsWith("ENTI_") || referenceOrg.startsWith("ENTRY_")
						|| referenceOrg.startsWith("PROC_"))
				&& WfUtils.isEmpty(participantModel.getReferenceOrgShowValue())) {
			if (null == orgFieldMap) {
				// This map is keyed by item value and includes the custom org sub-items, so keys
				// such as "ENTI_org.<number>" also resolve to captions.
				orgFieldMap = getExtractOrgItemsWithoutExp(entraBill);
			}
			String showValue = orgFieldMap.get(referenceOrg) != null ? orgFieldMap.get(referenceOrg).toString()
					: referenceOrg;
			JSONObject obj = new JSONObject();
			obj.put("parseInfo", referenceOrg);
			obj.put("selectType", "2");
			obj.put("showName", showValue);
			participantModel.setReferenceOrg(obj.toJSONString());
			participantModel.setReferenceOrgShowValue(showValue);
		}
}

	private ExtensionAttribute buildExtensionAttribute(String name, String value, String type) {
		ExtensionAttribute extensionAttribute = new ExtensionAttribute();
		extensionAttribute.setName(name);
		extensionAttribute.setValue(value);
		extensionAttribute.setType(type);
		return extensionAttribute;
	}

	/**
	 * 获取单据字段
	 * 
	 * @return
	 */
	protected Map<String, LocaleString> getExtractPersonItems(String entraBill, BaseElement rootElement) {
		// Collects the bill's user fields, then the user fields of each entry, then the
		// process-level user options. It maps each value to its caption, and a later item with the
		// same value overwrites an earlier one. The localized "bill-" label is the caption prefix
		// only for main-entity fields; entry fields build their prefix from the entry's display
		// name.
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entraBill);
		List<ComboItem> userItems = extractUserItemsFromEntityCache(mainEntity,
				ResManager.loadKDString("单据-", "PartRelationPlugin_1", "bos-wf-formplugin", new Object[0]));
		Map<String, LocaleString> fieldMap = new HashMap<>(userItems.size());
		for (IDataEntityProperty prop : mainEntity.getProperties()) {
			if (prop instanceof EntryProp) {
				userItems.addAll(extractUserItemsFromEntityCache(
						((EntryProp) prop).getDynamicCollectionItemPropertyType(), null));
			}
		}
		Process process = null;
		// A SubProcess root contributes the macros of its parent container. For any other root,
		// process stays null and no process options are added.
		if (rootElement instanceof Process) {
			process = (Process) rootElement;
		} else if (rootElement instanceof SubProcess) {
			process = (Process) ((SubProcess) rootElement).getParentContainer();
		}
		List<ComboItem> personsInProcess = extractUserItemsFromProcess(process);
		userItems.addAll(personsInProcess);
		for (ComboItem item : userItems) {
			fieldMap.put(item.getValue(), item.getCaption());
		}
		return fieldMap;
	}


	/**
	 * Returns nothing for a missing process. Otherwise it returns the fixed
	 * "PROC_currentParticipant" option first, then one "PROC_"+name option for each macro whose
	 * data type is "user", with a caption built from the macro description.
	 */
	protected List<ComboItem> extractUserItemsFromProcess(Process process) {
		List<ComboItem> userItems = new ArrayList<>();
		if (WfUtils.isNullObject(process)) {
			return userItems;
		}
		userItems.add(new ComboItem((LocaleString) WfUtils.getPromptWordLocaleString("流程-当前节点参与人",
				"AbstractPartPlugin_3", "bos-wf-formplugin"), "PROC_currentParticipant"));
		for (Macro marco : process.getMacros()) {
			if ("user".equals(marco.getDataType())) {
				String name = String.format(ResManager.loadKDString("流程-%s", "AbstractPartPlugin_2",
						"bos-wf-formplugin", new Object[0]), marco.getDescription());
				String value = marco.getName();
				userItems.add(new ComboItem(new LocaleString(name), "PROC_" + value));
			}
		}
		return userItems;
	}

	
	/**
	 * Lists base-data fields that point at the user entity, as ComboItems. For an entry type, the
	 * given prefix is ignored. The caption prefix becomes the entry display name plus "-", and the
	 * value becomes "ENTRY_<entry>.<field>". For example, field "approver" in entry "entryentity"
	 * gives "ENTRY_entryentity.approver", while on the main entity it gives "ENTI_approver".
	 */
	protected List<ComboItem> extractUserItemsFromEntityCache(final DynamicObjectType entityType, String prefix) {
		List<ComboItem> userItems = new ArrayList<>();
		// 用于构建显示值的前缀
		String namePrefix = prefix;
		// 用于构建值的前缀
		String valuePrefix = "ENTI_";

		if (entityType instanceof EntryType) {
			namePrefix = entityType.getDisplayName().getLocaleValue() + "-";
			valuePrefix = "ENTRY_" + entityType.getName() + ".";
		}

		boolean isUserProp = false;

		// 人员基础资料的类型
		String refPersonType = "bos_user";
		String baseEntityId = null;
		// 获取每一个对象
		for (IDataEntityProperty item : entityType.getProperties()) {
			// Both flags are reset on each property so a value from the previous property never
			// carries over.
			isUserProp = false;
			baseEntityId = null;

			// 判断是否是人员类型的属性
			if (item instanceof BasedataProp) {
				baseEntityId = ((BasedataProp) item).getBaseEntityId();
			}
			if (item instanceof MulBasedataProp) {
				baseEntityId = ((MulBasedataProp) item).getBaseEntityId();
			}
			// contains is a substring test on "bos_user", not an equality check. Any non-empty
			// base entity id that appears inside that string counts as a user field.
			isUserProp = WfUtils.isNotEmpty(baseEntityId) && refPersonType.contains(baseEntityId);

			if (isUserProp) {
				String value = item.getName();
				// 过滤指定的人员属性
				if (USERS_NEED_IGNORE.contains(value)) {
					// Fields listed in USERS_NEED_IGNORE are skipped before any item is built for
					// them.
					continue;
				}
				LocaleString name = item.getDisplayName();
				String orignalName = name.getLocaleValue();

				String newName = namePrefix + (WfUtils.isNotEmpty(orignalName) ? orignalName : "");
				String newValue = valuePrefix + value;

				userItems.add(new ComboItem(new LocaleString(newName), newValue));
			}

		}
		return userItems;

	}

	/**
	 * 获取单据字段
	 * 
	 * @return
	 */
	private Map<String, LocaleString> getExtractOrgItems(String entraBill) {
		// Builds the same main-plus-entry org list as getExtractOrgItemsWithoutExp, but keys the
		// map by item id instead of value and adds no custom sub-items. businessOrgFieldCompatible
		// looks up role fields in this map.
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entraBill);
		List<ComboItem> fieldItems = extractOrgItemsFromEntityCacheForPartRole(mainEntity,
				ResManager.loadKDString("单据-", "PartRolePlugin_1", "bos-wf-formplugin", new Object[0]));
		Map<String, LocaleString> fieldMap = new HashMap<>(fieldItems.size());
		for (IDataEntityProperty prop : mainEntity.getProperties()) {
			if (prop instanceof EntryProp) {
				fieldItems.addAll(extractOrgItemsFromEntityCacheForPartRole(
						((EntryProp) prop).getDynamicCollectionItemPropertyType(), null));
			}
		}
		for (ComboItem item : fieldItems) {
			fieldMap.put(item.getId(), item.getCaption());
		}
		return fieldMap;
	}

	/**
	 * Same collection as getExtractOrgItems, extended by addCustomOrgItems and keyed by item
	 * value. partRelatioConverter uses it for relation org references.
	 */
	private Map<String, LocaleString> getExtractOrgItemsWithoutExp(String entraBill) {
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entraBill);
		List<ComboItem> fieldItems = extractOrgItemsFromEntityCacheForPartRole(mainEntity,
				ResManager.loadKDString("单据-", "PartRolePlugin_1", "bos-wf-formplugin", new Object[0]));
		Map<String, LocaleString> fieldMap = new HashMap<>(fieldItems.size());
		for (IDataEntityProperty prop : mainEntity.getProperties()) {
			if (prop instanceof EntryProp) {
				fieldItems.addAll(extractOrgItemsFromEntityCacheForPartRole(
						((EntryProp) prop).getDynamicCollectionItemPropertyType(), null));
			}
		}
		fieldItems = addCustomOrgItems(fieldItems);
		for (ComboItem item : fieldItems) {
			fieldMap.put(item.getValue(), item.getCaption());

		}
		return fieldMap;
	}

	/**
	 * Returns the original items followed by one derived item for each pair of custom org property
	 * and original item. Example: 2 items and 3 custom properties give 2 + 6 = 8. A derived value
	 * is "<value>.<number>" and its caption is "<caption>-<name>". The loop reads the original
	 * list only, so derived items are never expanded again.
	 */
	private List<ComboItem> addCustomOrgItems(List<ComboItem> orgItems) {
		List<Map<String, String>> customProps = ExpressionPropUtils.getCustomPropsByType("bos_org", "bos_org");
		List<ComboItem> newOrgItems = new ArrayList<>(orgItems);
		Iterator<ComboItem> iter;
		ComboItem item;
		for (Map<String, String> prop : customProps) {
			iter = orgItems.iterator();
			while (iter.hasNext()) {
				item = iter.next();
				String name = item.getCaption().getLocaleValue();
				String value = item.getValue();
				String newName = name + "-" + prop.get("name");
				String newValue = value + "." + prop.get("number");
				newOrgItems.add(new ComboItem(new LocaleString(newName), newValue));
			}
		}
		return newOrgItems;
	}

	/**
	 * 兼容对于用户姓名部分显示的问题
	 * 
	 * @param elementNode
	 * @param userTask
	 */
	private void userNameFormatCompatible(JsonNode elementNode, UserTask userTask) {
		// There is nothing to adjust without a participant model.
		ParticipatantModel participant = userTask.getParticipant();
		if (participant == null) {
			return;
		}

		String displayInfo = participant.getDisplayInfo();
		boolean displaySetting = participant.isDisplaySetting();
		// Display info is dropped only when display settings are turned off, so stale text is not
		// kept on the participant.
		if (displaySetting == false && WfUtils.isNotEmpty(displayInfo)) {
			participant.setDisplayInfo(null);
			userTask.setParticipant(participant);
		}
	}

	/**
	 * 兼容老版本中的任务主题设置，老版本中为自定义主题对象，而新版中为BillSubjectModel列表，所以需要特殊处理
	 */
	private void taskSubjectsCompatible(JsonNode subject, UserTask userTask) {
		// Only the old customSubject form is translated. It becomes a single BillSubjectModel with
		// timing "normal", type "expression" and the custom text. A subject node without
		// customSubject leaves the task's subject untouched.
		if (subject != null && subject.size() > 0) {

			// 处理老版本中自定义主题
			JsonNode customSubject = subject.get("customSubject");
			if (customSubject != null) {
				// 处理老版本中为自定义主题方式 CustomSubject
				List<BillSubjectModel> taskSubjects = new ArrayList<BillSubjectModel>();
				BillSubjectModel billSubjectModel = new BillSubjectModel();
				billSubjectModel.setTiming("normal");
				billSubjectModel.setType("expression");
				billSubjectModel.setCustomSubject(customSubject.textValue());
				taskSubjects.add(billSubjectModel);
				userTask.setSubject(taskSubjects);
			}

		}
	}

	/**
	 * 监听器兼容性处理
	 * 
	 * @param userTask
	 */
	private void listenersCompatible(UserTask userTask) {
		// Execution Listeners
		for (ActivitiListener listener : userTask.getExecutionListeners()) {
			// An execution listener with no operation defaults to "normal".
			if (WfUtils.isEmpty(listener.getOperation())) {
				// 设置为默认操作
				listener.setOperation("normal");
			}
		}

		// Task Listeners
		for (ActivitiListener listener : userTask.getTaskListeners()) {
			// A task listener with no operation takes its number as the operation, but only when a
			// number exists.
			if (WfUtils.isEmpty(listener.getOperation()) && WfUtils.isNotEmpty(listener.getNumber())) {
				listener.setOperation(listener.getNumber());
			}
		}

		// 抄送添加trigger的兼容处理
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (circulateModel != null && circulateModel.getCirculate() != null) {
			Circulate circulate = circulateModel.getCirculate();
			String trigger = circulate.getTrigger();
			// When circulation is set to fire on a match and no trigger is stored, the trigger
			// defaults to "start".
			if (circulateModel.isCirculateWhenMatch() && StringUtils.isBlank(trigger)) {
				circulate.setTrigger("start");
			}
		}
	}

	/**
	 * 兼容操作及评估决策的兼容性
	 * 
	 * @param userTask
	 */
	private void operationCompatible(UserTask userTask) {
		// The raw "operation" attribute is parsed as a JSON array of {name, number} objects, and
		// each object becomes a DecisionOption. Any exception during the cast or parse, for
		// example a plain string such as "approve", falls to the catch block, which adds the raw
		// string as an option number. An empty array sets no options.
		Object value = userTask.getAttributeValue("operation");
		if (WfUtils.isNotEmptyString(value)) {
			List<DecisionOption> decisionOperations = new ArrayList<DecisionOption>();

			try {
				ObjectMapper mapper = new ObjectMapper();
				ArrayNode jsonNode = (ArrayNode) mapper.readTree((String) value);
				if (jsonNode != null && jsonNode.size() > 0) {
					int n = jsonNode.size();
					for (int i = 0; i < n; i++) {
						ObjectNode obj = (ObjectNode) jsonNode.get(i);
						DecisionOption decisionOperation = new DecisionOption();
						decisionOperation.setName(obj.get("name").textValue());
						decisionOperation.setNumber(obj.get("number").textValue());
						decisionOperations.add(decisionOperation);
					}
					userTask.setDecisionOptions(decisionOperations);
				}
			} catch (Exception e) {
				if (value instanceof String) {
					DecisionOption decisionOperation = new DecisionOption();
					decisionOperation.setNumber(value.toString());
					decisionOperations.add(decisionOperation);
					userTask.setDecisionOptions(decisionOperations);
				}
			}

			// The attribute is removed whenever it was non-empty, whether parsing succeeded or
			// not, so it does not remain as a raw attribute.
			userTask.removeAttribute("operation");
		}
	}

	/**
	 * Loads the default macros for this node type and appends them to the owning process's macro
	 * list. For a SubProcess root, the list comes from getMacroProcess. The "macros" attribute is
	 * removed on every root type.
	 */
	private void setupMacro(JsonNode elementNode, BaseElement rootElement, UserTask userTask) {
		List<Macro> macros = null;
		if (rootElement instanceof Process) {
			Process process = (Process) rootElement;
			macros = BpmnModelUtil.loadDefaultNodeMacro(userTask, process.getProcessType(), getStencilId(userTask));
			process.getMacros().addAll(macros);
		} else if (rootElement instanceof SubProcess) {
			SubProcess subProcess = (SubProcess) rootElement;
			macros = BpmnModelUtil.loadDefaultNodeMacro(userTask, subProcess.getSubProcessType(),
					getStencilId(userTask));
			getMacroProcess(subProcess).getMacros().addAll(macros);
		}
		userTask.removeAttribute("macros");
	}

	/**
	 * 处理扩展属性
	 * 
	 * @param attribute
	 * @param propertiesNode
	 */
	@Override
	protected void disposeExtensionAttribute(ExtensionAttribute attribute, ObjectNode propertiesNode) {
		// Only delegates to the base handling.
		super.disposeExtensionAttribute(attribute, propertiesNode);
	}

	/**
	 * 兼容单据页面的独立设置 移动端和PC端分离问题 billPage & mobileBillPage - formKey &
	 * mobileFormKey
	 */
	protected void billSettingCompatible(UserTask userTask, BaseElement rootElement) {
		// For a Process root, the partial whose flow element number matches the task number is
		// reused. If none matches, a new BillSetting partial is created and registered on the
		// process, so later lookups find it. Form keys from attributes only fill empty slots, so
		// values already held in the partial take priority.
		if (rootElement instanceof Process) {
			BillSetting billSetting = null;
			List<DynamicModelPartial> partials = (List) ((Process) rootElement).getDynamicModelPartial()
					.get("billSetting");
			if (partials != null && !partials.isEmpty()) {
				for (DynamicModelPartial partial : partials) {
					if (userTask.getNumber() != null
							&& userTask.getNumber().equals(partial.getFlowElement().getNumber())) {
						billSetting = (BillSetting) partial.getPartial();
						break;
					}
				}
			}
			if (billSetting == null) {
				billSetting = new BillSetting();
				DynamicModelPartial partial = new DynamicModelPartial();
				partial.setPartial(billSetting);
				partial.setFlowElement(userTask);
				partial.setPartialPropertyName("billSetting");
				((Process) rootElement).addDynamicModelPartial(partial);
			}
			if (WfUtils.isEmpty(billSetting.getFormKey())) {
				billSetting.setFormKey(userTask.getAttributeValue(null, FORMKEY));
			}
			if (WfUtils.isEmpty(billSetting.getMobilFormKey())) {
				billSetting.setMobilFormKey(userTask.getAttributeValue(null, MOBILFORMKEY));
			}
			userTask.setBillSetting(billSetting);
		} else if (rootElement instanceof EventSubProcess) {
			// An event subprocess gets a fresh BillSetting that is not registered anywhere, filled
			// from the task attributes. Any other root gets no bill setting, but the attributes
			// are still removed below.
			BillSetting billSetting = new BillSetting();
			if (WfUtils.isEmpty(billSetting.getFormKey())) {
				billSetting.setFormKey(userTask.getAttributeValue(null, FORMKEY));
			}
			if (WfUtils.isEmpty(billSetting.getMobilFormKey())) {
				billSetting.setMobilFormKey(userTask.getAttributeValue(null, MOBILFORMKEY));
			}
			userTask.setBillSetting(billSetting);
		}
		userTask.removeAttribute(FORMKEY, MOBILFORMKEY);
	}

	/**
	 * Lists org choices for role participants. Org fields, or base data pointing at the org
	 * entity, are listed directly. A user field is listed as a path to an OrgProp inside one of
	 * the user entity's entries. Example: user field "applicant" and an org field "dept" in user
	 * entry "entry" give "ENTI_applicant.entry.dept", with the captions joined by '.'. Null
	 * metadata or an empty property collection returns an empty list.
	 */
	protected List<ComboItem> extractOrgItemsFromEntityCacheForPartRole(final DynamicObjectType entityType,
			String prefix) {
		List<ComboItem> items = new ArrayList<>();
		if (null == entityType) {
			return items;
		}
		DataEntityPropertyCollection properties = entityType.getProperties();
		if (null == properties || properties.size() <= 0) {
			return items;
		}
		String namePrefix = prefix;
		String valuePrefix = "ENTI_";
		if (entityType instanceof EntryType) {
			namePrefix = entityType.getDisplayName().getLocaleValue() + "-";
			valuePrefix = "ENTRY_" + entityType.getName() + ".";

		}
		String newName = null;
		String newValue = null;
		boolean isOrgPropExist = false;
		boolean isBasedataPropForOrg = false;
		boolean isBasedataPropForUser = false;
		BasedataProp itemProp = null;
		String itemPropValue = null;
		LocaleString itemPropNameLocal = null;
		String itemPropName = null;
		String orgPropName = null;
		String orgPropValue = null;
		MainEntityType mainEntityForUser = null;
		DataEntityPropertyCollection propertiesForUser = null;
		EntryType typeForUser = null;
		DataEntityPropertyCollection propertiesForUserEntry = null;
		OrgProp orgPropForUser = null;
		for (IDataEntityProperty item : properties) {
			// The flag is reset for each property, while newName and newValue keep older values.
			// An item is only added after this iteration has set them.
			isOrgPropExist = false;
			itemPropValue = item.getName();
			isBasedataPropForOrg = item instanceof BasedataProp
					&& "bos_org".equals(((BasedataProp) item).getBaseEntityId());
			if (item instanceof OrgProp || isBasedataPropForOrg) {
				isOrgPropExist = true;
				orgPropName = item.getDisplayName().getLocaleValue();
				orgPropValue = item.getName();
				newName = namePrefix + (WfUtils.isNotEmpty(orgPropName) ? orgPropName : "");
				newValue = valuePrefix + orgPropValue;
			} else {
				isBasedataPropForUser = item instanceof BasedataProp
						&& "bos_user".equals(((BasedataProp) item).getBaseEntityId());
				if (item instanceof UserProp || isBasedataPropForUser) {
					// Ignored user fields are skipped before any metadata lookup.
					if (USERS_NEED_IGNORE.contains(itemPropValue)) {
						continue;
					}
					// 人员字段：取人员分录上的组织字段
					itemProp = (BasedataProp) item;
					mainEntityForUser = EntityMetadataCache.getDataEntityType(itemProp.getBaseEntityId());
					if (null != mainEntityForUser) {
						propertiesForUser = mainEntityForUser.getProperties();
						if (null != propertiesForUser && propertiesForUser.size() > 0) {
							// Every entry's OrgProp overwrites the one before, so when several
							// exist, the last one found is used for the path.
							for (IDataEntityProperty prop : propertiesForUser) {
								if (prop instanceof EntryProp) {
									typeForUser = (EntryType) ((EntryProp) prop)
											.getDynamicCollectionItemPropertyType();
									if (null != typeForUser) {
										propertiesForUserEntry = typeForUser.getProperties();
										if (null != propertiesForUserEntry && propertiesForUserEntry.size() > 0) {
											for (IDataEntityProperty propForEntry : propertiesForUserEntry) {
												if (propForEntry instanceof OrgProp) {
													orgPropForUser = (OrgProp) propForEntry;
													if (null != orgPropForUser) {
														isOrgPropExist = true;
														orgPropName = orgPropForUser.getDisplayName().getLocaleValue();
														orgPropValue = typeForUser.getName() + "."
																+ orgPropForUser.getName();
													}
												}
											}
										}
									}
								}
							}
						}

					}

					if (isOrgPropExist) {
						itemPropNameLocal = item.getDisplayName();
						itemPropName = itemPropNameLocal.getLocaleValue();
						newName = namePrefix + (WfUtils.isNotEmpty(itemPropName) ? itemPropName : "") + '.'
								+ (WfUtils.isNotEmpty(orgPropName) ? orgPropName : "");
						newValue = valuePrefix + itemPropValue + '.' + orgPropValue;
					}
				}
			}
			// Properties that are neither org fields nor user fields with a reachable OrgProp add
			// nothing.
			if (isOrgPropExist) {
				items.add(new ComboItem(new LocaleString(newName), newValue));
			}

		}
		return items;
	}
	
	private String formatExpression(String exp) {
		// String.replace replaces every occurrence, not only the leading one. For example,
		// "ENTRY_e.f" becomes "model.e.f" and "PROC_x" becomes "proc.x". Strings without a known
		// prefix come back unchanged.
		if(exp.startsWith("ENTI_")) {
			 return exp.replace("ENTI_", "model.");
		}else if (exp.startsWith("ENTRY_")) {
			return exp.replace("ENTRY_", "model.");
		} else if (exp.startsWith("PROC_")) {
			return exp.replace("PROC_", "proc.");
		}
		return exp;
	}
}
