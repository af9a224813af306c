/*
 * Keeps a cached historic user-activity record when its current execution id equals a Long passed
 * directly as the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

public class HiUserActInstCurrentExecutionIdMatcher extends CachedEntityMatcherAdapter<HiUserActInstEntity> {
   public HiUserActInstCurrentExecutionIdMatcher() {
   }

   public boolean isRetained(HiUserActInstEntity entity, Object param) {
      // A null param never matches. Any param that is not a Long, such as an Integer, throws
      // ClassCastException.
      return WfUtils.isNotEmpty(entity.getCurrentExecutionId()) && param != null && entity.getCurrentExecutionId().longValue() == ((Long)param).longValue();
   }
}
