/*
 * Runs the rule pass that follows indicator calculation for one date. It loads every recorded
 * abnormal subscription and reads that date's execution totals. It hands each subscription to the
 * inherited matchRuleAndCollect step, and the collectNeedDealSubs override sorts each outcome into
 * three pending maps: manual abnormals to relieve, rule-recorded abnormals to relieve, and
 * subscriptions to mark under a rule. Once every subscription has been visited, dealSubsByRuleId
 * applies each group through the handler chosen by deal option and then sends alarm messages. The
 * lookup maps are instance state, filled by calculate in a fixed order before they are read.
 */
package kd.bos.bec.engine.devops.rule.calculate.cmd;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.devops.rule.RuleUtil;
import kd.bos.bec.engine.devops.rule.calculate.handler.RuleHandlerFactory;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.bec.engine.devops.rule.persistent.HistoricEvtAbnormalSubEntityManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * The three pending maps are created once with the instance and never cleared, so a second
 * calculate call on the same instance would act again on the groups left by the first.
 */
public class AfterIndicatorCalculateRuleCmd extends AbstractCalculateCmd {

    private static Log log = LogFactory.getLog(AfterIndicatorCalculateRuleCmd.class);

    /**
     * Scene name passed with every alarm message that sendMessage sends, for marks and relieves
     * alike.
     */
    private static final String MESSAGE_SCENE = "evtSubscriptionAbnormal";

    /**
     * Used as the fnumber key of the execution-collect table, and parsed as yyyyMMdd with the
     * day's first and last second appended.
     */
    private String searchDate;

    /**
     * One entry per subscription id from the current abnormal table; if two rows share a
     * subscription id, the later one replaces the earlier.
     */
    private Map<Long, EvtAbnormalSubEntity> matchedAbnormalSubEntitys;

    /**
     * Manual relieves recorded within the search date in the current and historic abnormal tables,
     * grouped by subscription id; only isSkip reads it.
     */
    private Map<Long, List<EvtAbnormalSubEntity>> recentManualRelieveSubs;

    /**
     * specify the need mark subscriptions of rule to map, Map<RuleId, subscriptionIds>
     */
    private Map<Long, List<Long>> needMarkRuleOfSubMap = new HashMap<>(6);

    /**
     * specify the need relieve of rule to list, Map<RuleId, abnormalSubEntity >
     */
    private Map<Long, List<EvtAbnormalSubEntity>> needRelieveRuleOfSubMap = new HashMap<>(4);

    /**
     * specify the need relieve of manual abnormal to list, Map<dealOption, abnormalSubEntity >
     */
    private Map<String, List<EvtAbnormalSubEntity>> needRelieveManualAbnormalSubMap = new HashMap<>(3);


    public AfterIndicatorCalculateRuleCmd(String searchDate) {
        this.searchDate = searchDate;
    }

    @Override
    public void calculate() {
        log.info(String.format("AfterIndicatorCalculateRuleCmd calculate begin:%s", this.searchDate));
        // With no date, nothing is loaded or collected and no message is sent.
        if (WfUtils.isEmpty(this.searchDate)) {
            return;
        }

        // Must run first, because getRecentSubsExecutedResult seeds its result with the
        // subscription ids loaded here.
        this.initMatchedAbnormalSubEntitys();
        // 根据subscriptionId、执行总数、执行错误数、执行超时配置信息构造规则所需数据结构
        Map<Long, Map<String, Object>> recentSubs = this.getRecentSubsExecutedResult(this.searchDate);
        // Empty only when there is no abnormal subscription and no row passes the count threshold.
        if (WfUtils.isEmptyForMap(recentSubs)) {
            log.info("AfterIndicatorCalculateRuleCmd calculate return");
            return;
        }
        // Covers both kinds of key: already-abnormal subscriptions, which may map to null, and
        // subscriptions whose totals passed the threshold.
        this.initRecentManualRelieveSubs(recentSubs.keySet());
        for (Map.Entry<Long, Map<String, Object>> entry : recentSubs.entrySet()) {
            // Each subscription has its own try, so an exception for one is logged with its stack
            // trace and the loop goes on to the next.
            try {
                log.info(String.format("subscriptionId=%s, begin matchRuleAndDeal",
                            entry.getKey()));
                this.matchRuleAndCollect(entry.getKey(), entry.getValue());
                log.info(String.format("subscriptionId=%s, matchRuleAndDeal success",
                            entry.getKey()));
            } catch (Exception ex) {
                log.error(String.format("subscriptionId=%s, matchRuleAndDeal is error, errorInfo is : %s",
                            entry.getKey(), WfUtils.getExceptionStacktrace(ex)));
            }
        }
        // Runs only after every subscription has been collected, so each rule or deal option is
        // handled once with its whole list.
        this.dealSubsByRuleId();
        log.info("AfterIndicatorCalculateRuleCmd calculate end");
    }

