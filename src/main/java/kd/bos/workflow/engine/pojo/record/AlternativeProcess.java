/*
 * Describes one candidate process definition considered when a workflow starts: its identity
 * (definition id, key, number, version), model type, org, start condition and evaluated condition,
 * its scheme list, the chosen target scheme and the parent process. Instances are filled from a
 * ProcessDefinitionStartInfo (setBy or build) or from a ProcessDefinitionEntity (build, which
 * marks them as sub-process templates). Evaluation results are then recorded through
 * setParsedCondition and setStartConditionStatus. getProcessName and getProcessNameWithScheme
 * build display labels, and isEmpty compares the instance with the shared EMPTY instance using an
 * equals that covers every field.
 */
package kd.bos.workflow.engine.pojo.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import de.odysseus.el.context.WFElContext;

import java.util.List;
import java.util.Map;

import javax.el.ELContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.FormatParsedConditionUtil;
import kd.bos.workflow.engine.pojo.ParentProcess;
import kd.bos.workflow.engine.pojo.SchemePathItem;

public class AlternativeProcess {

    private Long processDefinitionId;
    private String processKey;
    private String startCondition;
    /**
     * Start condition with variable values filled in, taken from the EL context log by
     * setParsedCondition(BusinessModelVariableScope) or set directly.
     */
    private String parsedCondition;

    /**
     * Display text of the start condition, stored as given by its setter.
     */
    private String conditionShowText;

    /**
     * Whether the start condition matched; stays null until setStartConditionStatus is called.
     */
    private Boolean startConditionStatus;
    //流程模型类型，默认为:AuditFlow(审批流)
    private ModelType processType;
    //是否为子流程模板
    private Boolean subProcessStatus;

    private ParentProcess parentProcess;

    private Long orgId;
    private String orgName;
    private String OrgNumber;
    private String number;
    private String version;
    //第一次进行流程触发时，代表方案；流程实例中代表流程实例方案
    private List<SchemePathItem> schemePathItemList;
    /**
     * Scheme chosen for this process; when it is null or has no name, getProcessNameWithScheme
     * falls back to the default-scheme label.
     */
    private SchemePathItem targetScheme;

    /**
     * isEmpty compares against this instance, whose fields are all null, so an object counts as
     * empty only while every field that equals compares is null.
     */
    public static final AlternativeProcess EMPTY = new AlternativeProcess();


    /**
     * Fills this instance in place and returns it for chaining; info must not be null, and unlike
     * build(info) it does not set processKey. processType starts as AuditFlow and is replaced by
     * the ModelType constant whose name exactly matches info.getProcessType(). A type string that
     * matches no constant, or a null one, keeps AuditFlow.
     */
    public AlternativeProcess setBy(ProcessDefinitionStartInfo info) {
        this.processDefinitionId = info.getId();
        this.processType = ModelType.AuditFlow;
        for (ModelType value : ModelType.values()) {
            if (value.name().equals(info.getProcessType())) {
                this.processType = value;
            }
        }
        this.orgId = info.getOrgId();
        this.startCondition = info.getStartCondition();
        this.number = info.getNumber();
        this.version = info.getVersion();
        return this;
    }

    /**
     * A null info returns a fresh all-null instance, for which isEmpty() is true. info.getNumber()
     * fills both processKey and number. The type is resolved by exact name match with an AuditFlow
     * fallback, as in setBy.
     */
    public static AlternativeProcess build(ProcessDefinitionStartInfo info) {
        AlternativeProcess result = new AlternativeProcess();
        if (info == null) {
            return result;
        }
        result.setProcessKey(info.getNumber());
        result.setProcessDefinitionId(info.getId());
        result.setProcessType(ModelType.AuditFlow);
        for (ModelType value : ModelType.values()) {
            if (value.name().equals(info.getProcessType())) {
                result.setProcessType(value);
            }
        }
        result.setOrgId(info.getOrgId());
        result.setStartCondition(info.getStartCondition());
        result.setNumber(info.getNumber());
        result.setVersion(info.getVersion());

        return result;
    }

