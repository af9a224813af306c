/*
 * Agrees to a batch of workflow tasks on behalf of a user. Task ids arrive either as a
 * comma-separated "taskids" string, or inside a "param" map holding "openId" plus either "bizIds"
 * or "sourceIds". The acting user is resolved from openId, falling back to the current user. That
 * user must be a participant of every task, and when API permission checking is on, acting for
 * someone other than the current user also needs the handler permission. The result of the service
 * call is returned as-is for the "taskids" form. For the "param" form, the successful ids are
 * extracted, and for the bizIds input they are re-suffixed with openId.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class BatchAgreeTaskApiService extends AbstractWorkflowApiService {

	/**
	 * Request key holding the comma-separated task ids. When it is present, the "param" form is
	 * ignored.
	 */
	public static final String TASKIDS = "taskids";

	//用于处理快捷同意请求参数
	public static final String PARAM = "param";
	
	/**
	 * Key of the id array in the service result, which is also reused as the key of the response.
	 */
	private static final String SUCCESSIDS = "successIds";
	
	private Log logger = LogFactory.getLog(this.getClass());

	@Override
	public ApiResult doCustomService(Map<String, Object> map) {
		logger.debug("batchagree's params is :" + map.toString());
		List<String> sourceIds = new ArrayList<String>();
		boolean isYzjUp = false;//是否是云之家上来
		String openId="";
		// The "param" form is read only when the "taskids" key is absent.
		if (!map.containsKey(TASKIDS)) {
			if (map.get(PARAM) == null) {
				logger.debug("batchagree's params:params is error");
				return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
			}
			Map<String, Object> paramMap = (Map<String, Object>) map.get(PARAM);
			openId=String.valueOf(paramMap.get("openId"));
			if(StringUtils.isNotBlank(paramMap.get("bizIds"))) {
				List<String> bizIds= (List<String>)paramMap.get("bizIds");
				  isYzjUp = true;
				  for (String bizId : bizIds) {
					  // Each bizId is a task id with the openId embedded in it, and removing the
					  // openId recovers the task id. For example, with openId "u1", "1001u1"
					  // becomes "1001".
					  String taskId=bizId.replace(openId, "");
					  sourceIds.add(taskId);
				}
			}else {
				sourceIds = (List<String>) paramMap.get("sourceIds");
			}
			// When bizIds is used, this also rejects the case where every id produced nothing.
			if (sourceIds == null || sourceIds.isEmpty()) {
				logger.debug("batchagree's sourceIds: params is error");
				return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
			}
		}
		try {
			String taskIds = (String) map.get(TASKIDS);
			if (WfUtils.isEmpty(taskIds)) {
				Map<String, Object> param = (Map<String, Object>) map.get(PARAM);
				if (param == null) {
					return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
				}
				StringBuilder tIds = new StringBuilder();
				// The ids are joined with commas and no trailing separator, so ["1","2"] becomes
				// "1,2".
				for (int i = 0; i < sourceIds.size(); i++) {
					if (i == (sourceIds.size() - 1)) {
						tIds.append(sourceIds.get(i));
					} else {
						tIds.append(sourceIds.get(i)).append(',');
					}
				}
				taskIds = tIds.toString();
			}
			logger.debug("batchagree's taskIds :" + taskIds);
			Long userId = getQuickAgreeUserId(openId);
			if (WfUtils.isNotEmpty(taskIds)) {
				String[] arrs = taskIds.split(",");
				List<Long> taskIdList = new ArrayList<Long>(10);
				for (String val : arrs){
					// A non-numeric id throws here, and the outer catch turns it into an exception
					// result.
					taskIdList.add(Long.valueOf(val));
				}
				//校验快捷处理人是否是待办处理人
				boolean isRelation =WfPermUtils.isTaskParticipantByType(taskIdList, userId, "participant");
				if(!isRelation) {
					logger.debug(String.format("batchagree's reason :has task handler perm but operationer is not owner of all task, userId:%s", userId));
					return ApiResult.fail(String.format(ResManager.loadKDString("您没有“待办任务”的“处理”权限，可能不是任务处理人，无法批量处理任务。", "BatchAgreeTaskApiService_3", "bos-wf-engine", new Object[0])));
				}
				if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
					// This compares numeric values, because the Long is unboxed against the
					// current user's id.
					if (userId != RequestContext.get().getCurrUserId() && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
						logger.debug(String.format("batchagree's reason :not has task handler perm,and operationer is not owner of all task or task not belong to me, userId:%s", RequestContext.get().getCurrUserId()));
						return ApiResult.fail(ResManager.loadKDString("您没有待办任务处理权限，且不是所有任务参与人或非处理本人任务。不能批量处理任务。",
								"BatchAgreeTaskApiService_4", "bos-wf-engine", new Object[0]));
					}
				}
			}
			if (taskIds != null && StringUtils.isNotEmpty(taskIds)) {
				// An empty LocaleString is passed to the service as the agree comment.
				Object batchDealTodoResult = this.invokeBOSService("IWorkflowService", "batchAgreeTaskWithUserId", taskIds, new LocaleString(), userId);
				if(map.containsKey(TASKIDS)) {
					return ApiResult.success(batchDealTodoResult);
				}else {
					//云之家需要拼接成功的IDs
					JSONArray successTodoIds=JSONObject.parseObject((String)batchDealTodoResult).getJSONArray(SUCCESSIDS);
					JSONObject data=new JSONObject();
					if(isYzjUp&&successTodoIds!=null) {
						JSONArray successTodoIdsForYzjup=new JSONArray();
						int len=successTodoIds.size();
						for(int i=0;i<len;i++) {
							// Appends openId to each successful id, reversing the stripping done
							// when bizIds were read. For example, "1001" becomes "1001u1".
							successTodoIdsForYzjup.add(successTodoIds.get(i)+openId);
						}
						data.put(SUCCESSIDS, successTodoIdsForYzjup);	
					}else {
						data.put(SUCCESSIDS, successTodoIds);	
					}
					return ApiResult.success(data);
				}
			} else {
				logger.debug("batchagree's taskId is zero");
				return ApiResult.fail(ResManager.loadKDString("待处理任务ID数量为0。", "BatchAgreeTaskApiService_2", "bos-wf-engine", new Object[0]));
			}

		} catch (Exception e) {
			logger.warn("batchagree's exception:" + e.getLocalizedMessage());
			// Returns the exception's cause rather than the exception itself.
			return ApiResult.ex(e.getCause());
		}
	}

    /**
     * Falls back to the current user when openId is blank, when no user has that open id, or when
     * the id cannot be read from the matching user.
     */
    private Long getQuickAgreeUserId(String openId) {
        if (StringUtils.isNotBlank(openId)) {
			DynamicObject dyObj = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("useropenid", "=", openId)});
			if (dyObj != null) {
				try {
					logger.debug("batchagree's userid is " + dyObj.getLong("id"));
                    return dyObj.getLong("id");
                } catch (Exception e) {
					logger.warn(e.getMessage());
                }
            }
        }
        return RequestContext.get().getCurrUserId();
    }
}
