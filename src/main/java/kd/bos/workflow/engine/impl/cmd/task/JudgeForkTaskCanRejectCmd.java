/*
 * Decides whether a dynamic-reject audit node inside a fork/join block may be rejected in a
 * process instance. It loads the instance execution, its process model and the node's fork-join
 * model. The answer is false unless the node is an AuditTask with dynamic reject and a latest fork
 * node. When a target node's fork structure encloses the node's, a cache flag guarded by a
 * distributed lock lets one caller per instance and fork node run the check while the flag lives,
 * and the others get true.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class JudgeForkTaskCanRejectCmd implements Command<Boolean> {
    
    private Long processInstanceId;
    
    private String taskdefinitionkey;

    public JudgeForkTaskCanRejectCmd(Long processInstanceId, String taskdefinitionkey){
        this.processInstanceId = processInstanceId;
        this.taskdefinitionkey = taskdefinitionkey;
    }
    
    /**
     * Judge a specify Node(taskdefinitionkey) whether can start rejecting from target node
     */
    private String targetNodeId;
    
    /**
     * Only this constructor sets targetNodeId. With the two-argument one it stays null and the
     * locked path is never taken.
     */
    public JudgeForkTaskCanRejectCmd(Long processInstanceId,String taskdefinitionkey,String targetNodeId){
        this.processInstanceId = processInstanceId;
        this.taskdefinitionkey = taskdefinitionkey;
        this.targetNodeId = targetNodeId;
    }
    
    @Override
    public Boolean execute(CommandContext commandContext) {
        
        boolean result = false;
        if(WfUtils.isEmpty(processInstanceId) || WfUtils.isEmpty(taskdefinitionkey)){
            return false;
        }else{
            // The process instance id is looked up as an execution; if none exists the result
            // stays false.
            ExecutionEntity e = commandContext.getExecutionEntityManager().findById(processInstanceId);
            if(e!=null){
                kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(e.getProcessDefinitionId(), e.getProcessInstanceId());
                Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                FlowNode node = (FlowNode)process.getFlowElement(taskdefinitionkey);
                if(node instanceof AuditTask && ((AuditTask)node).isDynamicReject()){
                    NodeForkJoinModel model = models.get(taskdefinitionkey);
                    if(model==null || WfUtils.isEmpty(model.getLatestForkNode())) {
                        return Boolean.FALSE;
                    }
                    
                    // 判断向前驳回（检查出口路由节点）时，后一节点为驳回目标节点，加锁避免互斥
                    if(targetNodeId!=null){
                        NodeForkJoinModel targetModel = models.get(targetNodeId);
                        // Matches when the node's fork structure contains the target's followed by
                        // "$". For example, target "f1" matches node "f1$f2" but not node "f1".
                        if(targetModel!=null && model.getForkStructure().contains(targetModel.getForkStructure()+"$")){
                            String cacheKey = e.getProcessInstanceId() + model.getLatestForkNode();
                            if (!WfCacheHelper.existCanRejectLock(cacheKey)) {//如果存在锁，则直接返回是
                                DLock lock = DLock.create(String.format(LockConstants.CANREJECT, cacheKey),
                                        String.format(ResManager.loadKDString("是否可以执行驳回判断逻辑[%s]", "JudgeForkTaskCanRejectCmd_0", "bos-wf-engine", new Object[0]),
                                                cacheKey)).fastMode();
                                try (DLock ignored = lock) {
                                    // Waits up to 60000 ms for the lock, then checks the flag
                                    // again, since another caller may have set it during the wait.
                                    // A timeout or a flag found here both return true.
                                    boolean canRejectLock = ignored.tryLock(60000L);
                                    if(canRejectLock && !WfCacheHelper.existCanRejectLock(cacheKey)) {//如果存在锁，则直接返回是
                                        WfCacheHelper.putCanRejectLock(cacheKey, cacheKey);
                                        // The flag outlives the lock, which is closed at the end
                                        // of the try block, and is removed only when this command
                                        // context closes. Until then, concurrent callers get true.
                                        commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {

                                            @Override
                                            public void closed(CommandContext commandContext) {
                                                WfCacheHelper.removeCanRejectLock(cacheKey);

                                            }
                                        });
                                        return canReject(model,e);
                                    }else{
                                        return Boolean.TRUE;
                                    }
                                }
                            }else{
                                return Boolean.TRUE;
                            }
                            
                        }
                    }
                    // Reached when there is no target, the target has no fork-join model, or its
                    // structure does not enclose the node's. The check then runs without locking.
                    result = canReject(model,e);
                }
            }
        }
        return result;
    }
    
    private boolean canReject(NodeForkJoinModel currentModel,ExecutionEntity e){
        String forkNodeId = currentModel.getLatestForkNode();
        // Takes the cycle ForkJoinUtils reports for the fork node in this execution. The answer is
        // true only when a non-empty join-node reject key exists for that fork and cycle.
        int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId,e);
        return WfUtils.isNotEmpty(ForkJoinUtils.getJoinNodeRejectKey(forkNodeId, cycle, e));
    }
    

}
