/*
 * Builds the parameters for the user picker that chooses the next participants of a workflow task,
 * on desktop and on mobile. The flow goes like this: the task's UserTask element is found in the
 * BPMN model, and its manual person-range setting is turned into user-id lists. Those lists go
 * into a string map of JSON values, keyed by a constant plus the task definition key. That map
 * then drives the list's QFilters, the preselected rows and the custom parameters handed to the
 * form. getTipsForRequiredList later checks a confirmed selection against the required users
 * stored by that flow.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelForSchemeCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class ParticipantRangeUtil
{
  private static Log logger = LogFactory.getLog(ParticipantRangeUtil.class);

  /**
   * Form id for the desktop lookup list; the list's bill form is BOS_USER, so its rows are users.
   */
  private static final String BOS_FORMID = "bos_listf7_wf_allowperson";
  public static final String BOS_USER = "bos_user";
  public static final String BOS_LISTF7 = "bos_listf7";
  private static final String BOS_USER_WIDTH = "960";
  private static final String BOS_USER_HEIGHT = "580";
  /**
   * These key prefixes are joined with the task definition key to build keys in the cache map, so
   * several tasks can share one map. getBosUserFormParamterWithFilter also uses some of them bare
   * as custom parameter names.
   */
  public static final String BTNALLOWNEXTPERSON_BLACKLIST_LIST = "btnAllowNextPerson_blackList_list";
  public static final String BTNALLOWNEXTPERSON_ALLOW_LIST = "btnAllowNextPerson_allow_list";
  public static final String BTNALLOWNEXTPERSON_ALLOW_LIST_NEW = "btnAllowNextPerson_allow_list_new";
  public static final String BTNALLOWNEXTPERSON_ALLOW_REQUIRED_LIST = "btnAllowNextPerson_allow_required_list";
  public static final String BTNALLOWNEXTPERSON_ALLOWANYONE = "btnAllowNextPerson_allowAnyOne";
  public static final String BTNALLOWNEXTPERSON_ALLOW_LIST_EXIST = "btnAllowNextPerson_allow_list_exist";
  public static final String SELECTEDPERSONVALUEFORREQUIRED = "selectedPersonValueForRequired";
  public static final String TASKDEFINITIONKEY = "taskdefinitionkey";

  /**
   * Assembles the desktop picker in a fixed order. The cache map comes first, then filters, then
   * preselected values, then the form parameter. getFinalSelectedPersonValues must run before
   * getBosUserFormParamterWithFilter, because it writes the required-user entry that the latter
   * copies into the custom parameters.
   */
  public static ListShowParameter getListShowParameter(Long processDefinitionId, String taskdefinitionkey, String businessKey, CloseCallBack closeCallBack, Boolean isMultiSelect, String caption, List<Object> selectedPersonValues, VariableScope variableScope, Long processInstanceId)
  {
    UserTask element = getFlowElement(processDefinitionId, processInstanceId, taskdefinitionkey, variableScope);
    // The map is empty when the element cannot be resolved. In that case getQFilters and
    // getFinalSelectedPersonValues both return null, and the picker shows only enabled users with
    // nothing preselected.
    Map cacheMap = setPageCacheForAllowNextPerson(element, variableScope, taskdefinitionkey, businessKey);
    // With no caller-supplied selection, the task's configured participants are calculated and
    // used as defaults. The result can still be null.
    if (WfUtils.isEmptyForCollection(selectedPersonValues)) {
      selectedPersonValues = getTaskDefinitionKeyPersons(element, businessKey, variableScope);
    }

    // getQFilters returns null for an empty cache map, so a fresh list is needed before the enable
    // filter can be appended.
    List qFilters = getQFilters(cacheMap, taskdefinitionkey, selectedPersonValues);
    if ((null == qFilters) || (qFilters.isEmpty())) {
      qFilters = new ArrayList();
    }
    // The enable filter is added here even when getQFilters already added its own, so every picker
    // hides disabled users.
    qFilters.add(new QFilter("enable", "=", "1"));

    ListFilterParameter filter = getListFilterParameter(qFilters);

    // The result is null when the map is empty or when nothing is left after blacklist removal.
    Object[] finalSelectedPersonValues = getFinalSelectedPersonValues(cacheMap, taskdefinitionkey, selectedPersonValues);

    ListShowParameter parameter = getBosUserFormParamterWithFilter(cacheMap, filter, finalSelectedPersonValues, taskdefinitionkey, closeCallBack, caption, isMultiSelect);

    parameter.setCustomParam("procdefid", processDefinitionId);
    parameter.setCustomParam("procinstid", processInstanceId);

    // The strategy flags are passed only for elements whose type string is AuditTask or
    // YunzhijiaTask, compared case-insensitively. Other task types get neither custom parameter.
    String elementType = element == null ? "" : element.getType();
    if ((("AuditTask".equalsIgnoreCase(elementType)) || ("YunzhijiaTask".equalsIgnoreCase(elementType))) && (element != null)) {
      AuditTask auditTask = (AuditTask)element;
      if (auditTask != null) {
        ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
        if (participantStrategy != null) {
          Boolean isSinglePersonAssign = participantStrategy.isSingleParticipant();
          parameter.setCustomParam("issinglepersonassign", isSinglePersonAssign);
          Boolean isEmptyparticipant = participantStrategy.isEmptyParticipant();
          parameter.setCustomParam("isemptyparticipant", isEmptyparticipant);
        }
      }
    }

    return parameter;
  }

  /**
   * Returns null when there is no element, no participant model or an empty participant list.
   * Otherwise it returns a new list of user ids that the runtime service calculates from the
   * participant definitions for this business key and variable scope.
   */
  public static List<Object> getTaskDefinitionKeyPersons(UserTask element, String businessKey, VariableScope variableScope)
  {
    if (null != element) {
      ParticipatantModel participatantModel = element.getParticipant();
      if (null != participatantModel) {
        List participants = participatantModel.getParticipant();
        if (WfUtils.isNotEmptyForCollection(participants)) {
          RuntimeService runtimeService = WfUtils.getWfService().getRuntimeService();
          List userIds = new ArrayList();
          userIds.addAll(runtimeService.getUserIdsByCalculate(businessKey, variableScope, participants));
          return userIds;
        }
      }
    }
    return null;
  }

  /**
   * Merges the caller's selection with the task's required users, after removing blacklisted ids
   * from both. The merged list is deduplicated and returned as an array for
   * ListShowParameter.setSelectedRows. Example: selected [3,4], required "[4,5]", blacklist "[5]",
   * choose-person on gives [3,4,4], which becomes {3,4}.
   */
  public static Object[] getFinalSelectedPersonValues(Map<String, String> cacheMap, String taskdefinitionkey, List<Object> selectedPersonValues)
  {
    if (WfUtils.isNotEmptyForMap(cacheMap)) {
      List selectedPersonValuesForFinal = new ArrayList();
      List blackList = (List)WfUtils.transferToTypeValueFromStringValue(cacheMap.get(BTNALLOWNEXTPERSON_BLACKLIST_LIST + taskdefinitionkey), List.class);
      List requiredPerson = (List)WfUtils.transferToTypeValueFromStringValue(cacheMap.get(BTNALLOWNEXTPERSON_ALLOW_REQUIRED_LIST + taskdefinitionkey), List.class);

      List selectedPersonValuesForSelected = getRequiredSelectedPersonValues(blackList, taskdefinitionkey, selectedPersonValues);
      // The caller's selection counts only when the choose-person configuration switch is on.
      // Required users are added regardless of that switch.
      if ((WfUtils.isNotEmptyForCollection(selectedPersonValuesForSelected)) && (WfConfigurationUtil.getChoosePerson())) {
        selectedPersonValuesForFinal.addAll(selectedPersonValuesForSelected);
      }

      List selectedPersonValuesForRequired = getRequiredSelectedPersonValues(blackList, taskdefinitionkey, requiredPerson);
      if (WfUtils.isNotEmptyForCollection(selectedPersonValuesForRequired)) {
        // This is a side effect on the caller's map. The filtered required ids are stored as JSON
        // so the form parameters can carry them on.
        cacheMap.put(SELECTEDPERSONVALUEFORREQUIRED + taskdefinitionkey, SerializationUtils.toJsonString(selectedPersonValuesForRequired));
        selectedPersonValuesForFinal.addAll(selectedPersonValuesForRequired);
      }

      // distinct keeps the first occurrence, so selected values stay ahead of the required ones in
      // the result.
      List selectedPersonValuesForDistinct = (List)selectedPersonValuesForFinal.stream().distinct().collect(Collectors.toList());

      return WfUtils.isEmptyForCollection(selectedPersonValuesForDistinct) ? null : selectedPersonValuesForDistinct.toArray(new Object[selectedPersonValuesForDistinct.size()]);
    }
    return null;
  }

  /**
   * Turns the cached lists into user QFilters. The blacklist becomes "id not in". The allow list,
   * when configured, becomes "id in" over the allow ids plus the already selected values, so a
   * preselected user outside the allow list still shows. The enable flag is added last. Returns
   * null for an empty map.
   */
  public static List<QFilter> getQFilters(Map<String, String> cacheMap, String taskdefinitionkey, List<Object> selectedValues)
  {
    if (WfUtils.isNotEmptyForMap(cacheMap)) {
      String filterString = null;
      List qFiltersForAllowNextPerson = null;
      String allowListExist = cacheMap.get(BTNALLOWNEXTPERSON_ALLOW_LIST_EXIST + taskdefinitionkey);
      // This block is repeated by the one below, which recomputes the same value and overwrites
      // the result. Only the second result is used.
      if ((WfUtils.isNotEmpty(allowListExist)) && (Boolean.parseBoolean(allowListExist))) {
        filterString = cacheMap.get(BTNALLOWNEXTPERSON_ALLOW_LIST_NEW + taskdefinitionkey);

        qFiltersForAllowNextPerson = getFilterForUserIds(filterString, "in", selectedValues);
      }

      // "true" only when the setting had allow entries, even if they resolved to no users. That
      // case is handled just below.
      Boolean allowListExistFlag = Boolean.valueOf(Boolean.parseBoolean(allowListExist));
      if ((WfUtils.isNotEmpty(allowListExist)) && (allowListExistFlag.booleanValue())) {
        filterString = cacheMap.get(BTNALLOWNEXTPERSON_ALLOW_LIST_NEW + taskdefinitionkey);

        qFiltersForAllowNextPerson = getFilterForUserIds(filterString, "in", selectedValues);

        // allow list configured but resolved to nobody: filter on an id that matches no user
        if (qFiltersForAllowNextPerson.isEmpty()) {
          List userList = new ArrayList();
          userList.add(Long.valueOf(-62L));
          QFilter existFilter = new QFilter("id", "in", userList);
          qFiltersForAllowNextPerson.add(existFilter);
        }
      }

      // The two-argument overload passes no extra values, so an empty blacklist adds no filter at
      // all.
      filterString = cacheMap.get(BTNALLOWNEXTPERSON_BLACKLIST_LIST + taskdefinitionkey);
      List qFiltersForBlackList = getFilterForUserIds(filterString, "not in");
      // Example: blacklist "[2]", allow "[1,2]", selected [3] gives [id not in [2], id in [3,1,2],
      // enable = '1'].
      if (WfUtils.isNotEmptyForCollection(qFiltersForAllowNextPerson)) {
        qFiltersForBlackList.addAll(qFiltersForAllowNextPerson);
      }
      qFiltersForBlackList.add(new QFilter("enable", "=", Character.valueOf('1')));

      return qFiltersForBlackList;
    }
    return null;
  }

  /**
   * Wraps the normal lookup parameters in the allow-person list form. It also replaces their
   * custom parameters with the cached settings under their bare key names. A setting missing from
   * the map becomes a null value; for the required entry that happens when
   * getFinalSelectedPersonValues found no required users.
   */
  public static ListShowParameter getBosUserFormParamterWithFilter(Map<String, String> cacheMap, ListFilterParameter listFilterParameter, Object[] selectedPersonValues, String taskdefinitionkey, CloseCallBack closeCallBack, String caption, Boolean isMultiSelect)
  {
    ListShowParameter para = getFormParameterForNormal(isMultiSelect, closeCallBack, caption, selectedPersonValues);
    Map param = new HashMap();
    if (WfUtils.isNotEmptyForMap(cacheMap)) {
      // The allow list is read from the ALLOW_LIST_NEW entry but published under the ALLOW_LIST
      // name.
      param.put(BTNALLOWNEXTPERSON_ALLOW_LIST, cacheMap.get(BTNALLOWNEXTPERSON_ALLOW_LIST_NEW + taskdefinitionkey));
      param.put(BTNALLOWNEXTPERSON_BLACKLIST_LIST, cacheMap.get(BTNALLOWNEXTPERSON_BLACKLIST_LIST + taskdefinitionkey));
      param.put(BTNALLOWNEXTPERSON_ALLOWANYONE, cacheMap.get(BTNALLOWNEXTPERSON_ALLOWANYONE + taskdefinitionkey));
      param.put(SELECTEDPERSONVALUEFORREQUIRED, cacheMap.get(SELECTEDPERSONVALUEFORREQUIRED + taskdefinitionkey));
    }
    // The task key is always passed, even when the map is empty.
    param.put(TASKDEFINITIONKEY, taskdefinitionkey);
    para.setCustomParams(param);
    para.setHasRight(true);
    para.setFormId(BOS_FORMID);
    if (null != listFilterParameter) {
      para.setListFilterParameter(listFilterParameter);
    }
    return para;
  }

  /**
   * Builds a modal, untitled, 960x580 lookup over users. The caption falls back to the
   * multilingual default when blank. Preselected rows are set only for a non-empty array.
   */
  public static ListShowParameter getFormParameterForNormal(Boolean isMultiSelect, CloseCallBack closeCallBack, String caption, Object[] selectedPersonValues)
  {
    ListShowParameter para = new ListShowParameter();

    StyleCss css = new StyleCss();

    css.setWidth(BOS_USER_WIDTH);
    css.setHeight(BOS_USER_HEIGHT);
    para.getOpenStyle().setInlineStyleCss(css);

    para.setLookUp(true);
    para.getOpenStyle().setShowType(ShowType.Modal);
    para.setBillFormId(BOS_USER);
    para.setShowTitle(false);
    // The picker is single-select unless isMultiSelect passes WfUtils.isEmptyString and is true.
    para.setMultiSelect(WfUtils.isEmptyString(isMultiSelect) ? false : isMultiSelect.booleanValue());
    para.setCloseCallBack(closeCallBack);
    para.setCaption(WfUtils.isEmpty(caption) ? WFMultiLangConstants.getBOSUserModifyCaption() : caption);
    if ((null != selectedPersonValues) && (0 != selectedPersonValues.length)) {
      para.setSelectedRows(selectedPersonValues);
    }
    return para;
  }

  /**
   * Returns null when the model cannot be loaded or the key does not name a UserTask.
   */
  public static UserTask getFlowElement(Long processDefinitionId, Long processInstanceId, String taskdefinitionkey, VariableScope variableScope)
  {
    BpmnModel bpmnModel = getRealBpmnModel(processDefinitionId, processInstanceId, variableScope);
    return getRealFlowElement(bpmnModel, taskdefinitionkey);
  }

  /**
   * An element of any other FlowElement type, or an unknown key, yields null rather than an
   * exception.
   */
  public static UserTask getRealFlowElement(BpmnModel bpmnModel, String taskdefinitionkey)
  {
    if (null != bpmnModel) {
      FlowElement element = bpmnModel.getFlowElement(taskdefinitionkey);
      if ((element instanceof UserTask)) {
        return (UserTask)element;
      }
    }
    return null;
  }

  /**
   * Without a process instance id the model comes from the scheme lookup, which uses the variable
   * scope. Otherwise it is the model bound to that instance.
   */
  public static BpmnModel getRealBpmnModel(Long processDefinitionId, Long processInstanceId, VariableScope variableScope)
  {
    CommandContext ctx = Context.getCommandContext();
    BpmnModel bpmnModel = null;

    // Outside a running command context, the calls go through the repository service. Inside one,
    // the commands are executed directly on the current context.
    if (ctx == null) {
      RepositoryService repositoryService = WfUtils.getWfService().getRepositoryService();
      if (WfUtils.isEmpty(processInstanceId))
        bpmnModel = repositoryService.getBpmnModelForScheme(processDefinitionId, variableScope);
      else
        bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
    }
    else
    {
      if (WfUtils.isEmpty(processInstanceId))
        bpmnModel = new GetBpmnModelForSchemeCmd(processDefinitionId, variableScope).execute(ctx);
      else {
        bpmnModel = new GetBpmnModelCmd(processDefinitionId, processInstanceId).execute(ctx);
      }
    }

    return bpmnModel;
  }

  /**
   * Returns null rather than an empty parameter when there are no filters, and
   * getBosUserFormParamterWithFilter then leaves the list unfiltered.
   */
  public static ListFilterParameter getListFilterParameter(List<QFilter> qFilters)
  {
    ListFilterParameter filter = null;
    if (WfUtils.isNotEmptyForCollection(qFilters)) {
      filter = new ListFilterParameter();
      filter.setQFilters(qFilters);
    }
    return filter;
  }

  public static List<QFilter> getFilterForUserIds(String userIds, String filterType) {
    return getFilterForUserIds(userIds, filterType, new ArrayList());
  }

  /**
   * Combines extendValues with the ids parsed from the JSON string. It skips null entries and
   * converts the rest to Long, then returns a mutable list holding one "id <filterType>" QFilter.
   * The list is empty when no ids remain. Duplicates are kept.
   */
  public static List<QFilter> getFilterForUserIds(String userIds, String filterType, List<Object> extendValues)
  {
    List qFilters = new ArrayList();
    List userList = new ArrayList();
    if (WfUtils.isNotEmptyForCollection(extendValues)) {
      userList.addAll(extendValues);
    }
    if (WfUtils.isNotEmpty(userIds)) {
      // The JSON must parse to a list; the parse result is added without a null check.
      userList.addAll((Collection)SerializationUtils.fromJsonString(userIds, List.class));
    }

    if (WfUtils.isNotEmptyForCollection(userList)) {
      List userListLong = new ArrayList();

      // Non-Long ids are parsed from their string form, so an entry like "12" becomes 12L, and a
      // non-numeric entry throws NumberFormatException.
      for (Object userId : userList) {
        if (null != userId)
        {
          if ((userId instanceof Long))
            userListLong.add((Long)userId);
          else {
            userListLong.add(Long.valueOf(userId.toString()));
          }
        }
      }
      // Filters on an empty id list are never produced, so callers test the returned list for
      // emptiness.
      if (WfUtils.isNotEmptyForCollection(userListLong)) {
        QFilter qFilterIn = new QFilter("id", filterType, userListLong);
        qFilters.add(qFilterIn);
      }
    }
    return qFilters;
  }

  /**
   * Resolves the task's manual person-range setting into user-id lists and returns them as JSON
   * strings in a new map. For a resolvable element it always writes all six keys. The lists
   * default to empty ("[]") and the flags to "false" when the participant is not set for manual
   * range or has no setting. A null element yields an empty map.
   */
  public static Map<String, String> setPageCacheForAllowNextPerson(UserTask element, VariableScope variableScope, String taskdefinitionkey, String businessKey)
  {
    Map cacheMap = new HashMap();
    if (null != element) {
      Boolean btnAllowNextPerson_allowAnyOne = Boolean.FALSE;
      Boolean isAllowListExist = Boolean.FALSE;

      List btnAllowNextPerson_allow_list = new ArrayList();
      List btnAllowNextPerson_allow_required_list = new ArrayList();
      List btnAllowNextPerson_blackList_list = new ArrayList();

      ParticipatantModel participant = element.getParticipant();

      // Only a participant marked for manual person range is read. Otherwise every list stays
      // empty and both flags stay false.
      if ((null != participant) && (participant.isPersonrangeformanual())) {
        ParticipantRangeSettingModel setting = element.getParticipantRangeSetting();

        if (null != setting) {
          btnAllowNextPerson_allowAnyOne = setting.isAllowanyone();
          RuntimeService runtimeService = WfUtils.getWfService().getRuntimeService();
          List<ParticipantModelEntityImpl> participantAllow = setting.getParticipantAllow();
          if (WfUtils.isNotEmptyForCollection(participantAllow)) {
            isAllowListExist = Boolean.TRUE;
            // The allow ids are calculated from every allow entry, required or not.
            btnAllowNextPerson_allow_list = runtimeService.getUserIdsByCalculate(businessKey, variableScope, participantAllow);

            // Required users are collected only for YunzhijiaTask elements and their subclasses.
            // They are the subset of allow entries flagged required, so for other task types the
            // required list stays "[]".
            if (YunzhijiaTask.class.isAssignableFrom(element.getClass())) {
              List participantAllowForRequired = new ArrayList();
              for (ParticipantModelEntityImpl entity : participantAllow) {
                Boolean required = entity.getRequired();
                if ((null != required) && (required.booleanValue())) {
                  participantAllowForRequired.add(entity);
                }
              }

              if (WfUtils.isNotEmptyForCollection(participantAllowForRequired)) {
                btnAllowNextPerson_allow_required_list = runtimeService.getUserIdsByCalculate(businessKey, variableScope, participantAllowForRequired);
              }
            }
          }

          List participantBlackList = setting.getParticipantBlackList();

          if (WfUtils.isNotEmptyForCollection(participantBlackList)) {
            btnAllowNextPerson_blackList_list = runtimeService.getUserIdsByCalculate(businessKey, variableScope, participantBlackList);
          }
        }
      }

      // The same allow JSON is stored under both ALLOW_LIST and ALLOW_LIST_NEW; the filter and
      // form code read the NEW key.
      String allowList = SerializationUtils.toJsonString(btnAllowNextPerson_allow_list);
      cacheMap.put(BTNALLOWNEXTPERSON_ALLOW_LIST + taskdefinitionkey, allowList);
      cacheMap.put(BTNALLOWNEXTPERSON_ALLOW_LIST_NEW + taskdefinitionkey, allowList);
      cacheMap.put(BTNALLOWNEXTPERSON_ALLOWANYONE + taskdefinitionkey, btnAllowNextPerson_allowAnyOne.toString());
      cacheMap.put(BTNALLOWNEXTPERSON_ALLOW_REQUIRED_LIST + taskdefinitionkey, SerializationUtils.toJsonString(btnAllowNextPerson_allow_required_list));
      cacheMap.put(BTNALLOWNEXTPERSON_BLACKLIST_LIST + taskdefinitionkey, SerializationUtils.toJsonString(btnAllowNextPerson_blackList_list));
      // Stored as the text "true"/"false", which getQFilters reads back with Boolean.parseBoolean.
      cacheMap.put(BTNALLOWNEXTPERSON_ALLOW_LIST_EXIST + taskdefinitionkey, isAllowListExist.toString());
    }
    return cacheMap;
  }

  /**
   * Returns the values of requiredPerson as Longs, leaving out any that equal a blacklist entry
   * after both are parsed to Long. Returns null when requiredPerson is empty. Example: required
   * [5,"7"], blacklist ["7"] gives [5].
   */
  public static List<Object> getRequiredSelectedPersonValues(List blackList, String taskdefinitionkey, List requiredPerson)
  {
    List selectedPersonValueForRequired = null;

    if (WfUtils.isNotEmptyForCollection(requiredPerson)) {
      selectedPersonValueForRequired = new ArrayList(requiredPerson.size());

      boolean isBlackListNotEmpty = WfUtils.isNotEmptyForCollection(blackList);

      Long valueL = null;
      boolean exist = false;

      for (Object value : requiredPerson) {
        // A null or empty value ends the whole loop, so values after it are not returned.
        if ((null == value) || (WfUtils.isEmptyString(value)))
          break;
        exist = false;
        if ((value instanceof Long))
          valueL = (Long)value;
        else {
          valueL = Long.valueOf(value.toString());
        }
        if (isBlackListNotEmpty) {
          for (Iterator localIterator = blackList.iterator(); localIterator.hasNext(); ) { Object bl = localIterator.next();

            // Blacklist entries are compared through Long.valueOf on their string form, so "7" and
            // 7L match. Null entries never match.
            exist = (null != bl) && (Long.valueOf(bl.toString()).equals(valueL));
            if (exist)
              break;
          }
        }
        if (!exist) {
          selectedPersonValueForRequired.add(valueL);
        }
      }
    }
    return selectedPersonValueForRequired;
  }

  /**
   * Builds the mobile lookup list over users from an existing desktop parameter. It carries over
   * the caption, custom parameters, multi-select flag, selected rows and filter, then shows it as
   * a floating form with the workflow user-list plugin. When para is null, multi-select defaults
   * to true.
   */
  public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter para, CloseCallBack closeCallBack) {
    MobileListShowParameter parameter = new MobileListShowParameter();
    parameter.setFormId("bos_moblisttabf7");

    parameter.setBillFormId(para.getBillFormId());

    parameter.getOpenStyle().setShowType(ShowType.Floating);
    parameter.setHasRight(true);
    parameter.setShowTitle(false);
    parameter.setLookUp(true);

    Map customParam = null;
    if (null != para) {
      customParam = para.getCustomParams();
      parameter.setCaption(para.getCaption());
    }
    if (null == customParam) {
      customParam = new HashMap();
    }
    customParam.put("entityId", BOS_USER);
    customParam.put("_F7Style_", Integer.valueOf(0));

    customParam.put("procdefid", customParam.get("procdefid"));
    customParam.put("procinstid", customParam.get("procinstid"));

    customParam.put("formnum", customParam.get("formnum"));

    parameter.setMultiSelect(null != para ? para.isMultiSelect() : Boolean.TRUE.booleanValue());
    parameter.setCloseCallBack(closeCallBack);

    ListSelectedRowCollection listSelectedRowCollection = para.getListSelectedRowCollection();
    if (null != listSelectedRowCollection) {
      parameter.setListSelectedRowCollection(listSelectedRowCollection);
    }

    ListFilterParameter listFilterParameter = para.getListFilterParameter();
    if (null != listFilterParameter) {
      parameter.setListFilterParameter(listFilterParameter);
    }
    parameter.setCustomParams(customParam);
    parameter.addCustPlugin("kd.bos.workflow.runtime.plugin.BosMobileUserListDynPlugIn");
    List plugins = parameter.getFormConfig().getPlugins();
    // The plugin list from the form config is reversed in place and written back, so the plugins
    // run in the opposite of their registered order.
    Collections.reverse(plugins);
    parameter.getFormConfig().setPlugins(plugins);
    parameter.setShowFrequent(true);
    return parameter;
  }

  /**
   * Checks a confirmed selection against the JSON list of required user ids. Duplicate rows are
   * removed from selectedRows itself as it is scanned. When fewer distinct selected ids match than
   * there are required ids, it returns the localized tip naming every required user. Otherwise it
   * returns "".
   */
  public static String getTipsForRequiredList(String requiredUsers, ListSelectedRowCollection selectedRows)
  {
    StringBuilder tipsForRequiredList = new StringBuilder();

    List requiredList = null;
    if (null != requiredUsers) {
      try {
        // A parse failure is only logged; requiredList stays null and the method returns "".
        requiredList = SerializationUtils.fromJsonString(requiredUsers, List.class);
      } catch (Exception e) {
        logger.error(WfUtils.getExceptionStacktrace(e));
      }
    }

    if (WfUtils.isEmptyForCollection(requiredList)) {
      return "";
    }

    int requiredNum = 0;
    StringBuilder tipsForRequiredListName = new StringBuilder();

    Long selectedPKValue = null;
    List recordRepeatValues = new ArrayList();

    // Primary keys are cast to Long, so each selected row must carry a Long key.
    Iterator rowIte = selectedRows.iterator();
    ListSelectedRow row = null;
    while (rowIte.hasNext()) {
      row = (ListSelectedRow)rowIte.next();
      selectedPKValue = (Long)row.getPrimaryKeyValue();

      // Only the first row per primary key is kept. Removing through the iterator avoids a
      // ConcurrentModificationException.
      if (recordRepeatValues.contains(selectedPKValue)) {
        rowIte.remove();
      }
      else {
        recordRepeatValues.add(selectedPKValue);

        if (CollectionUtil.isNotEmpty(requiredList)) {
          for (Object requiredId : requiredList) {
            if (selectedPKValue.toString().equals(requiredId.toString())) {
              requiredNum++;
              break;
            }
          }
        }
      }
    }
    // Example: required [1,2] with rows 1, 1 and 3. The second 1 is removed and requiredNum is 1,
    // which is not 2, so the tip lists both users' names, not just the missing one.
    if ((null != requiredList) && (requiredNum != requiredList.size())) {
      Map userInfo = null;
      for (Object value : requiredList) {
        userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(value.toString()));
        tipsForRequiredListName.append(userInfo.get("name")).append('、');
      }

      // Each name is followed by '、'; the substring drops the last one before the names are
      // formatted into the tip.
      tipsForRequiredList.append(String.format(ResManager.loadKDString("其中“%s”为必选人员，不可以删除，请重新选择。", "ParticipantRangeUtil_2", "bos-wf-engine", new Object[0]), new Object[] { tipsForRequiredListName.substring(0, tipsForRequiredListName.length() - 1) }));
    }

    return tipsForRequiredList.toString();
  }

  /**
   * Builds the mobile user-list form, passing the selection and the allowed range through custom
   * parameters instead of list filters. When filters are given, the matching enabled user ids are
   * loaded now and sent as "range". Otherwise the enable filter is left on para under
   * "_otherFilters_".
   */
  public static FormShowParameter getAllowPersonParameterForMob(ListShowParameter para, CloseCallBack closeCallBack, List<Object> selectedValues, List<QFilter> qFilters)
  {
    FormShowParameter parameter = new MobileFormShowParameter();
    parameter.setFormId("bos_mobileuserlist");

    parameter.getOpenStyle().setShowType(ShowType.Floating);
    parameter.setHasRight(true);
    parameter.setShowTitle(false);

    Map customParam = null;
    if (null != para) {
      customParam = para.getCustomParams();
      parameter.setCaption(para.getCaption());
    }
    if (null == customParam) {
      customParam = new HashMap();
    }
    // The custom parameter map is taken from para when it has one, so these entries are written
    // into that map as well.
    customParam.put("islookup", Boolean.valueOf(true));
    customParam.put("entityId", BOS_USER);
    customParam.put("_F7Style_", Integer.valueOf(0));

    customParam.put("procdefid", customParam.get("procdefid"));
    customParam.put("procinstid", customParam.get("procinstid"));

    customParam.put("isMulti", null != para ? Boolean.valueOf(para.isMultiSelect()) : Boolean.TRUE);
    parameter.setCloseCallBack(closeCallBack);

    if ((null != selectedValues) && (selectedValues.size() > 0)) {
      customParam.put("selected", selectedValues);
    }

    // The enable filter is appended to the caller's qFilters list, which changes that list.
    QFilter otherFilter = new QFilter("enable", "=", "1");
    if (WfUtils.isNotEmptyForCollection(qFilters)) {
      List range = null;
      qFilters.add(otherFilter);
      // Only the id field of matching bos_user records is loaded; null objects and null ids are
      // skipped.
      DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, "id", qFilters.toArray(new QFilter[qFilters.size()]));
      if ((null != dynObjs) && (dynObjs.length > 0)) {
        range = new ArrayList();
        Object userId = null;
        for (DynamicObject obj : dynObjs) {
          if ((null == obj) || (null == (userId = obj.get("id"))))
            continue;
          range.add(userId);
        }
      }
      // When no user matches, range is sent as a single empty-string entry instead of an empty
      // list.
      if ((null == range) || (range.size() == 0)) {
        range = new ArrayList();
        range.add("");
      }
      customParam.put("range", range);
    }
    else
    {
      // With no filters, only the enable filter is handed over, and only through para's custom
      // parameters.
      List otherFilters = new ArrayList(1);
      otherFilters.add(otherFilter);
      if (null != para) {
        para.setCustomParam("_otherFilters_", otherFilters);
      }
    }
    parameter.setCustomParams(customParam);

    // This is set after setCustomParams so it is added to the final parameter map rather than
    // replaced by it.
    parameter.setCustomParam("mustInput", Boolean.valueOf(true));

    return parameter;
  }
}
