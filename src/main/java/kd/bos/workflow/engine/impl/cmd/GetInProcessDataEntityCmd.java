/*
 * Filters the given data entities down to those whose business key, the primary key as a string,
 * is already involved in a workflow. A key counts when it is starting, running, retrying, or
 * reported as in process by the execution manager. The checks run as a cascade, so each later
 * check sees only the keys that no earlier check claimed. Entities without a primary key are
 * ignored.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

public class GetInProcessDataEntityCmd implements Command<ExtendedDataEntity[]> {

    private ExtendedDataEntity[] dataEntities;
    public GetInProcessDataEntityCmd(ExtendedDataEntity[] dataEntities){
        // The caller's array is cloned, so later changes to that array do not change which
        // entities are checked; the entities themselves are shared.
        this.dataEntities = dataEntities.clone();
    }

    @Override
    public ExtendedDataEntity[] execute(CommandContext commandContext) {
        List<String> noStartBusinesskey = new ArrayList<>();
        List<ExtendedDataEntity> inProcessDataEntity = new ArrayList<>(1);
        Map<String,ExtendedDataEntity> businessKeyMapEnity = new HashMap<>();
        for(ExtendedDataEntity e:this.dataEntities){
            if(e.getDataEntity().getPkValue()!=null){
                String businessKey = e.getDataEntity().getPkValue().toString();
                // Starting keys are accepted one at a time; the rest go to the batch checks and
                // are indexed by key so their entities can be recovered afterwards.
                if(RuntimeUtil.isStarting(commandContext,businessKey)){
                    inProcessDataEntity.add(e);
                }else{
                    noStartBusinesskey.add(businessKey);
                    businessKeyMapEnity.put(businessKey, e);
                }
            }
        }

        Set<String> runningBusinessKeys = RuntimeUtil.isRunning(commandContext, noStartBusinesskey);
        noStartBusinesskey.removeAll(runningBusinessKeys);

        // 未启动且不在运行中的businessKey，判断是否重试
        Set<String> retryingBusinessKeys = RuntimeUtil.isRetring(commandContext, noStartBusinesskey);

        noStartBusinesskey.removeAll(retryingBusinessKeys);
        // 只检查在途
        List<String> inProcessBusinessKeys = commandContext.getExecutionEntityManager().getInProcessBusinessKeys(noStartBusinesskey, String.format("%s,%s", "id", "businessKey"));
        // The in-process, retrying and running keys are merged, and each is mapped back to its
        // entity through the index. For example, key A running and key B in process add both
        // entities after any starting ones.
        inProcessBusinessKeys.addAll(retryingBusinessKeys);
        inProcessBusinessKeys.addAll(runningBusinessKeys);
        for (String businessKey : inProcessBusinessKeys) {
            inProcessDataEntity.add(businessKeyMapEnity.get(businessKey));
        }

        return inProcessDataEntity.toArray(new ExtendedDataEntity[inProcessDataEntity.size()]);
    }

}
