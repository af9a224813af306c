/*
 * Builds and serves the lists of condition comparison operators that workflow conditions offer for
 * each field type. A single instance, created lazily by get(), fills compareTypeItemMap with one
 * DTO per operator id and compareTypeMap with per-type lists that reuse those same DTO objects.
 * registExtCompareType later adds extension operators, keyed by extended key, into a
 * single-instance or a multi-instance map. getCompareTypesByArgs routes to getCompareTypesByType
 * or getMultiCompareTypes, which merge the built-in lists with registered extensions, strip set
 * and contains operators for dotted entry types, and rewrite display names from CompareTypeEnum
 * before returning.
 */
package kd.bos.workflow.engine.comparetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 条件比较符获取工具类
 *
 */
public class CompareTypesUtils {

	private Log logger = LogFactory.getLog(this.getClass());

	/** 字符串类型 */
	public static final String STRINGTYPE = "0";
	/** 数值类型 */
	public static final String NUMBERTYPE = "1";
	/** 时间类型 */
	public static final String DATETIMETYPE = "2";
	/** 布尔类型 */
	public static final String BOOLEANTYPE = "3";
	/** 枚举类型 */
	public static final String ENUMTYPE = "9";
	/** 基础资料 */
	public static final String BASEDATATYPE = "14";
	/** 基础资料 for 用户 */
	public static final String USERTYPE = "15";
	/** 基础资料 for 组织 */
	public static final String ORGTYPE = "16";
	/** 集合类型的fieldName */
	public static final String COLLECTION = "collection";
	/** 分录类型的fieldName */
	public static final String ENTRY = "entry";
	/** 等于 */
	public static final String EQUAL = "==";
	/** 不等于 */
	public static final String NOTEQUAL = "!=";
	/** 小于 */
	public static final String LT = "<";
	/** 大于 */
	public static final String GT = ">";
	/** 大于等于 */
	public static final String GTEQUAL = ">=";
	/** 小于等于 */
	public static final String LTEQUAL = "<=";
	/** 包括 */
	public static final String CLK = "CL";
	/** 不包括 */
	public static final String CNL = "NC";
	/** 包括 */
	public static final String LK = "LK";
	/** 不包括 */
	public static final String NL = "NL";
	/** 属于 */
	public static final String BELONG = "BL";
	/** 不属于 */
	public static final String NOTBELONG = "NB";
	/** 属于集合中的任意一个 */
	public static final String CBELONG = "IN";
	/** 不属于集合中的任意一个 */
	public static final String CNOTBELONG = "NI";
	/**是真 */
	public static final String ISTRUE = "ISTRUE";
	/**是假 */
	public static final String ISFALSE = "ISFALSE";
	/**为空*/
	public static final String EMPTY = "empty";
	/**不为空*/
	public static final String NOTEMPTY = "notempty";
	/**属于上级*/
	public static final String BS = "BS";
	/**属于组织*/
	public static final String BO = "BO";
	/**包含下级*/
	public static final String CS = "CS";
	/**属于工作流角色*/
	public static final String BR = "BR";
	/**不属于工作流角色*/
	public static final String NR = "NR";


	/** 字段类型对应的比较符 */
	private HashMap<String, List<CompareTypeDto>> compareTypeMap = new HashMap<String, List<CompareTypeDto>>();

	/** 比较符项 */
	private HashMap<String, CompareTypeDto> compareTypeItemMap = new HashMap<String, CompareTypeDto>();

	/** 多实例比较符 */
	private HashMap<String, List<CompareTypeDto>> multiInstanceCompareTypes = new HashMap<String, List<CompareTypeDto>>();

	/** 扩展比较符 key = extendedKey */
	private HashMap<String, List<WfCompareTypeDto>> entityIdMapCompareTypes = new HashMap<String,  List<WfCompareTypeDto>>();

	/** 多实例扩展比较符 key = extendedKey */
	private HashMap<String, List<WfCompareTypeDto>> multiCompareTypes = new HashMap<String,  List<WfCompareTypeDto>>();

	/**
	 * Holds the one shared instance; it is assigned only inside the synchronized block in get(),
	 * so the maps below are built once.
	 */
	private static CompareTypesUtils instance = null;

	/**
	 * 构造函数 默认构造
	 */
	private CompareTypesUtils() {
		// Every built-in operator DTO and per-type list is created here, so the maps are filled
		// before get() hands out the instance.
		this.createCompareTypeDtoMap();
	}