    @Override
    protected String getTriggerTime() {
        return EventRuleConstants.RULE_TRIGGER_AFTERINDICATORCALCULATE;
    }

    /**
     * Decides, from the matched rule and the subscription's current abnormal record, whether to
     * relieve that record, mark the subscription under a rule, or do both. matchFailReason may
     * gain a FAIL entry keyed by rule id.
     */
    @Override
    protected void collectNeedDealSubs(EvtRuleEntity markedRule, Long subscriptionId,
                Map<Long, String> matchFailReason) {
        EvtAbnormalSubEntity evtAbnormalSubEntity = this.matchedAbnormalSubEntitys.get(subscriptionId);

        // A rule that shields this subscription counts as no match, so the subscription falls into
        // the not-matched branches below.
        if (markedRule != null && markedRule.getShieldSubs().contains(subscriptionId)) {
            markedRule = null;
        }
        // If the rule that auto-marked this subscription now shields it, that rule is flagged
        // FAIL; the not-matched branch below then relieves the record.
        if (evtAbnormalSubEntity != null && "auto".equals(evtAbnormalSubEntity.getOperateType())) {
            EvtRuleEntity rule = this.ruleEntityMap.get(evtAbnormalSubEntity.getRegularId());
            if (rule.getShieldSubs().contains(subscriptionId)) {
                matchFailReason.put(evtAbnormalSubEntity.getRegularId(), EventRuleConstants.RULE_MATCHED_RESULT_FAIL);
            }
        }
        // A manual record is replaced only by a stricter rule: with a matched error level of 3 and
        // a recorded level of 2, the record is relieved and the new rule is marked; at 2 or lower
        // nothing happens.
        if (evtAbnormalSubEntity != null
                    && "manual".equals(evtAbnormalSubEntity.getOperateType())) {
            if (markedRule != null) {
                if (Integer.parseInt(markedRule.getErrorLevel()) > Integer.parseInt(evtAbnormalSubEntity.getErrorLevel())) {
                    this.addNeedRelieveManualAbnormalSubMap(evtAbnormalSubEntity);
                    this.addNeedMarkRuleOfSubMap(markedRule.getId(), subscriptionId);
                }
            }
        } else {
            // Reached for subscriptions with no record or a non-manual record; records with the
            // suspend-subscription deal option are never relieved or re-marked here.
            if (markedRule == null) {
                // 订阅未被规则命中
                if ((evtAbnormalSubEntity != null)
                            && !EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB.equals(evtAbnormalSubEntity.getDealOption())) {
                    // 且订阅在abnormal表存在，且命中状态为命中失败，则需要解除该订阅下被记录的所有规则
                    if (EventRuleConstants.RULE_MATCHED_RESULT_FAIL.equals(matchFailReason.get(evtAbnormalSubEntity.getRegularId()))) {
                        this.addNeedRelieveRuleOfSubMap(evtAbnormalSubEntity);
                    }
                }
            } else {
                if (evtAbnormalSubEntity != null && !EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB.equals(evtAbnormalSubEntity.getDealOption())) {
                    // 处理ID与异常表RegularId不一致，需要重新mark，并且解除该订阅在原规则下的所有处理
                    if (!markedRule.getId().equals(evtAbnormalSubEntity.getRegularId())) {
                        this.addNeedRelieveRuleOfSubMap(evtAbnormalSubEntity);
                        this.addNeedMarkRuleOfSubMap(markedRule.getId(), subscriptionId);
                    }
                } else {
                    // The else arm also catches a suspend-subscription record, which is left
                    // alone; only a subscription with no record is newly marked.
                    if (evtAbnormalSubEntity == null) {
                        this.addNeedMarkRuleOfSubMap(markedRule.getId(), subscriptionId);
                    }
                }
            }
        }
    }

