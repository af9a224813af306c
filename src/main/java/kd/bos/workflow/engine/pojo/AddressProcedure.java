/*
 * Records one addressing run for a bill: when it ran, the entity, business key, bill number,
 * operation and organisation context, plus the candidate processes and the process entered. The
 * constructor stamps the current time and takes the bill number from the bill object.
 * setItemsOrgName later fills each candidate's organisation name and number from a list of
 * organisations. emptyData reports whether a run produced neither a candidate nor an entered
 * process.
 */
package kd.bos.workflow.engine.pojo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

public class AddressProcedure {

    /**
     * Jackson writes this date as text in the form yyyy-MM-dd HH:mm:ss rather than as a numeric
     * timestamp.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date time;

    private String entityNumber;

    private String businessKey;

    private String billNo;

    private List<AlternativeProcess> alternativeProcesses;

    private AlternativeProcess enteredProcess;

    private String operate;

    private Boolean addressByOrgStatus;

    private Boolean findTheOnlyProcessStatus;

    private Long orgId;

    private List<Long> parentOrgIds;

    /**
     * Defaults to FALSE, like unwanted, while addressByOrgStatus and findTheOnlyProcessStatus stay
     * null until set.
     */
    private Boolean allowNextParticipant = Boolean.FALSE;

    private Boolean unwanted = Boolean.FALSE;

    /**
     * 自动寻址结果过程数据中的组织与跟组织树信息中的组织名称和组织编码匹配
     *
     * @param infoEntry 根组织树信息
     */
    public void setItemsOrgName(List<OrgInfo> infoEntry) {
        // Nothing happens when either list is null or empty, so the candidates keep whatever names
        // they already had.
        if (alternativeProcesses == null
                || alternativeProcesses.isEmpty()
                || infoEntry == null
                || infoEntry.isEmpty()) {
            return;
        }
        // Keys the organisations by id; two entries with the same id make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, OrgInfo> orgInfoMap = infoEntry.stream().collect(Collectors.toMap(OrgInfo::getId, item -> item));
        for (AlternativeProcess item : alternativeProcesses) {
            // A candidate whose org id is not in the list gets a blank OrgInfo, so its number and
            // name are overwritten with null. For example, candidates with org ids 1 and 9 checked
            // against a list holding only id 1 leave the second candidate with a null name and
            // number.
            OrgInfo orgInfo = orgInfoMap.getOrDefault(item.getOrgId(), new OrgInfo());
            item.setOrgNumber(orgInfo.getNumber());
            item.setOrgName(orgInfo.getName());
        }
    }

    /**
     * The bill must be non-null. billNo stays null when the bill has no billno property.
     */
    public AddressProcedure(String businessKey, String operate, DynamicObject bill, String entityNumber) {
        this.time = new Date(System.currentTimeMillis());
        this.businessKey = businessKey;
        this.operate = operate;
        this.entityNumber = entityNumber;
        if (bill.containsProperty("billno")) {
            this.billNo = bill.getString("billno");
        }
    }

    /**
     * Returns true for null, or when the entered process is null or reports empty and the
     * candidate list is null or empty. For example, no entered process but one candidate gives
     * false.
     */
    public static boolean emptyData(AddressProcedure addressProcedure) {
        if (addressProcedure == null) {
            return true;
        }
        AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();
        List<AlternativeProcess> alternativeProcesses = addressProcedure.getAlternativeProcesses();
        boolean notEntered = enteredProcess == null || enteredProcess.isEmpty();
        boolean notAddressed = alternativeProcesses == null || alternativeProcesses.isEmpty();

        return notEntered && notAddressed;
    }

    /**
     * Leaves time and the other fields unset, apart from the two fields that default to FALSE.
     */
    public AddressProcedure() {
    }

    public List<Long> getParentOrgIds() {
        return parentOrgIds;
    }

    public void setParentOrgIds(List<Long> parentOrgIds) {
        this.parentOrgIds = parentOrgIds;
    }

    public Boolean getAllowNextParticipant() {
        return allowNextParticipant;
    }

    public void setAllowNextParticipant(Boolean allowNextParticipant) {
        this.allowNextParticipant = allowNextParticipant;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Boolean getUnwanted() {
        return unwanted;
    }

    /**
     * Unlike the other setters here, returns this so calls can be chained.
     */
    public AddressProcedure setUnwanted(Boolean unwanted) {
        this.unwanted = unwanted;
        return this;
    }

    public List<AlternativeProcess> getAlternativeProcesses() {
        return alternativeProcesses;
    }

    public void setAlternativeProcesses(List<AlternativeProcess> alternativeProcesses) {
        this.alternativeProcesses = alternativeProcesses;
    }

    public AlternativeProcess getEnteredProcess() {
        return enteredProcess;
    }

    public void setEnteredProcess(AlternativeProcess enteredProcess) {
        this.enteredProcess = enteredProcess;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Boolean getAddressByOrgStatus() {
        return addressByOrgStatus;
    }

    public void setAddressByOrgStatus(Boolean addressByOrgStatus) {
        this.addressByOrgStatus = addressByOrgStatus;
    }

    public Boolean getFindTheOnlyProcessStatus() {
        return findTheOnlyProcessStatus;
    }

    public void setFindTheOnlyProcessStatus(Boolean findTheOnlyProcessStatus) {
        this.findTheOnlyProcessStatus = findTheOnlyProcessStatus;
    }

    @Override
    public String toString() {
        return "AddressProcedure{" +
                "time=" + time +
                ", entityNumber='" + entityNumber + '\'' +
                ", businessKey='" + businessKey + '\'' +
                ", billNo='" + billNo + '\'' +
                ", alternativeProcesses=" + alternativeProcesses +
                ", enteredProcess=" + enteredProcess +
                ", operate='" + operate + '\'' +
                ", addressByOrgStatus=" + addressByOrgStatus +
                ", findTheOnlyProcessStatus=" + findTheOnlyProcessStatus +
                ", orgId=" + orgId +
                ", parentOrgIds=" + parentOrgIds +
                ", allowNextParticipant=" + allowNextParticipant +
                ", unwanted=" + unwanted +
                '}';
    }
}