	public static CompareTypesUtils get() {
		// The null check and the creation both run under the class lock, so concurrent first
		// callers share one instance; later calls still take the lock before returning it.
		synchronized (CompareTypesUtils.class) {
			if (instance == null) {
				instance = new CompareTypesUtils();
			}
		}
		return instance;
	}

	/**
	 * 注册新的比较符
	 * @param type single-单实例   multi-多实例
	 * @param dto
	 */
	public void registExtCompareType(String type, WfCompareTypeDto dto) {
		// The extended key chooses the bucket: the single-instance map is later read by entity
		// number, while the multi-instance map is read by field type names such as boolean, number
		// and F7.
		String extendedKey = dto.getExtendedKey();
		HashMap<String, List<WfCompareTypeDto>> registMap = entityIdMapCompareTypes;
		// With an empty extended key nothing is stored, though the log line below is still
		// written.
		if (WfUtils.isNotEmpty(extendedKey)) {
			// Only the exact string multi selects the multi-instance map; any other type, null
			// included, registers as single-instance.
			if ("multi".equals(type)) {
				registMap = multiCompareTypes;
			}
			// Registering a DTO with an id already present appends it again; getCompareTypesByType
			// skips repeated ids from the single-instance map through addDtosFromEntityF7, but the
			// multi-instance path does not.
			List<WfCompareTypeDto> wfdtos = registMap.get(extendedKey);
			if (wfdtos == null) {
				wfdtos = new ArrayList<WfCompareTypeDto>();
			}
			wfdtos.add(dto);
			// Putting the list back is needed when it was just created; for an existing list it
			// stores the same object again.
			registMap.put(extendedKey, wfdtos);
		}
		logger.info("[registExtCompareType]注册比较符完毕：Id:" + dto.getId() + "，extendedKey:" + extendedKey);
	}

