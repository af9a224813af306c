/*
 * Returns the grouped approval records of a business key, with coordinator records merged into
 * each group. Configuration decides whether the base groups come from the optimized record command
 * or the older one. For each group, automatic coordinator records are appended first. Task ids are
 * then collected from the combined list and used to fetch manual coordinator records, which are
 * appended too, and signature handling runs on the group's items in place.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.SignatureUtils;

/**  包含协作人审批记录
 */
public class ApprovalRecordInclCoordinateCmd implements Command<List<IApprovalRecordGroup>> {

    private String businessKey;
    
    private static final String AUTO_COORDINATE = "autoCorrdinate";
    private static final String MANUAL_COORDINATE = "manualCorrdinate";

    public ApprovalRecordInclCoordinateCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public List<IApprovalRecordGroup> execute(CommandContext commandContext) {

        List<IApprovalRecordGroup> aRecordGroups = new ArrayList<>(0);
        
        if(WfConfigurationUtil.disableApprovalRecordOptimization()) {
            ApprovalRecordCmd recordCmd = new ApprovalRecordCmd(null, businessKey);
            aRecordGroups = recordCmd.execute(commandContext);
        }else {
            
            ApprovalRecordOptimizationCmd cmd = new ApprovalRecordOptimizationCmd(null, businessKey);
            aRecordGroups = cmd.execute(commandContext);
        }
        
        //处理自动与手动协作人
        for(IApprovalRecordGroup group : aRecordGroups) {
            
            List<IApprovalRecordItem> approRecords = group.getChildren();
            
            String groupIdStr = group.getGroup();
            // The group text must parse as a long; otherwise Long.parseLong throws
            // NumberFormatException and the whole command fails.
            long groupId = Long.parseLong(groupIdStr);
            
            //获取组的所有自动协作人（类型0）
            List<IApprovalRecordItem> autoCoorRecords = new GetAutoCoordinatorRecordCmd(groupId).execute(commandContext);
            setCoorRecordType(autoCoorRecords, 0);
            // Appending the auto records before collecting ids lets their task ids take part in
            // the manual coordinator lookup.
            approRecords.addAll(autoCoorRecords);
            
            //获取组的所有任务id
            List<Long> taskIds = getGroupTaskIds(approRecords);
            
            //获取手动协作人（类型1）
            List<IApprovalRecordItem> manualCoorRecords = new GetCoordinatorRecordByTaskIdsCmd(taskIds).execute(commandContext);
            setCoorRecordType(manualCoorRecords, 1);
            approRecords.addAll(manualCoorRecords);
            
            //处理签批
            SignatureUtils.handleApprovalRecordApiSignature(approRecords);
        }
        return aRecordGroups;
    }
    /**
     * Type 0 marks items as automatic and 1 as manual; any other value leaves the types untouched.
     */
    private void setCoorRecordType(List<IApprovalRecordItem> autoCoorRecords,int type) {
        for(IApprovalRecordItem autoRecord : autoCoorRecords) {
            if(type == 0) {
                autoRecord.setType(AUTO_COORDINATE);
            }else if(type == 1) {
                autoRecord.setType(MANUAL_COORDINATE);
            }
        }
    }
    private List<Long> getGroupTaskIds(List<IApprovalRecordItem> approRecords) {
        // The set drops duplicate ids. For example, three items on task 5 and one on task 7 give
        // the two ids 5 and 7, in no fixed order.
        Set<Long> taskIdsSet = new HashSet<>(16);
        for(IApprovalRecordItem approRecord : approRecords) {
            String taskIdStr = approRecord.getTaskId();
            
            // Items with an empty task id are skipped rather than parsed.
            if(WfUtils.isEmpty(taskIdStr)) {
                continue;
            }
            
            long taskId = Long.parseLong(taskIdStr);
            taskIdsSet.add(taskId);
        }
        
        return new ArrayList<>(taskIdsSet);
    }
}
