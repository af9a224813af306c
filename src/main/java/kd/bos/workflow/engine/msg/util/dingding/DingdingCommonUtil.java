/*
 * Keeps local records that tie workflow process instances, tasks and users to the to-dos and
 * process instances created on the dingding message channel, and stores per-entity template
 * records keyed by the channel's agent id and corp id. Creation results arrive as maps whose
 * "code" must be "0" before anything is saved. Later, to-dos are marked handled and instances
 * complete, and a row is deleted only once both states are final. updateProcessInstanceState
 * chains these steps: it looks up the remote instance id, asks the message service to change its
 * state, then marks local rows complete and removes the finished ones. Other helpers map user ids
 * to IM open ids through direct SQL and strip localized "please handle" prompt prefixes from
 * content.
 */
package kd.bos.workflow.engine.msg.util.dingding;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.DingdingTemplateUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.exception.WFErrorCode;

public class DingdingCommonUtil {
  private static Log logger = LogFactory.getLog(DingdingCommonUtil.class);
  private static final String DINGDIGNTODO = "wf_msg_dingtodo";
  private static final String DINDDINGTPL = "wf_msg_dingtpl";
  private static final String TPLID = "tplid";
  private static final String TPLNAME = "tplname";
  private static final String TPLDESCRIPTION = "tpldescription";
  private static final String PROCINSTID = "procinstid";
  private static final String TASKID = "taskid";
  private static final String DPROCINSTID = "dprocinstid";
  private static final String DTODOID = "dtodoid";
  private static final String TODOSTATE = "todostate";
  private static final String INSTSTATE = "inststate";
  /**
   * These two values are the final states; both delete methods match only rows that have reached
   * both of them, so a row still waiting on either step is kept.
   */
  private static final String TODOOKSTATE = "handled";
  private static final String INSTOKSTATE = "complete";

  /**
   * Returns null when the dingding channel has no agent id. Otherwise it returns a map whose
   * "ishastpl" flag says whether a stored template exists for this entity, agent and corp. When
   * one exists, the map carries its id, name and description; when none does, it carries a remote
   * process code under "tplcode" if one could be obtained.
   */
  public static JSONObject getDingTpl(String entityNumber, String entityName) {
    MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel("dingding");
    if (StringUtils.isBlank(msgChannel.getAgentid())) {
      return null;
    }
    JSONObject map = new JSONObject();
    QFilter filter1 = new QFilter("entitynumber", "=", entityNumber);
    // The agent id is parsed as a long here, so a non-numeric agent id throws
    // NumberFormatException.
    QFilter filter2 = new QFilter("agentid", "=", Long.valueOf(msgChannel.getAgentid()));
    QFilter filter3 = new QFilter("corpid", "=", msgChannel.getCorpid());
    QFilter[] filters = {filter1, filter2, filter3};
    DynamicObject dingTplObject = BusinessDataServiceHelper.loadSingle(DINDDINGTPL, "id, entitynumber, entityname, tplid, tplname, tpldescription, agentid, corpid",
        filters);
    // With no stored template, the entity name is used to ask the template utility for a process
    // code; a null code simply leaves "tplcode" out of the map.
    if (dingTplObject == null) {
      String tplCode = getDingTplCode(entityName);
      logger.debug("getDingTpl--TPLID:" + tplCode);
      if (tplCode != null) {
        map.put("tplcode", tplCode);
      }
      map.put("ishastpl", Boolean.valueOf(false));
    } else {
      map.put("ishastpl", Boolean.valueOf(true));
      map.put("tplid", dingTplObject.getString(TPLID));
      map.put("tplname", dingTplObject.getString(TPLNAME));
      map.put("tpldescription", dingTplObject.getString(TPLDESCRIPTION));
    }
    return map;
  }

  /**
   * Reads "code" from the utility's result and, only when it is "0", parses "tplCode" as JSON and
   * returns its "process_code". A null result, any other code, or a blank process code yields
   * null.
   */
  private static String getDingTplCode(String entityName) {
    Map<String, Object> resultObj = DingdingTemplateUtils.getDingTplCode(entityName);
    if (null != resultObj && null != resultObj.get("code")) {
      String errcode = String.valueOf(resultObj.get("code"));
      if ("0".equals(errcode)) {
        JSONObject tplCode = JSONObject.parseObject(String.valueOf(resultObj.get("tplCode")));
        logger.debug("getDingTplCode-- tplCode result is :" + tplCode.toString());
        Object processCode = tplCode.get("process_code");
        logger.debug("getDingTplCode-- tplCode is :" + processCode);
        if (StringUtils.isNotBlank(processCode))
          return String.valueOf(processCode);
      }
    }
    return null;
  }

