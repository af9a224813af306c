/*
 * Serializable holder for the settings of one process scheme import or export: name, number and
 * file name, the import mode, the scheme content, an optional node diff result, a validation
 * switch, a resource-language bill id, a flag for covering summary settings, and a process
 * definition id. Each field is a plain get/set pair with no checks, so a field holds whatever the
 * caller last set. Only validate has a non-null default.
 */
package kd.bos.workflow.engine.impl.scheme.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

/**
 * 导入导出参数
 */
public class ImportSchemeParameter implements Serializable {

    private static final long serialVersionUID = -4318082715920336704L;
    
    private String name;
    private String number;
    private String filename;
    /**
     * Starts as null, not DONOTHING, until setImportType is called; ImportType.getImportType is
     * the way to turn a string into a non-null mode.
     */
    private ImportType importType;// DONOTHING, CREATE, COVER
    private String schemeContent;
    private ProcessDiffResult diffResult;
    /**
     * Defaults to true, so validation stays on unless a caller turns it off.
     */
    private boolean validate = true;
    private String syncResWordsId;//绑定资源语言所在单据id
    /**
     * A Boolean wrapper, so three states are possible: true, false, and null when never set.
     */
    private Boolean isCoverSummaryCfg;//是否覆盖导入单据显示设置
    private Long processDefinitionId;

    public String getSchemeContent() {
        return schemeContent;
    }

    public void setSchemeContent(String schemeContent) {
        this.schemeContent = schemeContent;
    }

    public ProcessDiffResult getDiffResult() {
        return diffResult;
    }

    public void setDiffResult(ProcessDiffResult diffResult) {
        this.diffResult = diffResult;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
    
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getSyncResWordsId() {
        return syncResWordsId;
    }

    public void setSyncResWordsId(String syncResWordsId) {
        this.syncResWordsId = syncResWordsId;
    }

	/**
	 * Returns a Boolean that can be null; assigning it to a boolean unboxes it and throws
	 * NullPointerException on null, so callers that do so must check for null first.
	 */
	public Boolean isCoverSummaryCfg() {
		return isCoverSummaryCfg;
	}

	public void setCoverSummaryCfg(Boolean isCoverSummaryCfg) {
		this.isCoverSummaryCfg = isCoverSummaryCfg;
	}

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }
    
    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }
}
