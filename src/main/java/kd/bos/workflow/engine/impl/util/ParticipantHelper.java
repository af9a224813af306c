/*
 * Resolves workflow participants into user ids and display names. One group of methods reads a
 * node's historic activity instances, newest end time first, and picks out the assignees that
 * count as its participants. A second group turns a parameter map or a list of ids into display
 * text by querying user or position records. A third builds per-language formatted participant
 * names. It does this either by evaluating a display template for each supported language through
 * ExpressionCalculatorUtil, or in one batch call through ParticipantExpressionParsing, and falls
 * back to stored formatted names or plain user names. Every method is static, and the class holds
 * only constants and a logger.
 */
package kd.bos.workflow.engine.impl.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.relservice.WorkflowUserRelQueryHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 *@description 参与者工具类
 */

public class ParticipantHelper {
    private static final String VALUE_SHOWTEXT = "valueshowtext";
    public static final String TYPE_ITEM_PERSON = "person";
    public static final String TYPE_ITEM_PLUGIN = "plugin";
    private static final String TYPE_ITEM_POSITION = "position";
    public static final String BOS_USER = "bos_user";
    private static final String BOS_POSITION = "bos_position";
    /**
     * Field list loaded for each user record that is handed to the display-value calculators, so a
     * template can read only what is selected here.
     */
    public static final String selectFileds =
            "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email";
    /**
     * Used only for the debug output of the batch getParticipantDisplayInfo.
     */
    protected static final Log logger = LogFactory.getLog("ParticipantHelper");

    /**
     * 获取指定节点指定提交人id
     * 
     * @param commandContext
     * @param processInstanceId 流程实例id
     * @param flowNodeId 流程节点id
     * @return 用户id
     */
    public static List<Long> getUserIdsForParticipantFromHiActivity(CommandContext commandContext,
        Long processInstanceId, String flowNodeId) {
        // Returns an empty list when the node has no qualifying history, not null.
        List<Long> userIds = new ArrayList<Long>();
        // The list arrives already trimmed: any entries of the special activity type come first,
        // followed by at most one entry of another type.
        List<HistoricActivityInstanceEntity> historicActs = getHisActForParticipantFromHiActivity(commandContext, processInstanceId, flowNodeId);
        if (CollectionUtils.isEmpty(historicActs)) {
            return userIds;
        }
        // Each special-type entry adds its assignee. The first entry of another type adds its
        // assignee and ends the loop. Example: special(u1), special(u2), AuditTask(u3) gives [u1,
        // u2, u3].
        for (HistoricActivityInstanceEntity node : historicActs) {
            Long assigneeId = node.getAssigneeId();
            // 如果没有assigneeid，需要跳过本次循环
            if (assigneeId == null) {
                continue;
            }
            if (!node.getActivityType().equals("YunzhijiaTask")){
                userIds.add(assigneeId);
                break;
            }
            userIds.add(assigneeId);
        }
        return userIds;
    }

    /**
     * 获取指定节点的历史节点实例
     * @param commandContext
     * @param processInstanceId 流程实例id
     * @param flowNodeId 流程节点id
     * @return 历史节点实例
     */
    public static List<HistoricActivityInstanceEntity> getHisActForParticipantFromHiActivity(CommandContext commandContext,
        Long processInstanceId, String flowNodeId) {
        // Both filters are needed so that only runs of this one node inside this one process
        // instance are read.
        QFilter[] filters = {new QFilter("processInstanceId", "=", processInstanceId),
                new QFilter("activityId","=",flowNodeId)};
        HistoricActivityInstanceEntityManager hisActivityManager =
            commandContext.getProcessEngineConfiguration().getHistoricActivityInstanceEntityManager();
        List<HistoricActivityInstanceEntity> nodes =
            hisActivityManager.findByQueryFilters(filters, null, "endtime desc");
        List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = new ArrayList<>();
        if (CollectionUtils.isEmpty(nodes)) {
            return historicActivityInstanceEntities;
        }
        // Special-type entries are kept even without an assignee. AuditTask entries with execution
        // type "skip" are ignored, as are other entries with no assignee. The first remaining
        // entry is kept and stops the scan. Example: special s1, skipped audit a1, user u1,
        // special s2 yields [s1, u1]; s2 is never reached.
        for (HistoricActivityInstanceEntity node : nodes) {
            if (node.getActivityType().equals("YunzhijiaTask")){
                historicActivityInstanceEntities.add(node);
                continue;
            }
            if (node.getActivityType().equals("AuditTask") && WfUtils.isNotEmpty(node.getExecutionType())
                    && node.getExecutionType().equals("skip")){
                continue;
            }
            if (node.getAssigneeId() == null){
                continue;
            }
            historicActivityInstanceEntities.add(node);
            break;
        }
        return historicActivityInstanceEntities;
    }

