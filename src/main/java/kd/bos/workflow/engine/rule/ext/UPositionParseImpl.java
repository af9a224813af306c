/*
 * Resolves users to their main job text for workflow conditions. It accepts a Long id, a
 * comma-separated String of ids, a user record, a collection of user records, or a List of records
 * or of collections. It reads each user's "id" and asks the user service for that user's main job.
 * Multiple results are joined with commas. Null input or an empty List gives null, while an
 * unsupported type or an unparsable id raises a condition-parse error.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class UPositionParseImpl implements IExtExpressionParse {
	@Override
	public Object parseExpression(AgentExecution execution, Object param) {
		Object result = null;
		if (param == null) {
			return null;
		}
	
		if (param instanceof Long) {
			Long uid = (Long) param;
			result = UserServiceHelper.getUserMainJob(uid);
		} else if (param instanceof DynamicObject) {		
			DynamicObject dynObj = (DynamicObject) param;	
			Long uid = dynObj.getLong("id");
			result = UserServiceHelper.getUserMainJob(uid);
		} else if (param instanceof DynamicObjectCollection) {		
			DynamicObjectCollection users = (DynamicObjectCollection) param;
			// Each part is appended with a leading comma and substring(1) later drops the first
			// one, so parts "A" and "B" build ",A,B" and give "A,B". If no part is non-empty, the
			// length stays 0 and result stays null.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < users.size(); i++) {							
				String roleIds = UserServiceHelper.getUserMainJob(users.get(i).getLong("id"));
				if (WfUtils.isNotEmpty(roleIds)){
					sb.append(',').append(roleIds);
				}			
			}
			if (sb.length() > 1) {
				result = sb.substring(1);
			}
		} else if (param instanceof String) {
			if (WfUtils.isNotEmptyString(param)) { 
				try {
					if (param.toString().contains(",") ) {
						String[] uidArr = param.toString().split(",");						
						for(int i=0; i< uidArr.length;i++) {
							// Empty pieces such as the middle of "1,,2" are skipped rather than
							// parsed.
							if (WfUtils.isNotEmpty(uidArr[i])) {
								String t = UserServiceHelper.getUserMainJob(Long.parseLong(uidArr[i]));
								// Until result holds text, each new value replaces it even when
								// empty. So for ids "1,2" whose jobs are "" and "X", result
								// becomes "" and then "X".
								if (WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t)){
									result = result + "," + t;
								} else if (!WfUtils.isNotEmptyString(result)) {
									result = t;
								}
							}
						}												
					} else {
						Long uid = Long.parseLong(param.toString());		
						result = UserServiceHelper.getUserMainJob(uid);					
					}
				} catch(Exception e) {
					throw new KDException(WFErrorCode.conditionParseError(), new Object[]{String.format(ResManager.loadKDString("工作流条件解析错误，传入的用户ID无法转换为正确的Long类型，请检查参数：%s。", "UPositionParseImpl_1", "bos-wf-engine", new Object[0]), param.toString())});
				}			
			}
		} else if (param instanceof List) {
			if (((List<?>)param).isEmpty()){
				return null;
			}
			// Only the first element's type picks the branch; a List of any other element type
			// leaves result null.
			if (((List<?>)param).get(0) instanceof  DynamicObject){	
				
				StringBuilder sb = new StringBuilder();				
				for(DynamicObject d : (List<DynamicObject>)param){			
					String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
					if (WfUtils.isNotEmpty(roleIds)){
						sb.append(',').append(roleIds);
					}
				}
				if (sb.length() > 1) {
					result = sb.substring(1);
				}
				
			} else if (((List<?>)param).get(0) instanceof  DynamicObjectCollection){
				
				StringBuilder sb = new StringBuilder();				
				for(DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
					for(DynamicObject d : collection){
						String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
						if (WfUtils.isNotEmpty(roleIds)){
							sb.append(',').append(roleIds);
						}
					}
				}				
				if (sb.length() > 1) {
					result = sb.substring(1);
				}				
			}
		} else {
			throw new KDException(WFErrorCode.conditionParseError(), new Object[]{ResManager.loadKDString("工作流条件解析错误。参数类型错误，请检查。", "UPositionParseImpl_2", "bos-wf-engine", new Object[0])});
		}	
		return result;
	}
}
