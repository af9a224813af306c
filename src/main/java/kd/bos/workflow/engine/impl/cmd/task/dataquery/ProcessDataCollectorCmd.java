/*
 * Shared base for workflow task-center queries: it turns a query type, caller filters and sort
 * keys into the entity, filter and order-by settings held in EntityQueryParams, and post-processes
 * the rows that come back. The query type string (toHandle, handled, toApply, applyed, message and
 * their delegate and transfer variants) picks the main entity in getMainEntityQueryObj, the
 * display-to-stored field mapping in getFilterFieldsMapping and the field whitelist in
 * queryFilterFields. getQfilter checks filters against the whitelist, and dealQFilterByQueryType
 * rewrites them onto stored fields. orderByConvertToString and dealOrderBySqlFields do the same
 * for sorting. Result helpers format durations, merge transfer rows per task and load task marks
 * from the workflow database.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDateRange;
import kd.bos.workflow.engine.WfDateUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.MainEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class ProcessDataCollectorCmd<T> implements Command<T>, Serializable {
    /**
     * Display field names shared by the mapping table in getFilterFieldsMapping and the whitelist
     * in queryFilterFields, so both use the same spelling.
     */
    private static final String ENDTIME = "endtime";
    private static final String SENDERNAME = "sendername";
    private static final String HANDLESTATE = "handlestate";
    private static final String SUBJECT = "subject";
    private static final String STARTNAME = "startname";
    private static final String ACTIVITYNAMESHOW = "activitynameshow";
    private static final String SUBJECTSHOW = "subjectshow";
    private static final String ENTRABILLNAMESHOW = "entrabillnameshow";
    /**
     * Keys for the preset periods that dealQfilter reads from the "timeFilter" entry of the SQL
     * filter map. Any other key, apart from "timecustom", adds no time condition.
     */
    private static final String TIMETODAY = "timeto";
    private static final String TIMEYESTODAY = "timeyesto";
    private static final String TIMEWEEK = "timewe";
    private static final String TIMEMONTH = "timemo";
    private static final String TIMEQUARTER = "timet";
    /**
     * The base command yields null. The query work sits in the protected helpers below, which an
     * overriding execute can call.
     */
    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }
    /**
     * Instance logger built from getClass, so a subclass logs under its own class name and not
     * under this base class.
     */
    Log logger = LogFactory.getLog(this.getClass());

    /**
     * No-op here. Because the method is protected, only an overriding subclass gives it behaviour;
     * the same holds for the order-by and filter hooks below.
     */
    protected void buildQueryFields(EntityQueryParams entityQueryParams){

    }
    protected void buildOrderBy(EntityQueryParams entityQueryParams){

    }
    protected void buildQFilters(EntityQueryParams entityQueryParams){

    }

    /**
     * Returns null in this class, so a subclass that needs a result object has to override it.
     */
    protected Object buildQueryResult(DynamicObjectCollection dynamicObjects){
        return null;
    }

    /**
     * Maps a query type to the main entity it reads. Paired types share an entity: toHandle and
     * delegateToHandle both read wf_participant, and both transfer types read wf_taskhandlelog.
     * Any other string, such as "warning", falls to the default and returns null, even though
     * queryFilterFields has fields for it.
     */
    protected MainEntityQueryParams getMainEntityQueryObj(String queryType) {
        MainEntityQueryParams mainEntityQueryParams = null;
        switch (queryType) {
            case "toHandle":
            case "delegateToHandle":
                mainEntityQueryParams = new MainEntityQueryParams("wf_participant");
                break;
            case "handled":
            case "delegateHandled":
                mainEntityQueryParams = new MainEntityQueryParams("wf_hicomment");
                break;
            case "toApply":
                mainEntityQueryParams = new MainEntityQueryParams("wf_execution_tc");
                break;
            case "applyed":
                mainEntityQueryParams = new MainEntityQueryParams("wf_hiprocinst");
                break;
            case "transferHandled":
            case "transferToHandle":
                mainEntityQueryParams = new MainEntityQueryParams("wf_taskhandlelog");
                break;
            case "message":
                mainEntityQueryParams = new MainEntityQueryParams("wf_msg_receiver");
                break;
            default:

        }
        return mainEntityQueryParams;
    }

    /**
     * Builds the bill-type and creation-date conditions from the caller's SQL filter map and sets
     * them on the main entity params. Nothing is set when either the main params or the map is
     * null.
     */
    protected void dealQfilter(EntityQueryParams entityQueryParams, ProcessDataEntityQueryParams processDataEntityQueryParams) {

        if (entityQueryParams.getMainEntityQueryParams() == null) {
            return;
        }
        // sql查询条件
        Map<String, String> sqlFilterMap = processDataEntityQueryParams.getSqlFilterMap();
        if (sqlFilterMap == null) {
            return;
        }
        String timeFilter = sqlFilterMap.get("timeFilter");
        String entityFilter = sqlFilterMap.get("entityFilter");
        String beginDate = sqlFilterMap.get("beginDate");
        String endDate = sqlFilterMap.get("endDate");
        // The list is set on the main params even when it stays empty. In that case any filter set
        // on them earlier is replaced by the empty list.
        List<QFilter> qFilter = new ArrayList<>();
        if (WfUtils.isNotEmpty(entityFilter)) {
            // The entity filter is a comma list of bill types, so "a,b" becomes billtype in [a,
            // b].
            qFilter.add(new QFilter("billtype", "in", Arrays.asList(entityFilter.split(","))));
        }
        /* 组装时间范围条件 */
        if ("timecustom".equalsIgnoreCase(timeFilter)) {
            // 自定义时间为yyyy-MM-dd 格式 时间格式化报错调用后面接口
            try {
                // Each date is padded with a start-of-day or end-of-day time so a single day such
                // as 2-digit-month input "yyyy-MM-dd" covers the whole day from its first to its
                // last second.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                if (beginDate != null) {
                    Date begin = simpleDateFormat.parse(beginDate + " 00:00:00");
                    qFilter.add(new QFilter("CREATEDATE", ">=", begin));

                }
                if (endDate != null) {
                    Date end = simpleDateFormat.parse(endDate + " 23:59:59");
                    qFilter.add(new QFilter("CREATEDATE", "<=", end));
                }
            } catch (Exception e) {
                // When parsing fails, the raw strings are passed as the bounds, so the comparison
                // is left to the query layer.
                if (beginDate != null) {
                    qFilter.add(new QFilter("CREATEDATE", ">=", beginDate));

                }
                if (endDate != null) {
                    qFilter.add(new QFilter("CREATEDATE", "<=", endDate));
                }
            }
        } else {
            WfDateRange wfDateRange = null;
            // Only the today key is compared ignoring case. The yesterday, week, month and quarter
            // keys must match exactly.
            if (TIMETODAY.equalsIgnoreCase(timeFilter)) { // 今天
                wfDateRange = WfDateUtil.getCurrentdayRange();
            } else if (TIMEYESTODAY.equals(timeFilter)) { // 昨天
                wfDateRange = WfDateUtil.getYesterdayRange();
            } else if (TIMEWEEK.equals(timeFilter)) { // 本周
                wfDateRange = WfDateUtil.getWeekdayRange();
            } else if (TIMEMONTH.equals(timeFilter)) { // 本月
                wfDateRange = WfDateUtil.getThisMonth();
            } else if (TIMEQUARTER.equals(timeFilter)) { // 本季度
                wfDateRange = WfDateUtil.getThisQuarter();
            }
            if (wfDateRange != null) {
                // Both ends of the preset range go in as one QFilter, with the upper bound joined
                // by and(), not as two list entries.
                qFilter.add(new QFilter("CREATEDATE", ">=", wfDateRange.getStart()).and(new QFilter("CREATEDATE", "<=", wfDateRange.getEnd())));

            }
        }
        entityQueryParams.getMainEntityQueryParams().setQFilter(qFilter);
    }

    /**
     * Expands a "contains" quick search into OR'd like conditions. The value has the form
     * "fields#text": fields is a comma list of display names and text may hold several
     * alternatives split by the "\b" character. For a toHandle mapping, "subject,billno#ab\bcd"
     * yields (currentsubject like ab or currentsubject like cd) or (billno like ab or billno like
     * cd).
     */
    private void dealQuickQuery(QFilter quickFilter, Map<String, String> fieldsMapping, String entityNumber, List<QFilter> qFilterList) {
        logger.debug("dealQuery Qfilter params :" + quickFilter.toString());
        /* 快速查询包含、内容像查询处理 */
        if (!(quickFilter.getCP().equals("match") || quickFilter.getCP().equals("ftlike")) || !WfUtils.isNotEmptyString(quickFilter.getValue())) {
            qFilterList.add(quickFilter);
        } else {
            String value = quickFilter.getValue().toString();
            // Only a value containing "#" is expanded. Text before the first "#" names the fields,
            // and everything after it is the search text, including any later "#".
            if (value.contains("#")) {
                int location = value.indexOf("#");
                String fields = value.substring(0, location);
                String fieldValue = value.substring(location + 1, value.length());
                String[] field = fields.split(",");
                List<QFilter> orQfilters = new ArrayList<>();
                if (fieldValue.contains("\b")) {
                    String[] items = fieldValue.split("\b");
                    for (int j = 0; j < field.length; j++) {
                        String fi = fieldsMapping.get(field[j]);
                        // A display field with no mapping entry is used under its own name.
                        if (WfUtils.isEmpty(fi)) { // 当前展示字段，没有聚合字段，则以当前字段为主
                            fi = field[j];
                        }
                        QFilter qFilter = new QFilter(fi, "like", items[0], QFilterHint.CONTAINS);

                        // The first alternative seeds the filter and each further one is OR'd onto
                        // it, so every field gets one combined condition.
                        for (int i = 1; i < items.length; i++) {

                            qFilter.or(new QFilter(fi, "like", items[i], QFilterHint.CONTAINS));
                        }
                        orQfilters.add(qFilter);
                    }
                } else {
                    for (int j = 0; j < field.length; j++) {
                        String fi = fieldsMapping.get(field[j]);
                        if (WfUtils.isEmpty(fi)) { // 当前展示字段，没有聚合字段，则以当前字段为主
                            fi = field[j];
                        }
                        QFilter qFilter = new QFilter(fi, "like", fieldValue, QFilterHint.CONTAINS);

                        orQfilters.add(qFilter);
                    }
                }
                // orQfilters always holds at least one entry here, because splitting on "," yields
                // at least one field. The per-field conditions are OR'd onto the first, so a match
                // on any field is enough.
                QFilter qFilter = orQfilters.get(0);
                for (int i = 1; i < orQfilters.size(); i++) {
                    qFilter.or(orQfilters.get(i));
                }
                qFilterList.add(qFilter);
            }
        }
    }

    /**
     * Rewrites caller filters from display fields to stored fields for the given query type and
     * sets the result on the main entity params. The main params must already be present, since
     * they are dereferenced at once. Plain filters are split with recombine and renamed part by
     * part. Contains-type quick searches go to dealQuickQuery.
     */
    protected void dealQFilterByQueryType(String queryType, EntityQueryParams entityQueryParams, List<QFilter> qFilters) {
        String entityNumber = entityQueryParams.getMainEntityQueryParams().getEntityNumber();
        Map<String, String> fieldsMapping = getFilterFieldsMapping(queryType);
        /* 展示字段转换实表字段 */
        List<QFilter> entityAndQFilter = new ArrayList<>();
        for (QFilter quickFilter : qFilters) {
            logger.debug("builed Qfilter params :" + quickFilter.toString());
            /* 快速查询包含、内容像查询处理 */
            if (!(quickFilter.getCP().equals("match") || quickFilter.getCP().equals("ftlike")) || !WfUtils.isNotEmptyString(quickFilter.getValue())) {

                // recombine splits the filter into parts that are then renamed one at a time. Each
                // part's nested OR conditions are renamed below as well.
                QFilter[] subFilter = quickFilter.recombine();

                for (int i = 0; i < subFilter.length; i++) {

                    // The priority number can arrive as text. It is turned into an Integer so it
                    // is compared as a number; text that isn't a number makes Integer.parseInt
                    // throw.
                    if ("prioritynumber".equalsIgnoreCase(subFilter[i].getProperty()) && subFilter[i].getValue() instanceof String) {
                        subFilter[i].__setValue(Integer.parseInt((String) subFilter[i].getValue()));
                    }
                    String field = fieldsMapping.get(subFilter[i].getProperty());
                    if (WfUtils.isEmpty(field)) {
                        logger.debug("builed Qfilter is NotExtis Mapping :" + subFilter[i].getProperty());
                        field = subFilter[i].getProperty();
                    }
                    logger.debug("builed Qfilter is  file :" + field);
                    // The property is changed in place, so the QFilter objects the caller passed
                    // in now carry stored field names.
                    subFilter[i].__setProperty(field);
                    List<QFilter.QFilterNest> qFilterNests = subFilter[i].getNests(true);
                    /* 当前条件是否为或条件 */
                    if (qFilterNests != null && qFilterNests.size() > 0) {
                        for (QFilter.QFilterNest qFilterNest : qFilterNests) {

                            QFilter subOrFilter = qFilterNest.getFilter();

                            if ("prioritynumber".equalsIgnoreCase(subOrFilter.getProperty()) && subOrFilter.getValue() instanceof String) {
                                subOrFilter.__setValue(Integer.parseInt((String) subOrFilter.getValue()));
                            }
                            String subOrField = fieldsMapping.get(subOrFilter.getProperty());
                            if (WfUtils.isEmpty(subOrField)) { // 当前展示字段，没有聚合字段，则以当前字段为主
                                logger.debug("builed qFilterNest is NotExtis Mapping :" + subOrFilter.getProperty());
                                subOrField = subOrFilter.getProperty();
                            }
                            subOrFilter.__setProperty(subOrField);

                        }
                        logger.debug("builed Qfilter is have or condition result :" + subFilter[i].toString());
                        entityAndQFilter.add(subFilter[i]);
                    } else {
                        entityAndQFilter.add(subFilter[i]);
                        logger.debug("builed Qfilter is have and condition result :" + subFilter[i].toString());
                    }
                }

                // Plain filters skip the quick-search handling below.
                continue;
            }
            dealQuickQuery(quickFilter, fieldsMapping, entityNumber, entityAndQFilter);
        }
        // With no resulting conditions, any filter set on the main params earlier is left as it
        // was.
        if (entityAndQFilter.size() > 0) {
            entityQueryParams.getMainEntityQueryParams().setQFilter(entityAndQFilter);
        }

    }

    /**
     * Turns a comma list of "field direction" pairs into an order-by on stored fields, and keeps a
     * second list with the display names. Each pair must carry a direction token, because
     * nam.get(1) is read without a check.
     */
    protected void dealOrderBySqlFields(String queryType, EntityQueryParams entityQueryParams, String orderBy) {
        if (WfUtils.isEmpty(orderBy)) {
            return;
        }
        logger.debug("builed orderbysql params :" + orderBy);
        String[] orderBys = orderBy.split(",");
        Map<String, String> fieldsMappiang = getFilterFieldsMapping(queryType);
        StringBuilder orderSql = new StringBuilder();

        StringBuilder orginalOrderBy = new StringBuilder();
        for (int i = 0; i < orderBys.length; i++) {
            logger.debug("builed orderbysql field :" + orderBys[i]);
            List<String> list = Arrays.asList(orderBys[i].split(" "));
            // Splitting on single spaces leaves empty tokens when the spacing is repeated. They
            // are dropped, so "name   desc" still gives name and desc.
            List<String> nam = list.stream().filter(s -> s != null && s.trim().length() > 0).collect(Collectors.toList());
            String name = nam.get(0);
            String fieldName = fieldsMappiang.get(name);
            logger.debug("builed orderbysql get new fieldname :" + fieldName);
            if (WfUtils.isEmpty(fieldName)) {
                // With no direct mapping, a name such as "t.fsubject" is split on ".f" into "t"
                // and "subject". The name becomes "subject" and is looked up again; for toHandle
                // this gives "currentsubject desc". The stripped name is kept even when that
                // second lookup misses.
                String[] names = name.split("\\.f");
                if (names.length > 1) {
                    name = names[1];
                    logger.debug("builed orderbysql get new fieldname by api :" + name);
                    fieldName = fieldsMappiang.get(names[1]);
                }
            }
            if (WfUtils.isNotEmpty(fieldName)) {
                fieldName = fieldName + " " + nam.get(1);
            } else {
                logger.debug("builed orderbysql get original field :" + name);
                fieldName = name + " " + nam.get(1);
            }
            // The original list records the name before mapping, or after ".f" stripping, with the
            // same direction. Both lists get a comma between entries and none after the last.
            orginalOrderBy.append(name).append(" ").append(nam.get(1));
            orderSql.append(fieldName);
            if (i < orderBys.length - 1) {
                orderSql.append(",");
                orginalOrderBy.append(",");
            }
        }
        if (orderSql.length() > 0) {

            entityQueryParams.getMainEntityQueryParams().setOrderBySql(orderSql.toString());
            entityQueryParams.getMainEntityQueryParams().setOriginalOrderBySql(orginalOrderBy.toString());
        }
    }

    /**
     * 获取过滤字段映射关系
     */

    protected Map<String, String> getFilterFieldsMapping(String queryType) {
        // Builds a new map on each call, from display or API field names to the stored fields used
        // in filters and sorting. Which name-format columns are used depends on
        // WfConfigurationUtil.isDisplaySetting(). For example, "trustee" maps to "username" or
        // "usernameformatter" for toHandle. An unknown type gives an empty map, so names pass
        // through unchanged.
        Map<String, String> formFieldMapSQLFiled = new HashMap<>(32);
        if ("handled".equals(queryType) || "delegateHandled".equals(queryType)) {
            if (WfConfigurationUtil.isDisplaySetting()) {
                formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
                formFieldMapSQLFiled.put(SENDERNAME, "sendernameformat");
                formFieldMapSQLFiled.put("trustee", "usernameformatter");
            } else {
                formFieldMapSQLFiled.put("trustee", "assignee");
            }
            formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
            formFieldMapSQLFiled.put("name", "activityname");
            formFieldMapSQLFiled.put("id", "taskid");
            formFieldMapSQLFiled.put(ENDTIME, "time");
        } else if ("transferHandled".equals(queryType)) {
            if (WfConfigurationUtil.isDisplaySetting()) {
                formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
                formFieldMapSQLFiled.put(SENDERNAME, "sendernameformat");
            }
            formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
            formFieldMapSQLFiled.put("name", "activityname");
            formFieldMapSQLFiled.put("id", "taskid");
            formFieldMapSQLFiled.put(HANDLESTATE, "taskstate");
        } else if ("toApply".equals(queryType)) {
            // For toApply and applyed, some duration and time display fields map to a stored
            // column used in their place when filtering or sorting.
            formFieldMapSQLFiled.put("handletime", "activityid");
            formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, "entrabillname");
            formFieldMapSQLFiled.put(ACTIVITYNAMESHOW, "activityname");
            formFieldMapSQLFiled.put(SUBJECTSHOW, "subject");
        } else if ("applyed".equals(queryType)) {
            formFieldMapSQLFiled.put(SUBJECTSHOW, "subject");
            formFieldMapSQLFiled.put(ENTRABILLNAMESHOW, "entrabillname");
            formFieldMapSQLFiled.put("proandversion", "name");
            formFieldMapSQLFiled.put("totalhandleduration", "businesskey");
            formFieldMapSQLFiled.put("handletime", "businesskey");
        } else if ("toHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
            formFieldMapSQLFiled.put("id", "taskid");
            formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
            formFieldMapSQLFiled.put(HANDLESTATE, "taskstate");
            formFieldMapSQLFiled.put("processinstanceid", "procinstid");
            // Only toHandle filters on priority. In getQfilter, priority conditions for any other
            // query type are dropped.
            if ("toHandle".equals(queryType)) {
                formFieldMapSQLFiled.put("prioritynumber", "priority");
                formFieldMapSQLFiled.put("priorityshow", "priority");
            }
            if ("delegateToHandle".equals(queryType)) {
                formFieldMapSQLFiled.put("delegatetime", "createdate");
            }
            if (WfConfigurationUtil.isDisplaySetting()) {
                formFieldMapSQLFiled.put("trustee", "usernameformatter");
                formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
                formFieldMapSQLFiled.put(SENDERNAME, "sendernameformat");
            } else {
                formFieldMapSQLFiled.put("trustee", "username");
                formFieldMapSQLFiled.put(STARTNAME, STARTNAME);
                formFieldMapSQLFiled.put(SENDERNAME, SENDERNAME);
            }
            formFieldMapSQLFiled.put("groupnumber.id", "groupnumber");
        } else if ("transferToHandle".equals(queryType)) {
            formFieldMapSQLFiled.put("id", "taskid");
            formFieldMapSQLFiled.put(SUBJECT, "currentsubject");
            formFieldMapSQLFiled.put(HANDLESTATE, "taskstate");
            formFieldMapSQLFiled.put("name", "activityname");
            formFieldMapSQLFiled.put("processinstanceid", "procinstid");
            formFieldMapSQLFiled.put("prioritynumber", "priority");


            if (WfConfigurationUtil.isDisplaySetting()) {
                formFieldMapSQLFiled.put(STARTNAME, "startnameformat");
                formFieldMapSQLFiled.put(SENDERNAME, "assigneeformat");
            } else {
                formFieldMapSQLFiled.put(STARTNAME, STARTNAME);
                formFieldMapSQLFiled.put(SENDERNAME, "assignee");
            }
            formFieldMapSQLFiled.put("groupnumber.id", "groupnumber");
        }else if ("message".equals(queryType)) {
            formFieldMapSQLFiled.put("id", "messageid");
        }
        return formFieldMapSQLFiled;
    }

    /**
     * Rewrites the duration fields of finished-process rows as hour strings, in place. Null or
     * empty input is left untouched. handletime is derived from handletimemillis, and
     * totalhandleduration from totalhandledurationmillis.
     */
    protected void getApplyedResult(DynamicObjectCollection ret) {

        if (ret == null || ret.size() == 0) {
            return;
        }

        String hour = ResManager.loadKDString("小时", "HistoricProcessInstanceEntityManagerImpl_1", "bos-wf-engine");
        for (DynamicObject object : ret) {
            if (object.containsProperty("handletime")) {
                Long handleTime = object.getLong("handletimemillis");
                // A missing handle time shows as the literal "0.00" plus the hour unit.
                if (WfUtils.isEmpty(handleTime)) {

                    object.set("handletime", "0.00" + hour);
                } else {
                    // 将 duration 毫秒数转换为小时数
                    double handlenum = (double) handleTime / (3600 * 1000);
                    BigDecimal re = BigDecimal.valueOf(handlenum);
                    // 保留小数点后两位，舍入模式 0 为远离零方向进位
                    Double handleTimeDecimalRe = re.setScale(2, 0).doubleValue();

                    // The rounded Double is printed with Double's own formatting, so 1.50 appears
                    // as "1.5" followed by the localized hour unit.
                    object.set("handletime", handleTimeDecimalRe + hour);
                }
            }
            // 处理总耗时
            if (object.containsProperty("totalhandledurationmillis") && object.containsProperty("totalhandleduration")) {
                Long totalhandleduration = object.getLong("totalhandledurationmillis");

                double num = (double) totalhandleduration / (3600 * 1000);
                BigDecimal totalhandledurationDecimal = BigDecimal.valueOf(num);

                // 保留小数点后两位，舍入模式 0 为远离零方向进位
                Double totalhandledurationDecimalRe = totalhandledurationDecimal.setScale(2, 0).doubleValue();

                object.set("totalhandleduration", totalhandledurationDecimalRe + hour);
            }

        }
    }

    /**
     * 获取标注
     *
     * @param queryFiled
     * @param userId
     */
    protected Map<Long, Set<String>> getMark(String queryFiled, Long userId, String filterSql, String orderBy) {
        // Loads the marks a user has put on tasks, as a map from task id to the set of mark names.
        // queryFiled is placed in the select list and must yield a column named "name", because
        // each row is read by that label. filterSql and orderBy are appended as given, and the
        // user id is the only bound parameter.
        StringBuilder markSql = new StringBuilder();
        markSql.append("select a.ftaskid taskid").append(",").append(queryFiled).append(" from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid ")
                .append("where a.fuserid = ? ");
        if (WfUtils.isNotEmpty(filterSql)) {
            markSql.append(" and ").append(filterSql);
        }
        if (WfUtils.isNotEmpty(orderBy)) {
            markSql.append(" order by ").append(orderBy);
        }
        Object[] markSqlParams = {userId};
        Map<Long, Set<String>> markMap = new HashMap<Long, Set<String>>();
        // try-with-resources closes the DataSet even when iteration fails. Any exception is logged
        // and the map built so far is returned, which may be empty.
        try (DataSet markDs = DB.queryDataSet("WfTaskCenter.wf_taskmark.queryGridData", DBRoute.workflow, markSql.toString(), markSqlParams);) {
            Iterator<Row> iter = markDs.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long taskid = row.getLong("taskid");
                String value = row.getString("name");
                // Rows with an empty mark name are skipped. The same name seen twice for one task
                // is kept once, because the values are sets.
                if (WfUtils.isNotEmpty(value)) {
                    if (markMap.containsKey(taskid)) {
                        Set<String> values = markMap.get(taskid);
                        values.add(value);
                    } else {
                        Set<String> values = new HashSet<>();
                        values.add(value);
                        markMap.put(taskid, values);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return markMap;
    }

    /**
     * 合并转审任务，返回最新接收时间的任务
     *
     * @param ret
     * @return
     */
    protected DynamicObjectCollection mergeTransferTaskByTime(DynamicObjectCollection ret) {

        // Keeps one row per task id: the row with the latest createdate. New ids are appended in
        // first-seen order, and a newer row for a known id is moved to the end. If any row lacks
        // id or createdate, the input collection is returned as it is.
        DynamicObjectCollection col = new DynamicObjectCollection();
        // Holds each kept task's current position in col. These positions must follow every
        // removal, or later lookups would read the wrong row.
        Map<Long, Object> indexByTaskId = new HashMap<>();
        for (int i = 0; i < ret.size(); i++) {
            DynamicObject dyObject = ret.get(i);
            // 没有 id 和 createdate 字段，不合并！
            if (!dyObject.containsProperty("id") || !dyObject.containsProperty("createdate")) {
                return ret;
            }

            Long taskId = dyObject.getLong("id");
            if (indexByTaskId.containsKey(taskId)) {
                Date dateOfCurrent = dyObject.getDate("createdate");
                int index = (int) indexByTaskId.get(taskId);
                Date dateInMap = col.get(index).getDate("createdate");
                // Only a strictly later date replaces the kept row, so on equal times the first
                // row seen stays.
                if (dateOfCurrent.after(dateInMap)) {
                    col.remove(index);
                    col.add(dyObject);
                    // 移除后其后元素前移，同步修正下标
                    for (Map.Entry<Long, Object> entry : indexByTaskId.entrySet()) {
                        int entryIndex = (int) entry.getValue();
                        if (entryIndex > index) {
                            entry.setValue(entryIndex - 1);
                        }
                    }
                    indexByTaskId.put(taskId, col.size() - 1);
                }

            } else {
                col.add(dyObject);
                indexByTaskId.put(taskId, col.size() - 1);
            }
        }
        return col;
    }

    /**
     * 执行方式：流程助手的执行方式
     * byHand、byExpireAuto、skip、forceReject、jump、enterBoundary、frozen、abandon、cancel、addSignBefore、compensation
     * 以及 manualdraw、manualpush
     *
     * @return
     */
    protected List<String> getExecutionType() {
        // Adds the two manual process types to the process-assistant list. Each call here builds a
        // new ArrayList, so the additions don't carry into later calls.
        List<String> executionType = getExecutionTypeByProcessAssistant();
        executionType.add("manualdraw");
        executionType.add("manualpush");
        return executionType;
    }

    /**
     * Builds the execution types the process assistant acts on: history constants plus the literal
     * "forceReject".
     */
    protected List<String> getExecutionTypeByProcessAssistant() {
        List<String> executionType = new ArrayList<>();
        executionType.add(HistoryConstants.EXECUTION_TYPE_BYHAND);
        executionType.add(HistoryConstants.EXECUTION_TYPE_BYEXPIREAUTO);
        executionType.add(HistoryConstants.EXECUTION_TYPE_SKIP);
        executionType.add("forceReject");
        executionType.add(HistoryConstants.EXECUTION_TYPE_JUMP);
        executionType.add(HistoryConstants.EXECUTION_TYPE_ENTERBOUNDARY);
        executionType.add(HistoryConstants.EXECUTION_TYPE_FROZEN);
        executionType.add(HistoryConstants.EXECUTION_TYPE_ABANDON);
        executionType.add(HistoryConstants.EXECUTION_TYPE_CANCEL);
        executionType.add(HistoryConstants.EXECUTION_TYPE_ADDSIGN);
        executionType.add(HistoryConstants.EXECUTION_TYPE_COMPENSATION);
        return executionType;
    }

    /**
     * A new list of six record type names on each call, so callers may change it freely.
     */
    protected List<String> getType() {
        List<String> type = new ArrayList<>();
        type.add("message");
        type.add("comment");
        type.add("forceReject");
        type.add("coordinate");
        type.add("converted");
        type.add("event");
        return type;
    }

    /**
     * Collects the saved filter scheme named in the params together with any explicit filters, and
     * returns them as flat copies. For toHandle, a priority value given as text becomes an
     * Integer; for every other type, priority conditions are dropped with no error. Any remaining
     * field not on the whitelist for the query type is gathered, and one KDBizException lists them
     * all.
     */
    protected List<QFilter> getQfilter(MessageCenterParams messageCenterParams, String queryType) {
        List<QFilter> allFilter = new ArrayList<>();
        if (WfUtils.isNotEmpty(messageCenterParams.getScheme())) {
            FilterScheme scheme = FilterServiceHelper.getFilterSchemeById(messageCenterParams.getScheme());
            if (scheme != null) {
                // The scheme is turned into a filter against the scheme's own form id. A scheme id
                // that finds no scheme, or yields no filter, adds nothing.
                QFilter schemeFilter = FilterServiceHelper.getQFilterByFilterScheme(scheme, scheme.getFormId(), null);
                if (schemeFilter != null) {
                    allFilter.add(schemeFilter);
                }
            }

        }
        if (messageCenterParams.getqFilters() != null && messageCenterParams.getqFilters().size() > 0) {
            allFilter.addAll(messageCenterParams.getqFilters());
        }
        List<QFilter> schemeList = new ArrayList<QFilter>();
        if (allFilter.size() > 0) {
            // 支持的过滤字段
            List<String> fields = queryFilterFields(queryType);
            StringBuilder str = new StringBuilder();
            for (QFilter schemeQfilter : allFilter) {

                QFilter[] schemes = schemeQfilter.recombine();
                for (int i = 0; i < schemes.length; i++) {
                    //过滤字段
                    QFilter qFilter = schemes[i];
                    if ("toHandle".equals(queryType) && "prioritynumber".equals(qFilter.getProperty())) {
                        if (qFilter.getValue() instanceof String) {
                            qFilter.__setValue(Integer.parseInt((String) qFilter.getValue()));
                        }
                    } else if (!"toHandle".equals(queryType) && "prioritynumber".equals(qFilter.getProperty())) {
                        qFilter = null;
                    }
                    List<QFilter.QFilterNest> qFilterNests = schemes[i].getNests(true);
                    if (qFilterNests != null && qFilterNests.size() > 0) {
                        // A part with nests is rebuilt as one OR chain: the part's own condition
                        // first, unless it was dropped, then each kept branch. Each is copied from
                        // property, operator and value only.
                        List<QFilter> orQfilters = new ArrayList<>(qFilterNests.size() + 1);
                        if (qFilter != null) {
                            if (!fields.contains(qFilter.getProperty())) {
                                str.append(qFilter.getProperty()).append(",");
                            }
                            orQfilters.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
                        }
                        for (QFilter.QFilterNest qFilterNest : qFilterNests) {
                            QFilter subOrFilter = qFilterNest.getFilter();
                            if ("toHandle".equals(queryType) && "prioritynumber".equals(subOrFilter.getProperty())) {
                                if (subOrFilter.getValue() instanceof String) {
                                    subOrFilter.__setValue(Integer.parseInt((String) subOrFilter.getValue()));
                                }
                            } else if (!"toHandle".equals(queryType) && "prioritynumber".equals(subOrFilter.getProperty())) {
                                subOrFilter = null;
                            }
                            if (subOrFilter != null) {
                                if (!fields.contains(subOrFilter.getProperty())) {
                                    str.append(subOrFilter.getProperty()).append(",");
                                }
                                orQfilters.add(new QFilter(subOrFilter.getProperty(), subOrFilter.getCP(), subOrFilter.getValue()));
                            }

                        }
                        // If every condition in the chain was a dropped priority condition,
                        // nothing is added for this part.
                        if (orQfilters.size() > 0) {
                            QFilter re = orQfilters.get(0);
                            for (int j = 1; j < orQfilters.size(); j++) {
                                re.or(orQfilters.get(j));
                            }
                            schemeList.add(re);
                        }
                    } else {
                        if (qFilter != null) {
                            if (!fields.contains(qFilter.getProperty())) {
                                str.append(qFilter.getProperty()).append(",");
                            }
                            schemeList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
                        }
                    }
                }

            }
            // A field that fails in several conditions is listed once per failure, each followed
            // by a comma.
            if (str.length() > 0) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("过滤条件中：%s不支持过滤，请修改。", "GetProcessDataForNewApiCmd_16", "bos-wf-engine"), str.toString()));
            }
        }
        return schemeList;

    }

    /**
     * Whitelist of display fields that callers may filter or sort on, per query type. toHandle
     * alone adds entitynumber, delegateToHandle uses delegatetime instead of createdate and
     * sendername, and the message-like types share one list. An unknown type gives an empty list,
     * so getQfilter and orderByConvertToString reject every field.
     */
    protected List<String> queryFilterFields(String queryType) {
        List<String> fields = new ArrayList<>(15);
        if ("toHandle".equals(queryType) || "transferToHandle".equals(queryType) || "delegateToHandle".equals(queryType)) {
            fields.add("id");
            fields.add(HANDLESTATE);
            fields.add("billno");
            fields.add("entityname");
            fields.add(STARTNAME);
            fields.add(SUBJECT);
            fields.add("name");
            fields.add("processinstanceid");
            if ("delegateToHandle".equals(queryType)) {
                fields.add("delegatetime");
            } else {
                fields.add("createdate");
                fields.add(SENDERNAME);

            }
            if ("toHandle".equals(queryType)) {
                fields.add("entitynumber");
            }

        } else if ("handled".equals(queryType) || "delegateHandled".equals(queryType) || "transferHandled".equals(queryType)) {
            fields.add("id");
            fields.add(HANDLESTATE);
            fields.add(STARTNAME);
            fields.add("name");
            fields.add("billno");
            fields.add("entityname");
            fields.add(SUBJECT);
            fields.add(SENDERNAME);
            if ("handled".equals(queryType) || "transferHandled".equals(queryType)) {
                fields.add("createdate");
            }
            fields.add(ENDTIME);
            fields.add("presentassignee");
            fields.add("entitynumber");

        } else if ("toApply".equals(queryType)) {
            fields.add("id");
            fields.add(ENTRABILLNAMESHOW);
            fields.add("suspensionstate");
            fields.add("presentassignee");
            fields.add(ACTIVITYNAMESHOW);
            fields.add("activityname");
            fields.add(SUBJECTSHOW);
            fields.add("entrabillname");
            fields.add("billno");
            fields.add("createdate");
            fields.add(SUBJECT);
        } else if ("applyed".equals(queryType)) {
            fields.add("id");
            fields.add("priorityshow");
            fields.add(ENDTIME);
            fields.add("billno");
            fields.add(ENTRABILLNAMESHOW);
            fields.add(SUBJECTSHOW);

            fields.add("createdate");
        } else if ("warning".equals(queryType) || "message".equals(queryType) || "notice".equals(queryType) || "alarm".equals(queryType)
                || "activity".equals(queryType)) {
            fields.add("messageid");
            fields.add("id");
            fields.add(SENDERNAME);
            fields.add("title");
            fields.add("tag");
            fields.add("readstate");
            fields.add("createdate");
            fields.add("content_summary");
            fields.add("operation");
        }
        return fields;

    }

    /**
     * Joins sort pairs into "field direction" text, so {createdate: desc, id: asc} gives
     * "createdate desc,id asc" in the map's iteration order. Null or empty input yields "". Each
     * key must be on the query type's whitelist and each direction must be asc or desc; one
     * KDBizException names every key that fails.
     */
    protected String orderByConvertToString(String queryType, Map<String, String> sortFields) {
        if (sortFields == null || sortFields.size() == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();

        int size = sortFields.size();
        StringBuilder re = new StringBuilder();
        List<String> fields = queryFilterFields(queryType);
        for (Map.Entry<String, String> entry : sortFields.entrySet()) {
            if (!fields.contains(entry.getKey()) || !isSortDirection(entry.getValue())) {
                re.append(entry.getKey()).append("，");
            }
            str.append(entry.getKey()).append(" ").append(entry.getValue());

            // The counter starts at the map size and is decremented after the test, so a comma
            // follows every entry but the last.
            if (size-- > 1) {
                str.append(",");
            }
        }
        if (re.length() > 0) {

            throw new KDBizException(
                    String.format(ResManager.loadKDString("排序字段中：%s不支持排序，请修改。", "GetProcessDataForNewApiCmd_17", "bos-wf-engine"), re.toString()));
        }
        String res = str.toString();
        logger.info("排序原始字段为" + res);
        return res;

    }

    /**
     * Accepts only asc or desc, ignoring case and surrounding spaces. Null counts as invalid.
     */
    private static boolean isSortDirection(String direction) {
        if (direction == null) {
            return false;
        }
        String value = direction.trim();
        return "asc".equalsIgnoreCase(value) || "desc".equalsIgnoreCase(value);
    }

}
