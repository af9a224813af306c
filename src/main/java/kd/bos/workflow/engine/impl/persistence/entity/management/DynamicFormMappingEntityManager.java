/*
 * Declares the two lookups over enabled dynamic-form mappings that
 * DynamicFormMappingEntityManagerImpl implements, on top of the generic EntityManager operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface DynamicFormMappingEntityManager extends EntityManager<DynamicFormMappingEntity> {
  /**
   * Retrieve the enabled DynamicFormMappingEntity configurations for the given entity numbers.
   */
  List<DynamicFormMappingEntity> getEnableDynamicFormMappingEntitiesByEntityNumbers(Set<String> entityNumbers);

  /**
   * Returns a Boolean object rather than a primitive; the implementation passes on the result of
   * exist.
   */
  Boolean isExistEnableDynamicFormMapping(String entityNumber, String dynamicFormNumber);
}
