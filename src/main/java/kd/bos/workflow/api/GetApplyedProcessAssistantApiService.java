/*
 * Returns the processed applications of a user for the process assistant, paged and filtered by
 * time range, search text and entity name. Most parameters are accepted in both camelCase and
 * lowercase forms. start and pageSize are range-checked first, then validateSearchTimeField checks
 * searchTime and any custom date range. The user is then resolved and permission-checked, the
 * paging values are adjusted for the query mode, and everything goes to IWorkflowService
 * getApplyedProcessAssistantDatas. Any exception from that call is reported as a parameter format
 * error.
 */
package kd.bos.workflow.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

// 兼容驼峰写法和全小写写法
public class GetApplyedProcessAssistantApiService extends AbstractWorkflowApiService {

	public static final String SUBJECT = "subject";

	public static final String ENTITYNAME = "entityName";

	public static final String ENTITYNAMELOWER = "entityname";

	public static final String START = "start";

	public static final String PAGESIZE = "pageSize";

	public static final String PAGESIZELOWER = "pagesize";

	public static final String USERID = "userId";

	public static final String USERIDLOWER = "userid";

	public static final String SEARCHTIME = "searchTime";

	public static final String SEARCHTIMELOWER = "searchtime";

	public static final String BEGINDATE = "beginDate";

	public static final String ENDDATE = "endDate";

	public static final String SEARCHVALUE = "searchValue";

	public static final String SEARCHVALUELOWER = "searchvalue";

	public static final String TIMECUSTOM = "timecustom";

	public static final String TIMETO = "timeto";

	public static final String TIMEYESTO = "timeyesto";

	public static final String TIMEWE = "timewe";

	public static final String TIMEMO = "timemo";

	public static final String TIMET = "timet";

	private static final String[] SEARCHTIMEARR = {TIMECUSTOM, TIMETO, TIMEYESTO, TIMEWE, TIMEMO, TIMET};

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// && binds tighter than ||, so this reads as (start given and negative) or (pageSize given
		// and outside 0..10000); the range check reads the camelCase keys.
		if (params.get(GetApplyedProcessAssistantApiService.START) != null && Integer.parseInt(String.valueOf(params.get(START))) < 0 || params.get(GetApplyedProcessAssistantApiService.PAGESIZE) != null
				&& (Integer.parseInt(String.valueOf(params.get(PAGESIZE))) < 0 || Integer.parseInt(String.valueOf(params.get(PAGESIZE))) > 10000)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApplyedProcessAssistantApiService_0", "bos-wf-engine"));
		}
		// A non-null result is a ready-made failure and is returned as is; null means the time
		// fields are acceptable.
		ApiResult apiResult = validateSearchTimeField(params);
		if (apiResult != null) {
			return apiResult;
		}

		// The default of 11 equals what an explicit page size of 10 becomes after the +1 applied
		// below.
		int pageSize = 11;
		int start = 0;

		String searchTime = "";
		String searchValue = "";
		String entityName = "";
		Map<String, Object> paramFilter = new HashMap<String, Object>();

		Long userId;
		if (WfUtils.isNotEmptyString(params.get(USERID)))
			userId = Long.valueOf(params.get(USERID).toString());
		else if (WfUtils.isNotEmptyString(params.get(USERIDLOWER)))
			userId = Long.valueOf(params.get(USERIDLOWER).toString());
		else
			userId = Long.valueOf(RequestContext.get().getUserId());
		// As with in-progress applications, querying another user's data needs the processed
		// application query permission for that user.
		if (RequestContext.get().getCurrUserId() != userId.longValue() && !WfPermUtils.hasHandlerProcessQueryPerm("api_v1", userId)) {
			return ApiResult.fail(ResManager.loadKDString("当前调用人不具备已办申请查询权限或不属于用户授权的组织，请检查。", "GetApplyedProcessAssistantApiService_7", "bos-wf-engine"));
		}
		// Lowercase pagesize takes precedence over pageSize, which is the reverse of the userId
		// and entityName lookups.
		if (WfUtils.isNotEmptyString(params.get(PAGESIZELOWER)))
			pageSize = Integer.parseInt(params.get(PAGESIZELOWER).toString()) + 1;
		else if (WfUtils.isNotEmptyString(params.get(PAGESIZE)))
			pageSize = Integer.parseInt(params.get(PAGESIZE).toString()) + 1;
		start = WfUtils.isEmptyString(params.get(START)) ? start : Integer.parseInt(params.get(START).toString());

		// In the new SQL mode the +1 is undone and start moves down by one. For example, start 5
		// and pageSize 20 are sent as 4 and 20, while the old mode sends 5 and 21. A start of 0
		// stays 0.
		if (!WfConfigurationUtil.isNotQueryByNewSql()) {
			if (start > 0) {
				start--;
			}
			pageSize--;
		}

