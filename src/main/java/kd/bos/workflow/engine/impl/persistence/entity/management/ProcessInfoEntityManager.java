package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * ProcessInfoEntity实体管理接口。
 */
public interface ProcessInfoEntityManager extends EntityManager<ProcessInfoEntity> {

	/**
	 * 获取尚未初始化的流程定义ID。
	 * 
	 * @param batch 是否批量
	 * @return 流程定义ID。
	 */
	List<Long> findToBeInitializedProcDefIds(boolean batch);

	/**
	 * 查询流程信息列表。
	 * 
	 * @param procDefIds 流程定义ID。
	 * @return 流程信息列表。
	 */
	List<ProcessInfoEntity> findProcessInfoEntities(List<Long> procDefIds);

	/**
	 * 根据流程方案ID查询流程信息（含节点详情）。
	 * 
	 * @param schemeId 流程方案ID。
	 * @return 流程信息。
	 */
	ProcessInfoEntity findProcessInfoWithDetailsBySchemeId(Long schemeId);

	/**
	 * 查询过滤后的流程授权节点。
	 * 
	 * @param procDefIds 流程定义ID。
	 * @return 流程授权节点列表。
	 */
	List<ProcessInfoDetailEntity> findFilteredProcessInfoDetailEntities(List<Long> procDefIds);

	/**
	 * 查找自定义流程节点授权信息。
	 * 
	 * @param procDefIds 流程定义ID。
	 * @return 自定义流程节点授权信息。
	 */
	Map<Long, List<ProcessInfoDetailEntity>> findCustomSchemeActivities(List<Long> procDefIds);

	/**
	 * 根据流程定义ID删除流程信息。
	 * 
	 * @param procDefId 流程定义ID。
	 */
	void deleteProcessInfoByProcDefId(Long procDefId);

	/**
	 * 根据流程方案ID删除流程信息。
	 * 
	 * @param schemeId 流程方案ID。
	 */
	void deleteProcessInfoBySchemeId(Long schemeId);

	/**
	 * 判断流程定义ID是否已完成初始化。
	 * 
	 * @param procDefId 流程定义ID。
	 * @return 是否完成初始化。
	 */
	boolean isInitialized(Long procDefId);
}