  /**
   * Only a result whose "code" equals the string "0" is persisted. The stored tplid, together with
   * the channel's corp and agent ids, is what getDingTpl later matches for the same entity. On
   * failure nothing is saved, and only the result's description is logged.
   */
  public static void saveDingTpl(MessageContext ctx, DingdingTodoInfo todoInfo, Map<String, Object> todoResult) {
    if (todoResult != null && todoResult.get("code").equals("0")) {
      MsgChannelInfo msgChannel = MsgServiceCache.getMsgChannel("dingding");
      DynamicObject dingTpl = ORM.create().newDynamicObject(DINDDINGTPL);
      dingTpl.set("entitynumber", ctx.getEntityNumber());
      dingTpl.set("entityname", ctx.getEntityName());
      dingTpl.set(TPLID, todoResult.get("tplid"));
      dingTpl.set(TPLNAME, todoInfo.getTplName());
      dingTpl.set(TPLDESCRIPTION, todoInfo.getTplDescription());
      dingTpl.set("corpid", msgChannel.getCorpid());
      dingTpl.set("agentid", msgChannel.getAgentid());
      SaveServiceHelper.save(new DynamicObject[] {dingTpl});
      logger.debug("saveDingTpl---保存钉钉模板信息成功 tplid=" + todoResult.get("tplid"));
    } else {
      Object s = null;
      if (todoResult != null) {
        s = todoResult.get("description");
      } else {
        s = "todoResult is null";
      }
      logger.warn("saveDingTpl---创建钉待办失败，信息" + s);
    }
  }

  /**
   * Maps the remote creation result onto a new row: "tplid" goes to dtplid, "processinstanceid" to
   * dprocinstid, and the remote "taskid" to dtodoid, which is separate from the workflow taskid
   * column. New rows start as tohandle/uncomplete and reach the final states through the two
   * update methods.
   */
  public static void saveDingTodo(Long processInstanceId, Long taskId, Long userId, DingdingTodoInfo todoInfo, Map<String, Object> todoResult) {
    if (todoResult != null && todoResult.get("code").equals("0")) {
      DynamicObject dingTodo = ORM.create().newDynamicObject(DINGDIGNTODO);
      dingTodo.set(PROCINSTID, processInstanceId);
      dingTodo.set(TASKID, taskId);
      dingTodo.set("userid", userId);
      dingTodo.set("dtplid", todoResult.get("tplid"));
      dingTodo.set(DPROCINSTID, todoResult.get("processinstanceid"));
      dingTodo.set(DTODOID, todoResult.get("taskid"));
      dingTodo.set("createdate", Long.valueOf(System.currentTimeMillis()));
      dingTodo.set("modifydate", Long.valueOf(System.currentTimeMillis()));
      dingTodo.set(TODOSTATE, "tohandle");
      dingTodo.set(INSTSTATE, "uncomplete");
      SaveServiceHelper.save(new DynamicObject[] {dingTodo});
      logger.debug("saveDingTodo--钉待办创建成功，dingtodoid=" + todoResult.get("taskid"));
    } else {
      logger.warn("saveDingTodo--钉待办创建失败，未保存数据库");
    }
  }

  /**
   * The ids are remote to-do ids matched against dtodoid, not workflow task ids. A null or empty
   * list does nothing; otherwise every matching row is set to handled.
   */
  public static void updateDingTodo(List<String> taskIds) {
    if (taskIds != null && !taskIds.isEmpty()) {
      QFilter[] filters = {new QFilter(DTODOID, "in", taskIds)};
      DynamicObject[] dingTodo = BusinessDataServiceHelper.load(DINGDIGNTODO, "procinstid, dtplid, dprocinstid, todostate", filters);
      for (int i = 0; i < dingTodo.length; i++)
        dingTodo[i].set(TODOSTATE, TODOOKSTATE);
      SaveServiceHelper.update(dingTodo);
    }
  }

