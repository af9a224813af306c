/*
 * Reports whether a model key is still unused: TRUE when the lookup returns null or an empty list,
 * FALSE when any model already has the key. A null key is rejected with an exception before the
 * lookup.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class ValidateUniqueModelByKeyCmd implements Command<Boolean>, Serializable {

  private static final long serialVersionUID = 379332551889068733L;

  private String key;

  public ValidateUniqueModelByKeyCmd(String key) {
    this.key = key;
  }

  @Override
  public Boolean execute(CommandContext commandContext) {
    if (key == null) {
      throw new WFIllegalArgumentException("key is null");
    }

    List<ModelEntity> models =
        commandContext.getModelEntityManager().findModelsByKey(key);
    // Any existing match, even one, makes the key non-unique.
    if (models != null && !models.isEmpty()) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

}
