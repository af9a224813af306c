/*
 * Helpers for workflow role entries: they resolve the users behind a role entry row and turn a
 * serialized role dimension string into a map whose "dimensions" entry holds RoleDimension
 * objects. Users come either from the people holding the entry's approval position or from its
 * single user reference. All methods are static and share no mutable state. Failures in the
 * metadata lookup and in JSON parsing are not thrown; callers get null or a partly filled map
 * instead.
 */
package kd.bos.workflow.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;

/**
 * 流程角色维度关联
 */
public class WfRoleDimensionUtil {
	private static Log logger = LogFactory.getLog(WfRoleDimensionUtil.class);
	
	private static final String WFDIMENSIONSLIST="dimensions";
	
	private static final String APPROVALPOSITION="approvalposition";
	
	private static final String USER="user";

	private WfRoleDimensionUtil() {

	}


	/**
	 * Builds an empty DynamicObject of the named entity's type. A KDException from the metadata
	 * lookup yields null, so callers must check for it.
	 */
	public static DynamicObject getObjectType(String entityNumber) {
		try {
			return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
		} catch (KDException e) {
			return null;
		}
	}

	/**
	 * Role type matching ignores case, so "User" and "USER" both take the user branch. The result
	 * is a new list that is empty, never null, when the entry has no position or user, or when the
	 * type is unknown or null.
	 */
	public static List<DynamicObject> getUserFromRoleEntryCoreFieldByRoleType(DynamicObject roleEntry,String roleType){
		List<DynamicObject> userObjs=new ArrayList<>();
		if(APPROVALPOSITION.equalsIgnoreCase(roleType)) {
			Set<Long> positionIds = new HashSet<>(1);
			DynamicObject position=roleEntry.getDynamicObject(APPROVALPOSITION);
			if(position==null) {
				return userObjs;
			}
			positionIds.add(position.getLong("id"));
			// The people lookup returns sets keyed by position id, and the sets of every entry are
			// flattened into the result list.
			Map<Long, Set<DynamicObject>> peoplesUnderPosition = UserServiceHelper.getPeopleUnderPosition(positionIds);
			if(WfUtils.isNotEmptyForMap(peoplesUnderPosition)) {
				// 去除空值，避免空指针异常
				peoplesUnderPosition.values().stream().filter(Objects::nonNull).forEach(userObjs::addAll);
			}
		}else if(USER.equalsIgnoreCase(roleType)) {
			DynamicObject user = roleEntry.getDynamicObject(USER);
			if(user!=null) {
				userObjs.add(user);
			}
		}else {
			logger.debug("add a new roleType? or roleType is null? "+roleType );
		}
		return userObjs;
	}
	
	/**
	 * Unlike the method above, this match is case-sensitive. Every type other than exactly
	 * "approvalposition", null included, reads the user field.
	 */
	public static DynamicObject getRoleEntryRoleEntryCoreObjByRoleType(DynamicObject roleEntry,String roleType) {
		if(APPROVALPOSITION.equals(roleType)) {
			return roleEntry.getDynamicObject(APPROVALPOSITION);
		}else {
			return roleEntry.getDynamicObject(USER);
		}
	}
	
	
	/**
	 * Text containing "dimensions" is read as a JSON object whose "dimensions" value is itself a
	 * JSON string; that string is parsed again and put back as a RoleDimension list. Any other
	 * text is treated as a JSON array of RoleDimension and stored under that key. Empty input
	 * gives an empty map.
	 */
	public static Map<String, Object> getDimensionInfos(String SerializationDatas) {
		Map<String, Object> dimensionInfos=new HashMap<>(1);
		if(WfUtils.isEmpty(SerializationDatas)) {
			return dimensionInfos;
		}
		try {
			if(SerializationDatas.contains(WFDIMENSIONSLIST)) {
				dimensionInfos = SerializationUtils.fromJsonString(SerializationDatas, Map.class);
				dimensionInfos.put(WFDIMENSIONSLIST,
						SerializationUtils.fromJsonStringToList((String) dimensionInfos.get(WFDIMENSIONSLIST),RoleDimension.class));
			}else {
				List<RoleDimension> list = SerializationUtils.fromJsonStringToList(SerializationDatas,
						RoleDimension.class);
				dimensionInfos.put(WFDIMENSIONSLIST, list);
			}
		}catch(Exception e) {
			// On a parse failure the exception is only logged. The map returned is whatever was
			// built so far: either empty, or the parsed object still holding its raw "dimensions"
			// string.
			logger.info("WF_ROLE toJson is fail, the reason is :" +WfUtils.getExceptionStacktrace(e));
		}
		return dimensionInfos;
	}
	
	
}
