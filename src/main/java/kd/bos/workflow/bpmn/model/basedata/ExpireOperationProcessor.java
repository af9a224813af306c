/*
 * Records the workflow role named in an ExpireOperation's JSON config. The config is parsed and
 * its roleId field is read. A non-zero id is then stored through the management service as a
 * WORKFLOW_ROLE reference, tagged with the owning flow element's id and name and the record's key
 * as the property.
 */
package kd.bos.workflow.bpmn.model.basedata;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordConstants;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ExpireOperationProcessor implements IBaseDataProcessor {

    private static final String ROLE_ID = "roleId";

    @Override
    public void process(BaseDataRecord baseDataRecord,Long procDefId, Long schemeId){
        IBaseData iBaseData=baseDataRecord.getBaseData();
        if(iBaseData instanceof ExpireOperation){
            String config=((ExpireOperation)iBaseData).getConfig();
            // Config that BpmnDiffUtil cannot turn into a node, or a node without a roleId field,
            // ends processing with nothing recorded.
            JsonNode configNode = BpmnDiffUtil.getNode(config);
            if (configNode == null) {
                return;
            }

            JsonNode roleIdNode = configNode.get(ROLE_ID);
            if(roleIdNode==null){
                return;
            }

            // Text that is not a number makes Long.parseLong throw NumberFormatException. For
            // example, roleId "1024" gives 1024, which is recorded, while 0 returns early.
            long roleId = Long.parseLong(roleIdNode.asText());
            if(roleId==0){
                return;
            }

            String acticityId=baseDataRecord.getFlowElement().getId();
            String property = baseDataRecord.getKey();
            ILocaleString activityName=BaseDataHelper.getActivityName(baseDataRecord.getFlowElement(),procDefId, schemeId);

            //记录到引用关系中
            WorkflowService service=ServiceFactory.getService(WorkflowService.class);
            service.getManagementService().recordBaseDataRef(procDefId,schemeId,BaseDataRefRecordConstants.WORKFLOW_ROLE,roleId,acticityId,activityName,property);

        }
    }

}