    /**
     * Same null handling and type resolution as the other build. The entity key fills both
     * processKey and number, subProcessStatus is set to true, and the start condition is left
     * null.
     */
    public static AlternativeProcess build(ProcessDefinitionEntity entity) {
        AlternativeProcess result = new AlternativeProcess();
        if (entity == null) {
            return result;
        }
        result.setProcessKey(entity.getKey());
        result.setProcessType(ModelType.AuditFlow);
        for (ModelType value : ModelType.values()) {
            if (value.name().equals(entity.getType())) {
                result.setProcessType(value);
            }
        }
        result.setOrgId(entity.getOrgUnitId());
        result.setSubProcessStatus(true);
        result.setNumber(entity.getKey());
        result.setVersion(entity.getVersion());
        result.setProcessDefinitionId(entity.getId());
        return result;
    }

    public ParentProcess getParentProcess() {
        return parentProcess;
    }

    public void setParentProcess(Map<String,Object> variables) {
        this.parentProcess = ParentProcess.build(variables);
    }

    @JsonIgnore
    public String getFormatParsedCondition() {
        List<String> strings = FormatParsedConditionUtil.format(this.parsedCondition);
        if(strings.isEmpty()) {
            return getParsedCondition();
        }
        return Joiner.on("\n").join(strings);
    }

    public List<SchemePathItem> getSchemePathItemList() {
        return schemePathItemList;
    }

    public AlternativeProcess setSchemePathItemList(List<SchemePathItem> schemePathItemList) {
        this.schemePathItemList = schemePathItemList;
        return this;
    }

    public SchemePathItem getTargetScheme() {
        return targetScheme;
    }

