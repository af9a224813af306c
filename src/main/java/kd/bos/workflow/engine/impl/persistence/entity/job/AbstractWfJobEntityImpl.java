/*
 * Concrete workflow job entity adding nothing to AbstractJobEntityImpl; both constructors delegate
 * directly, one wrapping an existing DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;

public class AbstractWfJobEntityImpl
  extends AbstractJobEntityImpl
  implements AbstractWfJobEntity
{
  private static final long serialVersionUID = 4245698681897366910L;
  
  public AbstractWfJobEntityImpl() {}
  
  public AbstractWfJobEntityImpl(DynamicObject dynamicObject)
  {
    super(dynamicObject);
  }
}
