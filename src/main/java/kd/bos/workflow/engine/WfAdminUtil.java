/*
 * Works out which organizations a workflow administrator may see, and uses that to narrow list
 * queries and to answer permission checks. getWfOrgUnitsByUserId reads the user's wf_administrator
 * org entries and expands each one into its superior orgs and into its subordinate orgs.
 * getWfAdminCache stores both sets per user as comma-joined strings in WfCacheHelper, building
 * them from the database on a miss. addWfOrgFilter, isAdminForOrg and canDoOperation parse those
 * strings back into lists, and the root org in the subordinate set means no restriction.
 * removeWfAdminCache drops both entries so the next lookup rebuilds them. isWfAdmin keeps a
 * separate cached list of administrator user ids.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

public class WfAdminUtil {

    private static final Log log = LogFactory.getLog(WfAdminUtil.class);
    // 经理角色id
    private static final String WFMANAGER_ROLE_ID = "1GB7AW=QYD2S";
    /**
     * Used both as the key in the map built from the database and as the cache key; it holds the
     * superiors of every configured org.
     */
    public static final String KEY_ALLSUPERIORBYCONF = "allSuperiorByConf";
    /**
     * Holds each configured org plus all orgs below it; if it contains the root org id, the user
     * is unrestricted.
     */
    public static final String KEY_WITHSUBORDINATEBYCONF = "withSubordinateByConf";
    private static final String KEY = "key";
    private static final String USERID = "userid";
    private static final String ORGUNITID = "orgunitid";
    private static final String CATEGORYID = "categoryid";
    /**
     * The forms whose list queries addWfOrgFilter narrows by org; queries on any other form id are
     * left unchanged.
     */
    protected static final Set<String> NEEDFILTERFORMIDS = new HashSet<>();
    
    static {
        NEEDFILTERFORMIDS.add("wf_model");
        NEEDFILTERFORMIDS.add("wf_processdefinition");
        NEEDFILTERFORMIDS.add("wf_execution");
        NEEDFILTERFORMIDS.add("wf_historicalprocesses");
        NEEDFILTERFORMIDS.add("wf_taskmonitoring");
        NEEDFILTERFORMIDS.add("wf_deadletterjob");
        NEEDFILTERFORMIDS.add("wf_role");
        NEEDFILTERFORMIDS.add("wf_processinfo");
    }

    /**
     * 通过用户id获取此用户被分配的流程管理员组织ids（= 配置和上级; 配置和下级）
     * 
     * @param userId 用户id
     */
    public static Map<String, HashSet<Long>> getWfOrgUnitsByUserId(Long userId) {
        // Stays null when the user has no wf_administrator record; callers treat a null result as
        // "not an administrator".
        Map<String, HashSet<Long>> ret = null;
        try {
            final QFilter[] filters = {new QFilter(USERID, "=", userId)};
            final DynamicObject wfAdmin =
                    BusinessDataServiceHelper.loadSingleFromCache("wf_administrator", filters);
            if (null != wfAdmin) {
                ret = new HashMap<String, HashSet<Long>>();
                // Sets remove ids that several entries share, e.g. two sibling orgs under parent
                // 10 put 10 into the superior set once.
                HashSet<Long> allSuperiorByConf = new HashSet<Long>();
                HashSet<Long> withSubordinateByConf = new HashSet<Long>();
                final long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                final Object orgEntry = wfAdmin.get("orgentry");
                if (null != orgEntry) {
                    for (final DynamicObject o : (DynamicObjectCollection) orgEntry) {
                        DynamicObject org = (DynamicObject) o.get("orgid");
                        // Entries without an org, or with an empty org id or org type, are skipped
                        // rather than failing the whole load.
                        if (org == null) {
                            continue;
                        }
                        final Long currentOrgId = (Long) org.getPkValue();
                        String orgType = o.getString("orgtype");// 组织类型
                        if (WfUtils.isEmpty(currentOrgId) || WfUtils.isEmpty(orgType)) {
                            continue;
                        }
                        // 有一个配置项是根节点，则获取所有的
                        if (rootOrgId == currentOrgId.longValue()) {
                            // One root entry settles everything: the remaining entries are not
                            // read, and the map holds only the subordinate key with the root id.
                            withSubordinateByConf.add(rootOrgId);
                            ret.put(KEY_WITHSUBORDINATEBYCONF, withSubordinateByConf);
                            return ret;
                        }
                        // 获取上级组织
                        List<Long> parentIds =
                                OrgUnitServiceHelper.getAllSuperiorOrgs(orgType, currentOrgId.longValue());
                        // The superiors are looked up within the entry's own org type.
                        allSuperiorByConf.addAll(parentIds);
                        // 获取下级组织(包含自身)
                        if (WfUtils.isEmpty(orgType)) {
                            orgType = "15";
                        }
                        final List<Long> input = new ArrayList<Long>(1);
                        input.add(currentOrgId);
                        final List<Long> subOrgIds =
                                OrgUnitServiceHelper.getAllSubordinateOrgs(orgType, input, true);
                        // Passing true includes the org itself, so configuring org 100 with
                        // children 101 and 102 adds {100, 101, 102}.
                        withSubordinateByConf.addAll(subOrgIds);
                    }

                }
                // Both sets are stored even if empty, which is the case when every entry was
                // skipped.
                ret.put(KEY_ALLSUPERIORBYCONF, allSuperiorByConf);
                ret.put(KEY_WITHSUBORDINATEBYCONF, withSubordinateByConf);
            }
            return ret;
        } catch (Exception e) {
            // The exception is logged and not rethrown; the caller gets whatever ret held at that
            // moment.
            log.error("WfAdminUtil.getWfOrgUnitsByUserId error " + WfUtils.getExceptionStacktrace(e));
        }
        return ret;
    }

    public static void addWfOrgFilter(final SetFilterEvent e, final String billFormId) {
        if (!WfConfigurationUtil.isFilterDataByOrg()) {
            return;
        }
        if (NEEDFILTERFORMIDS.contains(billFormId)) {
            // The filter is built for the user of the current request, so the same list can return
            // different rows for different users.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> allSuperiorByConf = new ArrayList<Long>();
            List<Long> withSubordinateByConf = new ArrayList<Long>();
            final Map<String, Object> ret = getWfAdminCache(userId + "");
            if (null != ret) {
                // The cached values are comma-joined strings; they are split back into id lists
                // here.
                withSubordinateByConf = (List<Long>) WfUtils
                        .stringToCollection((String) ret.get(KEY_WITHSUBORDINATEBYCONF), WfConstanst.COMMA);
                allSuperiorByConf = (List<Long>) WfUtils.stringToCollection((String) ret.get(KEY_ALLSUPERIORBYCONF),
                        WfConstanst.COMMA);
            }
            final long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            if (WfUtils.isNotEmptyForCollection(withSubordinateByConf)) {
                if (withSubordinateByConf.contains(rootOrgId)) {
                    // The root org in the subordinate set means the user sees everything, so no
                    // filter is added.
                    return;
                }
            } else {
                // 没有配置组织时用不存在的id，使过滤结果为空
                withSubordinateByConf.add(-1L);
            }
            // Process definitions and roles may be tied to orgs above or below the
            // administrator's, so they match against both sets. Example: with org 100, parent 1
            // and child 101, definitions at 1, 100 and 101 show, but models only at 100 and 101.
            List<Long> orgInner = new ArrayList<Long>();
            orgInner.addAll(allSuperiorByConf);
            orgInner.addAll(withSubordinateByConf);
            final List<QFilter> qFilters = e.getQFilters();
            if ("wf_processdefinition".equals(billFormId)) {
                qFilters.add(new QFilter(ORGUNITID, "in", orgInner));
            } else if ("wf_model".equals(billFormId)) {
                qFilters.add(new QFilter(ORGUNITID, "in", withSubordinateByConf));
            } else if ("wf_execution".equals(billFormId) || "wf_historicalprocesses".equals(billFormId)) {
                // Running and historical process instances carry their org in mainorgid rather
                // than orgunitid.
                qFilters.add(new QFilter("mainorgid", "in", withSubordinateByConf));
            } else if ("wf_role".equals(billFormId)) {
                qFilters.add(new QFilter("orgunit", "in", orgInner));
            } else if ("wf_processinfo".equals(billFormId)) {
                qFilters.add(new QFilter("orgid", "in", withSubordinateByConf));
            } else {
                // The remaining listed forms (wf_taskmonitoring, wf_deadletterjob) filter on
                // orgunitid using only the subordinate set.
                qFilters.add(new QFilter(ORGUNITID, "in", withSubordinateByConf));
            }
            // The list is written back to the event after the new filter is appended.
            e.setQFilters(qFilters);
        }
    }

    // 从缓存中获取管理员的数据
    public static Map<String, Object> getWfAdminCache(final String userId) {
        // On success the map holds "key" = userId plus the two comma-joined strings, whether they
        // came from the cache or were freshly built.
        Map<String, Object> ret = null;
        // Whether the subordinate entry exists decides a cache hit; the superior entry is read
        // only in that case.
        Object value1 = WfCacheHelper.getWfAdminCache(KEY_WITHSUBORDINATEBYCONF, userId);
        if (null != value1) {
            Object value2 = WfCacheHelper.getWfAdminCache(KEY_ALLSUPERIORBYCONF, userId);
            ret = new HashMap<String, Object>();
            ret.put(KEY, userId);
            ret.put(KEY_WITHSUBORDINATEBYCONF, value1);
            ret.put(KEY_ALLSUPERIORBYCONF, value2);
        } else {
            // 缓存中没有的，从数据库中获取
            final Map<String, HashSet<Long>> dataFromDb =
                    getWfOrgUnitsByUserId(Long.parseLong(userId));
            if (null != dataFromDb) {
                HashSet<Long> withSubordinateByConf = dataFromDb.get(KEY_WITHSUBORDINATEBYCONF);
                HashSet<Long> allSuperiorByConf = dataFromDb.get(KEY_ALLSUPERIORBYCONF);
                // Joining the sets into strings lets the cached value and the returned value share
                // one format, which readers split with stringToCollection.
                String v1 = WfUtils.listToString(withSubordinateByConf, WfConstanst.COMMA);
                String v2 = WfUtils.listToString(allSuperiorByConf, WfConstanst.COMMA);
                // The cache is written only for users who have an administrator record, so other
                // users go to the database on every call.
                WfCacheHelper.putWfAdminCache(KEY_WITHSUBORDINATEBYCONF, userId, v1);
                WfCacheHelper.putWfAdminCache(KEY_ALLSUPERIORBYCONF, userId, v2);
                ret = new HashMap<String, Object>();
                ret.put(KEY, userId);
                ret.put(KEY_WITHSUBORDINATEBYCONF, v1);
                ret.put(KEY_ALLSUPERIORBYCONF, v2);
            }
        }
        return ret; // 包括caheVal都没取到就是没有管理员权限
    }

    // 该用户是否是流程管理员
    public static boolean isWfAdmin(final Long userId) {
        // One cached string holds every administrator's user id, so one cache read answers the
        // check for any user.
        String cacheValue = WfCacheHelper.getWfAdminUserIdsCache();
        if (WfUtils.isNotEmpty(cacheValue)) {// 若存在缓存，则先判断缓存中数据
            List<Long> valueList = (List<Long>) WfUtils.stringToCollection(cacheValue, ",");
            return valueList.contains(userId);
        } else {
            // 从数据库中获取
            List<Long> results = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            // This reads every row of t_wf_admins with no status condition, unlike the query in
            // getUserIdsFromAppEntry.
            sql.append("select fuserid from t_wf_admins");
            try (DataSet ds = DB.queryDataSet("wf.engine.getPrivateProcess", DBRoute.workflow, sql.toString(), null)) {
                for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                    Row row = iter.next();
                    results.add(row.getLong("fuserid"));
                }
            }
            String resultStr = WfUtils.listToString(results, ",");
            // The freshly read ids are cached so later calls take the string branch above.
            WfCacheHelper.putWfAdminUserIdsCache(resultStr);
            return results.contains(userId);
        }
    }

    /**
     * Matching is exact against the subordinate set, or the root org. Example: configured on 100
     * with child 101, orgId 101 gives true, but its parent 1 gives false even though 1 sits in the
     * superior set.
     */
    public static boolean isAdminForOrg(Long userId, Long orgId) {
        boolean ret = false;
        final Map<String, Object> data = getWfAdminCache(userId + "");
        if (null != data) {
            @SuppressWarnings("unchecked")
            final List<Long> withSubordinateByConf =
                    (List<Long>) WfUtils.stringToCollection((String) data.get(KEY_WITHSUBORDINATEBYCONF), WfConstanst.COMMA);
            final long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            if (null != withSubordinateByConf
                    && (withSubordinateByConf.contains(rootOrgId) || withSubordinateByConf.contains(orgId))) {
                return true;
            }
        }
        return ret;
    }

    public static boolean isWfManager(final Long userId) {
        boolean ret = false;
        // Matches the user's role ids against the one fixed manager role id.
        final Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        if (roleIds.contains(WFMANAGER_ROLE_ID)) {
            return true;
        }
        return ret;
    }

    public static boolean controlBtnByAdmin(final Long userId) {
        // True only when org filtering is on and the user is not among the administrator ids.
        return WfConfigurationUtil.isFilterDataByOrg() && !isWfAdmin(userId);
    }

    public static boolean canDoOperation(Long userId, Long orgId) {
        // 检查是否启动按组织（管理员）维度过滤数据
        if (!WfConfigurationUtil.isFilterDataByOrg()) {
            // With org filtering off, every user may operate on every org.
            return true;
        } else {
            return isAdminForOrg(userId, orgId);
        }
    }

    // 清除管理员的组织缓存
    public static void removeWfAdminCache(String userId) {
        // Both keys are removed together; a cache hit is judged on the subordinate key, so
        // getWfAdminCache then rebuilds both from the database.
        WfCacheHelper.removeWfAdminCache(KEY_WITHSUBORDINATEBYCONF, userId);
        WfCacheHelper.removeWfAdminCache(KEY_ALLSUPERIORBYCONF, userId);
    }

    public static boolean needFilterData() {
        final Object needFilter = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_FILTER_PROCESSDATA);
        // The config value must equal the string "true"; null or any other value means no
        // filtering.
        return WfConstanst.TRUE_VALUE.equals(needFilter);
    }
    
    /**
     * 获取当前流程模板（如果有）业务对象下配置的应用场景中包含当前应用场景的流程管理员（消息接收为是）
     * @param procDefId 流程定义id
     */
    public static List<Long> getUserIdsFromAppEntry(Long procDefId) {
        // Returns an empty list when procDefId is empty, the definition is not found, or it has no
        // category.
        List<Long> userIds = new ArrayList<>();
        Long categoryId = null;
        // 当前流程模板对应的应用场景ID
        if(WfUtils.isNotEmpty(procDefId)) {
            QFilter qFilter1 = new QFilter("id", "=", procDefId);
            QFilter[] qFilters = {qFilter1};
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("wf_processdefinition", CATEGORYID, qFilters);
            if(null != obj) {
                categoryId = obj.getLong(CATEGORYID);
            }
        }
        // 与当前流程模板建立关联的业务对象的应用场景是否包含当前应用场景
        if(WfUtils.isNotEmpty(categoryId)) {
            StringBuilder sb = new StringBuilder();
            sb.append("select t1.fuserid from t_wf_admins t1 left join t_wf_adminsappentry t2 on t1.fid=t2.fid ");
            // Only administrators with fstatus '1' whose app entry has freceivemsg '1' are
            // selected, and the entry matches when its fappids text contains the category id
            // anywhere.
            sb.append("where t1.fstatus='1' and t2.freceivemsg='1' and t2.fappids like '%").append(categoryId)
                    .append("%'");
            // try-with-resources closes the DataSet even if reading a row fails.
            try(DataSet ds =DB.queryDataSet("getUserIdsFromAppEntry", DBRoute.workflow, sb.toString())) {
                for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                    Row row = iter.next();
                    userIds.add(row.getLong("fuserid"));
                }
            }
        }
        return userIds;
    }
}
