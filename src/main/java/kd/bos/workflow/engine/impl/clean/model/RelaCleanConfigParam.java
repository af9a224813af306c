/*
 * Describes one related entity that is cleaned together with a main clean task. It records the
 * related entity number, the field that links it, the entity its rows are transferred to, and its
 * own table name plus multi-language and log-form flags. It is a plain holder with no logic or
 * validation, so strings stay null and flags false until set.
 */
package kd.bos.workflow.engine.impl.clean.model;

/**
 * 关联表清理配置实体
 */
public class RelaCleanConfigParam {

    private String relaEntityNumber;
    private String relaField;
    private String relaTransferEntity;

    private String tableName;
    /**
     * Accessors follow the same naming as CleanTaskConfigParam: hasMultiLang()/setMultiLang() and
     * isLogForm()/setLogForm().
     */
    private boolean hasMultiLang;
    private boolean isLogForm;

    public String getRelaEntityNumber() {
        return relaEntityNumber;
    }

    public void setRelaEntityNumber(String relaEntityNumber) {
        this.relaEntityNumber = relaEntityNumber;
    }

    public String getRelaField() {
        return relaField;
    }

    public void setRelaField(String relaField) {
        this.relaField = relaField;
    }

    public String getRelaTransferEntity() {
        return relaTransferEntity;
    }

    public void setRelaTransferEntity(String relaTransferEntity) {
        this.relaTransferEntity = relaTransferEntity;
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

    public boolean isLogForm() {
        return isLogForm;
    }

    public void setLogForm(boolean isLogForm) {
        this.isLogForm = isLogForm;
    }

}