		if (WfUtils.isNotEmptyString(params.get(SEARCHTIMELOWER)))
			searchTime = params.get(SEARCHTIMELOWER).toString();
		else if (WfUtils.isNotEmptyString(params.get(SEARCHTIME)))
			searchTime = params.get(SEARCHTIME).toString();

		// This is reached only after validateSearchTimeField has confirmed both dates for
		// timecustom, using the same key precedence, so neither date is null here.
		if (TIMECUSTOM.equals(searchTime)) {
			paramFilter.put(BEGINDATE, params.get(BEGINDATE).toString());
			paramFilter.put(ENDDATE, params.get(ENDDATE).toString());
		}

		if (WfUtils.isNotEmptyString(params.get(SEARCHVALUELOWER)))
			searchValue = params.get(SEARCHVALUELOWER).toString();
		else if (WfUtils.isNotEmptyString(params.get(SEARCHVALUE)))
			searchValue = params.get(SEARCHVALUE).toString();

		if (WfUtils.isNotEmptyString(params.get(ENTITYNAME)))
			entityName = params.get(ENTITYNAME).toString();
		else if (WfUtils.isNotEmptyString(params.get(ENTITYNAMELOWER)))
			entityName = params.get(ENTITYNAMELOWER).toString();
		else
			entityName = "";
		// entityName is always added, as an empty string when absent, while archiveRouteKey is
		// added only when present and is passed as its original object.
		paramFilter.put(ENTITYNAME, entityName);

		if (params.get("archiveRouteKey") != null) {
			paramFilter.put("archiveRouteKey", params.get("archiveRouteKey"));
		}

		try {
			Object tasks = invokeBOSService("IWorkflowService", "getApplyedProcessAssistantDatas", userId, start, pageSize, searchValue, searchTime, paramFilter);
			return ApiResult.success(tasks);
		} catch (Exception e) {
			return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetApplyedProcessAssistantApiService_2", "bos-wf-engine"));
		}
	}

	/**
	 * 检查searchTime时间选择的时候，如若选择的是自定义日期查询范围，是否传递了endDate、beginDate参数，如若未传递则不允许使用。
	 *
	 * @param paramsMap 传递参数集合
	 * @return 校验错误信息
	 */
	private ApiResult validateSearchTimeField(Map<String, Object> paramsMap) {
		// A non-empty lowercase searchtime wins, the same precedence doCustomService uses when it
		// reads the value.
		Object searchTimeVal = WfUtils.isNotEmptyString(paramsMap.get(SEARCHTIMELOWER)) ? paramsMap.get(SEARCHTIMELOWER) : paramsMap.get(SEARCHTIME);
		// A blank or missing searchTime skips every check and returns null, meaning no error.
		if (StringUtils.isNotBlank(searchTimeVal)) {
			if (!(searchTimeVal instanceof String)) {
				return ApiResult.fail(ResManager.loadKDString("searchTime参数格式错误，请检查。", "GetApplyedProcessAssistantApiService_6", "bos-wf-engine"));
			}
			List<String> searchTimeList = Arrays.asList(SEARCHTIMEARR);
			// Only the six values in SEARCHTIMEARR are accepted.
			if (!searchTimeList.contains(searchTimeVal)) {
				return ApiResult.fail(ResManager.loadKDString("searchTime参数错误，请检查。", "GetApplyedProcessAssistantApiService_6_1", "bos-wf-engine"));
			}
			if (TIMECUSTOM.equals(searchTimeVal)) {
				Object beginDateVal = paramsMap.get(BEGINDATE);
				Object endDateVal = paramsMap.get(ENDDATE);
				if (!(beginDateVal == null || endDateVal == null)) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date begineDate = simpleDateFormat.parse(beginDateVal.toString());
						Date endDate = simpleDateFormat.parse(endDateVal.toString());
						// Equal begin and end dates pass; only a begin date later than the end
						// date fails.
						if (!begineDate.after(endDate)) {
							return null;
						}
						return ApiResult.fail(ResManager.loadKDString("起始日期不能小于结束日期。", "GetApplyedProcessAssistantApiService_3", "bos-wf-engine"));
					} catch (ParseException parseException) {
						return ApiResult.fail(ResManager.loadKDString("请输入yyyy-MM-dd格式的日期数据。", "GetApplyedProcessAssistantApiService_4", "bos-wf-engine"));
					}
				}
				// Reached when timecustom is chosen but either date is missing.
				return ApiResult.fail(ResManager.loadKDString("searchTime参数必须配合beginDate起始时间、endDate结束时间使用。","GetApplyedProcessAssistantApiService_5","bos-wf-engine"));
			}
		}
		return null;
	}
}
