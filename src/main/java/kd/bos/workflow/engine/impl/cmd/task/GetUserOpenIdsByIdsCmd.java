/*
 * Resolves open ids for a list of user ids through the participant calculator of the engine
 * configuration.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据用户Id获取用户openId
 */
public class GetUserOpenIdsByIdsCmd implements Command<List<String>> {

    private List<Long> userIds;

    /**
     * 根据用户Id获取用户openId
     *
     * @param userIds
     */
    public GetUserOpenIdsByIdsCmd(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<String> execute(CommandContext commandContext) {
        List<String> openIds = new ArrayList<>();
        // A null or empty id list skips the calculator and returns a new empty list, so this
        // branch never yields null.
        if (userIds != null && userIds.size() > 0) {
            openIds = commandContext.getProcessEngineConfiguration().getParticipantCalculator().getOpenIds(userIds);
        }
        return openIds;
    }

}
