/*
 * Builds paged lists and counts of a user's handled workflow tasks when task history is split
 * across several storage tables. Each public method asks AbstractCollector for the
 * separate-storage keys and builds one selector per key: raw SQL through createDefaultSelector, or
 * an entity query through createEntitySelector. The selectors run through serialCollect or
 * serialCollectDataCount. For list queries the merged DataSet is then re-sorted and paged. Per-key
 * list queries fetch the first start + limit rows, so the final limit(start, limit) on the merged
 * rows yields the right page. User id and language come from RequestContext; in several queries a
 * non-empty thread-local value from ThreadLocalVariables adds a process-type filter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.AbstractCollector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.DefaultSqlSelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.EntitySelector;
import kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common.ISelector;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * Collector for history task data with no fields of its own. getOriginalEntityNumber reports
 * wf_hitaskinst as its base entity, and every call builds fresh SQL and parameter lists from its
 * arguments and the request context.
 */
public class HistoricTaskInstanceCollector extends AbstractCollector {

    /**
     * Handled-task list for one assignee, built from per-key queries that join the comment table
     * with the task instance table. The raw orderBy goes into each per-key SQL. The merged DataSet
     * is sorted by getAliasOrderByStr(orderBy, "handled") and then ENDTIME desc, which is the
     * alias each per-key query gives to d.FTIME, so the merged tie-breaker agrees with the per-key
     * one.
     */
    public DataSet getHandledTasksByAssigneeid(String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTasksByAssigneeid(key, uid, billType, entityNumber, start, limit, filterSql, showType, paramsList, orderBy))
        );
        // Paging example: start = 20, limit = 10 makes every per-key query return at most 30 rows.
        // Any row in the global top 30 is also in its own key's top 30, so sorting the union and
        // calling limit(20, 10) yields rows 21 to 30.
        DataSet result = serialCollect(iSelectors);
        // This check covers serialCollect returning no DataSet; in that case the null goes back to
        // the caller without sorting or paging.
        if (result != null) {
            StringBuilder orderBySb = new StringBuilder();
            if (WfUtils.isNotEmpty(orderBy)) {
                orderBySb.append(getAliasOrderByStr(orderBy, "handled")).append(",");
            }
            // ENDTIME desc always goes last. If the aliased order is "x desc", the keys become "x
            // desc" then "ENDTIME desc", and split(",") turns them into the array that
            // DataSet.orderBy takes.
            orderBySb.append("ENDTIME desc");
            result = result.orderBy(orderBySb.toString().split(",")).limit(start, limit);
        }
        return result;
    }

    /**
     * Count counterpart of getHandledTasksByAssigneeid: each storage key contributes one count(1)
     * selector, and no sorting or summing happens in this method after serialCollect.
     */
    public DataSet getHandledTasksUnionCountByAssigneeid(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTasksUnionCountByAssigneeid(key, uid, billType, entityNumber, filterSql, paramsList))
        );
        return serialCollect(iSelectors);
    }

    /**
     * Handled tasks in one collaboration folder (a t_wf_rtrelation rule id) for the current user.
     * When getAliasOrderByStr yields nothing, the merged rows sort by id desc; that mirrors the
     * a.fid desc fallback of the per-key queries, whose id column is a.fid.
     */
    public DataSet getHandledTaskByFolderId(long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTaskByFolderId(key, folderId, start, limit, filterSql, paramsList, orderBy))
        );
        DataSet result = serialCollect(iSelectors);
        if (result != null) {
            // Unlike the assignee lists, no ENDTIME tie-breaker is appended here: the merged sort
            // uses only the aliased orderBy or the id desc fallback.
            String orderByStr = getAliasOrderByStr(orderBy, "handled");
            orderByStr = WfUtils.isNotEmpty(orderByStr) ? orderByStr : "id desc";
            result = result.orderBy(orderByStr.split(","))
                    .limit(start, limit);
        }
        return result;
    }

    /**
     * Folder count: each storage key contributes one count(1) selector built by
     * getHandledTaskCountByFolderId, and the DataSet from serialCollect is returned as it is.
     */
    public DataSet getHandledTaskCountByFolderId(long folderId, String filterSql, List<Object> paramsList) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTaskCountByFolderId(key, folderId, filterSql, paramsList))
        );
        return serialCollect(iSelectors);
    }

    /**
     * PC个人中心任务列表查询--已办TAB页---根据用户ID和单表关联查询条件查询已办信息
     *
     * @param uid          用户ID
     * @param billType     单据类型
     * @param entityNumber 实体编码
     * @param start        开始条数
     * @param limit        查询条数
     * @param filterSql    过滤SQL
     * @param showType     显示端类型
     * @param paramsList   过滤参数
     * @param orderBy      排序SQL
     * @return DataSet
     */
    public DataSet getHandledTasksByAssigneeidAndSingleRelationQuery(String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
        // Same fan-out as getHandledTasksByAssigneeid, but each per-key selector reads only the
        // history comment table, with its split and language tables, instead of joining the task
        // instance table.
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTasksByAssigneeidAndSingleRelationQuery(key, uid, billType, entityNumber, start, limit, filterSql, showType, paramsList, orderBy))
        );
        // Each key returns up to start + limit rows, and the merged DataSet is re-sorted and cut
        // to the requested page here. ENDTIME is the alias the per-key query gives to a.FTIME,
        // which is also that query's last sort key.
        DataSet result = serialCollect(iSelectors);
        if (result != null) {
            StringBuilder orderBySb = new StringBuilder();
            if (WfUtils.isNotEmpty(orderBy)) {
                orderBySb.append(getAliasOrderByStr(orderBy, "handled")).append(",");
            }
            orderBySb.append("ENDTIME desc");
            result = result.orderBy(orderBySb.toString().split(",")).limit(start, limit);
        }
        return result;
    }

    /**
     * PC个人中心任务--合并已办数据记录数数据--已办TAB页---根据用户ID查询合并已办记录数信息
     *
     * @param uid          用户ID
     * @param billType     单据类型
     * @param entityNumber 实体编码
     * @param filterSql    过滤SQL
     * @param paramsList   过滤参数
     * @return DataSet
     */
    public DataSet getHandledTasksUnionCountByAssigneeidAndSingleRelationQuery(String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Each key gets a count(1) selector over the comment table using the same type,
        // execution-type and display conditions as the list query, and serialCollect merges them.
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTasksUnionCountByAssigneeidAndSingleRelationQuery(key, uid, billType, entityNumber, filterSql, paramsList))
        );
        return serialCollect(iSelectors);
    }

    /**
     * 【PC任务中心--合并排序视图拆表查询】
     * PC个人中心任务列表查询--已办TAB页 --- 根据协同文件夹查询已办任务信息
     *
     * @param folderId    协同文件夹
     * @param start       开始条数
     * @param limit       查询条数
     * @param filterSql   过滤SQL
     * @param paramsList  过滤参数
     * @param orderBy     排序SQL
     * @return DataSet
     */
    public DataSet getHandledTaskByFolderIdAndSingleRelationQuery(Long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTaskByFolderIdAndSingleRelationQuery(key, folderId, start, limit, filterSql, paramsList, orderBy))
        );
        // When the aliased orderBy is empty, the merged rows sort by id desc; in this path the id
        // column is selected from the comment row's a.ftaskid.
        DataSet result = serialCollect(iSelectors);
        if (result != null) {
            String orderByStr = getAliasOrderByStr(orderBy, "handled");
            orderByStr = WfUtils.isNotEmpty(orderByStr) ? orderByStr : "id desc";
            result = result.orderBy(orderByStr.split(","))
                    .limit(start, limit);
        }
        return result;
    }

    /**
     * 【PC任务中心--合并排序视图拆表查询】
     * PC个人中心任务列表查询 --- 根据文件夹查询已办数总数
     *
     * @param folderId   文件夹ID
     * @param filterSql  过滤SQL
     * @param paramsList 过滤参数
     * @return DataSet
     */
    public DataSet getHandledTaskCountByFolderIdAndSingleRelationQuery(long folderId, String filterSql, List<Object> paramsList) {
        // Count for one folder over the comment tables; folderId is bound twice per key, once in
        // the join and once in the WHERE clause.
        List<String> separateStorageKeys = getSeparateStorageKeys();
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTaskCountByFolderIdAndSingleRelationQuery(key, folderId, filterSql, paramsList))
        );
        return serialCollect(iSelectors);
    }

    /**
     * 【PC任务中心--合并排序视图拆表查询】
     * PC个人中心任务列表查询--已办TAB页 --- 根据协同文件夹统计已办任务数量
     *
     * @param separateStorageKey 分表主键
     * @param folderId           协同文件夹
     * @param filterSql          过滤SQL
     * @param paramsList         过滤参数
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTaskCountByFolderIdAndSingleRelationQuery(String separateStorageKey, long folderId, String filterSql, List<Object> paramsList) {
        // Table names are derived from the storage key. The language table is the comment table
        // name with "_l" appended, so for a table named T the join reads T_l.
        String hiCommentTableName = TableNameConstant.getHiCommentTableName(separateStorageKey);
        String hiCommentMultiLTableName = String.format("%s_l", hiCommentTableName);
        // The current user id from RequestContext must parse as a long; otherwise Long.parseLong
        // throws NumberFormatException before any selector is built.
        long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        String lang = RequestContext.get().getLang().toString();

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count ");
        sql.append("from t_wf_rtrelation c ");
        // Placeholders are positional, so the params below follow the SQL text: c.fruleid =
        // folderId, a.fuserid = current user, b.flocaleid = language, then folderId again for the
        // WHERE clause's c.fruleid.
        sql.append("inner join ").append(hiCommentTableName).append(" a on c.ftaskid = a.ftaskid and c.fruleid = ? and a.fuserid = ? ");
        sql.append("inner join ").append(hiCommentMultiLTableName).append(" b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        sql.append("and a.fendtype != 'mobile' ");
        params.addAll(Arrays.asList(folderId, currentUserId, lang, folderId));

        // filterSql is appended right after the last condition with no connective of its own, so
        // it must begin with one such as "and". Its placeholders are bound from paramsList, after
        // the four fixed values.
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        return createDefaultSelector("WfTaskCenterCustom.queryGridData", sql.toString(), params, separateStorageKey);
    }

    /**
     * 【PC任务中心--合并排序视图拆表查询】
     * PC个人中心任务列表查询--已办TAB页 --- 根据协同文件夹查询已办任务信息
     *
     * @param originalSeparateStorageKey 分表主键
     * @param folderId                   协同文件夹
     * @param start                      开始条数
     * @param limit                      查询条数
     * @param filterSql                  过滤SQL
     * @param paramsList                 过滤参数
     * @param orderBy                    排序SQL
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTaskByFolderIdAndSingleRelationQuery(String originalSeparateStorageKey, Long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        // Per-key folder list over comments. c holds the folder's relation rows and e the
        // relation's language row; a holds the current user's comment rows and b their language
        // rows.
        String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber(originalSeparateStorageKey);
        String hiCommentTableName = TableNameConstant.getHiCommentTableName(originalSeparateStorageKey);
        String hiCommentMultiLTableName = String.format("%s_l", hiCommentTableName);
        long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        String lang = RequestContext.get().getLang().toString();
        //主表别名
        String masterTableAlias = "a";
        //主表多语言视图别名
        String multiLangTableAlias = "b";
        //协同关系表别名
        String participantTableAlias = "c";
        //协同关系多语言视图别名
        String participantMultiLangTableAlias = "e";
        // Each localized column fragment is built for this key's comment entity and refers to the
        // aliases a and b declared above, so those aliases must stay in step with the FROM clause
        // below.
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fcurrentsubject", "SUBJECT", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "factivityname", "NAME", "activityname");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        // The current subject here comes from the relation entity wf_ruletaskrelation through
        // aliases c and e, not from the comment table.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_ruletaskrelation", participantTableAlias, participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // top start + limit: with start = 0 and limit = 50, each key returns at most 50 rows,
        // which is enough for the merged page.
        sql.append("select top ").append(start + limit).append(" ");
        sql.append("a.ftaskid id, a.fbillno billno, ").append(sourceNameSQL).append(", ").append(entityNameSQL).append(", ").append(startNameSQL).append(", ").append(subjectSQL).append(", ").append(nameSQL).append(", ");
        sql.append("a.fhandlestate handlestate, ").append(senderNameSQL).append(", ").append(senderNameFormatSQL).append(", ").append(startNameFormatSQL).append(", ");
        sql.append("a.fcreatedate createdate, ").append(presentAssigneeSQL).append(", ").append(currentSubjectSQL).append(", ");
        sql.append("a.fprocesstype processtype, ");
        sql.append("a.ftime endtime ");
        sql.append("from t_wf_rtrelation c ");
        // The e join carries both the locale and the c.fruleid condition in its ON clause, which
        // is why lang and folderId lead the parameter list.
        sql.append("left join t_wf_rtrelation_l e on c.fid = e.fid and e.flocaleid = ? and c.fruleid = ? ");
        sql.append("inner join ").append(hiCommentTableName).append(" a on c.ftaskid = a.ftaskid and a.fuserid = ? ");
        sql.append("inner join ").append(hiCommentMultiLTableName).append(" b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        // Before filterSql is applied, this drops comment rows ended on mobile, rows with a
        // non-positive user id, and rows whose execution type is skip or byAuto.
        sql.append("and a.fendtype != 'mobile' and a.fuserid > 0 and a.fexecutiontype not in ('skip', 'byAuto') ");
        // Parameter order mirrors the placeholders: e.flocaleid, c.fruleid, a.fuserid,
        // b.flocaleid, then the WHERE clause's c.fruleid.
        params.addAll(Arrays.asList(lang, folderId, currentUserId, lang, folderId));
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        // A caller's orderBy is inserted into the SQL as written, so it must use this query's
        // a/b/c/e aliases. Without one, rows come back with the highest a.fid first.
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(" order by ").append(orderBy).append(";");
        } else {
            sql.append(" order by ").append("a.fid desc;");
        }
        return createDefaultSelector("WfTaskCenterCustom.queryGridData", sql.toString(), params, originalSeparateStorageKey);
    }

    /**
     * 【PC任务中心--合并排序视图拆表查询】
     * PC个人中心任务列表查询--已办TAB页---根据用户ID查询合并已办记录数信息
     *
     * @param separateStorageKey 分表主键
     * @param uid                用户ID
     * @param billType           单据类型
     * @param entityNumber       实体编码
     * @param filterSql          过滤SQL
     * @param paramsList         过滤参数
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTasksUnionCountByAssigneeidAndSingleRelationQuery(String separateStorageKey, String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Count over this key's comment table. The split table (name + "_A") is always left-joined
        // here, so filterSql may refer to alias f.
        String hiCommentTableName = TableNameConstant.getHiCommentTableName(separateStorageKey);
        String hiCommentSplitTableName = String.format("%s_A", hiCommentTableName);
        String hiCommentMultiLTableName = String.format("%s_l", hiCommentTableName);

        StringBuilder sql = new StringBuilder();
        // The language table is inner-joined on the request language, so a comment row with no
        // language row for that locale is not counted.
        sql.append("select count(1) count from ").append(hiCommentTableName).append(" a ");
        sql.append("LEFT JOIN ").append(hiCommentSplitTableName).append(" f on a.fid = f.fid ");
        sql.append("INNER JOIN ").append(hiCommentMultiLTableName).append(" b ON a.FID = b.FID and b.flocaleid = ? ");
        sql.append("where a.fuserid=? ");
        // Only these comment types and the listed execution types count as handled; every other
        // execution type is excluded by the IN list.
        sql.append("and a.ftype in ('message','comment','forceReject','coordinate', 'converted', 'event') ");
        //过滤转办 转交等状态
        sql.append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','forceReject','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation','manualdraw','manualpush', ' ') ");
        sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");

        List<Object> params = new ArrayList<>();
        // Binding order is the language for b.flocaleid, then uid for a.fuserid. uid must be a
        // decimal number or Long.valueOf throws NumberFormatException.
        params.add(RequestContext.get().getLang().toString());
        params.add(Long.valueOf(uid));

        // entityNumber comes before billType both in the SQL text and in params, which keeps each
        // placeholder with its value.
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append("and a.fentitynumber=? ");
            params.add(entityNumber);
        }

        if (WfUtils.isNotEmpty(billType)) {
            sql.append("and a.fbilltype=? ");
            params.add(billType);
        }

        // filterSql must start with its own connective, and its placeholders take values from
        // paramsList, which is appended last.
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        return createDefaultSelector("WFTASK.hitasksCount", sql.toString(), params, separateStorageKey);
    }

    /**
     * PC个人中心任务列表查询--已办TAB页---根据用户ID和单表关联查询条件查询已办信息
     *
     * @param originalSeparateStorageKey 分表主键
     * @param uid                        用户ID
     * @param billType                   单据类型
     * @param entityNumber               实体编码
     * @param start                      开始条数
     * @param limit                      查询条数
     * @param filterSql                  过滤SQL
     * @param showType                   显示端类型
     * @param paramsList                 过滤参数
     * @param orderBy                    排序SQL
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTasksByAssigneeidAndSingleRelationQuery(String originalSeparateStorageKey, String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
        // Per-key list query read from the comment table alone. a is the comment row, b its
        // language row for the request locale, and f the split table when needed; b is
        // left-joined, so a missing translation keeps the row.
        String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber(originalSeparateStorageKey);
        String hiCommentTableName = TableNameConstant.getHiCommentTableName(originalSeparateStorageKey);
        String hiCommentSplitTableName = String.format("%s_A", hiCommentTableName);
        String hiCommentMultiLTableName = String.format("%s_l", hiCommentTableName);
        //主表别名
        String masterTableAlias = "a";
        //主表多语言视图别名
        String multiLangTableAlias = "b";
        //多语言占位SQL
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fcurrentsubject", "subject", "currentsubject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "factivityname", "name", "activityname");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        // Unlike the folder path, currentsubject here is built from the comment entity's own
        // fcurrentsubject, the same column that feeds subject.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");
        /* 根据用户插件拼接属性主表的动态属性和业务表的动态属性信息 */
        // 获取entityNumber和billType中有值的那个
        String billEntityNumber = StringUtils.isNotBlank(entityNumber) ? entityNumber : billType;
        // The bill entity is entityNumber when that is not blank, otherwise billType.
        // TaskExtendFieldUtil decides from it whether extra business columns are selected, and
        // returns them under taskBusinessFieldStr, built for the aliases a, b and f.
        String businessFieldSql = "";
        // 判断是否需要支持拓展字段的动态属性
        if (TaskExtendFieldUtil.isNeedQueryBusinessField(billEntityNumber)) {
            // 通过动态属性，获取到拓展的动态属性和业务动态属性的sql
            JSONObject json = TaskExtendFieldUtil.getTaskBusinessSelectFields(hiCommentEntityNumber, billEntityNumber, masterTableAlias, multiLangTableAlias, "f");
            // 获取拓展的属性信息
            businessFieldSql = json.getString("taskBusinessFieldStr");
        }
        StringBuilder sql = new StringBuilder();
        // Several output names are filled from a.FBUSINESSKEY: businesskey, url, userImgUrl and
        // openId. ENDTIME is the comment's own a.FTIME.
        sql.append("SELECT top ").append(start + limit).append(" a.ftaskid id,");
        sql.append("a.fbillno billno,");
        sql.append("a.FSTARTERID initiatorId,");
        sql.append("a.FPROCESSINGPAGE processingpage,");
        sql.append("a.fprocessingmobilepage processingmobilepage,");
        sql.append("a.FBUSINESSKEY businesskey,");
        sql.append("a.FBUSINESSKEY url,");
        sql.append("a.FCATEGORY category,");
        sql.append("a.FHANDLESTATE handlestate,");
        sql.append("a.FCREATEDATE createdate,");
        sql.append("a.FBUSINESSKEY userImgUrl,");
        sql.append("a.FBUSINESSKEY openId,");
        sql.append("a.ftype d_type,");
        sql.append("a.FTIME ENDTIME,");
        sql.append(sourceNameSQL).append(",");
        sql.append(entityNameSQL).append(",");
        sql.append(senderNameFormatSQL).append(",");
        sql.append(startNameFormatSQL).append(",");
        sql.append(startNameSQL).append(",");
        sql.append(subjectSQL).append(",");
        sql.append(nameSQL).append(",");
        sql.append(senderNameSQL).append(",");
        sql.append(presentAssigneeSQL).append(",");
        // businessFieldSql is followed directly by the processtype column, so a non-empty value
        // must end with its own comma; an empty value adds nothing.
        sql.append(businessFieldSql);
        sql.append("a.fprocesstype processtype").append(", ");
        sql.append("a.fextendformat bizformat").append(", ");
        sql.append(currentSubjectSQL);
        sql.append(" FROM ").append(hiCommentTableName).append(" a");
        //需要业务字段或过滤了f表属性时，left join f表
        if (WfUtils.isNotEmpty(businessFieldSql) || filterSql.contains("f.")) {
            // The split table is joined only when extra business columns were selected or
            // filterSql mentions "f.". filterSql must therefore be non-null here, because contains
            // is called on it.
            sql.append(" LEFT JOIN ").append(hiCommentSplitTableName).append(" f on a.fid = f.fid");
        }
        // The language join binds the request language as the first parameter.
        sql.append(" LEFT JOIN ").append(hiCommentMultiLTableName).append(" b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append(" where a.FUSERID = ? and a.ftype in ('message','comment','forceReject','coordinate', 'converted', 'event') ");
        //过滤转办 转交等状态
        sql.append("and a.FEXECUTIONTYPE in ('byHand','byExpireAuto','skip','forceReject','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation','manualdraw','manualpush', ' ') ");
        sql.append("and a.FISDISPLAY = '1'");
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().toString());
        params.add(Long.valueOf(uid));
        // showType picks the end type to exclude: "mobile" drops rows whose fendtype is 'pc', and
        // "pc" drops rows whose fendtype is 'mobile'. The value is written into the SQL as a
        // literal rather than bound, so params gain nothing here.
        if (WfUtils.isNotEmpty(showType)) {
            String endType = "";
            if ("mobile".equals(showType)) {
                endType = "pc";
            } else if ("pc".equals(showType)) {
                endType = "mobile";
            }
            sql.append(" AND a.fendtype != '").append(endType).append("' ");
        }
        // billType and entityNumber are bound in the order they are appended: billType first, then
        // entityNumber, both after language and uid.
        if (WfUtils.isNotEmpty(billType)) {
            sql.append(" AND a.fbilltype = ? ");
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            sql.append(" AND a.fentitynumber = ? ");
            params.add(entityNumber);
        }
        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(" ").append(filterSql).append(" ");
            params.addAll(paramsList);
        }
        // The caller's orderBy, if any, comes first and a.FTIME desc is always the last key. The
        // public method sorts the merged set by ENDTIME desc, the alias of a.FTIME, as its last
        // key too.
        sql.append(" order by ");
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(",");
        }
        sql.append(" a.FTIME desc");
        return createDefaultSelector("WfTaskCenter.wf_task.queryGridData", sql.toString(), params, originalSeparateStorageKey);
    }

    /**
     * PC个人中心任务列表查询--已办TAB页 --- 根据协同文件夹统计已办任务数量
     *
     * @param originalSeparateStorageKey 分表主键
     * @param folderId                   协同文件夹
     * @param filterSql                  过滤SQL
     * @param paramsList                 过滤参数
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTaskCountByFolderId(String originalSeparateStorageKey, long folderId, String filterSql, List<Object> paramsList) {
        // Counts completed tasks for the current user in one folder. It reads this key's task
        // instance table (alias a) and its "_l" language table instead of the comment table.
        String hiTaskTableName = TableNameConstant.getHiTaskInstTableName(originalSeparateStorageKey);
        String hiTaskMultiLTableName = String.format("%s_l", hiTaskTableName);
        long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        String lang = RequestContext.get().getLang().toString();
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count ");
        sql.append("from t_wf_rtrelation c ");
        // folderId is matched in the join and again in the WHERE clause, and the task's assignee
        // must be the current user.
        sql.append("inner join ").append(hiTaskTableName).append(" a on c.ftaskid = a.fid and c.fruleid = ? and a.fassigneeid = ? ");
        sql.append("inner join ").append(hiTaskMultiLTableName).append(" b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        //只计算已经完成的任务
        sql.append("and a.fendtype != 'mobile' and a.fendtime is not null ");
        // Values bind in placeholder order: folderId, current user id, language, folderId, then
        // paramsList when filterSql is present.
        params.addAll(Arrays.asList(folderId, currentUserId, lang, folderId));

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }
        return createDefaultSelector("WfTaskCenterCustom.queryGridData", sql.toString(), params, originalSeparateStorageKey);
    }

    /**
     * PC个人中心任务列表查询--已办TAB页 --- 根据协同文件夹查询已办任务信息
     *
     * @param originalSeparateStorageKey 分表主键
     * @param folderId                   协同文件夹
     * @param start                      开始条数
     * @param limit                      查询条数
     * @param filterSql                  过滤SQL
     * @param paramsList                 过滤参数
     * @param orderBy                    排序SQL
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTaskByFolderId(String originalSeparateStorageKey, long folderId, int start, int limit, String filterSql, List<Object> paramsList, String orderBy) {
        // Per-key folder list over task instances. c holds the folder's relation rows and e the
        // relation's language row; a holds the current user's task instances and b their language
        // rows. endtime comes from a.fendtime.
        String hiTaskEntityNumber = EntityNumberConstant.getHiTaskInstEntityNumber(originalSeparateStorageKey);
        String hiTaskTableName = TableNameConstant.getHiTaskInstTableName(originalSeparateStorageKey);
        String hiTaskMultiLTableName = String.format("%s_l", hiTaskTableName);
        long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        String lang = RequestContext.get().getLang().toString();
        //主表别名
        String masterTableAlias = "a";
        //主表多语言视图别名
        String multiLangTableAlias = "b";
        //协同关系表别名
        String participantTableAlias = "c";
        //协同关系多语言视图别名
        String participantMultiLangTableAlias = "e";

        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT", "SUBJECT", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "FNAME", "NAME", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");

        // These two format columns are built against the wf_task entity number rather than this
        // key's history task entity, still over aliases a and b.
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        // The current subject is taken from the relation entity through aliases c and e.
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_ruletaskrelation", participantTableAlias, participantMultiLangTableAlias, "fcurrentsubject", "currentsubject", "currentsubject");

        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // Up to start + limit rows per key. With start = 10 and limit = 20, each key returns at
        // most 30 rows, and the public folder method keeps rows 11 to 30 of the merged, re-sorted
        // set.
        sql.append("select top ").append(start + limit).append(" ");
        sql.append("a.fid id, a.fbillno billno, ").append(sourceNameSQL).append(", ").append(entityNameSQL).append(", ").append(startNameSQL).append(", ").append(subjectSQL).append(", ").append(nameSQL).append(", ");
        sql.append("a.fhandlestate handlestate, ").append(senderNameSQL).append(", ").append(senderNameFormatSQL).append(", ").append(startNameFormatSQL).append(", ");
        sql.append("a.fcreatedate createdate, ").append(presentAssigneeSQL).append(", ").append(currentSubjectSQL).append(", ");
        sql.append("a.fprocesstype processtype, ");
        sql.append("a.fendtime endtime ");
        sql.append("from t_wf_rtrelation c ");
        sql.append("left join t_wf_rtrelation_l e on c.fid = e.fid and e.flocaleid = ? and c.fruleid = ? ");
        sql.append("inner join ").append(hiTaskTableName).append(" a on c.ftaskid = a.fid and a.fassigneeid = ? ");
        sql.append("inner join ").append(hiTaskMultiLTableName).append(" b on b.fid = a.fid and b.flocaleid = ? ");
        sql.append("where c.fruleid = ? ");
        //只计算已经完成的任务
        sql.append("and a.fendtype != 'mobile' and a.fassigneeid > 0 and a.fendtime is not null and a.fexecutiontype not in ('skip', 'byAuto') ");
        // The five leading values are the same as in the comment-based folder list: locale and
        // folderId for the e join, current user for a, locale for b, and folderId for the WHERE
        // clause.
        params.addAll(Arrays.asList(lang, folderId, currentUserId, lang, folderId));

        if (WfUtils.isNotEmpty(filterSql)) {
            sql.append(filterSql);
            params.addAll(paramsList);
        }

        // Without a caller orderBy, rows come back by a.fid desc; since id is a.fid here, this
        // matches the id desc fallback applied to the merged DataSet.
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(" order by ").append(orderBy).append(";");
        } else {
            sql.append(" order by ").append("a.fid desc;");
        }
        return createDefaultSelector("WfTaskCenterCustom.queryGridData", sql.toString(), params, originalSeparateStorageKey);
    }

    /**
     * PC个人中心任务--合并已办数据记录数数据--已办TAB页---根据用户ID查询合并已办记录数信息
     *
     * @param originalSeparateStorageKey 分表主键
     * @param uid                        用户ID
     * @param billType                   单据类型
     * @param entityNumber               实体编码
     * @param filterSql                  过滤SQL
     * @param paramsList                 过滤参数
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTasksUnionCountByAssigneeid(String originalSeparateStorageKey, String uid, String billType, String entityNumber, String filterSql, List<Object> paramsList) {
        // Counts handled tasks by joining the comment table d (the user's non-suggestion comments)
        // to the task instance table a, along with the task split table f and the task language
        // table b.
        String hiCommentTableName = TableNameConstant.getHiCommentTableName(originalSeparateStorageKey);
        String hiTaskTableName = TableNameConstant.getHiTaskInstTableName(originalSeparateStorageKey);
        String hiTaskSplitTableName = String.format("%s_A", hiTaskTableName);
        String hiTaskMultiLTableName = String.format("%s_l", hiTaskTableName);
        String lang = RequestContext.get().getLang().toString();
        // 有无代码 区分数据
        String noCodeFlow = ThreadLocalVariables.get();
        // Any non-empty thread-local value switches on the processtype condition below, and the
        // value bound for it is ModelType.NoCodeFlow.name().
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count from ").append(hiCommentTableName).append(" d ");
        // uid and the suggestion exclusion appear in both the join and the WHERE clause, so uid is
        // bound twice.
        sql.append("INNER JOIN ").append(hiTaskTableName).append(" a ON a.fid = d.FTASKID and d.fuserid=? and d.ftype != 'suggestion' ");
        sql.append("LEFT JOIN ").append(hiTaskSplitTableName).append(" f on a.fid = f.fid ");
        sql.append("LEFT JOIN ").append(hiTaskMultiLTableName).append(" b ON a.FID = b.FID and b.flocaleid = ? ");
        sql.append("where d.fuserid=? and d.ftype != 'suggestion' ");
        sql.append("and a.fexecutiontype != ? and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
        // 是否需要按照实体过滤
        sql.append(WfUtils.isEmpty(entityNumber) ? " " : "and a.fentitynumber=? ");
        // The optional conditions are appended in the order entity number, process type, bill
        // type, and the params below add their values in that same order.
        sql.append(WfUtils.isEmpty(noCodeFlow) ? " " : "and a.fprocesstype=? ");
        sql.append(WfUtils.isEmpty(billType) ? " " : "and a.fbilltype=? ");
        sql.append(WfUtils.isEmpty(filterSql) ? "" : filterSql);
        List<Object> params = new ArrayList<>();
        // Fixed values are uid for the join, language for b, uid for the WHERE clause, and
        // "byAuto" for the execution-type exclusion; entityNumber follows only when it is set.
        if (WfUtils.isEmpty(entityNumber)) {
            params.addAll(Arrays.asList(Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto"));
        } else {
            params.addAll(Arrays.asList(Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto", entityNumber));
        }
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            params.add(ModelType.NoCodeFlow.name());
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        // paramsList is added unconditionally, so it must be non-null, and empty whenever
        // filterSql is empty, to keep the value count equal to the placeholders.
        params.addAll(paramsList);
        return createDefaultSelector("WFTASK.hitasksCount", sql.toString(), params, originalSeparateStorageKey);
    }

    /**
     * PC个人中心任务列表查询--已办TAB页---根据用户ID关联意见表和任务表查询已办信息
     *
     * @param originalSeparateStorageKey 分表主键
     * @param uid                        用户ID
     * @param billType                   单据类型
     * @param entityNumber               实体编码
     * @param start                      开始条数
     * @param limit                      查询条数
     * @param filterSql                  过滤SQL
     * @param showType                   显示端类型
     * @param paramsList                 过滤参数
     * @param orderBy                    排序SQL
     * @return DefaultSqlSelector
     */
    private DefaultSqlSelector getHandledTasksByAssigneeid(String originalSeparateStorageKey, String uid, String billType, String entityNumber, int start, int limit, String filterSql, String showType, List<Object> paramsList, String orderBy) {
        // Per-key list joining the user's comments d (language rows e) to task instances a
        // (language rows b, split rows f). Task columns come from a, while the handled time and
        // type come from d.
        String hiTaskEntityNumber = EntityNumberConstant.getHiTaskInstEntityNumber(originalSeparateStorageKey);
        String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber(originalSeparateStorageKey);
        String hiCommentTableName = TableNameConstant.getHiCommentTableName(originalSeparateStorageKey);
        String hiCommentMultiLTableName = String.format("%s_l", hiCommentTableName);
        String hiTaskTableName = TableNameConstant.getHiTaskInstTableName(originalSeparateStorageKey);
        String hiTaskMultiLTableName = String.format("%s_l", hiTaskTableName);
        String hiTaskSplitTableName = String.format("%s_A", hiTaskTableName);

        String lang = RequestContext.get().getLang().toString();
        // showType maps to the end type to exclude: "mobile" excludes 'pc' and "pc" excludes
        // 'mobile'. Any other value leaves endType empty, so no end-type condition or value is
        // added.
        String endType = "";
        if ("mobile".equals(showType)) {
            endType = "pc";
        } else if ("pc".equals(showType)) {
            endType = "mobile";
        }
        // 有无代码 区分数据
        String noCodeFlow = ThreadLocalVariables.get();
        // 是否是全实体
        boolean flag = WfUtils.isEmpty(entityNumber);
        //主表别名
        String masterTableAlias = "a";
        //主表多语言视图别名
        String multiLangTableAlias = "b";
        //多语言占位SQL
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fentityname", "entityname", "entityname");
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME", "startname", "startname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT", "subject", "subject");
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "FNAME", "name", "name");
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fsendername", "sendername", "sendername");

        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fsendernameformat", "sendernameformat", "sendernameformat");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias, "fstartnameformat", "startnameformat", "startnameformat");
        String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiTaskEntityNumber, masterTableAlias, multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
        //从意见表获取当前主题
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, "d", "e", "fcurrentsubject", "currentsubject", "currentsubject");
        /* 根据用户插件拼接属性主表的动态属性和业务表的动态属性信息 */
        // 获取entityNumber和billType中有值的那个
        String billEntityNumber = StringUtils.isNotBlank(entityNumber) ? entityNumber : billType;
        // billType stands in for entityNumber when the latter is blank. TaskExtendFieldUtil
        // returns extra select columns for the aliases a, b and f only when it reports that
        // business fields are needed.
        String businessFieldSql = "";
        // 判断是否需要支持拓展字段的动态属性
        if (TaskExtendFieldUtil.isNeedQueryBusinessField(billEntityNumber)) {
            // 通过动态属性，获取到拓展的动态属性和业务动态属性的sql
            JSONObject json = TaskExtendFieldUtil.getTaskBusinessSelectFields(hiTaskEntityNumber, billEntityNumber, masterTableAlias, multiLangTableAlias, "f");
            // 获取拓展的属性信息
            businessFieldSql = json.getString("taskBusinessFieldStr");
        }
        // The e join carries the locale, uid and suggestion conditions in its ON clause. ENDTIME
        // is d.FTIME, the comment's time, and d_type is its type. businessFieldSql sits just
        // before a.fextendformat with no separator added, so a non-empty value must end with a
        // comma.
        String sql = "SELECT top " + (start + limit) + " a.FID id,a.fbillno billno," +
                sourceNameSQL + "," +
                entityNameSQL + "," +
                senderNameFormatSQL + "," +
                startNameFormatSQL + "," +
                startNameSQL + ",a.FSTARTERID initiatorId," +
                subjectSQL + ",a.fprocessingmobilepage processingmobilepage,a.FPROCESSINGPAGE processingpage,a.FBUSINESSKEY businesskey," +
                "a.FBUSINESSKEY url,a.FHANDLESTATE handlestate,a.fprocesstype processtype,a.FCATEGORY category," +
                nameSQL + "," +
                senderNameSQL + ",a.FCREATEDATE createdate,a.FBUSINESSKEY userImgUrl,a.FBUSINESSKEY openId," +
                "d.ftype d_type,d.FTIME ENDTIME, " + presentAssigneeSQL + "," +
                currentSubjectSQL + "," +
                businessFieldSql +
                "a.fextendformat bizformat, a.fendtime" +
                "  FROM " + hiCommentTableName + " d LEFT JOIN " + hiCommentMultiLTableName + " e on d.fid = e.fid and e.flocaleid = ? and d.FUSERID = ? and d.ftype != 'suggestion' INNER JOIN " + hiTaskTableName +
                " a ON a.fid = d.FTASKID";

        // The task split table is joined only for extra business columns or when filterSql
        // mentions "f.". filterSql must be non-null, because contains is called on it.
        if (WfUtils.isNotEmpty(businessFieldSql) || filterSql.contains("f.")) {
            sql = sql + " LEFT JOIN " + hiTaskSplitTableName + " f ON a.fid = f.fid";
        }
        // Optional conditions follow the order end type, bill type, entity number, process type,
        // and the params below append values in that order. The caller's orderBy precedes the
        // fixed last key d.FTIME desc.
        sql = sql +
                " LEFT JOIN " + hiTaskMultiLTableName + " b ON a.FID = b.FID AND b.FLOCALEID = ? where d.FUSERID = ? and d.ftype != 'suggestion' " +
                "and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = '1'" +
                (WfUtils.isEmpty(endType) ? "" : " AND a.fendtype != ? ") +
                (WfUtils.isEmpty(billType) ? "" : " AND a.fbilltype = ? ") +
                (flag ? "" : "and a.fentitynumber=? ") +
                (WfUtils.isEmpty(noCodeFlow) ? "" : " and a.fprocesstype = ? ") +
                (WfUtils.isNotEmpty(filterSql) ? " " + filterSql : " ") + " order by " +
                (WfUtils.isEmpty(orderBy) ? "" : orderBy + ",") +
                " d.FTIME desc";
        List<Object> params = new ArrayList<>();
        // Fixed leading values: language and uid for the e join, language for b, uid for the WHERE
        // clause, and "byAuto" for the execution-type exclusion.
        params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), "byAuto"));
        if (WfUtils.isNotEmpty(endType)) {
            params.add(endType);
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (!flag) {
            params.add(entityNumber);
        }
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            // In this query the bound process type is the thread-local value itself.
            params.add(noCodeFlow);
        }
        // paramsList is appended even when filterSql is empty, so it must be non-null and then
        // empty to keep the value count equal to the placeholders.
        params.addAll(paramsList);

        return createDefaultSelector("WfTaskCenter.wf_task.queryGridData", sql, params, originalSeparateStorageKey);
    }

    /**
     * Base entity number this collector reports to AbstractCollector.
     */
    @Override
    protected String getOriginalEntityNumber() {
        return "wf_hitaskinst";
    }


    /**
     * Entity-query variant of the handled list. Storage keys are chosen by the query's source,
     * each key gets an EntitySelector over its comment entity, and the merged DataSet is re-sorted
     * and paged here.
     */
    public DataSet getHandledTasks(EntityQueryParams entityQueryParams) {
        List<String> separateStorageKeys = getSeparateStorageKeys(entityQueryParams.getSource());
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTask(key, entityQueryParams))
        );
        DataSet result = serialCollect(iSelectors);
        if (result != null) {
            StringBuilder orderBy = new StringBuilder();
            // The merged sort uses getOriginalOrderBySql, while each key's query uses
            // getOrderBySql. When the original order does not mention "endtime", "time desc" is
            // appended, so the merged rows need a time column; the default field list supplies one
            // alongside the endtime alias.
            String orderBySb = entityQueryParams.getMainEntityQueryParams().getOriginalOrderBySql();
            if (WfUtils.isNotEmpty(orderBySb)) {
                orderBy.append(orderBySb);
                if (!orderBySb.contains("endtime")) {
                    orderBy.append(",").append("time desc");
                }
            } else {
                orderBy.append("time desc");
            }

            // For example, an original order of "createdate desc" becomes ["createdate desc",
            // "time desc"]. limit(start, limit) then keeps the requested page of the merged rows.
            result = result.orderBy(orderBy.toString().split(","))
                    .limit(entityQueryParams.getStart(), entityQueryParams.getLimit());
        }
        return result;
    }

    /**
     * Total count across storage keys, each key applying buildHisTaskQfilter's filters to its
     * comment entity; serialCollectDataCount reduces the selectors to one int.
     */
    public int getHandledTaskCount(EntityQueryParams entityQueryParams) {
        List<String> separateStorageKeys = getSeparateStorageKeys(entityQueryParams.getSource());
        List<ISelector> iSelectors = new ArrayList<>(separateStorageKeys.size());
        separateStorageKeys.forEach(
                key -> iSelectors.add(getHandledTaskCount(key, entityQueryParams))
        );
        return serialCollectDataCount(iSelectors);
    }

    /**
     * 按分表构建已办任务数量的实体查询
     *
     * @param separateStorageKey 分表主键
     * @param entityQueryParams  参数
     * @return EntitySelector
     */
    private EntitySelector getHandledTaskCount(String separateStorageKey, EntityQueryParams entityQueryParams) {
        // Uses the same filter builder as getHandledTask, so counts and lists filter alike.
        String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber(separateStorageKey);
        QFilter[] qFilters = buildHisTaskQfilter(entityQueryParams);
        return createEntitySelector("WfTaskCenter.wf_task.queryGridData", hiCommentEntityNumber, qFilters, separateStorageKey);
    }

    /**
     * 按分表构建已办任务的实体查询
     *
     * @param separateStorageKey 分表主键
     * @param entityQueryParams  参数
     * @return EntitySelector
     */
    private EntitySelector getHandledTask(String separateStorageKey, EntityQueryParams entityQueryParams) {
        String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber(separateStorageKey);
        // When the caller supplies no field list, a default list is used. It selects time both as
        // endtime and under its own name, and maps taskid, currentsubject and activityname to id,
        // subject and name. Partial fields are appended only to this default, never to a
        // caller-supplied list.
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();

        if (WfUtils.isEmpty(queryFields)) {
            queryFields = "taskid id,taskid,billno,starterid initiatorId,processingpage,processingmobilepage,businesskey,category,source," +
                    "handlestate,createdate,sourcename,entityname,startname,currentsubject,activityname,sendername,sendernameformat,startnameformat," +
                    "presentassignee,time endtime,time,type d_type,currentsubject subject,businesskey url,businesskey userImgUrl,businesskey openId," +
                    " activityname name";
            if (WfUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQueryPartFields())) {
                queryFields += ("," + entityQueryParams.getMainEntityQueryParams().getQueryPartFields());
            }
        }
        QFilter[] qFilters = buildHisTaskQfilter(entityQueryParams);
        StringBuilder order = new StringBuilder();
        // The per-key order gets "time desc" appended unless the caller's order already contains
        // "time", which an endtime order also does. For example, "createdate desc" becomes
        // "createdate desc,time desc".
        String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        if (WfUtils.isNotEmpty(orderby)) {
            order.append(orderby);
            if (!orderby.contains("time")) {
                order.append(",").append("time desc");
            }
        } else {
            order.append("time desc");
        }
        // Each key is queried with 0 and start + limit, matching the top start + limit of the
        // raw-SQL paths, so the later limit(start, limit) on the merged set sees every candidate
        // row.
        return createEntitySelector("WfTaskCenter.wf_task.queryGridData", hiCommentEntityNumber,
                queryFields, qFilters, order.toString(), 0, entityQueryParams.getStart() + entityQueryParams.getLimit(), separateStorageKey);
    }

    /**
     * Builds the filters for both entity queries. The caller's QFilters come first, then display =
     * 1 combined with an optional endtype exclusion, then an optional processtype filter from the
     * thread-local value.
     */
    private QFilter[] buildHisTaskQfilter(EntityQueryParams entityQueryParams) {
        // As in the raw-SQL paths, end type "mobile" excludes 'pc' rows and "pc" excludes 'mobile'
        // rows; other values add no endtype condition.
        String endType = "";
        String showType = entityQueryParams.getEndType();
        if ("mobile".equals(showType)) {
            endType = "pc";
        } else if ("pc".equals(showType)) {
            endType = "mobile";
        }
        List<QFilter> qFilterList = new ArrayList<>();
        // A null or empty caller filter list is tolerated and adds nothing.
        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        if (params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }

        // 有无代码 区分数据
        String noCodeFlow = ThreadLocalVariables.get();
        // The endtype condition is chained onto the display filter with and, so both go into the
        // list as a single QFilter entry.
        QFilter qFilter = new QFilter("display", "=", "1");
        if (WfUtils.isNotEmpty(endType)) {
            qFilter.and(new QFilter("endtype", "!=", endType));
        }
        qFilterList.add(qFilter);
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            qFilterList.add(new QFilter("processtype", "=", noCodeFlow));
        }
        // The list becomes an array sized by the toArray generator. With no caller filters and no
        // thread-local value, it holds only the display filter.
        return qFilterList.stream().toArray(value -> {
            return new QFilter[value];
        });
    }
}
