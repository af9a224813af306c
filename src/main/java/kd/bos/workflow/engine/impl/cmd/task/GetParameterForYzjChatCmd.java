/*
 * Builds the parameter map for opening a Yunzhijia chat about a process instance. The map holds
 * content, title, a mobile web page link, a grouping key and, when configured, a light app id. It
 * first looks for the newest displayed task of the instance and takes its subject, entity name,
 * starter and bill number. If there is none, it falls back to the historic process instance
 * record. Both paths feed the private builder, which localizes texts for the current language. An
 * empty instance id or a missing historic record yields an immutable empty map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;

public class GetParameterForYzjChatCmd implements Command<Map<String, Object>>, Serializable {

	private static final long serialVersionUID = -8753314848429377386L;
	
	private Long processInstanceId;

	public GetParameterForYzjChatCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(this.processInstanceId)) {
			// Collections.EMPTY_MAP is immutable, so callers cannot add entries to the map
			// returned in these cases.
			return Collections.EMPTY_MAP;
		}
		//任务 
		TaskEntityManager managerTask = commandContext.getTaskEntityManager();
		EntityQueryBuilder<TaskEntity> queryBuilder = managerTask.createQueryBuilder();
		// Only tasks with display = "1" count, and sorting by createDate descending with a limit
		// of one keeps just the latest such task.
		queryBuilder.addFilters(
				new QFilter[] {new QFilter("processInstanceId", "=", this.processInstanceId), new QFilter("display", "=", "1")})
				.orderBy("createDate desc").setLimit(1);
		List<TaskEntity> entities = managerTask.findByQueryBuilder(queryBuilder);
		if (null != entities && !entities.isEmpty()) {
			TaskEntity entity = entities.get(0);
			String webpageUrl = MessageServiceUtil.buildWebPageUrlForTaskEntity(entity)+"&type=toHandle";
			//云之家消息按业务数据+节点来区分，不按流程实例区分
			Object differentGroupKey = entity.getParentTaskId();
	        // A task whose parent task id is empty is grouped under its own id instead.
	        if(WfUtils.isEmptyString(differentGroupKey)){
	            differentGroupKey = entity.getId();
	        }
			return this.getParameterForYzjChat(entity.getSubject(), entity.getEntityName(), entity.getStartName(), entity.getBillNo(), webpageUrl, differentGroupKey.toString());
		}
		//已经结束的流程
		HistoricProcessInstanceEntityManager managerProc = commandContext.getHistoricProcessInstanceEntityManager();
		HistoricProcessInstanceEntity entity = managerProc
				.findById(this.processInstanceId, managerProc.getSelectFields());
		if (null == entity) {
			return Collections.EMPTY_MAP;
		}
		String webpageUrl = MessageServiceUtil.buildWebPageUrlForMyApplyed(entity);
		// A finished flow has no task subject, so null is passed and the builder falls back to the
		// bill number; the business key serves as the group key.
		return this.getParameterForYzjChat(null, entity.getEntraBillName(), entity.getStartName(), entity.getBillNo(), webpageUrl, entity.getBusinessKey());
	}
	
	/**
	 * Resolves every locale string with the current Lang. Content is the subject text, or a
	 * localized bill-number label when the subject is absent or empty. Title joins the starter's
	 * name with the entity name, or is the entity name alone when no starter is given. A
	 * LinkedHashMap keeps the entries in insertion order.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getParameterForYzjChat(
			ILocaleString subjectLocale, ILocaleString entityNameLocale, ILocaleString startNameLocale, String billNo,
			String webpageUrl, String differentGroupKey) {
		String localeId = Lang.get().toString();
		String content = null;
		//待办/已办 主题
		if (null != subjectLocale) {
			content = WfMultiLangUtils.getValueFromLocalString(subjectLocale, localeId);
		}
		//没有主题时用单据编码显示
		if (WfUtils.isEmpty(content)) {
			// For example, with billNo "A-1" the content becomes the localized bill-number label
			// followed by A-1.
			content = String.format(ResManager.loadKDString("单据编码：%s", "GetParameterForYzjChatCmd_0", "bos-wf-engine", new Object[0]), billNo);
		}
		
		String title = null;
		//流程名称
		String entityName = WfMultiLangUtils.getValueFromLocalString(entityNameLocale, localeId);
		//发起人
		if (null == startNameLocale) {
			title = entityName;
		} else {
			String startName = WfMultiLangUtils.getValueFromLocalString(startNameLocale, localeId);
			// With starter name "X" and entity name "Y", the default pattern "%1$s的%2$s" yields
			// "X的Y".
			title = String.format(ResManager.loadKDString("%1$s的%2$s", "GetParameterForYzjChatCmd_1", "bos-wf-engine", new Object[0]), startName, entityName);
		}
		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("content", content); //待办/已办 主题
		parameters.put("title", title);//发起人的xxx
        parameters.put("webpageUrl", webpageUrl);//移动地址
        parameters.put("businessKey", differentGroupKey);
        parameters.put("assignGroupOwner", Boolean.FALSE);
        String lightAppId = null;
        // The light app id is read from the "yunzhijia" configuration when that one is enabled,
        // otherwise from "yunzhijiaeco". It is added, encoded by YunzhijiaCommonUtil, only when an
        // id is found.
        if (WfConfigurationUtil.isEnabled("yunzhijia")) {
        	lightAppId = WfConfigurationUtil.getLightAppId("yunzhijia", "flowassist", null);	
        } else {
        	lightAppId = WfConfigurationUtil.getLightAppId("yunzhijiaeco", "flowassist", null);	
        }
        
        if (WfUtils.isNotEmpty(lightAppId)) {
        	parameters.put("lightAppId", YunzhijiaCommonUtil.encode(lightAppId));
        }
        return parameters;
	}

}
