package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

/**
 * 单据关联图插件
 */
public interface IBillRelationGraphPluginHandler {

	/**
	 * 选中单据卡片时触发事件
	 */
	default void selectCard(Map<String, Object> params) {
	}

	/**
	 * 选中聚合卡片时触发事件
	 */
	default void selectStackedCard(Map<String, Object> params) {
	}

	/**
	 * 取消选中单据卡片时触发事件
	 */
	default void deselectCard(Map<String, Object> params) {
	}

	/**
	 * 取消选中聚合卡片时触发事件
	 */
	default void deselectStackedCard(Map<String, Object> params) {
	}
}