    /**
     * 返回第一个非云之家节点的历史实例
     * @param entities
     * @return
     */
    public static HistoricActivityInstanceEntity getUserIdsAndTaskIdsForParticipantFromHiActivity(List<HistoricActivityInstanceEntity> entities) {
        // Gives null both for empty input and when every entry is of the special type. Otherwise
        // it gives the first entry of any other type.
        if (CollectionUtils.isEmpty(entities)) {
            return null;
        }
        HistoricActivityInstanceEntity HistoricActivityInstanceEntity1 = null;
        for (HistoricActivityInstanceEntity node : entities) {
            if (!node.getActivityType().equals("YunzhijiaTask")){
                HistoricActivityInstanceEntity1=node;
                break;
            }
        }
        return HistoricActivityInstanceEntity1;
    }
    
    /**
     * 从params中获取显示文本
     * @param params
     * @return
     */
    public static String getTextFromParams(Map<String, Object> params) {
    	// A null or empty map yields an empty string, not null.
    	if (WfUtils.isEmptyForMap(params)) {
			return "";
		}
    	String showText = null;
    	String valueshowtext = null;
    	if(params.get(VALUE_SHOWTEXT)!=null) {
    		valueshowtext = (String)params.get(VALUE_SHOWTEXT);
    	}
    	Object value = params.get("value");
    	// The "type" entry chooses the branch below. The "value" entry holds the raw setting,
    	// which for the person and position types is a comma-separated id list.
    	String type = params.get("type").toString();
    	// For persons, a non-empty stored show text wins. Otherwise the names are looked up from
    	// the ids, and that lookup gives null when every id is blank.
    	if (value != null && TYPE_ITEM_PERSON.equals(type)) {
    		String[] ids = value.toString().split(",");
    		showText = WfUtils.isEmptyString(valueshowtext) ? getNamesByIds(ids, TYPE_ITEM_PERSON) : valueshowtext;
    	}else if(value != null && TYPE_ITEM_PLUGIN.equals(type)) {
    		if(WfUtils.isNotEmpty(valueshowtext)) {
    			showText = valueshowtext;
    		}else if(WfUtils.isNotEmpty((String)params.get("description"))) {
    			showText = (String)params.get("description");
    		}else {
    			showText = ExternalInterfaceUtil.getFormattedShowValue((String)value);
    		}
    	}else if(value != null && TYPE_ITEM_POSITION.equals(type)) {
    		String[] ids = value.toString().split(",");
    		// Only a null show text triggers the position lookup. An empty show text is returned
    		// as it stands, unlike in the person branch.
    		showText = Optional.ofNullable(valueshowtext).orElseGet(()-> getNamesByIds(ids, TYPE_ITEM_POSITION));
    	}else if(WfUtils.isNotEmpty(valueshowtext)) {
    		showText = valueshowtext;
    	}else {
    		showText = (String) value;
    	}
    	return showText;
    }
    /**
     * 通过用户或岗位ID返回名称，多个名称以全角逗号分隔。
     * @param ids  ID集合
     * @param type 类型
     * @return
     */
    private static String getNamesByIds(String[] ids, String type) {
    	String name = "";
        List<Long> idsLong = new ArrayList<>();
        // Blank entries are skipped. Any other entry must parse as a long, or Long.valueOf throws
        // NumberFormatException.
        for (int i = 0; i < ids.length; i++) {
        	if(ids[i]!=null && !"".equals(ids[i].trim())) {
        		idsLong.add(Long.valueOf(ids[i]));
        	}
        }
        // With no usable ids the result is null. With ids that match no record it stays the empty
        // string set above.
        if(idsLong.isEmpty()) {
        	return null;
        }
		ORM orm = ORM.create();
		// Position ids are looked up in bos_position. Any other type, including person, is looked
		// up in bos_user.
		String formId = TYPE_ITEM_POSITION.equals(type) ? BOS_POSITION : BOS_USER;
		List<DynamicObject> dos = orm.query(formId, "id,name", new QFilter[] { new QFilter("id", "in", idsLong.toArray()) });
		if (!dos.isEmpty()) {
			 StringBuilder names = new StringBuilder();
			 // The map gives each found id its name in the current locale, so the output can
			 // follow the caller's id order and not the query order.
			 Map<Long, String> userNameMap = new HashMap<Long, String>(dos.size());
	            for (DynamicObject obj : dos) {
	            	userNameMap.put(obj.getLong("id"), ((ILocaleString) obj.get("name")).getLocaleValue());
	            }
	            // Names come out in input order, and duplicate ids repeat their name. An id with
	            // no record appends the text null, because StringBuilder appends a null String
	            // that way.
	            for (Long userId : idsLong) {
	            	names.append(userNameMap.get(userId)).append('，');
	            }
	            // Drops the trailing full-width comma. Example: ids "3,,5" become [3, 5], which
	            // gives "Name3，Name5".
	            name = names.substring(0, names.length() - 1);
		}
	return name;
    }
    
