/*
 * Base class for scheduled statistics tasks. Its own execute does nothing, and the work sits in
 * the protected helpers. The helpers read the newest job record time and store it as a formatted
 * string in the wf_confcenter entity under a config key. They split id lists into batches and turn
 * per-subscription aggregate rows into evt_jobstatistics objects, which are then saved in chunks.
 * fillDataInfo resolves each subscription id against evt_subscription. For ids that are missing
 * there, it falls back to the first matching evt_job row inside the month being handled.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description 数据统计作业抽象类
 */
public class AbstractStatisticsTask extends AbstractTask {

  private static final String CREATEDATE = "createdate";
  protected static final String ID = "id";
  private static final String COUNT = "count";
  private static final String TOTALTIME = "totaltime";
  private static final String STATE = "state";
  private static final String PROCESSINSTANCEID = "processinstanceid";
  private static final String EVT_JOB = "evt_job";
  private static final String PROCESSDEFINITIONID = "processdefinitionid";
  private static final String EXECUTIONID = "executionid";

  private static final String JOBHISTORYCOUNT = "jobhistorycount";
  private static final String JOBCURRENTCOUNT = "jobcurrentcount";
  private static final String TOTALDURATION = "totalduration";
  protected static final String YEAR = "year";
  private static final String JOBSTATE = "jobstate";
  private static final String HANDLERTYPE = "handlertype";
  private static final String ENTITYNUMBER = "entitynumber";
  private static final String SERVICENUMBER = "servicenumber";
  private static final String SUBSCRIPTIONNUMBER = "subscriptionnumber";
  private static final String SUBSCRIPTION = "subscription";
  private static final String EVENTNUMBERVIEW = "eventnumberview";
  private static final String EVENTNUMBER = "eventnumber";
  protected static final String EVT_JOBSTATISTICS = "evt_jobstatistics";
  private static final String NUMBERVIEW = "numberview";
  private static final String SERVICE = "service";
  private static final String EVENT = "event";
  private static final String EVT_SUBSCRIPTION = "evt_subscription";
  private static final String NUMBER = "number";
  /**
   * Map key that fillDataInfo reads from each input row to get the subscription id, which is
   * matched against evt_subscription ids and evt_job executionid values.
   */
  private static final String SUBSCRIPTION_ID = "subscriptionId";
  /**
   * Config key under which both saveRealtimeStatisticsMoment and saveRealTime store the cutoff
   * moment.
   */
  protected static final String BEC_SCHEDULE_REALTIMESTATISTICS_MOMENT =
      "bec.schedule.realtimestatisticsmoment";
  protected static final String BEC_SCHEDULE_STATISTICS_MOMENT = "bec.schedule.statisticsmoment";
  private static Log logger = LogFactory.getLog(AbstractStatisticsTask.class);


  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    // 基类无任务执行内容
  }

  /**
   * 实时存储本次数据的截止时间
   */
  protected Date saveRealtimeStatisticsMoment() {
    Date date = null;

    // The query returns at most one row, so date ends as the createdate of the record with the
    // largest fid. It stays null when the table is empty.
    try (DataSet ds = DB
        .queryDataSet("getQuerySQLForLatestTime", DBRoute.workflow, getQuerySQLForLatestTime())) {
      for (Row row : ds) {
        date = (Date) row.get("fcreatedate");
      }
    } catch (Exception e) {
      logger.info("statisticsData方法数据查询失败，异常信息：" + e.getMessage());
    }
    // The stored moment is written only when a time was found. On null, the config entry is left
    // as it was and null is returned.
    if (null != date) {
      this.saveConfcenter(BEC_SCHEDULE_REALTIMESTATISTICS_MOMENT,
          this.getRunningTimeDateFormat().format(date));
    }
    return date;
  }


  protected SimpleDateFormat getYearsDateFormat() {

    return new SimpleDateFormat("yyyyMMdd");
  }


  /**
   * Month pattern used to parse and format the six-digit years value, for example 202403.
   */
  protected SimpleDateFormat getYearsDateFormatToMonth() {

    return new SimpleDateFormat("yyyyMM");
  }


  protected SimpleDateFormat getRunningTimeDateFormat() {

    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }


  /**
   * Stores the value under the config key and saves it.
   */
  protected void saveConfcenter(String key, String value) {
    // An existing row with the same key is reused, so repeated saves update one config entry
    // instead of adding more.
    DynamicObject config = this.getOrCreateConfigObject(key, value);
    SaveServiceHelper.save(new DynamicObject[]{config});
  }


  /**
   * @Description: 获取或者创建配置对象 储Key，类型维度为global
   * @Param: [key, value]
   * @return: kd.bos.dataentity.entity.DynamicObject
   */
  protected DynamicObject getOrCreateConfigObject(String key, String value) {
    String fieldKey = "key";
    String fieldType = "type";
    String fieldValue = "value";
    QFilter[] filters = {new QFilter(fieldKey, "=", key)};
    // Only id, key and value are loaded. The type is set to global only on a newly created object,
    // so an existing row keeps its type.
    DynamicObject config = BusinessDataServiceHelper.loadSingle("wf_confcenter",
        String.format("id,%s,%s", fieldKey, fieldValue), filters);
    if (config == null) {
      config = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
      config.set(fieldKey, key);
      config.set(fieldType, "global");
    }
    // The value is set in both branches. The object is returned unsaved, and callers persist it.
    config.set(fieldValue, value);
    return config;
  }


  protected String getQuerySQLForLatestTime() {

    StringBuilder sql = new StringBuilder();
    sql.append("select top 1 ");
    sql.append("fcreatedate ");
    sql.append("from t_evt_jobrecord ");
    // Ordering by fid rather than by fcreatedate picks the row with the largest id as the latest.
    sql.append("order by ");
    sql.append("fid desc ");

    return sql.toString();
  }


  /**
   * 用于把过长的搜索条件数组转变成指定长度的多个数组（List）
   */
  protected List<List<Long>> buildBatchData(List<Long> args, Integer batchCount) {

    List<List<Long>> argsList = new ArrayList<>();
    // Null or empty input yields an empty list.
    if (!WfUtils.isNotEmptyForCollection(args)) {
      return argsList;
    }
    // A null, zero or negative batch size falls back to 500.
    if (null == batchCount || batchCount <= 0) {
      batchCount = 500;
    }
    int totalCount = args.size();
    // Ceiling division: 1201 ids with a batch size of 500 give 3 batches, covering indices 0-499,
    // 500-999 and 1000-1200.
    int batchNum = totalCount % batchCount != 0 ? (totalCount / batchCount) + 1
        : totalCount / batchCount;
    try {
      for (int x = 0; x < batchNum; x++) {
        int end = (x + 1) * batchCount > totalCount ? totalCount : (x + 1) * batchCount;
        // Each batch is a subList view backed by args, not a copy.
        List<Long> subList = args.subList(x * batchCount, end);
        argsList.add(subList);
      }
    } catch (Exception e) {
      logger.info("数据分批失败");
    }
    return argsList;
  }


  /**
   * 给list填充值
   */
  protected List<DynamicObject> fillDataInfo(List<Map<String, Object>> initDatas,
      YearsInfo toBeHandled) {

    // A six-digit yyyyMM period becomes a whole-month begin/end window used to look up missing
    // subscriptions. Any other period is used unchanged.
    YearsInfo wholeMonthTime = getWholeMonthTime(toBeHandled);

    List<Long> subscriptionIds = new ArrayList<>();
    // Collects the distinct subscription ids in first-seen order, so each id lands in exactly one
    // batch below.
    for (int i = 0; i < initDatas.size(); i++) {
      Long subscriptionId = (Long) initDatas.get(i).get(SUBSCRIPTION_ID);
      if (!subscriptionIds.contains(subscriptionId)) {
        subscriptionIds.add(subscriptionId);
      }
    }

    List<List<Long>> batchSubscriptionIds = buildBatchData(subscriptionIds, 500);
    List<Long> notExistSubscription = new ArrayList<>();
    List<DynamicObject> dynObjs = new ArrayList<>();
    // For each batch of up to 500 ids, loads the matching subscriptions with their number, service
    // and event, indexed by id.
    for (List<Long> list : batchSubscriptionIds) {
      QFilter[] filters0 = {new QFilter(ID, "in", list)};

      DynamicObject[] subscriptionEntitys = BusinessDataServiceHelper
          .load(EVT_SUBSCRIPTION, String.format("%s,%s,%s,%s", ID, NUMBER, SERVICE, EVENT),
              filters0);
      Map<Long, DynamicObject> subscriptionEntityMap = new HashMap<>(16);
      for (int i = 0; i < subscriptionEntitys.length; i++) {
        subscriptionEntityMap.put(subscriptionEntitys[i].getLong(ID), subscriptionEntitys[i]);
      }

      // notExistSubscription is not cleared between batches. The list logged and looked up here
      // therefore holds the missing ids of this batch and of all earlier ones.
      for (Long subscriptionId : list) {
        if (null == (subscriptionEntityMap.get(subscriptionId))) {
          notExistSubscription.add(subscriptionId);
        }
      }
      logger.info("事件日志中存在订阅表中不存在的订阅，订阅ID分别为+" + notExistSubscription.toString());

      // Fallback data for missing subscriptions comes from evt_job rows in the month window, keyed
      // by executionid.
      Map<Long, Map<String, Object>> notExistSubsMap = getNotExistSubscriptions(wholeMonthTime,
          notExistSubscription);
      DynamicObject subscriptionEntity;
      DynamicObject service;
      DynamicObject event;
      String servicenumber = "";
      String entitynumber = "";
      String eventnumber = "";
      String eventnumberview = "";

      // Every input row is scanned for each batch, but only rows whose subscription belongs to
      // this batch are converted. Since the batches hold distinct ids, each row is converted
      // exactly once.
      for (int i = 0; i < initDatas.size(); i++) {

        Map<String, Object> initData = initDatas.get(i);
        Long subscriptionId = (Long) initData.get(SUBSCRIPTION_ID);
        // 只处理属于当前批次的订阅
        if (!list.contains(subscriptionId)) {
          continue;
        }
        DynamicObject jobStatisticsEntity = BusinessDataServiceHelper
            .newDynamicObject(EVT_JOBSTATISTICS);
        subscriptionEntity = (subscriptionEntityMap.get(subscriptionId));
        if (null != subscriptionEntity) {
          String subscriptionnumber = (String) subscriptionEntity.get(NUMBER);
          jobStatisticsEntity.set(SUBSCRIPTION, subscriptionEntity);
          jobStatisticsEntity.set(SUBSCRIPTIONNUMBER, subscriptionnumber);

          service = (DynamicObject) subscriptionEntity.get(SERVICE);
          // The service reference is read without a null check, so a subscription with no service
          // fails here.
          servicenumber = (String) service.get(NUMBER);
          jobStatisticsEntity.set(SERVICE, service);
          jobStatisticsEntity.set(SERVICENUMBER, servicenumber);

          event = (DynamicObject) subscriptionEntity.get(EVENT);
          eventnumberview = null == event ? null : (String) event.get(NUMBERVIEW);
          eventnumber = null == event ? null : (String) event.get(NUMBER);
          jobStatisticsEntity.set(EVENT, event);
          jobStatisticsEntity.set(EVENTNUMBER, eventnumber);
          jobStatisticsEntity.set(EVENTNUMBERVIEW, eventnumberview);
          // For events of type cosmic, the eventnumber field is overwritten with the number of the
          // event's entity. eventnumberview keeps the event's own view number.
          if (null != event && "cosmic".equals(event.get("type"))) {
            DynamicObject entity = (DynamicObject) event.get("entity");
            entitynumber = (String) entity.get(NUMBER);
            jobStatisticsEntity.set(EVENTNUMBER, entitynumber);
          }

          // A row without a handler type gets one derived from the service number, for example
          // sendMsg becomes event-send-message.
          if (null == (initData.get(HANDLERTYPE))) {
            String jobhandlertype = this.getHandlerType(servicenumber);
            jobStatisticsEntity.set(HANDLERTYPE, jobhandlertype);
          } else {
            jobStatisticsEntity.set(HANDLERTYPE, initData.get(HANDLERTYPE));
          }
          jobStatisticsEntity.set(JOBSTATE, initData.get(STATE));
          jobStatisticsEntity.set(YEAR, wholeMonthTime.getYears());
          jobStatisticsEntity.set(TOTALDURATION, initData.get(TOTALTIME));
          jobStatisticsEntity.set(JOBCURRENTCOUNT, initData.get(COUNT));
          // The current and historical counts both start at the row's aggregated count.
          jobStatisticsEntity.set(JOBHISTORYCOUNT, initData.get(COUNT));
          dynObjs.add(jobStatisticsEntity);

        } else {
          // For a subscription missing from evt_subscription, the first evt_job row's
          // processdefinitionid and processinstanceid fill the service and event fields, and that
          // row's state replaces the input row's state. The raw id goes into the subscription
          // field. If no evt_job row matched within the window, there is no map entry, and the get
          // calls below throw NullPointerException.
          Map<String, Object> subscriptionInfoMap = notExistSubsMap.get(subscriptionId);
          jobStatisticsEntity.set(SERVICE, subscriptionInfoMap.get(PROCESSDEFINITIONID));
          jobStatisticsEntity.set(EVENT, subscriptionInfoMap.get(PROCESSINSTANCEID));
          jobStatisticsEntity.set(SUBSCRIPTION, subscriptionId);
          jobStatisticsEntity.set(ENTITYNUMBER, subscriptionInfoMap.get(ENTITYNUMBER));
          jobStatisticsEntity.set(HANDLERTYPE, initData.get(HANDLERTYPE));
          jobStatisticsEntity.set(JOBSTATE, subscriptionInfoMap.get(STATE));
          jobStatisticsEntity.set(YEAR, toBeHandled.getYears());
          jobStatisticsEntity.set(TOTALDURATION, initData.get(TOTALTIME));
          jobStatisticsEntity.set(JOBCURRENTCOUNT, initData.get(COUNT));
          jobStatisticsEntity.set(JOBHISTORYCOUNT, initData.get(COUNT));
          dynObjs.add(jobStatisticsEntity);
        }
      }
    }

    return dynObjs;
  }


  private YearsInfo getWholeMonthTime(YearsInfo toBeHandled) {
    // Only a years value of exactly six digits is expanded. 202402 gives begin 2024-02-01 00:00
    // and end 2024-03-01 00:00 in the default time zone, with years 202402. Because the formatter
    // is lenient, 202413 rolls over to begin 2025-01-01 and years 202501. Any other value, or a
    // parse failure, returns the argument itself.
    if (toBeHandled.getYears() != null && toBeHandled.getYears().matches("^\\d{6}$")) {
      YearsInfo info = new YearsInfo();
      Calendar calendar = Calendar.getInstance();
      // 所在月份的起始时间
      Date nextTime;
      try {
        nextTime = this.getYearsDateFormatToMonth().parse(toBeHandled.getYears());
        calendar.setTime(nextTime);
        info.setBegin(calendar.getTime());
        calendar.add(Calendar.MONTH, 1);
        info.setEnd(calendar.getTime());
        info.setYears(this.getYearsDateFormatToMonth().format(info.getBegin()));
        return info;
      } catch (ParseException e) {
        logger.info("getNextToBeHandledYears方法计算下次要处理的时间失败，异常信息：" + e.getMessage());
      }
    }
    return toBeHandled;

  }


  /**
   * @Description: 获取在订阅表中不存在ID的参数
   * @Param: [toBeHandled, notExistSubscription]
   * @return: java.util.Map<java.lang.Long , java.util.Map < java.lang.String , java.lang.Object>>
   */
  private Map<Long, Map<String, Object>> getNotExistSubscriptions(YearsInfo toBeHandled,
      List<Long> notExistSubscription) {

    Map<Long, Map<String, Object>> initDataMap = Maps.newHashMap();
    // When no id is missing, an empty map is returned without querying.
    if (!notExistSubscription.isEmpty()) {
      // Both bounds are inclusive, so a record created exactly at the window end, the first
      // instant of the next month, is matched as well.
      QFilter filter0 = new QFilter(CREATEDATE, ">=", toBeHandled.getBegin());
      QFilter filter1 = new QFilter(CREATEDATE, "<=", toBeHandled.getEnd());
      QFilter filter2 = new QFilter(EXECUTIONID, "in", notExistSubscription);
      QFilter[] jobRecordFilters = {filter0, filter1, filter2};
      Map<Long, Long> subscriptionMap = Maps.newHashMap();
      // Rows come in ascending id order, and only the first row per executionid is kept, so each
      // missing subscription maps to its lowest-id evt_job row. The values are stored as strings.
      try (DataSet dataSet = QueryServiceHelper.queryDataSet("bec_statisticsData", EVT_JOB,
          String.format("%s,%s,%s,%s,%s,%s", ID, EXECUTIONID, PROCESSDEFINITIONID,
              PROCESSINSTANCEID, ENTITYNUMBER, STATE), jobRecordFilters, "id asc")) {
        for (Row row : dataSet) {
          if (subscriptionMap.get(row.getLong(EXECUTIONID)) == null) {
            Map<String, Object> jobrecordInfoMap = Maps.newHashMap();
            subscriptionMap.put(row.getLong(EXECUTIONID), row.getLong(ID));
            jobrecordInfoMap.put(ENTITYNUMBER, row.getString(ENTITYNUMBER));
            jobrecordInfoMap.put(EXECUTIONID, row.getString(EXECUTIONID));
            jobrecordInfoMap.put(ID, row.getString(ID));
            jobrecordInfoMap.put(PROCESSDEFINITIONID, row.getString(PROCESSDEFINITIONID));
            jobrecordInfoMap.put(PROCESSINSTANCEID, row.getString(PROCESSINSTANCEID));
            jobrecordInfoMap.put(STATE, row.getString(STATE));
            initDataMap.put(row.getLong(EXECUTIONID), jobrecordInfoMap);
          }
        }
      }
    }
    return initDataMap;
  }


  /**
   * @Description: 获取作业处理类型
   * @Param: [servicenumber]
   * @return: java.lang.String
   */
  protected String getHandlerType(String servicenumber) {
    String jobhandlertype;
    // Known service numbers map to handler type names, and unknown numbers pass through unchanged.
    // A null servicenumber makes the string switch throw NullPointerException.
    switch (servicenumber) {
      case "sendMsg":
        jobhandlertype = "event-send-message";
        break;
      case "microService":
        jobhandlertype = "event-execute-microservice";
        break;
      case "triggerHttpService":
        jobhandlertype = "trigger-http-api";
        break;
      case "executeOperation":
        jobhandlertype = "event-execute-operation";
        break;
      case "executePlugin":
        jobhandlertype = "event-execute-plugin";
        break;
      case "tryCloseBizFlow":
        jobhandlertype = "tryCloseBizFlow";
        break;
      case "startProcessService":
        jobhandlertype = "event-start-process";
        break;
      default:
        jobhandlertype = servicenumber;
        break;
    }
    return jobhandlertype;
  }


  /**
   * 存储实体
   */
  protected void saveStatisticsObject(List<DynamicObject> fillDataInfo) {

    // A save runs at indices 100, 200 and so on, so the first chunk holds 101 objects and later
    // chunks 100. The rest is saved after the loop. For exactly 101 objects, or an empty list,
    // that last save gets an empty array.
    List<DynamicObject> dataInfoToSave = new ArrayList<>(fillDataInfo.size());
    for (int i = 0; i < fillDataInfo.size(); i++) {
      dataInfoToSave.add(fillDataInfo.get(i));
      if (i != 0 && i % 100 == 0) {
        SaveServiceHelper.save(dataInfoToSave.toArray(new DynamicObject[0]));
        dataInfoToSave.clear();
      }
    }
    SaveServiceHelper.save(dataInfoToSave.toArray(new DynamicObject[0]));

  }


  /**
   * 存储统计作业的本次统计时间节点
   *
   * @param moment
   */
  protected void saveRealTime(String moment) {
    // Writes to the same key as saveRealtimeStatisticsMoment, but the caller supplies the moment
    // string already formatted.
    DynamicObject config = this
        .getOrCreateConfigObject(BEC_SCHEDULE_REALTIMESTATISTICS_MOMENT, moment);
    SaveServiceHelper.save(new DynamicObject[]{config});
  }


}
