/*
 * Checks whether a process instance can be withdrawn and returns the failure messages under the
 * key "errorInfo". A continue-state validator always runs, even when the instance lookup returned
 * null. An execution validator, built from the instance's current user activity records, is added
 * only when the instance exists. Every validator runs, so all failures are collected rather than
 * stopping at the first; an empty list means none failed.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ContinueStateWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.ExecutionWithdrawValidator;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;

public class CanWithdrawTaskByProcessInstanceIdCmd implements Command<Map<String, List<String>>>, Serializable {

    private static Log logger = LogFactory.getLog(CanWithdrawTaskByProcessInstanceIdCmd.class);

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public CanWithdrawTaskByProcessInstanceIdCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Map<String, List<String>> execute(CommandContext commandContext) {

        logger.debug("CanWithdrawTaskByProcessInstanceIdCmd is enter");

        Map<String, List<String>> map = new HashMap<>();

        ExecutionEntity procInst = commandContext.getExecutionEntityManager().findById(processInstanceId);

        List<IWithdrawValidate> validates = new ArrayList<>();
        // Added whether or not procInst was found, so it receives null for an unknown id.
        validates.add(new ContinueStateWithdrawValidator(procInst));
        if (procInst != null) {
            List<HiUserActInstEntity> userActInsts =
                    commandContext.getHiUserActInstEntityManager().findCurrentUserActInsts(processInstanceId);
            validates.add(new ExecutionWithdrawValidator(procInst, userActInsts));
        }
        List<String> resultList = new ArrayList<>();

        // Validators run in insertion order, so the continue-state message, if any, comes first in
        // the list.
        for (IWithdrawValidate validate : validates) {
            WithdrawValidateRet ret = validate.validate(commandContext);
            if (!ret.isSuccess()) {
                resultList.add(ret.getErrorInfo());
            }
        }

        logger.debug("CanWithdrawTaskByProcessInstanceIdCmd resultList : " + resultList.size());

        // The map always holds exactly this key; the list is empty when every check passed.
        map.put("errorInfo", resultList);

        return map;
    }
}