    /**
	 * 根据参与者类型返回名称前缀
	 * @param type
	 * @return
	 */
	public static String receiverPrefix(String type) {
		// Null, empty and unrecognised types all give an empty prefix. The four known types give a
		// localized label loaded from resources.
		String receiverPrefix = "";
		if((type == null) || ("".equals(type))){
			return receiverPrefix;
		}
		
		if(type.equals("relation")){
			receiverPrefix = ResManager.loadKDString("关系 ： ", "ParticipantHelper_0", "bos-wf-engine", new Object[0]);
		}else if(type.equals("role")){
			receiverPrefix = ResManager.loadKDString("角色 ： ", "ParticipantHelper_1", "bos-wf-engine", new Object[0]);
		}else if(type.equals(TYPE_ITEM_PERSON)){
			receiverPrefix = ResManager.loadKDString("人员 ： ", "ParticipantHelper_2", "bos-wf-engine", new Object[0]);
		}else if(type.equals(TYPE_ITEM_PLUGIN)){
			receiverPrefix = ResManager.loadKDString("插件 ： ", "ParticipantHelper_3", "bos-wf-engine", new Object[0]);
		}
		return receiverPrefix;
	}
	
	/**
	 * Produces one LocaleString for each user the query finds, filled with one value per supported
	 * language. Each value comes from evaluating the plain displayInfo template with
	 * ExpressionCalculatorUtil. Ids with no user record are dropped, and the order follows the
	 * query result, not userIdArray.
	 */
	public static List<ILocaleString> getNameFormatMapByUserId(List<Long> userIdArray, ExecutionEntity execution,
			String displayInfo) {
		List<ILocaleString> nameFormatList = new LinkedList<ILocaleString>();
		DynamicObjectCollection userObjectCollection = QueryServiceHelper.query(BOS_USER, selectFileds,
				new QFilter[] { new QFilter("id", "in", userIdArray) });
		// The display setting is read once, outside both loops, and passed to every evaluation.
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		String entityNumber = execution.getEntityNumber();

		for (DynamicObject user : userObjectCollection) {
			ILocaleString userNameFormatOne = new LocaleString();
			for (Lang lang : WfUtils.getSupportLangs()) {
				String userNameFormatOneStr = (String) ExpressionCalculatorUtil.getParticipantDisplayValue(user,
						execution, lang.toString(), displayInfo, entityNumber, execution.getBusinessKey(),
						isDisplaySetting);
				userNameFormatOne.put(lang.toString(), userNameFormatOneStr);
			}
			nameFormatList.add(userNameFormatOne);
		}
		return nameFormatList;
	}
	
