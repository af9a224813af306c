/*
 * Holds the settings for one paged clean task: the main entity and table it targets, the filter
 * that selects rows, how matched rows are disposed of, the related tables cleaned with it, and the
 * batch limits. It is a plain holder with no logic. Setters store values exactly as given and
 * check nothing, so int fields stay 0, booleans false and references null until something sets
 * them.
 */
package kd.bos.workflow.engine.impl.clean.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 分页清理任务配置实体
 */
public class CleanTaskConfigParam {

    private String appName;
    private String cleanMode;
    private String mainEntityNumber;
    /**
     * A plain int that defaults to 0. Nothing in this class orders or compares tasks by it.
     */
    private int order;
    /**
     * Exposed as isLogForm()/setLogForm(), so bean-style tools see it as a "logForm" property.
     */
    private boolean isLogForm;

    private String tableName;
    /**
     * Read through hasMultiLang() rather than an is/get getter. JavaBeans introspection therefore
     * does not report it as a readable property, even though setMultiLang() exists.
     */
    private boolean hasMultiLang;

    /**
     * A single QFilter, held by reference and null until set. Callers get back the same object
     * they stored.
     */
    private QFilter conditionFilters;

    // 清理的处理方式
    private String disposalType;

    private String transferEntity;

    private String executePlugin;

    /**
     * Exposed as getParams()/setParams() rather than under a paramMap name. Code that maps fields
     * by accessor name must use "params".
     */
    private Map<String, Object> paramMap;

    /**
     * Each entry describes one related table with its own table name, multi-language flag and
     * log-form flag. The list is held by reference and never copied.
     */
    private List<RelaCleanConfigParam> relaCleanConfigParams;

    private String cleanMoment;

    private String cleanIndex;

    /**
     * Defaults to 0 when never set. No range is enforced here.
     */
    private int retentionTime;

    // 字段名称
    private String seekFieldName;

    // 清理限制数量
    private int limitQuantity;
    // 单次清理限制数量
    private int stepLimitQuantity;
    // 单次间隔时长
    private int stepLength;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCleanMode() {
        return cleanMode;
    }

    public void setCleanMode(String cleanMode) {
        this.cleanMode = cleanMode;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isLogForm() {
        return isLogForm;
    }

    public void setLogForm(boolean isLogForm) {
        this.isLogForm = isLogForm;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean hasMultiLang() {
        return hasMultiLang;
    }

    public void setMultiLang(boolean hasMultiLang) {
        this.hasMultiLang = hasMultiLang;
    }

    public QFilter getConditionFilters() {
        return conditionFilters;
    }

    public void setConditionFilters(QFilter conditionFilters) {
        this.conditionFilters = conditionFilters;
    }

    public String getDisposalType() {
        return disposalType;
    }

    public void setDisposalType(String disposalType) {
        this.disposalType = disposalType;
    }

    public String getTransferEntity() {
        return transferEntity;
    }

    public void setTransferEntity(String transferEntity) {
        this.transferEntity = transferEntity;
    }

    public String getExecutePlugin() {
        return executePlugin;
    }

    public void setExecutePlugin(String executePlugin) {
        this.executePlugin = executePlugin;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's puts or removes change this
     * configuration.
     */
    public Map<String, Object> getParams() {
        return paramMap;
    }

    /**
     * Keeps the caller's map reference. Later changes the caller makes to that map show through
     * getParams().
     */
    public void setParams(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public List<RelaCleanConfigParam> getRelaCleanConfigParams() {
        return relaCleanConfigParams;
    }

    public void setRelaCleanConfigParams(List<RelaCleanConfigParam> relaCleanConfigParams) {
        this.relaCleanConfigParams = relaCleanConfigParams;
    }

    public String getCleanMoment() {
        return cleanMoment;
    }

    public void setCleanMoment(String cleanMoment) {
        this.cleanMoment = cleanMoment;
    }

    public String getCleanIndex() {
        return cleanIndex;
    }

    public void setCleanIndex(String cleanIndex) {
        this.cleanIndex = cleanIndex;
    }

    public int getRetentionTime() {
        return retentionTime;
    }

    public void setRetentionTime(int retentionTime) {
        this.retentionTime = retentionTime;
    }

    public String getSeekFieldName() {
        return seekFieldName;
    }

    public void setSeekFieldName(String seekFieldName) {
        this.seekFieldName = seekFieldName;
    }

    public int getLimitQuantity() {
        return limitQuantity;
    }

    public void setLimitQuantity(int limitQuantity) {
        this.limitQuantity = limitQuantity;
    }

    public int getStepLimitQuantity() {
        return stepLimitQuantity;
    }

    public void setStepLimitQuantity(int stepLimitQuantity) {
        this.stepLimitQuantity = stepLimitQuantity;
    }

    public int getStepLength() {
        return stepLength;
    }

    public void setStepLength(int stepLength) {
        this.stepLength = stepLength;
    }

}