	/**
	 * 创建比较符
	 */
	private void createCompareTypeDtoMap() {

		/**
		 * 等于
		 */
		CompareTypeDto equalsDto = new CompareTypeDto(EQUAL,
				ResManager.getLocaleString("等于", "CompareTypesUtils_1", "bos-wf-engine"), true, "", 0, 0, false, false, false,
				false);
		// Each built-in operator is indexed by its id so getMultiCompareTypes can fetch single
		// items such as EMPTY or CBELONG; a later put with the same id replaces the earlier entry.
		compareTypeItemMap.put(equalsDto.getId(), equalsDto);

		// Diagnostic only: logs the zh_CN, zh_TW and en_US names of the equals operator, the
		// account of the current request (nullreq when there is none) and the count of enabled
		// languages; any exception is logged and construction carries on.
		try {
			final String equltipStr = "createCompareTypeDtoMap_equalsDto_name: ";
			StringBuilder sb = new StringBuilder();
			ILocaleString eqName = equalsDto.getName();
			List<EnabledLang> list = InteServiceHelper.getEnabledLang();
			sb.append("requestContext:").append(RequestContext.get() == null ? "nullreq" : RequestContext.get().getAccountId())
					.append(";zh_CN:").append(eqName.get("zh_CN")).append(";zh_TW:")
					.append(eqName.get("zh_TW")).append(";en_US:").append(eqName.get("en_US"));

			sb.append(";EnabledLanguage:").append(list.size());
			logger.info(equltipStr + sb);

		} catch (Exception e) {
			logger.error("createCompareTypeDtoMap_equalsDto_name: ", e);
		}

		/**
		 * 不等于
		 */
		CompareTypeDto notEqualsDto = new CompareTypeDto(NOTEQUAL,
				ResManager.getLocaleString("不等于", "CompareTypesUtils_2", "bos-wf-engine"), true, "", 0, 0, false, false, false,
				false);
		compareTypeItemMap.put(notEqualsDto.getId(), notEqualsDto);

		/**
		 * 小于
		 */
		CompareTypeDto ltDto = new CompareTypeDto(LT, ResManager.getLocaleString("小于", "CompareTypesUtils_3", "bos-wf-engine"), true, "", 0, 0,
				false, false, false, false);
		compareTypeItemMap.put(ltDto.getId(), ltDto);

		/**
		 * 大于
		 */
		CompareTypeDto gtDto = new CompareTypeDto(GT, ResManager.getLocaleString("大于", "CompareTypesUtils_4", "bos-wf-engine"), true, "", 0, 0,
				false, false, false, false);
		compareTypeItemMap.put(gtDto.getId(), gtDto);

		/**
		 * 大于等于
		 */
		CompareTypeDto gtEqualsDto = new CompareTypeDto(GTEQUAL,
				ResManager.getLocaleString("大于等于", "CompareTypesUtils_5", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
		compareTypeItemMap.put(gtEqualsDto.getId(), gtEqualsDto);

		/**
		 * 小于等于
		 */
		CompareTypeDto ltEqualsDto = new CompareTypeDto(LTEQUAL,
				ResManager.getLocaleString("小于等于", "CompareTypesUtils_6", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
		compareTypeItemMap.put(ltEqualsDto.getId(), ltEqualsDto);

		/**
		 * 包含
		 */
		CompareTypeDto containsDto = new CompareTypeDto(LK,
				ResManager.getLocaleString("包含", "CompareTypesUtils_7", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
		compareTypeItemMap.put(containsDto.getId(), containsDto);

		/**
		 * 不包含
		 */
		CompareTypeDto notContainsDto = new CompareTypeDto(NL,
				ResManager.getLocaleString("不包含", "CompareTypesUtils_8", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
		compareTypeItemMap.put(notContainsDto.getId(), notContainsDto);

		/**
		 * 属于
		 */
		CompareTypeDto belongDto = new CompareTypeDto(BELONG,
				ResManager.getLocaleString("属于", "CompareTypesUtils_9", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);

		/**
		 * 不属于
		 */
		CompareTypeDto notBelongDto = new CompareTypeDto(NOTBELONG,
				ResManager.getLocaleString("任一不属于", "CompareTypesUtils_10", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);

		/**
		 * 包含
		 */
		CompareTypeDto collContainsDto = new CompareTypeDto(CLK,
				ResManager.getLocaleString("包含", "CompareTypesUtils_7", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);

		/**
		 * 不包含
		 */
		CompareTypeDto collNotContainsDto = new CompareTypeDto(CNL,
				ResManager.getLocaleString("不包含", "CompareTypesUtils_8", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);
		compareTypeItemMap.put(notContainsDto.getId(), notContainsDto);

		/**
		 * 属于集合
		 */
		CompareTypeDto collBelongDto = new CompareTypeDto(CBELONG,
				ResManager.getLocaleString("属于集合", "CompareTypesUtils_11", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);

		/**
		 * 不属于集合
		 */
		CompareTypeDto collNotBelongDto = new CompareTypeDto(CNOTBELONG,
				ResManager.getLocaleString("不属于集合", "CompareTypesUtils_12", "bos-wf-engine"), true, "", 0, 0, false, true, false, false);

		compareTypeItemMap.put(collBelongDto.getId(), collBelongDto);
		compareTypeItemMap.put(collNotBelongDto.getId(), collNotBelongDto);

		compareTypeItemMap.put(notContainsDto.getId(), notContainsDto);

		/**
		 * 为空
		 */
		CompareTypeDto emptyDto = new CompareTypeDto(EMPTY,
				ResManager.getLocaleString("为空", "CompareTypesUtils_13", "bos-wf-engine"), false, "", 0, 0, false, false, false, false);
		compareTypeItemMap.put(emptyDto.getId(), emptyDto);

		/**
		 * 不为空
		 */
		CompareTypeDto notEmptyDto = new CompareTypeDto(NOTEMPTY,
				ResManager.getLocaleString("不为空", "CompareTypesUtils_14", "bos-wf-engine"), false, "", 0, 0, false, false, false, false);
		compareTypeItemMap.put(notEmptyDto.getId(), notEmptyDto);

		/**
		 * 属于组织
		 */
		CompareTypeDto belongOrgDto = new CompareTypeDto(BO, ResManager.getLocaleString("属于组织", "CompareTypesUtils_15", "bos-wf-engine"),
				true, "", 0, 10002, false, false, false, false);
		compareTypeItemMap.put(belongOrgDto.getId(), belongOrgDto);


		/**
		 * 属于工作流角色
		 */
		CompareTypeDto belongWfRoleDto = new CompareTypeDto(BR, ResManager.getLocaleString("属于工作流角色", "CompareTypesUtils_16", "bos-wf-engine"),
				true, "", 0, 10003, false, false, false, false);
		compareTypeItemMap.put(belongWfRoleDto.getId(), belongWfRoleDto);

		/**
		 * 不属于工作流角色
		 */
		CompareTypeDto notBelongWfRoleDto = new CompareTypeDto(NR, ResManager.getLocaleString("不属于工作流角色", "CompareTypesUtils_21", "bos-wf-engine"),
				true, "", 0, 10003, false, false, false, false);

		compareTypeItemMap.put(notBelongWfRoleDto.getId(), notBelongWfRoleDto);

		/**
		 * 属于上级
		 */
		CompareTypeDto belongSuperiorDto = new CompareTypeDto(BS,
				ResManager.getLocaleString("属于上级", "CompareTypesUtils_17", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
		compareTypeItemMap.put(belongSuperiorDto.getId(), belongSuperiorDto);

		/**
		 * 包含下级
		 */
		CompareTypeDto containsLowerDto = new CompareTypeDto(CS,
				ResManager.getLocaleString("包含下级", "CompareTypesUtils_18", "bos-wf-engine"), true, "", 0, 0, false, false, false, false);
		compareTypeItemMap.put(containsLowerDto.getId(), containsLowerDto);
		/**
		 * 数字类型
		 */
		List<CompareTypeDto> commonCompareTypes = new ArrayList<CompareTypeDto>();
		commonCompareTypes.add(equalsDto);
		commonCompareTypes.add(notEqualsDto);
		commonCompareTypes.add(gtDto);
		commonCompareTypes.add(ltDto);
		commonCompareTypes.add(gtEqualsDto);
		commonCompareTypes.add(ltEqualsDto);
		commonCompareTypes.add(emptyDto);
		commonCompareTypes.add(notEmptyDto);
		// The number list is stored as is and serves as the base of the date and string lists,
		// which copy its eight entries: ==, !=, >, <, >=, <=, empty and notempty.
		compareTypeMap.put(NUMBERTYPE, commonCompareTypes);

		/**
		 * 时间类型
		 */
		List<CompareTypeDto> dateCompareTypes = new ArrayList<CompareTypeDto>();
		dateCompareTypes.addAll(commonCompareTypes);
		compareTypeMap.put(DATETIMETYPE, dateCompareTypes);

		/**
		 * 字符串类型
		 */
		List<CompareTypeDto> strCompareTypes = new ArrayList<CompareTypeDto>();
		// String fields get the eight common operators plus LK, NL, IN and NI, twelve in all; the
		// enum list below copies these twelve.
		strCompareTypes.addAll(commonCompareTypes);
		strCompareTypes.add(containsDto);
		strCompareTypes.add(notContainsDto);
		strCompareTypes.add(collBelongDto);
		strCompareTypes.add(collNotBelongDto);
		compareTypeMap.put(STRINGTYPE, strCompareTypes);

		/**
		 * 基础资料
		 */
		List<CompareTypeDto> baseDataCompareTypes = new ArrayList<CompareTypeDto>();
		baseDataCompareTypes.add(equalsDto);
		baseDataCompareTypes.add(notEqualsDto);
		baseDataCompareTypes.add(emptyDto);
		baseDataCompareTypes.add(notEmptyDto);
		baseDataCompareTypes.add(collBelongDto);
		baseDataCompareTypes.add(collNotBelongDto);
		// Base data gets ==, !=, empty, notempty, IN and NI; the user list appends BO and BR and
		// the org list appends BS and CS, giving eight entries each.
		compareTypeMap.put(BASEDATATYPE, baseDataCompareTypes);

		/**
		 * 布尔类型
		 */
		List<CompareTypeDto> booleanCompareTypes = new ArrayList<CompareTypeDto>();
		booleanCompareTypes.add(equalsDto);
		booleanCompareTypes.add(notEqualsDto);
		compareTypeMap.put(BOOLEANTYPE, booleanCompareTypes);

		/**
		 * 用户类型
		 */
		List<CompareTypeDto> userCompareTypes = new ArrayList<CompareTypeDto>();
		userCompareTypes.addAll(baseDataCompareTypes);
		userCompareTypes.add(belongOrgDto);
		userCompareTypes.add(belongWfRoleDto);
		compareTypeMap.put(USERTYPE, userCompareTypes);

		/**
		 * 组织类型
		 */
		List<CompareTypeDto> orgCompareTypes = new ArrayList<CompareTypeDto>();
		orgCompareTypes.addAll(baseDataCompareTypes);
		orgCompareTypes.add(belongSuperiorDto);
		orgCompareTypes.add(containsLowerDto);
		compareTypeMap.put(ORGTYPE, orgCompareTypes);

		/**
		 * 枚举类型
		 */
		List<CompareTypeDto> enumCompareTypes = new ArrayList<CompareTypeDto>();
		enumCompareTypes.addAll(strCompareTypes);
		compareTypeMap.put(ENUMTYPE, enumCompareTypes);

		/**
		 * 集合类型
		 */
		List<CompareTypeDto> collectionCompareTypes = new ArrayList<CompareTypeDto>();
		collectionCompareTypes.add(emptyDto);
		collectionCompareTypes.add(notEmptyDto);
		collectionCompareTypes.add(collContainsDto);
		collectionCompareTypes.add(collNotContainsDto);
		collectionCompareTypes.add(collBelongDto);
		collectionCompareTypes.add(collNotBelongDto);
		// Collection fields get empty and notempty, then CL, NC, IN and NI; getCompareTypesByType
		// appends entity extensions to a copy of this list, never to the list itself.
		compareTypeMap.put(COLLECTION, collectionCompareTypes);

	}


	/**
	 * 根据参数获取比较符
	 *
	 * @param type       字段类型
	 * @param multiKey  多实例关键字
	 * @param entityNumber 对应的实体ID
	 * @return
	 */
	public List<CompareTypeDto> getCompareTypesByArgs(String type, String entityNumber, int multiKey) {
		// A positive multiKey selects the multi-instance operators; zero or a negative value uses
		// the single-instance path.
		if (multiKey > 0) {
			return this.getMultiCompareTypes(type,entityNumber);
		} else {
			return this.getCompareTypesByType(type,entityNumber);
		}
	}

	/**
	 * Builds a new WfCompareTypeDto from the source's properties but with the given control type,
	 * so the cached multi-instance lists can carry enum, date or number as control type without
	 * changing the registered DTO.
	 */
	private CompareTypeDto cloneCompareTypeDto(WfCompareTypeDto dto, String controlType) {
		WfCompareTypeDto clone = new WfCompareTypeDto();
		clone.setControlType(controlType);
		clone.setBetween(dto.isBetween());
		clone.setEntityId(dto.getEntityId());
		clone.setExtendedKey(dto.getExtendedKey());
		clone.setFieldCompare(dto.isFieldCompare());
		clone.setGroupId(dto.getGroupId());
		clone.setId(dto.getId());
		clone.setInputCtlType(dto.getInputCtlType());
		clone.setItems(dto.getItems());
		clone.setMulti(dto.isMulti());
		clone.setName(dto.getName());
		clone.setNeedInput(dto.isNeedInput());
		clone.setNumber(dto.isNumber());
		clone.setValue(dto.getValue());
		return clone;
	}

	/**
	 * 获取多实例比较符
	 *
	 * @param type
	 *      字段类型
	 * @param entityNumber
	 *      对应的实体id
	 * @return
	 */
	private List<CompareTypeDto> getMultiCompareTypes(String type,String entityNumber) {
		// Gathers registered multi-instance DTOs before they are cloned; the date and number cases
		// collect both the boolean and the number buckets into it.
		List<WfCompareTypeDto> tmp = new ArrayList<WfCompareTypeDto>();
		List<CompareTypeDto> compareTypeDtos;
		switch (type) {
			case "boolean":
				// The boolean, date and number results are cached in multiInstanceCompareTypes
				// after the first build and rebuilt only while the cached list is missing or
				// empty. Building expects the boolean bucket, and for date and number also the
				// number bucket, to have been registered with type multi, since addAll on a
				// missing list throws NullPointerException.
				compareTypeDtos = multiInstanceCompareTypes.get("boolean");
				if (compareTypeDtos == null || compareTypeDtos.isEmpty()) {
					compareTypeDtos = new ArrayList<CompareTypeDto>(100);
					tmp.addAll(multiCompareTypes.get("boolean"));
					for (WfCompareTypeDto i : tmp) {
						// Boolean operators are cloned with the enum control type.
						compareTypeDtos.add(this.cloneCompareTypeDto(i, "enum"));
					}
					multiInstanceCompareTypes.put("boolean", compareTypeDtos);
				}
				break;
			case "date":
				compareTypeDtos = multiInstanceCompareTypes.get("date");
				if (compareTypeDtos == null || compareTypeDtos.isEmpty()) {
					compareTypeDtos = new ArrayList<CompareTypeDto>(100);
					tmp.addAll(multiCompareTypes.get("boolean"));
					tmp.addAll(multiCompareTypes.get("number"));
					for (WfCompareTypeDto i : tmp) {
						compareTypeDtos.add(this.cloneCompareTypeDto(i, "date"));
					}
					multiInstanceCompareTypes.put("date", compareTypeDtos);
				}
				break;
			case "number":
				compareTypeDtos = multiInstanceCompareTypes.get("number");
				if (compareTypeDtos == null || compareTypeDtos.isEmpty()) {
					compareTypeDtos = new ArrayList<CompareTypeDto>(100);
					tmp.addAll(multiCompareTypes.get("boolean"));
					tmp.addAll(multiCompareTypes.get("number"));
					for (WfCompareTypeDto i : tmp) {
						compareTypeDtos.add(this.cloneCompareTypeDto(i, "number"));
					}
					multiInstanceCompareTypes.put("number", compareTypeDtos);
				}
				break;
			case "F7":
			case "collection":
				// F7 and collection lists are built anew on every call: the F7 DTOs registered
				// with type multi as they are, then empty, notempty, IN and NI from
				// compareTypeItemMap, then any single-instance extensions registered under the
				// entity number.
				compareTypeDtos = new ArrayList<CompareTypeDto>(100);
				compareTypeDtos.addAll(multiCompareTypes.get("F7"));
				compareTypeDtos.add(compareTypeItemMap.get(EMPTY));
				compareTypeDtos.add(compareTypeItemMap.get(NOTEMPTY));
				compareTypeDtos.add(compareTypeItemMap.get(CBELONG));
				compareTypeDtos.add(compareTypeItemMap.get(CNOTBELONG));

				if (entityIdMapCompareTypes.get(entityNumber) != null ) {
					List<CompareTypeDto> extCompareTypes = new ArrayList<CompareTypeDto>(entityIdMapCompareTypes.get(entityNumber));
					compareTypeDtos.addAll(extCompareTypes);
				}
				break;
			default:
				// Any other type gets empty, notempty, LK and NL, freshly built on each call.
				compareTypeDtos = new ArrayList<CompareTypeDto>();
				compareTypeDtos.add(compareTypeItemMap.get(EMPTY));
				compareTypeDtos.add(compareTypeItemMap.get(NOTEMPTY));
				compareTypeDtos.add(compareTypeItemMap.get(LK));
				compareTypeDtos.add(compareTypeItemMap.get(NL));
				break;
		}
		// Renaming works on the DTO objects themselves, so cached lists and every list sharing
		// those objects show the same names.
		resetCompareTypeName(compareTypeDtos);
		return compareTypeDtos;
	}
	/**
	 * 根据条件表达式配置比较符id获取比较符
	 *
	 * @param id
	 *            字段类型ID
	 * @return List<CompareTypeDto>
	 */
	public List<CompareTypeDto> getCompareTypesById(String id) {
		// An id with no list falls back to the enum list; the stored list itself is returned, so
		// changes made by a caller are seen by all later callers.
		if (compareTypeMap.get(id) == null) {
			return compareTypeMap.get(ENUMTYPE);
		} else {
			return compareTypeMap.get(id);
		}

	}

	/**
	 * 根据字段类型获比较符
	 *
	 * @param type
	 *            字段类型
	 * @param entityNumber
	 *            对应实体id
	 * @return
	 */
	public List<CompareTypeDto> getCompareTypesByType(String type,String entityNumber) {
		List<CompareTypeDto> compareTypeDtos = null;
		boolean isEntry = false;
		String type2 = type;
		// A dotted type such as head.number marks an entry field: only the part after the first
		// dot chooses the list, and isEntry triggers the filtering below.
		if (type.contains(".")) { // 分录类型
			type2 = type.split("\\.")[1];
			isEntry = true;
		}
		logger.debug("getCompareTypesByType 类型：" + type2);
		// boolean, date and number return the shared lists from compareTypeMap; F7 and collection
		// build a new list on each call so entity extensions never land in the shared ones; String
		// and any unrecognized type use the string list.
		switch (type2) {
			case "boolean":
				compareTypeDtos = compareTypeMap.get(BOOLEANTYPE);
				break;
			case "date":
				compareTypeDtos = compareTypeMap.get(DATETIMETYPE);
				break;
			case "number":
				compareTypeDtos = compareTypeMap.get(NUMBERTYPE);
				break;
			case "F7":
				// Example: for F7 with entity number E, the six base data operators are copied,
				// then E's registered extensions are appended, skipping repeated ids among those
				// extensions.
				List<CompareTypeDto> compareTypeMapClone = compareTypeMap.get(BASEDATATYPE);
				compareTypeDtos = new ArrayList<CompareTypeDto>(100);
				for(CompareTypeDto dto : compareTypeMapClone) {
					compareTypeDtos.add(dto);
				}
				this.addDtosFromEntityF7(entityNumber, compareTypeDtos);
				break;
			case "collection":
				compareTypeDtos = new ArrayList<CompareTypeDto>();
				compareTypeDtos.addAll(compareTypeMap.get(COLLECTION));
				this.addDtosFromEntityF7(entityNumber, compareTypeDtos);
				break;
			case "String":
			default:
				compareTypeDtos = compareTypeMap.get(STRINGTYPE);
				break;
		}
		if (isEntry) { // 当前是分录类型
			// For a dotted entry type such as "x.number", this filters a copy of the list, so the
			// shared lists stored in compareTypeMap keep their operators for later callers.
			compareTypeDtos = this.remove(new ArrayList<CompareTypeDto>(compareTypeDtos));
		}
		// Names are reset on every call, including for the shared lists that are returned
		// unchanged.
		resetCompareTypeName(compareTypeDtos);
		return compareTypeDtos;
	}

	/**
	 * 移除比较符
	 * @param dtos
	 * @return
	 */
	public List<CompareTypeDto> remove(List<CompareTypeDto> dtos) {
		// Changes the given list in place and returns it. Walking backward keeps the unvisited
		// indexes stable as items are removed. It drops the contains, belong and set operators, so
		// the twelve-item string list, for instance, shrinks to its eight common operators. The
		// walk ends at index 1, and every list built here starts with == or empty, which this
		// filter keeps anyway.
		for (int i = dtos.size() - 1 ; i > 0; i--) {
			if (CLK.equals(dtos.get(i).getId()) ||
					CNL.equals(dtos.get(i).getId()) ||
					LK.equals(dtos.get(i).getId()) ||
					NL.equals(dtos.get(i).getId()) ||
					BELONG.equals(dtos.get(i).getId()) ||
					NOTBELONG.equals(dtos.get(i).getId()) ||
					CBELONG.equals(dtos.get(i).getId()) ||
					CNOTBELONG.equals(dtos.get(i).getId())) {
				dtos.remove(i);
			}
		}
		return dtos;

	}

	/**
	 * 基础资料增加特殊比较符
	 * @param entityNumber
	 * @param compareTypeDtos
	 */
	private void addDtosFromEntityF7(String entityNumber, List<CompareTypeDto> compareTypeDtos) {
		// Only the single-instance map is read, keyed by entity number; with no entry the list is
		// left as it is.
		if (entityIdMapCompareTypes.get(entityNumber) != null) {
			List<WfCompareTypeDto> dtos = entityIdMapCompareTypes.get(entityNumber);
			// The set tracks ids taken from this extension list only, so an extension sharing an
			// id with a built-in operator is still appended, while a second extension with the
			// same id is skipped.
			Set<String> compareTypeIds = new HashSet<String>(dtos.size());
			for (WfCompareTypeDto dto: dtos) {
				if (!compareTypeIds.contains(dto.getId())) {
					compareTypeDtos.add(dto);
				}
				compareTypeIds.add(dto.getId());
			}
		}

	}

	/**
	 * @return the compareTypeItemMap
	 */
	public HashMap<String, CompareTypeDto> getCompareTypeItemMap() {
		// Returns the live map, not a copy; callers that change it change what
		// getMultiCompareTypes looks up.
		return compareTypeItemMap;
	}


	private void resetCompareTypeName(List<CompareTypeDto> compareTypeDtos) {
		// Nothing to rename for an empty list, so it returns early.
		if(WfUtils.isEmptyForCollection(compareTypeDtos)){
			return;
		}
		compareTypeDtos.forEach(compareTypeDto -> {
			// Ids with a CompareTypeEnum match get that enum's localized name; ids without a match
			// keep the name they were created or registered with.
			CompareTypeEnum type = CompareTypeEnum.getCompareTypeByNumber(compareTypeDto.getId());
			if(type!=null){
				compareTypeDto.setName(type.getName().toLocaleString());
			}
		});
	}
}
