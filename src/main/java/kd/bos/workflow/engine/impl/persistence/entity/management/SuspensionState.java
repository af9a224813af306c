/*
 * Models a suspension state as a code plus a display name, and offers helpers that move executions
 * and tasks between states. Equality rests on the code alone, so two instances with the same code
 * but different names are equal. The helpers refuse a transition to the state an entity is already
 * in, and map stored codes back to captions.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 挂起状态：字符串编码加名称，取值见 {@link ManagementConstants#ACTIVE}、{@link ManagementConstants#SUSPENDED}
 */
public interface SuspensionState {

	String getStateCode();

	String getName();

	class SuspensionStateImpl implements SuspensionState {

		public final String stateCode;
		protected final String name;

		public SuspensionStateImpl(String suspensionCode, String string) {
			this.stateCode = suspensionCode;
			this.name = string;
		}

		@Override
		public String getStateCode() {
			return stateCode;
		}

		@Override
		public String getName() {
			return name;
		}

		/**
		 * Hashes only the code, to match equals; a null code hashes to 0.
		 */
		@Override
		public int hashCode() {
			return stateCode == null ? 0 : stateCode.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			SuspensionStateImpl other = (SuspensionStateImpl) obj;
			// The name is ignored: codes decide equality, and two null codes count as equal.
			return stateCode == null ? other.stateCode == null : stateCode.equals(other.stateCode);
		}

		@Override
		public String toString() {
			// The name is what appears in the error messages of SuspensionStateUtil.
			return name;
		}
	}

	class SuspensionStateUtil {

		private SuspensionStateUtil() {
		}

		public static void setSuspensionState(ExecutionEntity executionEntity, SuspensionState state) {
			// Compares codes, so setting a state the execution already has throws
			// WFEngineException instead of writing it again.
			if (state.getStateCode().equals(executionEntity.getSuspensionState())) {
				throw new WFEngineException("Cannot set suspension state '" + state + "' for " + executionEntity
						+ "': already in state '" + state + "'.");
			}
			executionEntity.setSuspensionState(state.getStateCode());
		}

		public static void setSuspensionState(TaskEntity taskEntity, SuspensionState state) {
			// Same rule for tasks: asking for the task's current state throws instead of storing
			// it again.
			if (state.getStateCode().equals(taskEntity.getSuspensionState())) {
				throw new WFEngineException("Cannot set suspension state '" + state + "' for " + taskEntity
						+ "': already in state '" + state + "'.");
			}
			taskEntity.setSuspensionState(state.getStateCode());
		}

		/**
		 * 状态编码对应的显示名称；未知编码返回空串
		 */
		public static String getStateCaption(String stateCode) {
			// Both SUSPENDED and CUSTOMSUSPEND map to the same suspended caption, and only ACTIVE
			// gets the in-approval caption. A null code matches none of them.
			if (ManagementConstants.ACTIVE.getStateCode().equals(stateCode)) {
				return ResManager.loadKDString("审批中", "SuspensionState_1", "bos-wf-engine", new Object[0]);
			} else if (ManagementConstants.SUSPENDED.getStateCode().equals(stateCode)
					|| ManagementConstants.CUSTOMSUSPEND.getStateCode().equals(stateCode)) {
				return ResManager.loadKDString("已挂起", "SuspensionState_2", "bos-wf-engine", new Object[0]);
			}
			return "";
		}
	}
}
