/*
 * Loads display data for users (name, absolute avatar path, open id) from the user entity, and
 * appends WHERE-clause fragments to SQL strings built by callers. The creation-time, bill-type and
 * priority helpers expect the query to alias the process-instance table as "a" and the task table
 * as "c". Each filter helper returns the SQL unchanged when its filter is empty or unrecognised,
 * so callers can chain them in any order. Other helpers load priority task marks, process
 * definition names, and the names of the current assignees for each process instance.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;

public class ProcessAssistantUtil {
	/**
	 * Period codes that callers pass as the time filter; sqlAddFilter matches only TIMETODAY
	 * ignoring case, and the other codes must match exactly.
	 */
	public static final String TIMETODAY = "timeto";
	public static final String TIMEYESTODAY = "timeyesto";
	public static final String TIMEWEEK = "timewe";
	public static final String TIMEMONTH = "timemo";
	public static final String TIMEQUARTER = "timet";


	/**
	 * 根据userId返回用户信息以Map形式返回，便于根据key提取对应的值
	 * 
	 * @param userId
	 * @param userName 指定的用户名，为空时使用用户资料中的名称
	 */
	public static Map<String, Object> queryUserInfo(Long userId, String userName) {
        // Returns an immutable empty map for an empty id and when no user row is found, so callers
        // must only read from the result.
        if (WfUtils.isEmpty(userId)) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("id", QCP.equals, userId);
        QFilter[] qFilters = new QFilter[] { filter };
        String fields = "picturefield,useropenid,name";
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, fields,
                                                                 qFilters);
        if (dynObjs.length > 0) {
            Map<String, Object> userInfo = new HashMap();
            String userNameForFinal = null;
            // A non-empty userName argument overrides the name stored in the user profile;
            // otherwise the first loaded row's name is used.
            if (WfUtils.isEmpty(userName)) {
                userNameForFinal = dynObjs[0].getString("name");
            } else {
                userNameForFinal = userName;
            }

            userInfo.put("name", userNameForFinal);
            // The stored picture value is turned into an absolute avatar path before it is
            // returned.
            userInfo.put("imgUrl", WfUtils.getAbsAvatarPath(dynObjs[0].get("picturefield")));
            userInfo.put("openId", dynObjs[0].get("useropenid"));
            return userInfo;
        }

        return Collections.emptyMap();
    }

	/**
	 * 根据userId返回用户信息以Map形式返回，便于根据key提取对应的值
	 * 
	 * @param userIds
	 * @param userInfoMap 用户ID对应的指定用户名
	 */
    public static Map<String, UserInfo> queryUserInfos(Set<Long> userIds, Map<Long, String> userInfoMap) {
        // Results are keyed by the id as a string, e.g. 1001 becomes "1001", and only enabled
        // users (enable = '1') are loaded. Rows with a blank name or a null id are skipped, so
        // callers must allow for missing keys.
        Map<String, UserInfo> userInfo = new HashMap();
        QFilter filter = new QFilter("id", QCP.in, userIds);
        QFilter enable = new QFilter("enable", QCP.equals, '1');
        QFilter[] qFilters = new QFilter[]{filter, enable};
        String fields = "name,id,picturefield,useropenid,number";
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, fields, qFilters);
        Long userId = null;
        String userName = null;
        String userNameForFinal = null;
        for (int i = 0; i < dynObjs.length; i++) {
            userId = dynObjs[i].getLong("id");
            userName = dynObjs[i].getString("name");
            if (WfUtils.isEmptyString(userName)||userId==null) {
                continue;
            }
            // userInfoMap is read without a null check, so callers must pass a map; an empty entry
            // falls back to the profile name.
            userNameForFinal=userInfoMap.get(userId);
            if(WfUtils.isEmpty(userNameForFinal))
            {
            	userNameForFinal=userName;
            }
            // The final name is written into the loaded object before it is wrapped, so the
            // UserInfo reports the override name.
            dynObjs[i].set("name", userNameForFinal);
            userInfo.put(dynObjs[i].get("id").toString(), new UserInfo(dynObjs[i]));
        }

        return userInfo;
    }

	/**
	 * Each period compares a.FCREATEDATE with now() and also requires the same year, so the week,
	 * month and quarter filters match only the current year. An unknown code leaves the SQL
	 * unchanged.
	 */
	public static String sqlAddFilter(String sql, String timeFilter_con) {
		if (ProcessAssistantUtil.TIMETODAY.equalsIgnoreCase(timeFilter_con)) {
			// 今天
			sql += " and DAYOFYEAR(a.FCREATEDATE)=DAYOFYEAR(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		} else if (ProcessAssistantUtil.TIMEYESTODAY.equals(timeFilter_con)) {
			// 昨天
			sql += " and DAYOFYEAR(a.FCREATEDATE)=DAYOFYEAR(now())-1 and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		} else if (ProcessAssistantUtil.TIMEWEEK.equals(timeFilter_con)) {
			// 本周
			sql += " and WEEK(a.FCREATEDATE)=WEEK(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		} else if (ProcessAssistantUtil.TIMEMONTH.equals(timeFilter_con)) {
			// 本月
			sql += " and MONTH(a.FCREATEDATE)=MONTH(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		} else if (ProcessAssistantUtil.TIMEQUARTER.equals(timeFilter_con)) {
			// 本季度
			sql += " and QUARTER(a.FCREATEDATE)=QUARTER(now()) and YEAR(a.FCREATEDATE)=YEAR(now()) ";
		}
		return sql;
		
	}
	
	/**
	 * Splits the comma list, skips empty entries, quotes each value and doubles any single quote.
	 * For example, "a,b'c" appends " and a.fbilltype in ('a','b''c') ". Values are not trimmed
	 * here.
	 */
	public static String sqlAddEntityNumberFilter(String sql, String entityFilter){
		if(WfUtils.isNotEmpty(entityFilter)){
			String[] entityNumbers = entityFilter.split(",");
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			for(String s : entityNumbers){
				if(WfUtils.isNotEmpty(s)){
					sb.append("'").append(s.replace("'", "''")).append("'").append(",");
				}
			}
			// A length of 1 means only "(" was written, so no clause is added when every entry was
			// empty; substring drops the trailing comma.
			if(sb.length() > 1){
				sql += " and a.fbilltype in " + sb.substring(0, sb.length()-1) + ") ";
			}
		}
		return sql;
	}

	public static final String BOS_USER = "bos_user";

	/**
	 * 根据userId返回用户信息以Map形式返回，便于根据key提取对应的值
	 * 
	 * @param initiator
	 */
	public static Map<String, Object> queryUserInfo(Long initiator) {
		// This variant always uses the profile name and offers no name override.
		if (WfUtils.isEmpty(initiator)) {
			return Collections.emptyMap();
		}
		QFilter filter = new QFilter("id", QCP.equals, initiator);
		QFilter[] qFilters = new QFilter[] { filter };
		String fields = "picturefield,useropenid,name";
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, fields, qFilters);
		if(dynObjs.length>0) {
			Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("name", dynObjs[0].get("name"));
			userInfo.put("imgUrl", WfUtils.getAbsAvatarPath(dynObjs[0].get("picturefield")));
			userInfo.put("openId", dynObjs[0].get("useropenid"));
			return userInfo;
		}
		return Collections.emptyMap();
	}

	/**
	 * Returns a map keyed by the id string, with a map of name, imgUrl and openId for each user.
	 * Unlike queryUserInfos, this variant does not filter on enable. A null or empty id set gives
	 * an empty map without querying.
	 */
	public static Map<String, Map<String, Object>> queryUserInfo(Set<Long> userIds, Map<Long, String> userInfoMap) {
		if(userIds == null || userIds.size() < 1) return Collections.emptyMap();
		QFilter filter = new QFilter("id", QCP.in, userIds);
		QFilter[] qFilters = new QFilter[] { filter };
		String fields = "picturefield,useropenid,id,name";
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, fields, qFilters);
		if(dynObjs.length > 0){
            Map<String, Map<String, Object>> re = new HashMap<>(dynObjs.length); 
			for(int i = 0;i < dynObjs.length;i++){
				Map<String, Object> userInfo = new HashMap<String, Object>();
				String userNameForFinal=dynObjs[i].getString("name");
				// The override name applies only when the map is non-null, non-empty and holds a
				// non-empty name for this row's id.
				if(userInfoMap!=null && userInfoMap.size()>0 && WfUtils.isNotEmpty(userInfoMap.get(dynObjs[i].get("id"))))
				{
					userNameForFinal=userInfoMap.get(dynObjs[i].get("id"));
				}
				
				userInfo.put("name", userNameForFinal);
				userInfo.put("imgUrl", WfUtils.getAbsAvatarPath(dynObjs[i].get("picturefield")));
				userInfo.put("openId", dynObjs[i].get("useropenid"));
				re.put(dynObjs[i].get("id").toString(), userInfo);
			}
			return re;
		}
		return Collections.emptyMap();
	}
	
	/**
	 * 根据userId返回用户信息以Map形式返回，便于根据key提取对应的值
	 * @param userIds
	 */
    public static Map<String, UserInfo> queryUserInfos(Set<Long> userIds) {
        // Same loading and skipping rules as the two-argument queryUserInfos, but the final name
        // comes from WfUtils.getUserNameForFinal, which receives the id, the name and the number.
        Map<String, UserInfo> userInfo = new HashMap();
        QFilter filter = new QFilter("id", QCP.in, userIds);
        QFilter enable = new QFilter("enable", QCP.equals, '1');
        QFilter[] qFilters = new QFilter[]{filter, enable};
        String fields = "name,id,picturefield,useropenid,number";
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load(BOS_USER, fields, qFilters);
        Long userId = null;
        String userName = null;
        String userNumber = null;
        String userNameForFinal = null;
        for (int i = 0; i < dynObjs.length; i++) {
            userId = dynObjs[i].getLong("id");
            userName = dynObjs[i].getString("name");
            userNumber = dynObjs[i].getString("number");
            if (WfUtils.isEmptyString(userName)||userId==null) {
                continue;
            }
            userNameForFinal = WfUtils.getUserNameForFinal(userId, userName, userNumber);
            dynObjs[i].set("name", userNameForFinal);
            userInfo.put(dynObjs[i].get("id").toString(), new UserInfo(dynObjs[i]));
        }
        return userInfo;
    }

	/**
	 * Only "timecustom" (any case) uses the date bounds; each bound is optional and is appended as
	 * a JDBC {ts} literal. Valid yyyy-MM-dd dates get 00:00:00 on the begin bound and 23:59:59 on
	 * the end bound, so the end day is included in full.
	 */
	public static String sqlAddfilterCustome(String sql, String timeFilter_con, String beginDate, String endDate) {
		if ("timecustom".equalsIgnoreCase(timeFilter_con)) {
			StringBuilder sb = new StringBuilder(sql);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				if (beginDate != null) {
					// parseObject throws when the text does not start with a yyyy-MM-dd date,
					// which sends control to the catch block.
					sdf.parseObject(beginDate);// 检验是否满足日期格式，不满足抛异常
					sb.append(" and a.FCREATEDATE >= ").append("{ts '").append(beginDate.replace("'", "''")).append(" 00:00:00'} ");
				}
				if (endDate != null) {
					sdf.parseObject(endDate);// 检验是否满足日期格式，不满足抛异常
					sb.append(" and a.FCREATEDATE <= ").append("{ts '").append(endDate.replace("'", "''")).append(" 23:59:59'}");
				}
				return sb.toString();
			} catch (Exception e) {
				if (beginDate != null) {
					sb.append(" and a.FCREATEDATE >= ").append("{ts '").append(beginDate.replace("'", "''")).append("'} ");
				}
				if (endDate != null) {
					sb.append(" and a.FCREATEDATE <= ").append("{ts '").append(endDate.replace("'", "''")).append("'}");
				}
				return sb.toString();
			}
		} else {

			// Any other code is handled by the fixed-period filter.
			return sqlAddFilter(sql, timeFilter_con);
		}
	}

	/**
	 * Same quoting and skipping as the bill-type filter, but each value is trimmed and the clause
	 * targets c.fpriority, so the query must alias the task table as c.
	 */
	public static String sqlAddPriorityFilter(String sql, String priorityFilter) {
		if (WfUtils.isNotEmpty(priorityFilter)) {
			String[] prioritys = priorityFilter.split(",");
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			for (String s : prioritys) {
				if (WfUtils.isNotEmpty(s)) {
					sb.append("'").append(s.trim().replace("'", "''")).append("'").append(",");
				}
			}
			if (sb.length() > 1) {
				sql += " and c.fpriority in " + sb.substring(0, sb.length() - 1) + ") ";

			}
		}
		return sql;

	}

	/**
	 * Loads the marks whose category number is "priority" through the cache, returning number,
	 * value and name for each mark.
	 */
	public static Map<Object, DynamicObject> getMarkValueMap() {
		QFilter[] filters = new QFilter[] { new QFilter("categorynumber", QCP.equals, "priority") };
		return BusinessDataServiceHelper.loadFromCache("wf_taskmark",
				"number,value,name", filters);
	}
	
	
    /**
     * 根据流程定义ID集合查询出对应的流程定义名
     * @param procdefIds
     */
    public static Map<Long, String> getProcdefNameByProcdefId(Set<Long> procdefIds) {
        // procdefIds must be non-null because size() is called before the emptiness check; an
        // empty set returns an empty map without querying.
        Map<Long, String> procdefMap = new HashMap<>(procdefIds.size());
        if (procdefIds.isEmpty() || procdefIds.size() == 0) {
            return procdefMap;
        }
        QFilter qFilter = new QFilter("id", QCP.in, procdefIds);
        DynamicObjectCollection cl = QueryServiceHelper.query("wf_processdefinition","id,name", 
                                                              new QFilter[]{qFilter}, "createdate asc");
        if (WfUtils.isNotEmptyForCollection(cl)) {
            for (DynamicObject obj : cl) {
                procdefMap.put(obj.getLong("id"), obj.getString("name"));
            }
        }
        return procdefMap;
    }

    /**
     * 根据流程ID搜索对应的当前活动的用户名
     * @param procInstIds
     */
    public static Map<Long, String> getPresentAssignee(Set<Long> procInstIds) {
        // procInstIds must be non-null for the same reason.
        Map<Long, String> result = new HashMap<>(procInstIds.size());
        if (WfUtils.isEmptyForCollection(procInstIds)) {
            return result;
        }
        // Only displayed tasks (fisdisplay = '1') and participant rows with fcompositetaskid = 0
        // are included; the condition on p in the WHERE clause drops tasks that have no
        // participant.
        String sql =
            "select t.fprocinstid,p.fusername from t_wf_task t left join t_wf_participant p on t.fid = p.ftaskid where t.fisdisplay = '1' and p.fcompositetaskid =0 and t.fprocinstid in (?) ;";
        // The single "?" is replaced with one placeholder per id, generated by
        // getQuestionMarkList, and the ids are then bound in set-iteration order.
        sql = sql.replaceAll("\\?", WfUtils.getQuestionMarkList(procInstIds.size())); // 构造多个占位符
        // 带具体参数
        List<Object> params = new ArrayList<>();
        params.addAll(procInstIds);

        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("HistoricTaskInstanceEntityManagerImpl"), DBRoute.workflow,
                                          sql, params.toArray());) {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row r = iterator.next();
                Long procInstId = r.getLong("fprocinstid");
                String userName = r.getString("fusername");
                // The first name for an instance is stored as is, and later names are appended
                // with the standard comma. For example, assignees A and B give "A" + comma + "B".
                if (WfUtils.isEmpty(result.get(procInstId))) {
                    result.put(procInstId, userName);
                }else{
                    result.put(procInstId, result.get(procInstId) + StandardTips.getComma() + userName);
                }
            }
            return result;
        }
    }
}