	//通过参与者表达式解析显示名称
		public static List<ILocaleString> getNameFormatMapByUserId(List<Long> userIdArray,
				ExecutionEntity execution, ILocaleString displayInfo) {
			
			// Evaluates all users in one ParticipantExpressionParsing call with a multi-language
			// template. The list order is whatever order the returned map iterates in, so it need
			// not match userIdArray.
			List<ILocaleString> nameFormatList = new LinkedList<ILocaleString>();
		    DynamicObjectCollection userObjectCollection = QueryServiceHelper.query(BOS_USER, selectFileds,
					new QFilter[] { new QFilter("id", "in", userIdArray) });
		    
			String entityNumber = execution.getEntityNumber();
			
			ParticipantExpressionParsing participantExpressionParsing = ParticipantExpressionParsing.getParticipantExpressionParsing();
			Map<Long,ILocaleString> usersNameFormat = participantExpressionParsing.getParticipantDisplayValue(userObjectCollection,
					execution, displayInfo, entityNumber, execution.getBusinessKey());
			Set<Map.Entry<Long,ILocaleString>> usersNameFormatEntrySet = usersNameFormat.entrySet();
			for(Map.Entry<Long,ILocaleString> userNameFormat:usersNameFormatEntrySet) {
				nameFormatList.add(userNameFormat.getValue());
			}
			return nameFormatList;
		}
        
	/**
	 * Blank ids are skipped and the rest are parsed as longs. Example: {"1", "", "2"} becomes [1,
	 * 2], and their formatted names are merged into one multi-language value.
	 */
	public static ILocaleString getUserNameFormatValue(String[] userIdArray, ExecutionEntity execution, String displayInfo,Boolean isDisplaySetting) {
		List<Long> userIdList = new LinkedList<Long>();
		for (String userId : userIdArray) {
			if (WfUtils.isNotEmpty(userId)) {
				userIdList.add(Long.valueOf(userId));
			}
		}
		return WfMultiLangUtils.getFormatMergeValue(getNameFormatMapByUserId(userIdList, execution, displayInfo));
	}
	
	/**
	 * Same id parsing as above, but the template is multi-language, so the batch overload of
	 * getNameFormatMapByUserId does the evaluation.
	 */
	public static ILocaleString getUserNameFormatValue(String[] userIdArray, ExecutionEntity execution,ILocaleString displayInfo) {
		List<Long> userIdList = new LinkedList<Long>();
		for (String userId : userIdArray) {
			if (WfUtils.isNotEmpty(userId)) {
				userIdList.add(Long.valueOf(userId));
			}
		}
		return WfMultiLangUtils.getFormatMergeValue(getNameFormatMapByUserId(userIdList, execution, displayInfo));
	}
    
