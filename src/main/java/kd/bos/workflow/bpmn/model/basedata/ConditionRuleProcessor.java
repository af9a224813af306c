/*
 * Records base-data references held by a conditional rule. When the record's base data is a
 * ConditionalRuleEntityImpl with entries, those entries go to BaseDataHelper.recordConditionRule
 * with the record and the process definition and scheme ids.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

/**
 * 条件规则/（启动控制）
 */
public class ConditionRuleProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord,Long procDefId, Long schemeId){
        IBaseData iBaseData=baseDataRecord.getBaseData();
        if(iBaseData instanceof ConditionalRuleEntityImpl){
            ConditionalRuleEntityImpl condRule = (ConditionalRuleEntityImpl)iBaseData;
            List<ConditionalEntity> conditionalEntities = condRule.getEntryentity();
            // A rule whose entry list WfUtils reports empty has nothing to record, so the helper
            // is never called for it.
            if (WfUtils.isEmptyForCollection(conditionalEntities)) {
                return;
            }

            BaseDataHelper.recordConditionRule(conditionalEntities, baseDataRecord,procDefId,schemeId);
        }
    }

}
