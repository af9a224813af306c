/*
 * Checks whether a business document being submitted has sensitive field changes, and reports the
 * result as a map for the caller. execute first passes several guards: the global switch; unless
 * the call comes from an API, workflow availability and the operation allow-list; and the
 * existence of a process for the entity and operation. It then evaluates only the first data
 * entity through SensitiveFieldStartUpUtil.basicCheck and GetSensitiveFieldChangeCmd, and may
 * reload that entity first through getFullDataEntity. Any exception is logged, and the map built
 * so far is returned.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.service.TryTriggerProcessTask;

/**
 * 组装敏感字段信息--主命令
 */
public class EnterSensitiveFieldChangeCmd implements Command<Map<String, Object>> {
	private Log logger = LogFactory.getLog(this.getClass());
	private String entityId;
	private DynamicObject[] dataEntities;
	private String operationKey;
	private Map<String, Object> wfVar;
	private String category;
	/**
	 * When true, this skips the workflow and operation guard, forces the field check even if the
	 * basic check fails, and never sets the page flag.
	 */
	private boolean fromApi;

	/**
	 * 
	 * @param entityId
	 * @param dataEntities
	 * @param operationKey 前端操作标识
	 * @param wfVar
	 * @param category    操作分类enum OperateTypeEnum
	 * @param fromApi     是否接口调用
	 */
	public EnterSensitiveFieldChangeCmd(String entityId, DynamicObject[] dataEntities, String operationKey,
			Map<String, Object> wfVar, String category, boolean fromApi) {
		super();
		this.entityId = entityId;
		this.dataEntities = dataEntities;
		this.operationKey = operationKey;
		this.wfVar = wfVar;
		this.category = category;
		this.fromApi = fromApi;
	}

	public Map<String, Object> execute(CommandContext commandContext) {
		// Every early exit returns this map empty, which means there is nothing to report.
		Map<String, Object> map = new HashMap<>();
		try {
			if(!WfConfigurationUtil.sensitiveChangeSwitch()){
				return map;
			}
			// 非接口调用时，需开启工作流，且仅submit和指定的操作类型才会检查敏感字段配置
			if ((!WfConfigurationUtil.canRunWorkflow()
					|| !"submit".equals(operationKey) && !WfConfigurationUtil.sensitivePermiOperateList().contains(operationKey))
					&& !fromApi) {
				// Because && binds tighter than ||, this return is reached when the call is not
				// from an API and either workflow cannot run, or the operation is neither "submit"
				// nor in the permitted list. A "save" outside the list is one example.
				return map;
			}
			// 表单单据对应流程不存在的话，直接不弹窗处理
			TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
			boolean ret = tryTrigger.existProcess(entityId, operationKey);
			if (!ret) {
				return map;
			}
			// 检查结果放到列表中
			List<SensitiveFieldInfo> sensitiveFieldInfos = new ArrayList<>(1);
			// Keeps the number of entities passed in, although only the first is checked; the page
			// flag below needs exactly one.
			int length =0;
			if (dataEntities != null && dataEntities.length > 0) {
				length = dataEntities.length;
				DynamicObject dataEntity = dataEntities[0];
				boolean basicCheck = SensitiveFieldStartUpUtil.basicCheck(category, operationKey, dataEntity, entityId);
				if (basicCheck || fromApi) {
					dataEntity = getFullDataEntity(entityId, dataEntity, wfVar);
					SensitiveFieldInfo sensitiveFieldInfo = new GetSensitiveFieldChangeCmd(entityId, operationKey,
							dataEntity, category, null).execute(commandContext);
					logger.debug(String.format("sensitiveFieldInfo:%s",sensitiveFieldInfo==null?"null":sensitiveFieldInfo.toString()));
					if (sensitiveFieldInfo != null) {
						sensitiveFieldInfos.add(sensitiveFieldInfo);
					}
				}
			}
			// 是否需要提示敏感字段
			if (WfConfigurationUtil.isShowSensitiveChange() && sensitiveFieldInfos.size() == 1
					&& sensitiveFieldInfos.get(0).getIsSensitiveChange() && length == 1 && !fromApi) {
				// Set only for a single non-API entity flagged as changed while display is
				// enabled. A batch of three entities may still serialize the first entity's info,
				// but it never gets this flag.
				map.put("openSensitiveFieldPage","true");
			}
			if (CollectionUtil.isNotEmpty(sensitiveFieldInfos)) {
				// The collected results are returned as a JSON string under "sensitiveFieldInfos".
				map.put("sensitiveFieldInfos", SerializationUtils.toJsonString(sensitiveFieldInfos));
			}
		} catch (Exception e) {
			// Failures are swallowed, so callers get a partial or empty map rather than an
			// exception.
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
		return map;

	}

	/**
	 * 获取原始数据
	 * @param entityId
	 * @param dataEntity
	 * @param wfVar
	 * @return
	 */
	private DynamicObject getFullDataEntity(String entityId, DynamicObject dataEntity,Map<String, Object> wfVar) {
		try {

			// The entity is reloaded by primary key only when wfVar holds "byIds" whose string
			// form parses to true, case-insensitively. Otherwise the passed entity is returned
			// unchanged.
			if(wfVar != null && wfVar.get("byIds")!=null && Boolean.parseBoolean(wfVar.get("byIds").toString())){
				if(dataEntity!=null && dataEntity.getPkValue() != null){
					dataEntity = WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
				}
			}
		} catch (Exception e) {
			// If the reload fails, the error is logged at info level and the entity passed in is
			// kept.
			logger.info("get wfmsg:" + WfUtils.getExceptionStacktrace(e));
		}
		return dataEntity;
	}

}