    public AlternativeProcess setTargetScheme(SchemePathItem targetScheme) {
        this.targetScheme = targetScheme;
        return this;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Joins number and version with a slash, so number "P01" and version "3" give "P01/3". A null
     * field prints as "null".
     */
    @JsonIgnore
    public String getProcessName() {
        return number + "/" + version;
    }

    /**
     * With a named target scheme the result is "P01/3/" plus the scheme name. Otherwise the
     * localized default-scheme template is loaded, and the prefix "P01/3/" is put in place of its
     * %s.
     */
    @JsonIgnore
    public String getProcessNameWithScheme() {
        String processName = this.number + "/" + version + "/";
        if(targetScheme!=null && targetScheme.getName() !=null) {
            processName = processName + targetScheme.getName().toString();
        }else{
            // %s默认方案
            String tips = ResManager.loadKDString("%s默认方案", "CreateDynamicConfigSchemeCmd_5",
                    "bos-wf-engine", new Object[0]);
            processName = String.format(tips,processName);
        }
        return processName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(String startCondition) {
        this.startCondition = startCondition;
    }

    public String getParsedCondition() {
        return parsedCondition;
    }

    public void setParsedCondition(String parsedCondition) {
        this.parsedCondition = parsedCondition;
    }

    /**
     * Keeps only the first log message, unlike SchemePathItem, which joins all of them.
     * parsedCondition is left unchanged when the scope, its cached context or the messages are
     * missing, or when the context is not a WFElContext.
     */
    public void setParsedCondition(BusinessModelVariableScope bizScope) {
        if (bizScope == null) {
            return;
        }
        ELContext cachedElContext = bizScope.getCachedElContext();
        if (cachedElContext == null) {
            return;
        }
        if (!(cachedElContext instanceof de.odysseus.el.context.WFElContext)) {
            return;
        }
        WFElContext wfElContext = (WFElContext) cachedElContext;
        List<String> logMsg = wfElContext.getLogMsg();
        if(logMsg == null || logMsg.isEmpty()) {
            return ;
        }
        this.parsedCondition = logMsg.get(0);
    }

    public Boolean getStartConditionStatus() {
        return startConditionStatus;
    }

    public void setStartConditionStatus(Boolean startConditionStatus) {
        this.startConditionStatus = startConditionStatus;
    }

    public ModelType getProcessType() {
        return processType;
    }

    public void setProcessType(ModelType processType) {
        this.processType = processType;
    }

    public String getConditionShowText() {
        return conditionShowText;
    }

    public AlternativeProcess setConditionShowText(String conditionShowText) {
        this.conditionShowText = conditionShowText;
        return this;
    }

    @JsonSetter
    public AlternativeProcess setParentProcess(ParentProcess parentProcess) {
        this.parentProcess = parentProcess;
        return this;
    }

    public Boolean getSubProcessStatus() {
        return subProcessStatus;
    }

    public void setSubProcessStatus(Boolean subProcessStatus) {
        this.subProcessStatus = subProcessStatus;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgNumber() {
        return OrgNumber;
    }

    public AlternativeProcess setOrgNumber(String orgNumber) {
        OrgNumber = orgNumber;
        return this;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getProcessKey() {
        return processKey;
    }

    public void setProcessKey(String processKey) {
        this.processKey = processKey;
    }

    /**
     * Also true for a plain new AlternativeProcess() or for build(null), since equals compares
     * every field with EMPTY's nulls.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return EMPTY.equals(this);
    }

    @Override
    public String toString() {
        return "AlternativeProcess{" +
                "processDefinitionId=" + processDefinitionId +
                ", processKey='" + processKey + '\'' +
                ", startCondition='" + startCondition + '\'' +
                ", parsedCondition='" + parsedCondition + '\'' +
                ", conditionShowText='" + conditionShowText + '\'' +
                ", startConditionStatus=" + startConditionStatus +
                ", processType=" + processType +
                ", subProcessStatus=" + subProcessStatus +
                ", parentProcess=" + parentProcess +
                ", orgId=" + orgId +
                ", orgName='" + orgName + '\'' +
                ", OrgNumber='" + OrgNumber + '\'' +
                ", number='" + number + '\'' +
                ", version='" + version + '\'' +
                ", schemePathItemList=" + schemePathItemList +
                ", targetScheme=" + targetScheme +
                '}';
    }

    /**
     * Compares all sixteen fields, including the scheme list and the target scheme. SchemePathItem
     * defines no equals of its own, so two distinct items with the same values are not equal here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlternativeProcess)) {
            return false;
        }
        AlternativeProcess that = (AlternativeProcess) o;
        return Objects.equal(getProcessDefinitionId(), that.getProcessDefinitionId()) && Objects.equal(getProcessKey(), that.getProcessKey()) && Objects.equal(getStartCondition(), that.getStartCondition()) && Objects.equal(getParsedCondition(), that.getParsedCondition()) && Objects.equal(getConditionShowText(), that.getConditionShowText()) && Objects.equal(getStartConditionStatus(), that.getStartConditionStatus()) && getProcessType() == that.getProcessType() && Objects.equal(getSubProcessStatus(), that.getSubProcessStatus()) && Objects.equal(getParentProcess(), that.getParentProcess()) && Objects.equal(getOrgId(), that.getOrgId()) && Objects.equal(getOrgName(), that.getOrgName()) && Objects.equal(getOrgNumber(), that.getOrgNumber()) && Objects.equal(getNumber(), that.getNumber()) && Objects.equal(getVersion(), that.getVersion()) && Objects.equal(getSchemePathItemList(), that.getSchemePathItemList()) && Objects.equal(getTargetScheme(), that.getTargetScheme());
    }

    /**
     * Hashes the same fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getProcessDefinitionId(), getProcessKey(), getStartCondition(), getParsedCondition(), getConditionShowText(), getStartConditionStatus(), getProcessType(), getSubProcessStatus(), getParentProcess(), getOrgId(), getOrgName(), getOrgNumber(), getNumber(), getVersion(), getSchemePathItemList(), getTargetScheme());
    }
}
