/*
 * Records key-auditor references. When the record's base data is an AfterAuditModel, its list of
 * key auditor ids is handed to BaseDataHelper.recordKeyAudit. A list that WfUtils reports empty
 * ends processing with nothing recorded.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.engine.WfUtils;

/**
 * 关键审批人
 */
public class KeyAuditProcessor implements IBaseDataProcessor{

    @Override
    public void process(BaseDataRecord baseDataRecord,Long procDefId, Long schemeId){
        IBaseData iBaseData=baseDataRecord.getBaseData();
        if(iBaseData instanceof AfterAuditModel){
            List<Long> ids = ((AfterAuditModel)iBaseData).getKeyAuditor();
            if (WfUtils.isEmptyForCollection(ids)) {
                return;
            }

            BaseDataHelper.recordKeyAudit(ids, baseDataRecord,procDefId,schemeId);
        }
    }
}