    /**
     * Applies the pending groups in fixed order: manual relieves by deal option, then rule
     * relieves, then marks. Messages are gathered and sent only after all handler calls are done.
     */
    private void dealSubsByRuleId() {
        List<ILocaleString> relieveMessages = new ArrayList<>(16);
        List<ILocaleString> markMessages = new ArrayList<>(16);
        if (WfUtils.isNotEmptyForMap(this.needRelieveManualAbnormalSubMap)) {
            for (Map.Entry<String, List<EvtAbnormalSubEntity>> entry : this.needRelieveManualAbnormalSubMap
                        .entrySet()) {
                String dealOption = entry.getKey();
                // The handler is chosen by the deal option stored on the manual records, since
                // these groups are keyed by deal option rather than by rule.
                RuleHandlerFactory.getRuleHandler(dealOption).relieve(this.commandContext, entry.getValue(),
                            "auto");
                ILocaleString message = this.getRelieveMessage(dealOption, null, entry.getValue());
                if (message != null) {
                    relieveMessages.add(message);
                }
            }
        }

        if (WfUtils.isNotEmptyForMap(this.needRelieveRuleOfSubMap)) {
            for (Map.Entry<Long, List<EvtAbnormalSubEntity>> entry : this.needRelieveRuleOfSubMap.entrySet()) {
                // The rule is read again through the entity manager by id, not taken from
                // ruleEntityMap.
                EvtRuleEntity evtRuleEntity = this.getEvtRuleById(entry.getKey());
                RuleHandlerFactory.getRuleHandler(evtRuleEntity.getDealOption())
                            .relieve(this.commandContext, entry.getValue(), "auto");
                ILocaleString message = this.getRelieveMessage(null, evtRuleEntity, entry.getValue());
                if (message != null) {
                    relieveMessages.add(message);
                }

            }
        }

        if (WfUtils.isNotEmptyForMap(this.needMarkRuleOfSubMap)) {
            for (Map.Entry<Long, List<Long>> entry : this.needMarkRuleOfSubMap.entrySet()) {
                EvtRuleEntity evtRuleEntity = this.getEvtRuleById(entry.getKey());
                // The same rule is fetched a second time for the handle call, so each marked rule
                // costs two lookups.
                RuleHandlerFactory.getRuleHandler(evtRuleEntity.getDealOption()).handle(this.commandContext,
                            entry.getValue(), this.getEvtRuleById(entry.getKey()));
                ILocaleString message = this.getMarkMessage(evtRuleEntity, entry.getValue());
                if (message != null) {
                    markMessages.add(message);
                }
            }
        }

        // Relieve notices go out before mark notices, each under its own title; null messages were
        // already dropped.
        for (ILocaleString relieveMessage : relieveMessages) {
            this.sendMessage(this.getTitle(false), relieveMessage, false);
        }
        for (ILocaleString markMessage : markMessages) {
            this.sendMessage(this.getTitle(true), markMessage, true);
        }
    }

    /**
     * Performs a fresh lookup through the command context's manager on every call.
     */
    private EvtRuleEntity getEvtRuleById(Long ruleId) {
        return this.commandContext.getEvtRuleEntityManager().findById(ruleId);
    }

    /**
     * A subscription is skipped for a rule when someone relieved it by hand on the search date for
     * a rule with the same scene.
     */
    @Override
    public boolean isSkip(Long subscriptionId, EvtRuleEntity ruleEntity) {
        return this.checkIsManualRelieveInToday(ruleEntity, subscriptionId);
    }

