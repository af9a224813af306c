/*
 * Checks the workflow roles gathered by a ValidationDataCollator. It loads every referenced
 * wf_role record in one query and reports roles that cannot be found or that have no usable
 * members. The members and dimension settings it finds become new validation data, which is handed
 * to UserValidator and BillValidator; those append to the same error list. Each message is the
 * role's own info text followed by a localized suffix naming the problem.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class RoleValidator extends DataValidatorImpl {
	private static final String APPROVALPOSITION = "approvalposition";
	private static final String USER = "user";
	private static final String ROLETYPE = "roletype";

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getRoles();
		List<ValidationData> dimensionDatas = new ArrayList<ValidationData>(0);
		// With a null or empty role list the method returns without touching errors or running the
		// nested validators.
		if (validationDatas != null && validationDatas.size() > 0) {
			Set<Long> roleNumbers = new HashSet<Long>(validationDatas.size());
			for (ValidationData validationData : validationDatas) {
				// Role numbers are parsed as long ids for the query, so each one must be numeric
				// text; a non-numeric value throws NumberFormatException before any error is
				// recorded.
				roleNumbers.add(Long.parseLong(validationData.getRoleNumber()));
			}
			// A single load fetches all roles at once and reads only the role type, dimension,
			// number and entry columns used below.
			DynamicObject[] roleObjects = BusinessDataServiceHelper.load("wf_role",
					"roletype, roleentry.user,number,roleentry.alternateuser,roledimension,roletype,roleentry.approvalposition",
					new QFilter[] { new QFilter("id", "in", roleNumbers) });
			Map<String, DynamicObject> roleInfos = new HashMap<String,DynamicObject>();
			if (roleObjects.length > 0) {
				for (DynamicObject roleObject : roleObjects) {
					// Records are keyed by the string form of their id, and the lookup below uses
					// the raw role number string. A role is therefore found only when that string
					// matches exactly, for example "1001" but not "01001".
					roleInfos.put(roleObject.getString("id"), roleObject);
				}
			}
			List<ValidationData> userIds = new ArrayList<>();
			for (ValidationData validationData : validationDatas) {
				DynamicObject roleInfo = roleInfos.get(validationData.getRoleNumber());
				ValidationInfo vInfo = validationData.getValidationInfo();
				// keyMap holds the titles and types that every derived user or bill entry shares;
				// only KEY_INFO is changed for each entry.
				Map<String, Object> keyMap = new HashMap<String, Object>();
				keyMap.put(ValidatorConstants.KEY_DEFAULTDESCRIPTION, vInfo.getDefaultDescription());
				keyMap.put(ValidatorConstants.KEY_TITLE, vInfo.getTitle());
				keyMap.put(ValidatorConstants.KEY_SECONDTITLE, vInfo.getSecondTitle());
				keyMap.put(ValidatorConstants.KEY_OBJNAME, vInfo.getObjName());
				keyMap.put(ValidatorConstants.KEY_OBJTYPE, vInfo.getObjType());
				keyMap.put(ValidatorConstants.KEY_INFOTYPE, vInfo.getInfoType());
				String info = vInfo.getInfo();
				// A role missing from the query result gets a "does not exist" error, and all
				// further checks for it are skipped.
				if (roleInfo == null) {
					ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
					String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("不存在", "RoleValidator_0",
							"bos-wf-engine", new Object[0]));
					validationError.setInfo(info1);
					errors.add(validationError);
					continue;
				}
				Map<String, Object> map = validationData.getGeneralMap();
				// Dimension checks run only when the caller's general map carries the
				// dimensionValidation flag. Each dimension's entity number is then queued as bill
				// data for BillValidator.
				if(map!=null&&map.containsKey("dimensionValidation")&&(Boolean)map.get("dimensionValidation")){
					String roleDimension = roleInfo.getString(ManagementConstants.ROLEDIMENSION);
					if(WfUtils.isNotEmptyString(roleDimension)){
						Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
						List<RoleDimension> rd = (List<RoleDimension>) dimensionInfos.get("dimensions");
						for(RoleDimension dimension:rd){
							String entityNumber = dimension.getEntityNumber();
							String info1 = ValidatorUtil.strConcat(info, String.format(ResManager.loadKDString("里的维度设置(%s)", "RoleValidator_10", "bos-wf-engine", new Object[0]), entityNumber));
							// KEY_INFO is overwritten just before buildValidationInfo is called,
							// so each built info carries the text naming its own entity.
							keyMap.put(ValidatorConstants.KEY_INFO, info1);
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							dimensionDatas.add(ValidatorUtil.getValidationDataByBill("bill", entityNumber, validationInfo));
						}
					}
				}
				DynamicObjectCollection roleentrys = roleInfo.getDynamicObjectCollection(ManagementConstants.ROLEENTRY);
				if (roleentrys.size() > 0) {
					for (DynamicObject roleentry : roleentrys) {
						// Which field of the entry counts as the member depends on the role's
						// type.
						DynamicObject obj = WfRoleDimensionUtil.getRoleEntryRoleEntryCoreObjByRoleType(roleentry, roleInfo.getString(ROLETYPE));
						DynamicObject alternateuserObjecty = roleentry.getDynamicObject("alternateuser");
						// An entry with neither a member nor an alternate user reports "members
						// missing" with the role number and stops the scan of that role's entries.
						// Users already collected from earlier entries of the same role are still
						// validated.
						if (null == obj && null == alternateuserObjecty) {
							ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
							String info1 = ValidatorUtil.strConcat(info, String.format(
									ResManager.loadKDString("(编码：%s)里的人员缺失", "RoleValidator_12", "bos-wf-engine", new Object[0]),
									roleInfo.get("number")));
							validationError.setInfo(info1);
							errors.add(validationError);
							break;
						}else {
						// Each resolved user adds one entry labelled with its name and number, so
						// a later user failure names both the person and the role.
						List<DynamicObject> users = WfRoleDimensionUtil.getUserFromRoleEntryCoreFieldByRoleType(roleentry, roleInfo.getString(ROLETYPE));
						if(WfUtils.isNotEmptyForCollection(users)) {
							users.forEach(user -> {
								String userId = user.getString("id");
								String userNumber = user.getString("number");
								String userName = user.getString("name");
								String info1 = ValidatorUtil.strConcat(info, String.format(
										ResManager.loadKDString("里的人员(%s)", "RoleValidator_13", "bos-wf-engine", new Object[0]),
										ValidatorUtil.strConcat(userName, userNumber)));
								keyMap.put(ValidatorConstants.KEY_INFO, info1);
								ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
								userIds.add(ValidatorUtil.getValidationDataByUser(USER, userId, validationInfo));
							});
						}
						
						// The alternate user is queued the same way, so an entry with both a
						// member and an alternate user adds two user entries.
						if(null!=alternateuserObjecty) {
							String userId = alternateuserObjecty.getString("id");
							String userNumber = alternateuserObjecty.getString("number");
							String userName = alternateuserObjecty.getString("name");
							String info1 = ValidatorUtil.strConcat(info, String.format(
									ResManager.loadKDString("里的人员(%s)", "RoleValidator_13", "bos-wf-engine", new Object[0]),
									ValidatorUtil.strConcat(userName, userNumber)));
							keyMap.put(ValidatorConstants.KEY_INFO, info1);
							ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
							userIds.add(ValidatorUtil.getValidationDataByUser(USER, userId, validationInfo));
						}
				  }
				}
				} else {
					// A role whose entry collection is empty gets a "no member details" error
					// instead.
					ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
					String info1 = ValidatorUtil.strConcat(info, String.format(
							ResManager.loadKDString("(编码：%s)里无人员明细", "RoleValidator_14", "bos-wf-engine", new Object[0]),
							roleInfo.get("number")));
					validationError.setInfo(info1);
					errors.add(validationError);
					continue;
				}

			}
			// The nested validators run only after every role has been processed, so their errors
			// come after all role-level errors in the list.
			if (userIds.size() > 0) {
				ValidationDataCollator userValidationDataCollator = new ValidationDataCollator();
				userValidationDataCollator.setUserIds(userIds);
				new UserValidator().validate(userValidationDataCollator, errors);
			}
			if (dimensionDatas.size() > 0) {
				ValidationDataCollator dimensionValidationDataCollator = new ValidationDataCollator();
				dimensionValidationDataCollator.setBills(dimensionDatas);
				new BillValidator().validate(dimensionValidationDataCollator, errors);
			}
		}
	}

}