  /**
   * Marks every row of the workflow instance complete, whatever its to-do state. This is the step
   * that lets deleteTodoInfoByProcessInstanceId remove rows that are already handled.
   */
  public static void updateDingProcess(Long processInstanceId) {
    QFilter[] filters = {new QFilter(PROCINSTID, "=", processInstanceId)};
    DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGDIGNTODO, INSTSTATE, filters);
    for (int i = 0; i < dingTodoList.length; i++)
      dingTodoList[i].set(INSTSTATE, INSTOKSTATE);
    SaveServiceHelper.update(dingTodoList);
  }

  /**
   * Returns the remote instance id of the first row found for the workflow instance, or an empty
   * string when there is none. Callers treat that blank value as "not created on dingding".
   */
  public static String getDingProcessInstance(Long processInstanceId) {
    String dingProcessInsatnceId = "";
    QFilter[] filters = {new QFilter(PROCINSTID, "=", processInstanceId)};
    DynamicObject[] dingTodoList = BusinessDataServiceHelper.load(DINGDIGNTODO, "procinstid, dtplid, dprocinstid", filters);
    if (dingTodoList != null && dingTodoList.length != 0)
      dingProcessInsatnceId = dingTodoList[0].getString(DPROCINSTID);
    return dingProcessInsatnceId;
  }

  /**
   * Collects the rows for the workflow task that belong to any of the info's users. Each entry
   * reuses the key names of the creation result, with "taskid" holding the remote to-do id. The
   * result is an empty array when no rows match.
   */
  public static JSONArray getdingTodoInfo(ToDoInfo info) {
    QFilter[] filters = {
        new QFilter(TASKID, "=", info.getTaskId()),
        new QFilter("userid", "in", info.getUserIds())
    };
    DynamicObject[] objist = BusinessDataServiceHelper.load(DINGDIGNTODO, "procinstid, taskid, dtplid, dprocinstid, dtodoid", filters);
    JSONArray array = new JSONArray();
    if (objist != null && objist.length != 0)
      for (int i = 0; i < objist.length; i++) {
        JSONObject map = new JSONObject();
        map.put("taskid", objist[i].getString(DTODOID));
        map.put("processinstanceid", objist[i].getString(DPROCINSTID));
        array.add(map);
      }
    return array;
  }

  /**
   * Deletes only the listed remote to-dos that are both handled and complete; pending rows
   * survive. The list must not be null, because toArray is called on it.
   */
  public static void deleteTodoInfo(List<Long> dingTodoIDs) {
    QFilter todoFilter = new QFilter(TODOSTATE, "=", TODOOKSTATE);
    QFilter instFilter = new QFilter(INSTSTATE, "=", INSTOKSTATE);
    QFilter[] filters = {new QFilter(DTODOID, "in", dingTodoIDs.toArray()), todoFilter, instFilter};
    DeleteServiceHelper.delete(DINGDIGNTODO, filters);
  }

  /**
   * Called after updateDingProcess, so every row of the instance is already complete; only those
   * whose to-do is also handled are removed here.
   */
  public static void deleteTodoInfoByProcessInstanceId(Long processInstanceId) {
    QFilter todoFilter = new QFilter(TODOSTATE, "=", TODOOKSTATE);
    QFilter instFilter = new QFilter(INSTSTATE, "=", INSTOKSTATE);
    QFilter[] filters = {new QFilter(PROCINSTID, "=", processInstanceId), todoFilter, instFilter};
    DeleteServiceHelper.delete(DINGDIGNTODO, filters);
  }

  /**
   * Returns one MessageUser per mapping row of the given IM type, carrying the open id and
   * encrypted open id. Users with no mapping are simply absent. An empty list returns at once,
   * because an empty IN list would produce invalid SQL.
   */
  public static List<MessageUser> getOpenIds(List<Long> userIdList, int type) {
    List<MessageUser> users = new ArrayList<>();
    if (userIdList.isEmpty())
      return users;
    List<Object> params = new ArrayList<>(userIdList.size());
    StringBuilder sb = new StringBuilder();
    // The int type is concatenated into the SQL, while the user ids are bound as parameters.
    sb.append("SELECT FIMTypeID, FUserID, FOpenID, fencryopenid FROM t_bas_immapping WHERE FIMTypeID = ")
        .append(type)
        .append(" AND FUserID in (");
    // Emits one placeholder per id and closes the list on the last one. For example, three ids
    // give "FUserID in (?,?,?);" with params in the same order.
    for (int i = 0; i < userIdList.size(); i++) {
      if (i == userIdList.size() - 1) {
        sb.append("?);");
      } else {
        sb.append("?,");
      }
      params.add(userIdList.get(i));
    }
    DynamicObjectCollection ObjectCollection = null;
    DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds.queryDingOpenId", DBRoute.base, sb.toString(), params.toArray());
    // The DataSet is closed in finally, so it is released even if the conversion throws.
    try {
      ObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
    } finally {
      ds.close();
    }
    if (ObjectCollection != null && !ObjectCollection.isEmpty())
      for (DynamicObject im : ObjectCollection)
        users.add(new MessageUser(Long.valueOf(im.getLong("FUserID")), im.getString("FOpenID"), null, null, im.getString("fencryopenid")));
    return users;
  }

  // Removes the localized prompt prefixes from every language entry of the content.
  public static ILocaleString wrapContent(ILocaleString content) {
    ILocaleString contentPrefix = WfUtils.getPromptWordLocaleString("请处理：", "DingdingServiceHandler_2", "bos-wf-engine");
    ILocaleString titlePrefix = WfUtils.getPromptWordLocaleString("请处理", "DingdingServiceHandler_3", "bos-wf-engine");
    ILocaleString newContent = new LocaleString();
    // Entries with an empty value are dropped from the result instead of being copied over.
    for (Map.Entry<String, String> entry : (Iterable<Map.Entry<String, String>>)content.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (WfUtils.isNotEmpty(value)) {
        // The content prefix is removed first. With the default texts, the title prefix is the
        // start of it, so swapping the order would strip the title part and leave the colon
        // behind. replace removes every occurrence, not just a leading one.
        if (WfUtils.isNotEmpty(contentPrefix.get(key)) && value.contains((CharSequence)contentPrefix.get(key)))
          value = value.replace((CharSequence)contentPrefix.get(key), "");
        if (WfUtils.isNotEmpty(titlePrefix.get(key)) && value.contains((CharSequence)titlePrefix.get(key)))
          value = value.replace((CharSequence)titlePrefix.get(key), "");
        newContent.setItem(key, value);
      }
    }
    return newContent;
  }

  /**
   * Single-language form of the method above. An empty value is returned unchanged, and prefixes
   * are looked up for the given language only.
   */
  public static String wrapContent(String lang, String value) {
    ILocaleString contentPrefix = WfUtils.getPromptWordLocaleString("请处理:", "DingdingServiceHandler_2", "bos-wf-engine");
    ILocaleString titlePrefix = WfUtils.getPromptWordLocaleString("请处理", "DingdingServiceHandler_3", "bos-wf-engine");
    if (WfUtils.isNotEmpty(value)) {
      if (WfUtils.isNotEmpty(contentPrefix.get(lang)) && value.contains((CharSequence)contentPrefix.get(lang)))
        value = value.replace((CharSequence)contentPrefix.get(lang), "");
      if (WfUtils.isNotEmpty(titlePrefix.get(lang)) && value.contains((CharSequence)titlePrefix.get(lang)))
        value = value.replace((CharSequence)titlePrefix.get(lang), "");
    }
    return value;
  }

  /**
   * Needs ctx params containing "processInstState". Missing params return silently, and a null id
   * or blank state is only logged. It throws KDException when no remote instance id is stored or
   * the remote state update fails. Local rows are marked complete and finished rows deleted only
   * after the remote update succeeds.
   */
  public static void updateProcessInstanceState(MessageContext ctx, Long proceInstanceId) {
    String message;
    logger.info("DingdingServiceHandler-- completeProcessInstance proceInstanceId:" + proceInstanceId);
    Map<String, Object> map = ctx.getParams();
    if (map == null || map.isEmpty())
      return;
    String state = (String)map.get("processInstState");
    if (proceInstanceId != null && StringUtils.isNotBlank(state)) {
      String dingProcessInstanceId = getDingProcessInstance(proceInstanceId);
      if (!StringUtils.isNotBlank(dingProcessInstanceId)) {
        String noInstanceMessage = "DingdingServiceHandler-- completeProcessInstance updateDingProcessInstanceState--no dingProcessInstanceId : " + proceInstanceId;
        logger.info(noInstanceMessage);
        throw new KDException(WFErrorCode.dingdingMsgError(), new Object[] {noInstanceMessage});
      }
      Map<String, Object> result = MessageServiceHelper.dingdingUpdateProcessInstanceState(state, dingProcessInstanceId);
      if (result == null || !result.get("code").equals("0")) {
        String description = (result == null) ? "" : (String)result.get("description");
        message = "DingdingServiceHandler-- completeProcessInstance updateDingProcessInstanceState is error,description :" + description;
        logger.info(message);
        throw new KDException(WFErrorCode.dingdingMsgError(), new Object[] {message});
      }
      updateDingProcess(proceInstanceId);
      deleteTodoInfoByProcessInstanceId(proceInstanceId);
      message = "DingdingServiceHandler-- completeProcessInstance sucess";
      logger.info(message);
    } else {
      logger.info("DingdingServiceHandler-- completeProcessInstance updateDingProcessInstanceState-- param is error");
    }
  }
}
