/*
 * Keeps a cached historic user-activity record only when its join flag string and its process
 * instance id both equal the values in a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

public class HiUserActInstProInstIdAndJoinFlagMatcher extends CachedEntityMatcherAdapter<HiUserActInstEntity> {
   public HiUserActInstProInstIdAndJoinFlagMatcher() {
   }

   public boolean isRetained(HiUserActInstEntity entity, Object param) {
      Map<String, Object> paramMap = (Map)param;
      // When WfUtils.isEmptyString reports the join flag empty, the code uses "" in its place. The
      // comparison is exact String equality.
      String joinFlag = WfUtils.isEmptyString(paramMap.get("joinFlag")) ? "" : String.valueOf(paramMap.get("joinFlag"));
      Long proinstId = paramMap.get("proInstId") == null ? 0L : Long.valueOf(String.valueOf(paramMap.get("proInstId")));
      // The process instance ids are compared as primitive longs, after the map value is parsed
      // through its string form, with 0 for a missing key.
      return WfUtils.isNotEmpty(entity.getJoinFlag()) && entity.getJoinFlag().equals(joinFlag) && WfUtils.isNotEmpty(entity.getProinstId()) && proinstId.longValue() == entity.getProinstId().longValue();
   }
}
