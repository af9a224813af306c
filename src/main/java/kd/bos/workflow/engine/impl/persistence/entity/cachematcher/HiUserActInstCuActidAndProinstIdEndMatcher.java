/*
 * Keeps a cached historic user-activity record only when its current activity id string and its
 * process instance id both match the entries in a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

public class HiUserActInstCuActidAndProinstIdEndMatcher extends CachedEntityMatcherAdapter<HiUserActInstEntity> {
   public HiUserActInstCuActidAndProinstIdEndMatcher() {
   }

   public boolean isRetained(HiUserActInstEntity entity, Object param) {
      Map<String, Object> paramMap = (Map)param;
      // When WfUtils.isEmptyString reports the value empty, the code compares against "" instead.
      // Because the check uses String equals, the activity id must match exactly, case included.
      String currentActId = WfUtils.isEmptyString(paramMap.get("currentActId")) ? "" : String.valueOf(paramMap.get("currentActId"));
      // The process instance id is read with String.valueOf and Long.valueOf, so a missing key
      // becomes 0.
      Long proinstId = paramMap.get("proInstId") == null ? 0L : Long.valueOf(String.valueOf(paramMap.get("proInstId")));
      return WfUtils.isNotEmpty(entity.getCurrentActId()) && currentActId.equals(entity.getCurrentActId()) && WfUtils.isNotEmpty(entity.getProinstId()) && entity.getProinstId().longValue() == proinstId.longValue();
   }
}
