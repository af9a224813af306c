/*
 * Rejects a delegate setting that would form a mutual or circular delegation by throwing a
 * KDBizException that names the assignor and trustee. Missing user ids are filled from the stored
 * setting with curDelegateId. That stored setting also supplies the time window both checks
 * compare against, and when none exists both checks return false and execute passes. The mutual
 * check looks for an active, unexpired reverse setting whose window overlaps. The ring check walks
 * back from the assignor through settings delegated to each user, recursively, until the trustee
 * appears in the chain.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * <p>
 * 类名称: ValidateDelegateSettingCmd
 * 类描述: 委托规则校验，委托设置不能形成互设委托或循环委托，如A 到 B，B到C ，C到A
 * 主要逻辑是：
 * 一、判断委托人和被委托人是否存在互设委托
 * 二、委托人和被委托人是否存在循环委托
 * </p>
 */
public class ValidateDelegateSettingCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = -4292608078750456392L;

    /*更新时的当前委托id*/
    private Long curDelegateId;
    private Long assignorId; //委托人
    private Long trusteeId;  //被委托人。


    /**
     * These two keys pass the names from getAssignorAndTrusteeName to execute.
     */
    private static final String ASSIGNORNAME = "assignorName";

    private static final String TRUSTEENAME = "trusteeName";

    /**
     * Either user id may be null; execute then reads both of them from the stored setting.
     */
    public ValidateDelegateSettingCmd(Long curDelegateId, Long assignorId, Long trusteeId) {
        this.assignorId = assignorId;
        this.trusteeId = trusteeId;
        this.curDelegateId = curDelegateId;
    }

    public Void execute(CommandContext commandContext) {
        // Both ids are replaced together when either is empty; if no stored setting is found they
        // stay as given.
        if (WfUtils.isEmpty(assignorId) || WfUtils.isEmpty(trusteeId)) {
            //根据id获取对应字段值
            DelegateSettingEntity delegateSetting = commandContext.getDelegateSettingEntityManager().findById(curDelegateId);
            if (delegateSetting != null) {
                assignorId = delegateSetting.getAssignorId();
                trusteeId = delegateSetting.getTrusteeId();
            }
        }

        //设置委托人和被委托人的姓名变量
        Map<String, String> assignorAndTrusteeName = getAssignorAndTrusteeName(assignorId, trusteeId);
        // Both names are null when the lookup returned nothing, because the map is then empty.
        String assignorName = assignorAndTrusteeName.get(ASSIGNORNAME);
        String trusteeName = assignorAndTrusteeName.get(TRUSTEENAME);

        DelegateSettingEntityManager delegateSettingEntityManager = commandContext.getDelegateSettingEntityManager();
        //变更时，之前的委托规则
        DelegateSettingEntity delegateSetting = delegateSettingEntityManager.findById(curDelegateId);
        //这是互设委托
        if (isMutualDelegateCmd(delegateSettingEntityManager, curDelegateId, assignorId, trusteeId, delegateSetting)) {
            // The mutual check runs first, so a pair that is both mutual and circular reports the
            // mutual error.
            throw new KDBizException(WFErrorCode.existsMutualDelegateError(assignorName, trusteeName));
        }

        // 循环委托
        if (isPrincipalRing(delegateSettingEntityManager, assignorId, trusteeId, delegateSetting)) {
            throw new KDBizException(WFErrorCode.existsDelegateRingError(assignorName, trusteeName));
        }
        return null;
    }

    /**
     * 判断是否存在与当前委托规则时间段重叠的互设委托
     *
     * @param deleSetEntiManager
     * @param curDelegateId
     * @param assignorId
     * @param trusteeId
     * @param delegateSetting
     * @return
     */
    private boolean isMutualDelegateCmd(DelegateSettingEntityManager deleSetEntiManager,
                                        Long curDelegateId,
                                        Long assignorId,
                                        Long trusteeId, DelegateSettingEntity delegateSetting) {
        //获取对应数据
        if (delegateSetting == null) {
            // An id with no stored setting gives no window to compare, so it never fails this
            // check.
            return false;
        }


        // The window compared is the stored setting's own start and end.
        Date startTime = delegateSetting.getStartTime();
        long startTimeTimestamp = startTime.getTime();

        Date endTime = delegateSetting.getEndTime();
        long endTimeTimestamp = endTime.getTime();
        Date currentDate = WfUtils.now();
        long currentDateTimestamp = currentDate.getTime();
        //本地委托已经结束，不存在互设委托。
        if (endTimeTimestamp < currentDateTimestamp) {
            return false;
        }

        // Searches for an active (status '1'), unexpired setting running in the reverse direction,
        // from trustee to assignor, excluding this one.
        QFilter filter1 = new QFilter("id", "!=", curDelegateId);//排除当前ID
        QFilter filter2 = new QFilter("status", "=", Character.valueOf('1'));//有效的数据
        QFilter filter3 = new QFilter("assignorid", "=", trusteeId); //被委托人要变委托人
        QFilter filter4 = new QFilter("trusteeid", "=", assignorId);  //委托人要变被委托人
        QFilter filter5 = new QFilter("endtime", ">", currentDate);//未过期

        QFilter[] filters = new QFilter[]{filter1, filter2, filter3, filter4, filter5};

        List<DelegateSettingEntity> targetDelegateSettings = deleSetEntiManager.findByQueryFilters(filters, "starttime,endtime", null);
        if (targetDelegateSettings != null && !targetDelegateSettings.isEmpty()) {

            List<DelegateSettingEntity> resultList = new ArrayList<>(targetDelegateSettings.size());
            long targetStarttime;
            long targetEndtime;
            for (DelegateSettingEntity targetDelegateSetting : targetDelegateSettings) {
                targetStarttime = targetDelegateSetting.getStartTime().getTime();
                targetEndtime = targetDelegateSetting.getEndTime().getTime();
                //没有重叠的场景
                boolean resultA = targetEndtime < startTimeTimestamp || endTimeTimestamp < targetStarttime;
                if (resultA) {
                    continue;
                }

                //重叠场景，不能设置委托规则
                //本地的开始时间包含于目标中
                boolean resultB = (targetStarttime <= startTimeTimestamp && startTimeTimestamp < targetEndtime);
                // One match is enough because only the emptiness of resultList is returned, so the
                // loop stops at the first. Example: local 1–10, target 5–15: B fails (5 ≤ 1), C
                // fails (15 ≤ 10) and D holds (5 < 10 < 15), so the pair is a mutual delegation.
                if (resultB) {
                    resultList.add(targetDelegateSetting);
                    break;
                }
                //目标时间段包含于本地中
                boolean resultC = (startTimeTimestamp < targetStarttime) && (targetStarttime < targetEndtime) && (targetEndtime <= endTimeTimestamp);
                if (resultC) {
                    resultList.add(targetDelegateSetting);
                    break;
                }


                //本地结束时间包含于目标中
                boolean resultD = (targetStarttime < endTimeTimestamp && endTimeTimestamp < targetEndtime);
                if (resultD) {
                    resultList.add(targetDelegateSetting);
                    break;
                }

                //本地时间段包含于目标中
                boolean resultE = (targetStarttime < startTimeTimestamp && startTimeTimestamp < endTimeTimestamp && endTimeTimestamp < targetEndtime);
                if (resultE) {
                    resultList.add(targetDelegateSetting);
                    break;
                }
            }
            return !resultList.isEmpty();
        }
        return false;
    }

    /**
     * Fetches both names in one call and splits the comma-joined result by position: the first
     * name goes to the assignor and the second to the trustee. A missing position becomes an empty
     * string, and an empty result leaves the map empty.
     */
    private static Map<String, String> getAssignorAndTrusteeName( Long assignorId, Long trusteeId) {
        Map<String, String> assignorAndTrustee = new HashMap<>(2);
        List<Long> userIds = new ArrayList<>(2);
        userIds.add(assignorId);
        userIds.add(trusteeId);
        String usersName = WfUtils.getUsersName(userIds);
        if (!WfUtils.isEmpty(usersName)) {
            String[] names = usersName.split(",");
            String assignor = "";
            String trustee = "";
            if (names.length > 0) {
                assignor = names[0];
            }
            if (names.length > 1) {
                trustee = names[1];
            }
            assignorAndTrustee.put(ASSIGNORNAME, assignor);
            assignorAndTrustee.put(TRUSTEENAME, trustee);
        }
        return assignorAndTrustee;
    }

    /**
     * 判断是否存在循环委托
     * @return
     */
    private Boolean isPrincipalRing(DelegateSettingEntityManager deleSetEntiManager, Long origAssignorId, Long origTrusteeId, DelegateSettingEntity delegateSetting) {
        Boolean isDelegateRing = Boolean.FALSE;
        // No stored setting means no window, so no ring is reported.
        if (delegateSetting == null) {
            return isDelegateRing;
        }

        //查找委托给assignor的所有有效委托设置记录，递归查找所有循环委托路径
        List<DelegateSettingEntity> delegateEntities = this.getDelegateSettingEntitysByAssignorId(deleSetEntiManager, origAssignorId);
        List<DelegationPath> delegationPaths = new ArrayList<>();
        // Example: saving A to B while B to C and C to A are active: C to A yields C and the path
        // [A, C]; recursion on C finds B to C and the path [A, C, B], which contains the trustee B
        // and is recorded.
        for (DelegateSettingEntity delegateEntity : delegateEntities) {
            // Each chain starts at the assignor with the stored setting's window; it then adds the
            // upstream assignor and passes that setting's times to the path's bound setters.
            DelegationPath delegationPath = new DelegationPath(origAssignorId, delegateSetting.getStartTime(), delegateSetting.getEndTime());
            delegationPath.addPreAssignorIdsForOne(delegateEntity.getAssignorId());
            delegationPath.setMaxStartTime(delegateEntity.getStartTime());
            delegationPath.setMinEndTime(delegateEntity.getEndTime());

            this.findAllCircularDelegationPaths(delegationPaths, delegationPath, deleSetEntiManager,
                    delegateEntity.getAssignorId(), origTrusteeId);
        }

        Date currentDate = WfUtils.now();
        for (DelegationPath delegationPath : delegationPaths) {
            //路径上的时间段有交集且未过期，则形成循环委托
            Date maxStartTime = delegationPath.getMaxStartTime();
            Date minEndTime = delegationPath.getMinEndTime();
            // A chain counts only if its start bound is before its end bound and now is not past
            // the end bound; one such chain is enough.
            if (maxStartTime.before(minEndTime) && !currentDate.after(minEndTime)){
                isDelegateRing = Boolean.TRUE;
                break;
            }
        }

        return isDelegateRing;
    }

    /**
     * Despite the method name, the query matches on trustee: status '1', trustee equal to userId,
     * end time after now, selecting only the assignor and the times.
     */
    private List<DelegateSettingEntity> getDelegateSettingEntitysByAssignorId(DelegateSettingEntityManager deleSetEntiManager, Long userId) {
        Date currentDate = WfUtils.now();
        //获取委托给当前用户的有效委托设置记录
        QFilter filter1 = new QFilter("status", "=", Character.valueOf('1'));
        QFilter filter2 = new QFilter("trusteeid", "=", userId);
        QFilter filter3 = new QFilter("endtime", ">", currentDate);

        QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
        String selectFileds = "assignorid,starttime,endtime";
        return deleSetEntiManager.findByQueryFilters(filters, selectFileds, null);
    }

    /**
     * Extends the chain one step upstream for each setting that delegates to assignorId, and
     * records the chain once the original trustee appears. Each branch gets its own DelegationPath
     * built from the parent path's ids and bounds.
     */
    private void findAllCircularDelegationPaths(List<DelegationPath> delegationPaths, DelegationPath delegationPath, DelegateSettingEntityManager deleSetEntiManager, Long assignorId, Long origTrusteeId) {
        List<DelegateSettingEntity> delegateEntities = this.getDelegateSettingEntitysByAssignorId(deleSetEntiManager, assignorId);

        for (DelegateSettingEntity delegateEntity : delegateEntities) {
            DelegationPath delegationPathNew = new DelegationPath(delegationPath.getPreAssignorIds(),
                    delegationPath.getMaxStartTime(), delegationPath.getMinEndTime());

            delegationPathNew.addPreAssignorIdsForOne(delegateEntity.getAssignorId());
            delegationPathNew.setMaxStartTime(delegateEntity.getStartTime());
            delegationPathNew.setMinEndTime(delegateEntity.getEndTime());
            //发现循环情况
            if (delegationPathNew.getPreAssignorIds().contains(origTrusteeId)) {
                // A recorded chain is not extended any further.
                delegationPaths.add(delegationPathNew);
            }else if (!delegationPath.getPreAssignorIds().contains(delegateEntity.getAssignorId())) {
                // Recursion ends by reaching the trustee, running out of settings, or meeting a user
                // already on the path.
                this.findAllCircularDelegationPaths(delegationPaths, delegationPathNew, deleSetEntiManager,
                        delegateEntity.getAssignorId(), origTrusteeId);
            }
        }
    }

}
