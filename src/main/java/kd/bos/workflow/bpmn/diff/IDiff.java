package kd.bos.workflow.bpmn.diff;

import kd.bos.workflow.bpmn.diff.patch.IPatch;

/**
 * before and after must be the same model type; applyPatch takes a patch in that type too, not an
 * IPatch.
 */
public interface IDiff<T> {

	/**
	 * 比较两个流程的模型，获取补丁
	 * @param before
	 * 修改前
	 * @param after
	 * 修改后
	 * @return
	 * 补丁
	 */
	IPatch<T> getPatch(T before,T after);
	

	/**
	 * 应用补丁
	 * @param base
	 * 需要应用的基准模型
	 * @param patch
	 * 补丁
	 * @return
	 * 应用补丁后的模型
	 */
	T applyPatch(T base,T patch);
}
