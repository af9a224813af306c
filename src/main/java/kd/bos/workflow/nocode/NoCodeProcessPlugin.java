/*
 * Keeps a bill's LockStatus field in step with its workflow: a process start sets it to "1", and
 * an end, termination or withdrawal sets it back to "0". notify reloads the bill for the
 * execution's business key, returns early if the bill is gone or has no LockStatus property, and
 * saves only when the stored value differs. When several scope executions exist for the bill, the
 * reset to "0" happens only if the other process instances' executions all sit at an end event,
 * and it is done under a distributed lock keyed by the business key.
 */
package kd.bos.workflow.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class NoCodeProcessPlugin implements IWorkflowPlugin {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Property name looked up on the bill type; bills without it are left untouched.
     */
    private static final String LOCKSTATUS = "LockStatus";

    @Override
    public void notify(AgentExecution execution) {
        String event = execution.getEventName();
        String entityNumber = execution.getEntityNumber();
        String businessKey = execution.getBusinessKey();
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        if (dynObj == null) {
            log.debug(String.format("%s %s may have been deleted.", entityNumber, businessKey));
            return;
        }
        if (dynObj.getDynamicObjectType().getProperty(LOCKSTATUS) == null) {
            log.debug(String.format("%s has no attribute %s", entityNumber, LOCKSTATUS));
            return;
        }
        // Compared as strings, so a stored value of another type never counts as already set and
        // gets overwritten.
        Object lockStatus = dynObj.get(LOCKSTATUS);
        switch (event) {
            case "start":
                if ("1".equals(lockStatus)) {
                    log.debug(String.format("The value of lockstatus is already 1. %s-%s", entityNumber, businessKey));
                    return;
                }
                dynObj.set(LOCKSTATUS, "1");
                SaveServiceHelper.save(new DynamicObject[]{dynObj});
                break;
            case "end":
            case "terminate":
            case "procInstWithdraw":
                if ("0".equals(lockStatus)) {
                    log.debug(String.format("The value of lockstatus is already 0. %s-%s", entityNumber, businessKey));
                    return;
                }
                // Scope executions of every process instance on this bill, not only the current
                // one.
                QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey), new QFilter("scope", "=", true)};
                DynamicObjectCollection result = QueryServiceHelper.query("wf_execution", "activityid,processinstanceid", filters);
                int size = result.size();
                // With one execution or none, the only process is this one and the flag is cleared
                // without a lock.
                if (size > 1) {
                    int count = 0;
                    for (DynamicObject execEntity : result) {
                        // Rows of the current process instance are skipped; only other instances
                        // decide whether the bill stays locked.
                        long procInstId = execEntity.getLong("processinstanceid");
                        if (procInstId == execution.getProcessInstanceId().longValue()) {
                            continue;
                        }
                        String actId = execEntity.getString("activityid");
                        // An activity id counts as ended when text precedes the event name and
                        // digits follow it, e.g. "xEndNoneEvent3" matches but "EndNoneEvent3" and
                        // "xUserTask3" do not.
                        if (actId != null && actId.matches(".+(EndTerminateEvent|EndNoneEvent)\\d+")) {
                            count++;
                        }
                    }
                    // E.g. 3 rows, one of this instance and two others at end events, give count 2
                    // = size - 1, so the bill is unlocked.
                    if (count == size - 1) {
                        log.debug(String.format("lock and update billState. %s-%s", entityNumber, businessKey));
                        String lockKey = String.format("wf/nocode/updateBillLockState/%s", businessKey);
                        // Lock key per business key, so concurrent endings on the same bill update
                        // it one at a time.
                        DLock lock = DLock.create(lockKey, "update bill lockState 0").fastMode();
                        Throwable primaryError = null;
                        try {
                            // Waits up to 60000 ms; if the lock is not obtained, nothing is saved
                            // and LockStatus stays "1".
                            boolean canLock = lock.tryLock(60000L);
                            if (canLock) {
                                dynObj.set(LOCKSTATUS, "0");
                                SaveServiceHelper.save(new DynamicObject[]{dynObj});
                            }
                        } catch (Throwable error) {
                            primaryError = error;
                            throw error;
                        } finally {
                            if (lock != null) {
                                if (primaryError != null) {
                                    try {
                                        lock.close();
                                    } catch (Throwable closeError) {
                                        primaryError.addSuppressed(closeError);
                                    }
                                } else {
                                    lock.close();
                                }
                            }
                        }
                    } else {
                        log.debug(String.format("There are other processes for this bill. %s-%s", entityNumber, businessKey));
                    }
                    return;
                }
                // Reached only when at most one scope execution exists for the bill.
                dynObj.set(LOCKSTATUS, "0");
                SaveServiceHelper.save(new DynamicObject[]{dynObj});
                break;
            default:
                break;
        }
    }
}
