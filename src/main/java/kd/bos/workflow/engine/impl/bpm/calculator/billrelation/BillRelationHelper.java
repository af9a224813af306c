/*
 * Finds the bills directly linked to a given set of bills, either upstream (the sources of target
 * bills) or downstream (the targets of source bills). Relation models stored for the entity are
 * read through the current command context. Each model's relation type holds a JSON parse-class
 * setting that names a class and an app id, and the lookup is sent to that app as a remote
 * invokeBillRelationMethod call. Results from every model are merged into one map keyed by entity
 * number. When no model exists, or for sources when the merge yields nothing, the lookup falls
 * back to the shared BOTP service.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeEntity;

public class BillRelationHelper {

	/**
	 * Created lazily by get(); the helper holds no other per-instance state.
	 */
	private static BillRelationHelper instance;

	/**
	 * One BOTP service shared by every caller, used whenever relation models give no answer.
	 */
	private static BotpRelationServiceImpl botpRelationService = new BotpRelationServiceImpl();

	private BillRelationHelper() {
	}

	/**
	 * 获取 BillRelationHelper 实例
	 *
	 * @return BillRelationHelper
	 */
	public static BillRelationHelper get() {
		if (instance == null) {
			instance = new BillRelationHelper();
		}
		return instance;
	}

	private static Log logger = LogFactory.getLog(BillRelationHelper.class);


	/**
	 * 通过webapi获取直接源单信息
	 * @param targetEntity 目标实体编号
	 * @param targetPks 目标单pks
	 * @return Map<源单实体编号, Set<源单pk>>
	 */
	public Map<String, Set<String>> getDirectSourceBill(String targetEntity, List<String> targetPks) {
		logger.debug(String.format("getDirectSourceBill params %s - %s ", targetEntity ,targetPks == null ? "null" :WfUtils.listToString(targetPks,",") ));
		Map<String, Set<String>> directSourceBill = new HashMap<>();
		// The relation model and relation type managers come from the current command context, so
		// this method relies on being run inside a command.
		CommandContext commandContext = Context.getCommandContext();
			List<BillRelationModelEntity> brme = commandContext.getBillRelationModelManager()
			.getRelationModelByTargetBill(targetEntity);

		// No model exists for this target entity, so the plugins are skipped and BOTP is asked
		// directly.
		if(brme == null || brme.isEmpty()){
			directSourceBill = getBillsByBotp("getDirectSrcBillByTargetBill", targetEntity, targetPks,new HashMap<>());
			return directSourceBill;
		} else {
			for (BillRelationModelEntity model : brme) {
				String relationType = model.getRelationtype();
				BillRelationTypeEntity billRt = commandContext.getBillRelationTypeManager()
						.getRelationTypeByNumber(relationType);
				// A model whose relation type number is not found is skipped without logging.
				if (billRt == null) {
					continue;
				}
				String parseClass = billRt.getParseClass();
				if (WfUtils.isNotEmpty(parseClass)) {
					// parseClass is JSON with the keys class and appid. The class name and the
					// method name are sent to that app, which runs the lookup with the target
					// entity, the pks and the model's paramJson as extra parameters.
					Map<String, String> pluginConfig = SerializationUtils.fromJsonString(parseClass, Map.class);
					String clazz = pluginConfig.get("class");
					String appId = pluginConfig.get("appid");
					String paramStr = model.getParamJson();
					Map<String, Object> extraParam = WfUtils.isNotEmpty(paramStr) ? SerializationUtils.fromJsonString(paramStr, Map.class) : new HashMap<>();
					logger.debug(String.format("invokeBOSServiceByAppId params %s, %s, %s", appId, clazz, paramStr));
					Map<String, Set<String>> ret = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId
							, IWorkflowService.class.getSimpleName(), "invokeBillRelationMethod",
							new Object[] {clazz, "getDirectSrcBillByTargetBill", new Object[] { targetEntity, targetPks, extraParam }});

					logger.debug(String.format("result %s", WfUtils.mapToString(ret)));
					if (ret == null)
						continue;
					// Pks for an entity that is already present are added to its set, while a new
					// entity is recorded only when its set is non-empty. For example, if model 1
					// returns {A:[1]} and model 2 returns {A:[2], B:[]}, the result is {A:[1,2]}
					// and B is dropped.
					for (Map.Entry<String, Set<String>> set : ret.entrySet()) {
						String entityNumber = set.getKey();
						Set<String> pks = directSourceBill.get(entityNumber);
						if (pks != null) {
							pks.addAll(set.getValue());
						} else if (WfUtils.isNotEmptyForCollection(set.getValue())) {
							directSourceBill.put(entityNumber, set.getValue());
						}
					}
				} else {
					logger.debug("no find billRelationTpye number is " + relationType);
				}
			}
		}
		// Models exist but none gave a source (unknown types, empty parse classes, or null or
		// empty results), so BOTP is asked as well and its answer replaces the empty map.
		if(directSourceBill.isEmpty()){
			directSourceBill = getBillsByBotp("getDirectSrcBillByTargetBill", targetEntity, targetPks,new HashMap<>());
			logger.debug(String.format("botpRelationService get %s", WfUtils.mapToString(directSourceBill)));
		}
		return directSourceBill;
	}

	/**
	 * 通过botp 获取源单/目标单
	 * @param methodName 方法名 getDirectSrcBillByTargetBill/getDirectTargetBillBySrcBill
	 * @param entityNumber 实体编号
	 * @param pks 单据pk
	 * @param extraParams 扩展参数
	 * @return Map<源单实体编号, Set < 源单pk>>
	 */
	private Map<String, Set<String>> getBillsByBotp(String methodName, String entityNumber, List<String> pks,Map<String, Object> extraParams){
		// Any other method name goes to the target lookup.
		if(methodName.equals("getDirectSrcBillByTargetBill")){
			return botpRelationService.getDirectSrcBillByTargetBill(entityNumber, pks, extraParams);
		}
		return botpRelationService.getDirectTargetBillBySrcBill(entityNumber, pks, extraParams);
	}

	/**
	 * 通过webapi获取直接目标单信息
	 * @param srcPks 源单pk
	 * @param srcEntity 源单实体编号
	 * @param targetEntity 目标单实体编号
	 * @return Map<目标单实体编号, Set < 目标单pk>>
	 */
	public Map<String, Set<String>> getDirectTargetBill(List<String> srcPks, String srcEntity, String targetEntity) {
		logger.debug(String.format("getDirectSourceBill params %s - %s ", srcEntity ,targetEntity, srcPks == null ? "null" :WfUtils.listToString(srcPks,",") ));
		Map<String, Set<String>> directTargetBill = new HashMap<>();
		CommandContext commandContext = Context.getCommandContext();
		List<BillRelationModelEntity> brme = commandContext.getBillRelationModelManager()
				.getRelationModelBySrcAndTargetBill(srcEntity, targetEntity);

		// Here models are matched on both the source and the target entity. With none, BOTP
		// returns all direct targets of the source bills, not only those of targetEntity.
		if(brme == null || brme.isEmpty()){
			logger.debug("no find billRelationModel targetEntity is " + targetEntity);
			directTargetBill = getBillsByBotp("getDirectTargetBillBySrcBill", srcEntity, srcPks,new HashMap<>());
			return directTargetBill;
		}
		for (BillRelationModelEntity model : brme) {
			String relationType = model.getRelationtype();
			BillRelationTypeEntity billRt = commandContext.getBillRelationTypeManager()
					.getRelationTypeByNumber(relationType);
			if (billRt == null) {
				continue;
			}
			String parseClass = billRt.getParseClass();
			if (WfUtils.isNotEmpty(parseClass)) {
				Map<String, String> pluginConfig = SerializationUtils.fromJsonString(parseClass, Map.class);
				String clazz = pluginConfig.get("class");
				String appId = pluginConfig.get("appid");
				String paramStr = model.getParamJson();
				Map<String, Object> extraParam = WfUtils.isNotEmpty(paramStr) ? SerializationUtils.fromJsonString(paramStr, Map.class) : new HashMap<>();
				logger.debug(String.format("invokeBOSServiceByAppId params %s, %s, %s", appId, clazz, paramStr));
				Map<String, Set<String>> ret = (Map)DispatchServiceHelper.invokeBOSServiceByAppId(appId
						, IWorkflowService.class.getSimpleName(), "invokeBillRelationMethod",
						new Object[] {clazz, "getDirectTargetBillBySrcBill", new Object[] { srcEntity, srcPks, extraParam }});

				logger.debug(String.format("result %s", WfUtils.mapToStr(ret)));
				if (ret == null)
					continue;
				for (Map.Entry<String, Set<String>> set : ret.entrySet()) {
					String entityNumber = set.getKey();
					Set<String> pks = directTargetBill.get(entityNumber);
					if (pks != null) {
						pks.addAll(set.getValue());
					} else if (WfUtils.isNotEmptyForCollection(set.getValue())) {
						directTargetBill.put(entityNumber, set.getValue());
					}
				}
			} else {
				logger.debug("no find billRelationTpye number is " + relationType);
			}
		}
		// Unlike the source lookup, an empty merged map is returned as is, without a BOTP
		// fallback.
		return directTargetBill;
	}
}