	/**
	 * Evaluates the template once for each supported language for a single user.
	 */
	public static ILocaleString getUserNameFormatValue(Long userId, ExecutionEntity execution, String displayInfo) {
		ILocaleString result = new LocaleString();
		DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, selectFileds,
				new QFilter[] { new QFilter("id", "=", userId) });
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		String entityNumber = execution.getEntityNumber();
		for (Lang lang : WfUtils.getSupportLangs()) {
			Object resultLang = ExpressionCalculatorUtil.getParticipantDisplayValue(user, execution,
					lang.toString(), displayInfo, entityNumber, execution.getBusinessKey(), isDisplaySetting);
			// A language whose evaluation gives null is left out, so the result may lack some
			// languages.
			if (resultLang != null) {
				result.put(lang.toString(), resultLang.toString());
			}
		}
		return result;
	}
	
	/**
	 * Loads the user with BusinessDataServiceHelper and wraps it in a collection, because the
	 * batch parser takes a collection.
	 */
	public static ILocaleString getUserNameFormatValue(Long userId, ExecutionEntity execution,ILocaleString displayInfo) {
		DynamicObject[] usersArray = BusinessDataServiceHelper.load(BOS_USER, selectFileds,
				new QFilter[] { new QFilter("id", "=", userId) });
		DynamicObjectCollection users = new DynamicObjectCollection();
		for (int i = 0; i < usersArray.length; i++) {
			users.add(usersArray[i]);
	    }
	    String entityNumber = execution.getEntityNumber();
		
	    ParticipantExpressionParsing participantExpressionParsing = ParticipantExpressionParsing.getParticipantExpressionParsing();
		Map<Long,ILocaleString> userNameFormatMap = participantExpressionParsing.getParticipantDisplayValue(users,
				execution, displayInfo, entityNumber, execution.getBusinessKey());
		
		// Gives null when the parser's map has no entry for this id.
		return userNameFormatMap.get(userId);
	}
	
	/**
	 * Resolves all ids in one batch and then reorders the results by the caller's collection order
	 * before merging. An id the batch did not resolve adds a null entry to the merge.
	 */
	public static ILocaleString getUserNameFormatValue(TaskEntity task, Collection<Long> userIds) {
		List<ILocaleString> participantNameFormatList = new LinkedList<ILocaleString>();
		Map<Long, ILocaleString> participantNameFormaterMap = getParticipantDisplayInfo(task,
				Lists.newArrayList(userIds));
		for (Long userId : userIds) {
			participantNameFormatList.add(participantNameFormaterMap.get(userId));
		}
		return WfMultiLangUtils.getFormatMergeValue(participantNameFormatList);
	}
	
	/**
	 * An empty formatted name falls back to the plain name.
	 */
	public static ILocaleString getUserName(ILocaleString userName, ILocaleString userNameFormat) {
		return WfUtils.isEmpty(userNameFormat) ? userName : userNameFormat;
	}
	
	/**
	 * Falls back to looking the name up by id only when no formatted name is given.
	 */
	public static ILocaleString getUserName(Long id, ILocaleString userNameFormat) {
		ILocaleString userName = new LocaleString();
		if (WfUtils.isNotEmpty(userNameFormat)) {
			userName = userNameFormat;
		} else {
			userName = WfUtils.findUserName(id);
		}
		return userName;
	}
	
	public static String getUserName(String userName, String userNameFormat) {
		return WfUtils.isEmpty(userNameFormat) ? userName : userNameFormat;
	}
	
	/**
	 * Uses the formatted name only when it exists and also has a non-empty value for the current
	 * locale. Otherwise it gives the plain name.
	 */
	public static String getUserName(String userName, ILocaleString userNameFormat) {
		return (WfUtils.isNotEmpty(userNameFormat) && WfUtils.isNotEmpty(userNameFormat.getLocaleValue()))
				? userNameFormat.getLocaleValue() : userName;
	}
	
	public static String getUserName(FlowElement element, Long taskId) {
        String userName = "";
        // These participant ids are used in the filter for ordinary elements and again for the
        // plain-name fallback below.
        List<Long> userIds = CoordinateRecordUtil.getParticipantsByParentTaskId(taskId);
        
        DynamicObjectCollection identityLinks = null;
        // For the special element type, every participant row under the parent task is read. For
        // other types, only the rows of this task that belong to the coordinated participants are
        // read.
        if ("YunzhijiaTask".equals(element.getType())) {
        	QFilter filter1 = new QFilter("parenttaskid", "=", taskId);
            QFilter filter2 = new QFilter("type", "in", "participant");
        	QFilter[] filters = { filter1, filter2 };
        	identityLinks = QueryServiceHelper.query("wf_participant", "usernameformatter", filters);
        } else {
        	QFilter filter1 = new QFilter("taskid", "=", taskId);
            QFilter filter2 = new QFilter("userid", "in", userIds);
        	QFilter[] filters = { filter1, filter2 };
        	identityLinks = QueryServiceHelper.query("wf_participant", "usernameformatter", filters);
        }
        // Non-empty formatted names are joined, each followed by a comma.
        StringBuilder userNameFormatterSB = new StringBuilder();
        if (identityLinks != null && !identityLinks.isEmpty()) {
            for (int j = 0; j < identityLinks.size(); j++) {
                String userNameFormatter = (String) identityLinks.get(j).get("usernameformatter");
                if (WfUtils.isNotEmpty(userNameFormatter)) {
                	userNameFormatterSB.append(userNameFormatter).append(',');
                }
            }
        }
        String newString = userNameFormatterSB.toString().replaceAll(",", " ");
        // The builder is non-empty only when at least one formatted name was appended. In that
        // case the trailing comma is cut; example: "A" and "B" give "A,B". Otherwise the plain
        // names of the participant ids are used.
        if (WfUtils.isNotEmpty(newString)) {
        	userName = userNameFormatterSB.toString().substring(0, userNameFormatterSB.length() - 1);
        } else {
        	userName = WfUtils.getUsersName(userIds);
        }
		return userName;
	}
	
	public static Map<String, VariableInstanceEntity> getVariableInstancesForFormat(Long parentTaskId,
			RuntimeService runtimeService, Map<String, Object> parameter) {
		// Reads the two team-member name variables stored on the parent task.
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter("taskId", "=", parentTaskId);
		String[] selectArray = { "teamMemberNamesFormat", "teamMemberNames" };
		filters[1] = new QFilter("name", "in", selectArray);
		List<VariableInstanceEntity> variableInstancesFormat = runtimeService
				.findVariableInstancesByFilters(filters, parameter, false);
		// Keyed by variable name, so a second variable with the same name replaces the first.
		Map<String, VariableInstanceEntity> resultvariableInstances = new HashMap<String, VariableInstanceEntity>(2);
		for (VariableInstanceEntity variableInstanceEntity : variableInstancesFormat) {
			resultvariableInstances.put(variableInstanceEntity.getName_2(), variableInstanceEntity);
		}
		return resultvariableInstances;
	}
	
	/**
	 * Takes the first historic identity link for this task and user. With no link it gives an
	 * empty LocaleString, not null.
	 */
	public static ILocaleString getUserNameFormatByHiIdent(CommandContext commandContext, Long ownerId, Long taskId) {
		QFilter hiParticipantFilter1 = new QFilter("taskid", "=", taskId);
		QFilter hiParticipantFilter2 = new QFilter("userId", "=", ownerId);
		QFilter[] hiParticipantFilters = { hiParticipantFilter1, hiParticipantFilter2 };
		ILocaleString userNameFormatter = new LocaleString();
		List<HistoricIdentityLinkEntity> hiParticipant = commandContext.getHistoricIdentityLinkEntityManager()
				.findByQueryFilters(hiParticipantFilters);
		if (hiParticipant != null && !hiParticipant.isEmpty()) {
			userNameFormatter = hiParticipant.get(0).getUserNameFormatter();
		}
		return userNameFormatter;
	}

    /**
     * @param ownerId 参与者用户ID
     * @param taskId 任务ID
     * @param selectFiled 查询字段
     * @param secondFilters 追加过滤
     * @return
     */
	public static DynamicObject getUserNameFormatByDynamicObject(Long ownerId, Long taskId, String entityNumber,
                                                             String selectFiled, QFilter[] secondFilters) {
		// The task and user filters always apply, and any extra filters narrow the result further.
		QFilter filter2 = new QFilter("taskid", "=", taskId);
		QFilter filter1 = new QFilter("userid", "=", ownerId);
		QFilter[] filters = { filter2, filter1 };
		QFilter[] realFilters = filters;
		if(secondFilters != null && secondFilters.length>0) {
			// addAll builds its result array with the first array's component type, so the cast to
			// QFilter[] holds.
			realFilters = (QFilter[]) ArrayUtils.addAll(filters, secondFilters);
		}
		return BusinessDataServiceHelper.loadSingle(entityNumber, selectFiled, realFilters);
	}
	
	public static ILocaleString getParticipantDisplayInfo(TaskEntity taskEntity, Long userId) {
		ILocaleString participantDisplayInfo = new LocaleString();
		String taskSource = taskEntity.getSource();
		// Only tasks whose source is "wf", in any letter case, get a formatted name. Any other
		// source gives an empty LocaleString.
		if(!taskSource.equalsIgnoreCase("wf")) {
			return participantDisplayInfo;
		}
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(taskEntity.getProcessInstanceId());
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey());
		String entityNumber = taskEntity.getEntityNumber();
		// Per-instance resource key for the translated display template of this task's participant
		// settings.
		String multiKey = String.format ("%s.participant.displayInfo",taskEntity.getTaskDefinitionKey());
		ParticipatantModel participantModel = userTask != null ? userTask.getParticipant() : null;
		// With no matching user task or no participant settings there is no template, so the
		// result is the empty LocaleString.
		if((userTask == null)||(participantModel == null)) {
			return participantDisplayInfo;
		}
		String displayInfoStr = participantModel.getDisplayInfo();
        ILocaleString displayInfo = new LocaleString();
        if (WfUtils.isNotEmpty(displayInfoStr)) {
			displayInfo = BpmnModelUtil.getMultiLangFieldValue(taskEntity.getProcessInstanceId(), multiKey,
					displayInfoStr);
		}
		
		DynamicObject user = QueryServiceHelper.queryOne(BOS_USER, selectFileds,
				new QFilter[] { new QFilter("id", "=", userId) });
		// A missing template becomes a single-space value, so a blank template rather than an
		// empty one is evaluated or returned.
		if (WfUtils.isEmpty(displayInfo)) {
			displayInfo = WfUtils.getMultiLangValue(" ");
		}
		// When the user does not exist, the template itself is returned in place of evaluated
		// names.
		if (user == null) {
			return displayInfo;
		}
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		// Each language is evaluated with that language's own template text, and the result is
		// stored under the same language.
		for (Lang lang : WfUtils.getSupportLangs()) {
			Object expression = ExpressionCalculatorUtil.getParticipantDisplayValue(user, taskEntity.getExecution(),
					lang.toString(), displayInfo.get(lang.toString()), entityNumber, taskEntity.getBusinessKey(),
					isDisplaySetting);
			participantDisplayInfo.setItem(lang.toString(), (String) expression);
		}
		return participantDisplayInfo;
	}
	
	//针对如果存在多参与者的情况加入了批量的接口来处理
	public static Map<Long, ILocaleString> getParticipantDisplayInfo(TaskEntity taskEntity, List<Long> userIds) {
		Map<Long, ILocaleString> participantDisplayInfo = new HashMap<Long, ILocaleString>();
		// Tasks that are not business tasks evaluate the node's participant template. Business
		// tasks use the user names from WorkflowUserRelQueryHelper instead.
		if (!taskEntity.isBizTask()) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(taskEntity.getProcessInstanceId());
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey());
			String entityNumber = taskEntity.getEntityNumber();
                        String multiKey = String.format ("%s.participant.displayInfo",taskEntity.getTaskDefinitionKey());
                        ParticipatantModel participantModel = userTask.getParticipant();
                        ILocaleString displayInfo = new LocaleString();
                        // Without participant settings, an empty template goes to the parser.
                        if(participantModel != null) {
						String displayInfoStr = participantModel.getDisplayInfo();

						
						if (WfUtils.isNotEmpty(displayInfoStr)) {
							displayInfo = BpmnModelUtil.getMultiLangFieldValue(taskEntity.getProcessInstanceId(), multiKey,
									displayInfoStr);
						}
                        }
			DynamicObject[] usersArray = BusinessDataServiceHelper.load(BOS_USER, selectFileds,
					new QFilter[] { new QFilter("id", "in", userIds) });
			// A null load result ends the call with an empty map.
			if (usersArray == null) {
				return new HashMap<Long, ILocaleString>();
			}
			DynamicObjectCollection users = new DynamicObjectCollection();
			for (int i = 0; i < usersArray.length; i++) {
				users.add(usersArray[i]);
			}

			ParticipantExpressionParsing participantExpressionParsing = ParticipantExpressionParsing
					.getParticipantExpressionParsing();
			// The parser's map becomes the result, replacing the empty map created above.
			participantDisplayInfo = participantExpressionParsing.getParticipantDisplayValue(users,
					taskEntity.getExecution(), displayInfo, entityNumber, taskEntity.getBusinessKey());
		} else {
			Map<Long, ILocaleString> userNameMapping = WorkflowUserRelQueryHelper.getUsernames(userIds);
			Set<Map.Entry<Long, ILocaleString>> entries = userNameMapping.entrySet();
			for (Map.Entry<Long, ILocaleString> entry : entries) {
				participantDisplayInfo.put(entry.getKey(), entry.getValue());
			}
		}
		Set<Map.Entry<Long, ILocaleString>> parEntrySet = participantDisplayInfo.entrySet();
		// Writes each user's English value to the debug log. Each map value is dereferenced here,
		// so the loop relies on every entry holding a value.
		for (Map.Entry<Long, ILocaleString> par : parEntrySet) {
			logger.debug(String.format("English display getParticipantDisplayInfo userId is %s, en value is %s", par.getKey(),
					par.getValue().getLocaleValue_en()));
		}
		return participantDisplayInfo;
	}
}
