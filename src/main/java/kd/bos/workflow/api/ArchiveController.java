/*
 * Exposes a POST endpoint that turns a map of archive index fields and values into route
 * conditions and asks the workflow service for the matching archive route keys. A blank entity
 * name, a null map, or a failure while building conditions returns the check-error code. A
 * KDException from the service returns the archive-query error code.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 归档接口
 */
@ApiController(value = "wf", desc = "workflow archive api")
@ApiMapping("/")
public class ArchiveController implements Serializable {

	private static Log logger = LogFactory.getLog(ArchiveController.class);

	/**
	 * 获取归档路由
	 * 
	 * @param archiveEntity
	 *            归档单据实体
	 * @param conditions
	 *            索引Key：value对，key为归档单据索引字段，value为索引值
	 */
	@ApiPostMapping(value = "/getArchiveRouteKeys", desc = "获取归档路由")
	public CustomApiResult<Object> getArchiveRouteKeys(@ApiParam("archiveEntity") String archiveEntity,
			@ApiParam("conditions") Map<String, Object> conditions) {
		// Both inputs are required. An empty map passes this check and is sent on as an empty
		// condition list.
		if (!WfUtils.isEmpty(archiveEntity) && conditions != null) {
			logger.debug(String.format("requestApi[%s] and param[%s]", "getArchiveRouteKeys", archiveEntity));

			// One condition is built per map entry, keeping the key and value exactly as received,
			// in the map's iteration order.
			List<ArchiveRouteIndexCondition> archiveRouteIndexConditions = new ArrayList<ArchiveRouteIndexCondition>();
			try {
				Set<Map.Entry<String, Object>> entrySet = conditions.entrySet();
				for (Map.Entry<String, Object> entry : entrySet) {
					archiveRouteIndexConditions
							.add(new ArchiveRouteIndexCondition(entry.getKey(), entry.getValue()));
				}
			} catch (Exception e) {
				return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(),
						EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
			}

			try {
				// The service is looked up by name on every call rather than held in a field.
				WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
				Object result = workflowService.getArchiveRouteKeys(archiveEntity, archiveRouteIndexConditions);
				return CustomApiResult.success(result);
			} catch (KDException e) {
				// Only KDException is mapped here. Any other runtime exception from the service
				// leaves this method uncaught.
				return CustomApiResult.fail(EngineAPIExceptionEnum.ARCHIVEQUERYERROR.getCode(),
						EngineAPIExceptionEnum.ARCHIVEQUERYERROR.getDesc());
			}

		} else {
			return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(),
					EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
		}
	}

}