    private boolean checkIsManualRelieveInToday(EvtRuleEntity markedRule, Long subscriptionId) {
        List<EvtAbnormalSubEntity> hiSubs = this.recentManualRelieveSubs.get(subscriptionId);
        if (WfUtils.isEmptyForCollection(hiSubs)) {
            return false;
        }
        // A null rule or a rule with an empty scene never leads to a skip; otherwise any one
        // historic record with an equal scene is enough.
        for (EvtAbnormalSubEntity hiSub : hiSubs) {
            if (markedRule != null && WfUtils.isNotEmpty(markedRule.getScene())
                        && markedRule.getScene().equals(hiSub.getScene())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads manual relieves for the given subscriptions within the search day from the current and
     * historic managers and groups them by subscription id.
     */
    private void initRecentManualRelieveSubs(Set<Long> subscriptionIds) {
        EvtAbnormalSubEntityManager manager = this.commandContext.getEvtAbnormalSubEntityManager();
        HistoricEvtAbnormalSubEntityManager hiManager = this.commandContext.getHistoricEvtAbnormalSubEntityManager();
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = sdf.parse(String.format("%s %s", this.searchDate, "000000"));
            endDate = sdf.parse(String.format("%s %s", this.searchDate, "235959"));
        } catch (Exception e) {
            log.error("initRecentManualRelieveSubs is error, errorInfo is :" + WfUtils.getExceptionStacktrace(e));
        }
        List<EvtAbnormalSubEntity> entities = manager.findManualRelieveSubs(subscriptionIds, startDate,
                    endDate);
        // The current list must accept addAll, because historic results are appended to it.
        entities.addAll(hiManager.findManualRelieveSubs(subscriptionIds, startDate, endDate));
        if (WfUtils.isEmptyForCollection(entities)) {
            // An empty map instead of null, so checkIsManualRelieveInToday can call get safely.
            this.recentManualRelieveSubs = new HashMap<>(0);
            return;
        }

        this.recentManualRelieveSubs = new HashMap<>(subscriptionIds.size());
        for (EvtAbnormalSubEntity entity : entities) {
            Long subscriptionId = entity.getSubscriptionId();
            // putIfAbsent followed by get groups records of the same subscription into one list.
            this.recentManualRelieveSubs.putIfAbsent(subscriptionId, new ArrayList<>(10));
            List<EvtAbnormalSubEntity> abnormalSubs = this.recentManualRelieveSubs.get(subscriptionId);
            if (abnormalSubs != null) {
                abnormalSubs.add(entity);
            }
        }
    }

    /**
     * Returns subscription id mapped to its totals, with completedtotal, erroredtotal and an
     * optional overtimeMap. Abnormal subscriptions with no qualifying row map to null.
     */
    private Map<Long, Map<String, Object>> getRecentSubsExecutedResult(String dateString) {
        // 查询超过一定执行次数的subscriptionIds
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // Seeding keeps already-abnormal subscriptions in the result even without executions, so
        // they can still be relieved.
        for (Long subId : matchedAbnormalSubEntitys.keySet()) {
            result.put(subId, null);
        }

        int minBaseCount = this.getMinBaseCount();
        String sql = "SELECT fsubscriptionid subscriptionid,fcompletedtotal completedtotal,"
                    + "ferroredtotal erroredtotal,fovertimeconfig overtimeconfig"
                    + " FROM t_wf_evtinstancecollect WHERE fnumber = ?";
        Object[] params = new Object[] {dateString};
        try (DataSet ds = DB.queryDataSet("evt.getRecentSubsExecutedResult", WfUtils.WFS, sql, params)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                if (row != null) {
                    // Null counts become zero so the threshold sum below never meets null.
                    Integer completedTotal = 0;
                    if (row.get("completedtotal") != null) {
                        completedTotal = row.getInteger("completedtotal");
                    }
                    Integer erroredTotal = 0;
                    if (row.get("erroredtotal") != null) {
                        erroredTotal = row.getInteger("erroredtotal");
                    }
                    // Example: with a lowest base count of 10, completed 6 plus errored 3 gives 9,
                    // so the row is skipped and any seeded null stays.
                    if (completedTotal + erroredTotal < minBaseCount) {
                        continue;
                    }
                    Map<String, Object> subsParams = new HashMap<>(16);
                    // The map is stored before it is filled; a qualifying row replaces a seeded
                    // null for the same subscription.
                    result.put(row.getLong("subscriptionid"), subsParams);
                    subsParams.put("completedtotal", completedTotal);
                    subsParams.put("erroredtotal", erroredTotal);
                    String overtimeConfig = row.getString("overtimeconfig");
                    if (WfUtils.isNotEmpty(overtimeConfig)) {
                        try {
                            // The overtime JSON is kept only when it parses to a non-empty map;
                            // bad JSON is logged and the subscription keeps its counts.
                            Map<String, Integer> overtimeMap = (Map<String, Integer>)SerializationUtils
                                        .fromJsonString(overtimeConfig, Map.class);
                            if (WfUtils.isNotEmptyForMap(overtimeMap)) {
                                subsParams.put("overtimeMap", overtimeMap);
                            }
                        } catch (Exception ex) {
                            log.error(
                                        String.format(
                                                    "AfterIndicatorCalculateRuleCmd.getRecentSubsExecuted---Result"
                                                                +
                                                                "resolve overtimeconfig fail, overtimeconfig"
                                                                + " is not JSONObject. overtimeconfig=%s",
                                                    overtimeConfig));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any query failure is logged and the result built so far, including the seeded
            // entries, is still returned.
            log.error(WfUtils.getExceptionStacktrace(ex));
        }
        return result;
    }

    /**
     * The lowest base count over all rules is used, so a row passes when at least one rule could
     * count it. Rules at 5 and 20 give 5. It reads the first rule, so ruleEntitys must not be
     * empty.
     */
    private int getMinBaseCount() {
        int minBaseCount = ruleEntitys.get(0).getBaseCount();
        for (EvtRuleEntity ruleEntity : ruleEntitys) {
            int baseCount = ruleEntity.getBaseCount();
            if (baseCount < minBaseCount) {
                minBaseCount = baseCount;
            }
        }
        return minBaseCount;
    }

    /**
     * Loads every current abnormal record, not only those for the search date.
     */
    private void initMatchedAbnormalSubEntitys() {
        this.matchedAbnormalSubEntitys = new HashMap<>(16);
        List<EvtAbnormalSubEntity> matchedEntityList = this.commandContext.getEvtAbnormalSubEntityManager()
                    .findAllEvtAbnormalSubEntitys();
        if (WfUtils.isNotEmptyForCollection(matchedEntityList)) {
            for (EvtAbnormalSubEntity entity : matchedEntityList) {
                this.matchedAbnormalSubEntitys.put(entity.getSubscriptionId(), entity);
            }
        }
    }

    /**
     * Groups records by the rule id stored on them, so each old rule is relieved once with all of
     * its subscriptions.
     */
    private void addNeedRelieveRuleOfSubMap(EvtAbnormalSubEntity evtAbnormalSubEntity) {
        this.needRelieveRuleOfSubMap.putIfAbsent(evtAbnormalSubEntity.getRegularId(), new ArrayList<>(10));
        List<EvtAbnormalSubEntity> evtAbnormalSubEntityList = this.needRelieveRuleOfSubMap
                    .get(evtAbnormalSubEntity.getRegularId());
        if (evtAbnormalSubEntityList != null) {
            evtAbnormalSubEntityList.add(evtAbnormalSubEntity);
        }
    }

    /**
     * Groups manual records by their deal option, the key dealSubsByRuleId uses to pick a handler.
     */
    private void addNeedRelieveManualAbnormalSubMap(EvtAbnormalSubEntity evtAbnormalSubEntity) {
        this.needRelieveManualAbnormalSubMap.putIfAbsent(evtAbnormalSubEntity.getDealOption(),
                    new ArrayList<>(10));
        List<EvtAbnormalSubEntity> evtAbnormalSubEntityList = this.needRelieveManualAbnormalSubMap
                    .get(evtAbnormalSubEntity.getDealOption());
        if (evtAbnormalSubEntityList != null) {
            evtAbnormalSubEntityList.add(evtAbnormalSubEntity);
        }
    }

    /**
     * Adds the subscription to the rule's list; nothing stops one id from appearing twice in the
     * same list.
     */
    private void addNeedMarkRuleOfSubMap(Long ruleId, Long subscriptionId) {
        this.needMarkRuleOfSubMap.putIfAbsent(ruleId, new ArrayList<>(10));
        List<Long> needMarkSubList = this.needMarkRuleOfSubMap.get(ruleId);
        if (needMarkSubList != null) {
            needMarkSubList.add(subscriptionId);
        }
    }

    /**
     * Returns null for an empty list. Otherwise %1$s receives the comma-joined subscription
     * numbers and %2$s the rule's explanation.
     */
    private ILocaleString getMarkMessage(EvtRuleEntity evtRuleEntity, List<Long> subscriptionIds) {
        if (WfUtils.isEmptyForCollection(subscriptionIds)) {
            return null;
        } else {
            ILocaleString contentFormat = ResManager.getLocaleString("订阅编码为[%1$s]的订阅，%2$s，请及时处理。",
                    "AfterIndicatorCalculateRuleCmd_1", "bos-wf-engine");
            ILocaleString subsNumber = new LocaleString();
            for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
                // The numbers are the same text in every supported language; only the template and
                // explanation are localized.
                subsNumber.put(lang.name(), this.getEvtSubscriptionsByIds(subscriptionIds));
            }
            return WfMultiLangUtils.replaceILocaleString(contentFormat, subsNumber,
                        RuleUtil.getExplain(evtRuleEntity));
        }
    }

    /**
     * Manual groups pass only a deal option and a null rule, so the explanation comes from the
     * deal option; rule groups pass the rule instead.
     */
    private ILocaleString getRelieveMessage(String dealOption, EvtRuleEntity evtRuleEntity,
                List<EvtAbnormalSubEntity> evtAbnormalSubEntitys) {
        if (WfUtils.isEmptyForCollection(evtAbnormalSubEntitys)) {
            return null;
        } else {
            ILocaleString contentFormat = ResManager.getLocaleString("订阅编码为[%1$s]的订阅已解除如下规则：%2$s。",
                    "AfterIndicatorCalculateRuleCmd_2", "bos-wf-engine");
            ILocaleString subsNumber = new LocaleString();
            for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
                // Numbers come from the abnormal records themselves, so no subscription query is
                // needed here.
                subsNumber.put(lang.name(), this.getEvtSubscriptionsByAbnormalSubs(evtAbnormalSubEntitys));
            }

            ILocaleString content;
            if (evtRuleEntity == null) {
                content = WfMultiLangUtils.replaceILocaleString(contentFormat, subsNumber,
                            RuleUtil.getExplain(dealOption));
            } else {
                content = WfMultiLangUtils.replaceILocaleString(contentFormat, subsNumber,
                            RuleUtil.getExplain(evtRuleEntity));
            }
            return content;
        }
    }

    private void sendMessage(ILocaleString title, ILocaleString content, boolean isMark) {
        // Null or empty content sends nothing.
        if (WfUtils.isEmpty(content)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("appnumber", "bec");
        // The message key joins a mark or relieve prefix with the current time in milliseconds,
        // and both kinds carry appnumber bec.
        if (isMark) {
            // 发送异常标记消息
            WorkflowDevopsService.create().sendAlarmMessage(MESSAGE_SCENE,
                    String.format("evtRule-mark-%s", WfUtils.now().getTime()), title, content, params);
        } else {
            // 发送异常解除消息
            WorkflowDevopsService.create().sendAlarmMessage(MESSAGE_SCENE,
                    String.format("evtRule-relieve-%s", WfUtils.now().getTime()), title, content, params);
        }
    }

    private String getEvtSubscriptionsByAbnormalSubs(
            List<EvtAbnormalSubEntity> evtAbnormalSubEntitys) {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (EvtAbnormalSubEntity evtAbnormalSubEntity : evtAbnormalSubEntitys) {
            stringJoiner.add(evtAbnormalSubEntity.getSubscriptionNumber());
        }
        return stringJoiner.toString();
    }

    private String getEvtSubscriptionsByIds(List<Long> subscriptionIds) {
        // Reads numbers from evt_subscription for the given ids. Returns null when none is found,
        // leaving that language entry null.
        DynamicObjectCollection evtSubscriptions = QueryServiceHelper.query("evt_subscription", "id,number",
                new QFilter[] {new QFilter("id", "in", subscriptionIds)});
        if (WfUtils.isEmptyForCollection(evtSubscriptions)) {
            return null;
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        for (DynamicObject dyn : evtSubscriptions) {
            stringJoiner.add(dyn.getString("number"));
        }
        return stringJoiner.toString();
    }

    /**
     * True gives the execution-abnormal title used for marks; false gives the auto-relieve title.
     */
    private ILocaleString getTitle(boolean isMark) {
        if (isMark) {
            // 事件订阅执行异常通知
            return ResManager.getLocaleString("事件订阅执行异常通知", "AfterIndicatorCalculateRuleCmd_4",
                        "bos-wf-engine");
    } else {
            // 异常订阅自动解除通知
            return ResManager.getLocaleString("异常订阅自动解除通知", "AfterIndicatorCalculateRuleCmd_3",
                        "bos-wf-engine");
        }
    }
}
