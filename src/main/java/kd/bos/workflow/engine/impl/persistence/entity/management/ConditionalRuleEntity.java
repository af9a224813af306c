/*
 * Declares a versioned conditional rule: its type, the element it belongs to, its creator and its
 * ordered list of entry conditions, plus copying from a DuplicateModel.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.impl.cmd.model.IDynamicPartialEntity;

public interface ConditionalRuleEntity extends BaseConditionalRuleEntity, IDynamicPartialEntity {

    public static final long serialVersionUID = 2405172041950251807L;

    void setType(String type);

    String getType();

    String getElementid();

    void setElementid(String elementid);

    /**
     * The entries the rule manager walks to count role and expression references.
     */
    List<ConditionalEntity> getEntryentity();

    void setEntryentity(List<ConditionalEntity> entryentity);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    String getConditionRule();

    void copy(final DuplicateModel duplicateModel);
}
