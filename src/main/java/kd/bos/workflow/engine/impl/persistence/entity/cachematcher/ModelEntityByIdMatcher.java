/*
 * Keeps cached model entities whose id is contained in a collection of ids passed as the
 * parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Collection;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

public class ModelEntityByIdMatcher extends CachedEntityMatcherAdapter<ModelEntity> {
   public ModelEntityByIdMatcher() {
   }

   public boolean isRetained(ModelEntity entity, Object param) {
      // A parameter that is not a Collection rejects every entity. An empty collection also keeps
      // nothing.
      if (param instanceof Collection) {
         Collection<Long> modelIds = (Collection)param;
         // contains relies on the collection's equals, so the ids must be Longs like the entity
         // id.
         return entity.getId() != null && modelIds.contains(entity.getId());
      } else {
         return false;
      }
   }
}
