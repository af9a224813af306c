/*
 * Keeps a cached historic user-activity record only when both its current activity instance id and
 * its process instance id equal the ids given in a parameter map. The map values are turned into
 * longs before the two numeric comparisons.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

public class HiUserActInstCuActInstidAndProinstIdEndMatcher extends CachedEntityMatcherAdapter<HiUserActInstEntity> {
   public HiUserActInstCuActInstidAndProinstIdEndMatcher() {
   }

   public boolean isRetained(HiUserActInstEntity entity, Object param) {
      Map<String, Object> paramMap = (Map)param;
      // Each id may be a Long, a String or any value whose string form parses as a long, and a
      // missing key becomes 0. A value such as "abc" throws NumberFormatException.
      Long currentActInstId = paramMap.get("currentActInstId") == null ? 0L : Long.valueOf(String.valueOf(paramMap.get("currentActInstId")));
      Long proinstId = paramMap.get("proInstId") == null ? 0L : Long.valueOf(String.valueOf(paramMap.get("proInstId")));
      // The ids are compared with longValue, so a Long 42 in the map matches a Long 42 on the
      // entity even when they are distinct objects.
      return WfUtils.isNotEmpty(entity.getCurrentActinstId()) && entity.getCurrentActinstId().longValue() == currentActInstId.longValue() && WfUtils.isNotEmpty(entity.getProinstId()) && entity.getProinstId().longValue() == proinstId.longValue();
   }
}
