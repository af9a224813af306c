/*
 * Manages conditional rules so that saving, changing or deleting a rule also keeps the use counts
 * of the roles and expressions its entries reference in step. Each of insert, update and delete
 * walks the rule's entries first. Role ids come from the JSON value of entries whose parameter
 * mentions mc_wfRole. Expression numbers starting with mc_ come from the parameter text. Only
 * after those counts are written does the rule row itself change, and a historic copy of the rule
 * is inserted, invalidated or removed last. saveOrUpdate picks insert or update from whether the
 * rule has an id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class CommonCondRuleEntityManagerImpl
        extends ConditionalRuleEntityManagerImpl {
    /**
     * Format for the debug line written when a referenced role id has no role record; that role is
     * skipped and the others are still counted.
     */
    private static final String LONGINFO = "role: %s not exists!";

    public CommonCondRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    protected void mapToEntityMgr() {

    }

    @Override
    public void insert(ConditionalRuleEntity entity, boolean fireCreateEvent) {
        logger.debug("--：begin insert ConditionalRuleEntity!");
        // Each insert gets the version after the incoming one and a valid time taken from the
        // engine clock, and the historic copy inserted at the end records both.
        entity.setVersion(VersionUtils.getNextVersion(entity.getVersion()));
        logger.debug("--：set ConditionalRuleEntity's version! " + entity.getVersion());
        entity.setValidtime(getClock().getCurrentTime());
        logger.debug("--：invoke super.pureInsert()!");
        List<ConditionalEntity> details = entity.getEntryentity();
        for (ConditionalEntity i : details) {
            // Entry ids are cleared so the inserted rows do not carry ids from the submitted
            // entries.
            i.setId(null);
            // Only role parameters with a non-empty value count, and a value of type fieldVal is
            // skipped, so the value is read as a JSON list of maps, each holding a role id under
            // "value".
            if (i.getParamnumber().contains("mc_wfRole") && WfUtils.isNotEmpty(i.getValue())
                    && !"fieldVal".equals(i.getValuetype())) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> roles = SerializationUtils.fromJsonStringToList(i.getValue(), Map.class);
                RoleEntityManager roleManager = getCommandContext().getRoleEntityManager();
                for (Map<String, Object> m : roles) {
                    if (WfUtils.isNotEmptyString(m.get("value"))) {
                        // A role id that is not numeric makes parseLong throw, and the insert
                        // stops before anything is stored.
                        Long roleId = Long.parseLong(m.get("value").toString());
                        RoleEntity re = roleManager.findById(roleId);
                        if (re == null) {
                            logger.debug(String.format(LONGINFO, roleId));
                            continue;
                        }
                        int useCount = re.getUseCount();
                        useCount++;
                        re.setUseCount(useCount);
                        roleManager.update(re);
                    }
                }
            }
            // Runs for every entry, role or not, since expression references are found from the
            // parameter text alone.
            updateExpCountForCondition(i, "add");
        }
        entity.setEntryentity(details);
        // pureInsert writes the rule without repeating this bookkeeping; the historic copy is
        // built from the entity after the version and valid time were set.
        super.pureInsert(entity, fireCreateEvent);
        logger.debug("--：begin insert HistoricConditionalRuleEntityManager!");
        getHistoricConditionalRuleEntityManager().insert(getHistoricCondRule(entity));
        logger.debug("--：after insert HistoricConditionalRuleEntityManager!");
    }

    /**
     * Finds the text after "value=" in an mc_ parameter, made of word characters and dots, and
     * adds or subtracts one use for each dot-separated part that starts with mc_. For
     * "value=bill.mc_amount" only mc_amount changes. Any addOrDelete other than "add" subtracts.
     */
    private void updateExpCountForCondition(ConditionalEntity i, String addOrDelete) {
        if (i.getParamnumber().contains("mc_")) {
            String paramNumber = i.getParamnumber();
            if (paramNumber.contains("value=") || paramNumber.contains("value =")) {
                Pattern pattern = Pattern.compile("value=([\\w\\.]+)");
                Matcher matcher = pattern.matcher(paramNumber);
                if (matcher.find()) {
                    String expression = matcher.group(1).trim();
                    if (expression.contains(".")) {
                        List<String> props = Arrays.asList(expression.split("\\."));
                        for (String p : props) {
                            if (p.startsWith("mc_")) {
                                if ("add".equals(addOrDelete)) {
                                    addExpUseCount(p);
                                } else {
                                    deleteExpUseCount(p);
                                }
                            }
                        }
                    } else {
                        if (expression.startsWith("mc_")) {
                            if ("add".equals(addOrDelete)) {
                                addExpUseCount(expression);
                            } else {
                                deleteExpUseCount(expression);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing expression is ignored; a null or zero count becomes 1, and any other count goes up
     * by one before the record is saved.
     */
    private void addExpUseCount(String expression) {
        ExpressionExtEntity expressionExtEntity = getCommandContext().getExpressionExtEntityManager().findByNumber(expression);
        if (expressionExtEntity != null) {
            Integer useCount = expressionExtEntity.getUsecount();
            if (useCount == null || useCount == 0) {
                expressionExtEntity.setUsecount(1);
            } else {
                expressionExtEntity.setUsecount(++useCount);
            }
            getCommandContext().getExpressionExtEntityManager().update(expressionExtEntity);
        }
    }

    /**
     * A count that is null or zero cannot go lower, so this throws conditionSaveError with a
     * localized message naming the expression instead of saving a negative count.
     */
    private void deleteExpUseCount(String expression) {
        ExpressionExtEntity expressionExtEntity = getCommandContext().getExpressionExtEntityManager().findByNumber(expression);
        if (expressionExtEntity != null) {
            Integer useCount = expressionExtEntity.getUsecount();
            if (useCount != null && useCount > 0) {
                expressionExtEntity.setUsecount(--useCount);
            } else {
                throw new KDException(WFErrorCode.conditionSaveError(), String.format(ResManager
                        .loadKDString("删除条件表达式“%s”，该表达式未被引用。",
                                "CommonCondRuleEntityManagerImpl_1", "bos-wf-engine", new Object[0]), expression));
            }
            getCommandContext().getExpressionExtEntityManager().update(expressionExtEntity);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConditionalRuleEntity update(final ConditionalRuleEntity entity, boolean fireUpdateEvent) {
        // 将原版本置为失效
        String version = entity.getVersion();
        // The same instant closes the old historic version and opens the new one, so the two
        // validity ranges meet without a gap.
        Date time = processEngineConfiguration.getProcessEngineConfiguration().getClock().getCurrentTime();
        getHistoricConditionalRuleEntityManager().setInvalidTime(entity.getId(), version, time);
        entity.setVersion(VersionUtils.getNextVersion(entity.getVersion()));
        entity.setValidtime(time);
        // 更新角色引用次数统计
        Map<String, Integer> roleIdMapCount = new HashMap<>();
        for (ConditionalEntity i : entity.getEntryentity()) {
            if (i.getParamnumber().contains("mc_wfRole") && WfUtils.isNotEmpty(i.getValue())
                    && !"fieldVal".equals(i.getValuetype())) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> roles = SerializationUtils.fromJsonStringToList(i.getValue(), Map.class);

                for (Map<String, Object> m : roles) {
                    if (WfUtils.isNotEmptyString(m.get("value"))) {
                        String roleIdStr = m.get("value").toString();
                        if (roleIdMapCount.get(roleIdStr) != null) {
                            int count = roleIdMapCount.get(roleIdStr) + 1;
                            roleIdMapCount.put(roleIdStr, count);
                        } else {
                            roleIdMapCount.put(roleIdStr, 1);
                        }
                    }
                }
            }
            // New entries are counted before stored ones are subtracted, so an expression used in
            // both never drops to zero in between and set off the exception in deleteExpUseCount.
            updateExpCountForCondition(i, "add");
        }

        // The stored entries have to be read before pureUpdate, because after it they would
        // already be the new ones.
        List<ConditionalEntity> details = findById(entity.getId()).getEntryentity();
        for (ConditionalEntity i : details) {
            if (i.getParamnumber().contains("mc_wfRole") && WfUtils.isNotEmpty(i.getValue())
                    && !"fieldVal".equals(i.getValuetype())) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> roles = SerializationUtils.fromJsonStringToList(i.getValue(), Map.class);
                for (Map<String, Object> m : roles) {
                    if (WfUtils.isNotEmptyString(m.get("value"))) {
                        String roleIdStr = m.get("value").toString();
                        if (roleIdMapCount.get(roleIdStr) != null) {
                            int count = roleIdMapCount.get(roleIdStr) - 1;
                            roleIdMapCount.put(roleIdStr, count);
                        } else {
                            roleIdMapCount.put(roleIdStr, -1);
                        }
                    }
                }
            }
            updateExpCountForCondition(i, "delete");
        }
        // 保存引用次数
        if (!roleIdMapCount.isEmpty()) {
            RoleEntityManager roleManager = getCommandContext().getRoleEntityManager();
            for (Map.Entry<String, Integer> roleIdMap : roleIdMapCount.entrySet()) {
                String sroleId = roleIdMap.getKey();
                RoleEntity re = roleManager.findById(Long.parseLong(sroleId));
                if (re == null) {
                    logger.debug(String.format(LONGINFO, sroleId));
                    continue;
                }
                int countInMap = roleIdMap.getValue();
                int useCount = re.getUseCount() + countInMap;
                // The net change is added to the stored count and floored at zero, so a role's
                // count is never written as negative.
                re.setUseCount(useCount < 0 ? 0 : useCount);
                roleManager.update(re);
            }
        }

        // The historic copy inserted after this carries the version and valid time set above.
        super.pureUpdate(entity, fireUpdateEvent);
        // 插入新版本
        getHistoricConditionalRuleEntityManager().insert(getHistoricCondRule(entity));
        return entity;
    }

    @Override
    public void delete(ConditionalRuleEntity entity, boolean fireDeleteEvent) {
        List<ConditionalEntity> details = entity.getEntryentity();
        logger.debug("begin count wfRole...");
        // Each role use takes one off that role's count, floored at zero, and missing roles are
        // only logged.
        for (ConditionalEntity i : details) {
            if (i.getParamnumber().contains("mc_wfRole") && WfUtils.isNotEmpty(i.getValue())
                    && !"fieldVal".equals(i.getValuetype())) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> roles = SerializationUtils.fromJsonStringToList(i.getValue(), Map.class);
                RoleEntityManager roleManager = getCommandContext().getRoleEntityManager();
                for (Map<String, Object> m : roles) {
                    if (WfUtils.isNotEmptyString(m.get("value"))) {
                        RoleEntity re = roleManager.findById(Long.parseLong(m.get("value").toString()));
                        if (re == null) {
                            logger.debug(String.format(LONGINFO, m.get("value")));
                            continue;
                        }
                        int useCount = re.getUseCount();
                        re.setUseCount(--useCount < 0 ? 0 : useCount);
                        roleManager.update(re);
                    }
                }
            }
            // A referenced expression whose count is already null or zero throws here, before the
            // rule or its history is deleted.
            updateExpCountForCondition(i, "delete");
        }
        logger.debug("after count wfRole, begin delete conditionalrule...");
        // History rows are removed by rule id after the rule itself, so every historic version of
        // the rule goes, not just the current one.
        super.pureDelete(entity, fireDeleteEvent);
        logger.debug("begin delete historic conditionalrule...");
        getHistoricConditionalRuleEntityManager().deleteHistoricCondRulesByCondRuleId(entity.getId());
    }

    /**
     * When there is no id, the rule is inserted. Otherwise the stored rule is loaded, and only its
     * show text, expression, plugin, description and entries are replaced before update, so fields
     * such as type or element id keep their stored values. Neither path fires an event.
     */
    public void saveOrUpdate(ConditionalRuleEntity entity) {
        // 如果没有id，则插入

        if (WfUtils.isEmpty(entity.getId())) {
            this.insert(entity, false);
        } else {
            ConditionalRuleEntity condition = findById(entity.getId());
            condition.setShowtext(entity.getShowtext());
            condition.setExpression(entity.getExpression());
            condition.setPlugin(entity.getPlugin());
            condition.setDescription(entity.getDescription());
            condition.setEntryentity(entity.getEntryentity());
            this.update(condition, false);
        }
    }

}
