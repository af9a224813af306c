/*
 * Checks collected user ids against the bos_user entity in one query. Ids made only of digits are
 * parsed into a set, the matching rows are loaded and indexed by id string, and each collected
 * entry is then looked up. An id shaped like a proc macro is skipped, an id with no row yields a
 * "does not exist" error, and a disabled user yields a warning.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class UserValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getUserIds();
		// Null or empty input means no query and no errors.
		if(validationDatas!= null && validationDatas.size()>0){
			Set<Long> userIds = new HashSet<Long>(validationDatas.size());
			for (ValidationData validationData : validationDatas) {//把用户主键取出来转为Long类型
				String userIdStr = validationData.getUserId();
				// Non-numeric ids are left out of the query, so unless they are macros they later
				// get "does not exist" errors.
				if(userIdStr!= null && userIdStr.matches("^\\d+$")){
					userIds.add(Long.parseLong(validationData.getUserId()));//后面要用这个集合去判断用户状态
				}
			}
			String selectFields = "id,enable,name";//查询字段
			//查询结构1
			QFilter idFilter = new QFilter("id", "in", userIds);
			QFilter[] filters = {idFilter};
			//查询结构2
			DynamicObjectCollection  QdynamicObjectCollection = QueryServiceHelper.query("bos_user", selectFields, filters);
			
			Map<String, DynamicObject> userInfos = new HashMap<String, DynamicObject>();//把查询出来的DynamicObjectCollection转为map
			if(QdynamicObjectCollection.size()>0){
				//bos_user, userId, enable
				for (DynamicObject userObject : QdynamicObjectCollection) {
					// Keys are the id as text, so the lookup needs the collected id to match
					// exactly; "0012" is queried as 12 but not found under key "12".
					userInfos.put(userObject.getString("id"), userObject);
				}
			}
			for (ValidationData validationData : validationDatas) {
				String userId = validationData.getUserId();
				
				DynamicObject userInfo = userInfos.get(userId);
				ValidationInfo vInfo = validationData.getValidationInfo();
				String info = vInfo.getInfo();
				// Matches forms such as ${proc.x} or {proc.x}; these are skipped without any
				// lookup or report.
				boolean isMacroExpression = userId != null && userId.matches("\\$?\\{\\s*proc\\..+?\\}");
				if(isMacroExpression){
					continue;
				}else if(userInfo == null){
					ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
					String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("不存在", "UserValidator_0", "bos-wf-engine"));
					validationError.setInfo(info1);
					errors.add(validationError);
				}else {
					Boolean enable = userInfo.getBoolean("enable");
					// enable is unboxed here; a disabled user is reported with infoType warning
					// instead of as an error.
					if(!enable){
						ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
						String info1 = ValidatorUtil.strConcat(info,ResManager.loadKDString("未启用", "UserValidator_1", "bos-wf-engine"));
						validationError.setInfo(info1);
						validationError.setInfoType("warning");
						errors.add(validationError);
					}
				}
			}
		}
	}
}
