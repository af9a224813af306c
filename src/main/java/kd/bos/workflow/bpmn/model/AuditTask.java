/*
 * Holds the settings of an approval user task: approval flags, the repeat-approval mode, custom
 * and agreement messages, and several nested models such as buttons, audit points, comments, batch
 * approve and reject, participant strategy and signature. clone builds an empty instance and fills
 * it through setValues. setValues deep-clones each nested model that is present and shares strings
 * and the add-sign map by reference. copy(DuplicateModel) rewrites model-key references inside the
 * audit points, passes the batch models the same DuplicateModel, and then hands over to the
 * inherited copy. The dynamic-reject flag is not a field; it lives in the element's attributes as
 * a string.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;

public class AuditTask extends UserTask {

    private static final long serialVersionUID = 8884180630528488502L;
    /** 跳过 */
    public static final String REPEATERMODEL_SKIP = "skip";
    /** 自动审批 */
    public static final String REPEATERMODEL_AUTO = "auto";
    /** 手动审批 */
    public static final String REPEATERMODEL_MANUAL = "manual";

    // 是否需要联签
    protected boolean countersigned;
    protected boolean jump;
    // 是否允许撤销
    protected boolean recall;
	// 允许上传
    protected boolean allowUploadProcAttach;
	// 是否允许打回
    protected boolean allowRejectAndGoBack;
    // 重复审批模式
    protected String repeaterModel;
    protected boolean repeaterbtn;
    protected boolean adjacentnodeonly;
    // 自定义提示信息
    protected String customAuditMsg;
    // 同意语
    protected String useSameAuditMsg;
    // 按钮模型
    protected BtnModel btnModel;
    // 审批重点模型
    protected AuditPointModel auditPointModel;
    // 评语模型
    protected AuditCommentModel auditCommentModel;

    protected boolean finalAudit;

    /**
     * setValues hands this map over by reference, so a clone and its source share one map
     * instance, and a put on either is seen by both.
     */
    private Map<String, String> addSignMsg;

    private AdvAppSchemeModel advAppSchemeModel;
    // 批量审批
    private BatchApproveModel batchApprove;
    // 批量拒绝
    private BatchRejectModel batchReject;
    // 参与者策略
    private ParticipantStrategy participantStrategy;
    // 电子签章
    private SignatureModel signatureModel;

    /**
     * Returns a fresh AuditTask filled by setValues. Nested models come out as independent clones,
     * but the add-sign map is still shared.
     */
    @Override
    public AuditTask clone() {
        AuditTask clone = new AuditTask();
        clone.setValues(this);
        return clone;
    }

    /**
     * Calls super.setValues first so the inherited fields are in place before this class's own.
     * Each nested model is copied only when the source's model is non-null. On a fresh clone, a
     * missing model therefore stays null. On an already populated target, that target keeps its
     * old model instead of being cleared.
     */
    public void setValues(AuditTask otherElement) {
        super.setValues(otherElement);

        setFinalAudit(otherElement.isFinalAudit());
        if (otherElement.getParticipantStrategy() != null) {
            setParticipantStrategy(otherElement.getParticipantStrategy().clone());
        }

        setRepeaterModel(otherElement.getRepeaterModel());
        setRepeaterbtn(otherElement.isRepeaterbtn());
        setAdjacentnodeonly(otherElement.isAdjacentnodeonly());
        setCustomAuditMsg(otherElement.getCustomAuditMsg());
        setUseSameAuditMsg(otherElement.getUseSameAuditMsg());
        setCountersigned(otherElement.isCountersigned());
        setJump(otherElement.isJump());
        // Reference assignment, not a copy of the map.
        setAddSignMsg(otherElement.getAddSignMsg());
        setRecall(otherElement.isRecall());
        setAllowUploadProcAttach(otherElement.isAllowUploadProcAttach());
        setAllowRejectAndGoBack(otherElement.isAllowRejectAndGoBack());

        if (otherElement.getBtnModel() != null) {
            setBtnModel(otherElement.getBtnModel().clone());
        }
        if (otherElement.getAuditPointModel() != null) {
            setAuditPointModel(otherElement.getAuditPointModel().clone());
        }
        if (otherElement.getAuditCommentModel() != null) {
            setAuditCommentModel(otherElement.getAuditCommentModel().clone());
        }
        if (otherElement.getAdvAppSchemeModel() != null) {
            setAdvAppSchemeModel(otherElement.getAdvAppSchemeModel().clone());
        }
        if (otherElement.getBatchApprove() != null) {
            setBatchApprove(otherElement.getBatchApprove().clone());
        }
        if (otherElement.getBatchReject() != null) {
            setBatchReject(otherElement.getBatchReject().clone());
        }
        if (WfUtils.isNotNullObject(otherElement.getSignatureModel())) {
            setSignatureModel(otherElement.getSignatureModel().clone());
        }
    }

    public ParticipantStrategy getParticipantStrategy() {
        return participantStrategy;
    }

    public void setParticipantStrategy(ParticipantStrategy participantStrategy) {
        this.participantStrategy = participantStrategy;
    }

    public String getCustomAuditMsg() {
        return customAuditMsg;
    }

    public void setCustomAuditMsg(String customAuditMsg) {
        this.customAuditMsg = customAuditMsg;
    }

    public String getUseSameAuditMsg() {
        return useSameAuditMsg;
    }

    public void setUseSameAuditMsg(String useSameAuditMsg) {
        this.useSameAuditMsg = useSameAuditMsg;
    }

    public boolean isRepeaterbtn() {
        return repeaterbtn;
    }

    public void setRepeaterbtn(boolean repeaterbtn) {
        this.repeaterbtn = repeaterbtn;
    }

    public boolean isAdjacentnodeonly() {
        return adjacentnodeonly;
    }

    public void setAdjacentnodeonly(boolean adjacentnodeonly) {
        this.adjacentnodeonly = adjacentnodeonly;
    }

    public boolean isCountersigned() {
        return countersigned;
    }

    public String getRepeaterModel() {
        return repeaterModel;
    }

    public void setRepeaterModel(String repeaterModel) {
        this.repeaterModel = repeaterModel;
    }

    public void setCountersigned(boolean countersigned) {
        this.countersigned = countersigned;
    }

    public boolean isJump() {
        return jump;
    }

    public void setJump(boolean jump) {
        this.jump = jump;
    }

    public boolean isRecall() {
        return recall;
    }

    public void setRecall(boolean recall) {
        this.recall = recall;
    }

    public boolean isAllowUploadProcAttach() {
        return allowUploadProcAttach;
    }

    public void setAllowUploadProcAttach(boolean allowUploadProcAttach) {
        this.allowUploadProcAttach = allowUploadProcAttach;
    }

    public boolean isAllowRejectAndGoBack() {
        return allowRejectAndGoBack;
    }

    public void setAllowRejectAndGoBack(boolean allowRejectAndGoBack) {
        this.allowRejectAndGoBack = allowRejectAndGoBack;
    }

    public boolean isFinalAudit() {
        return finalAudit;
    }

    public void setFinalAudit(boolean finalAudit) {
        this.finalAudit = finalAudit;
    }

    /**
     * Stores the flag through addAttribute as the text "TRUE" or "FALSE" instead of a field.
     * isDynamicReject reads that text back.
     */
    public void setDynamicReject(boolean dynamicReject) {
        if (dynamicReject) {
            this.addAttribute("dynamicReject", "TRUE");
        } else {
            this.addAttribute("dynamicReject", "FALSE");
        }
    }

    /**
     * The comparison ignores case, so "TRUE", "true" and "True" all give true. A missing attribute
     * (null) or any other text, for example "yes", gives false.
     */
    public boolean isDynamicReject() {
        String val = this.getAttributeValue("dynamicReject");
        if (val != null && "TRUE".equalsIgnoreCase(val)) {
            return true;
        }
        return false;
    }

    public BtnModel getBtnModel() {
        return btnModel;
    }

    public void setBtnModel(BtnModel btnModel) {
        this.btnModel = btnModel;
    }

    public AuditPointModel getAuditPointModel() {
        return auditPointModel;
    }

    public void setAuditPointModel(AuditPointModel auditPointModel) {
        this.auditPointModel = auditPointModel;
    }

    public AuditCommentModel getAuditCommentModel() {
        return auditCommentModel;
    }

    public void setAuditCommentModel(AuditCommentModel auditCommentModel) {
        this.auditCommentModel = auditCommentModel;
    }

    /**
     * Audit-point texts are rewritten first, then each batch model runs its own copy with the same
     * DuplicateModel. Their return values are discarded, so only changes they make in place
     * matter. The method returns whatever the inherited copy returns.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {

        this.copyForAuditPoint(model);

        if (null != batchApprove) {
            batchApprove.copy(model);
        }

        if (null != batchReject) {
            batchReject.copy(model);
        }

        return super.copy(model);
    }

    /**
     * Does nothing when there is no audit point model or its list is empty. Otherwise it takes the
     * old and new model keys from the DuplicateModel and runs each point's error message,
     * instruction and display name through getCopyValueForReplace. A field is overwritten only
     * when the replacement is non-empty, so an empty or null result leaves the original text as it
     * was. Each point's business rule is then rewritten in place by copyForConditionalRuleEntity.
     */
    private void copyForAuditPoint(DuplicateModel model) {

        AuditPointModel auditModel = this.getAuditPointModel();

        if (null == auditModel) {
            return;
        }

        List<AuditPoint> auditPoints = auditModel.getAuditPoints();

        if (WfUtils.isNotEmptyForCollection(auditPoints)) {

            String replaceInfo = null;
            String oldValue = model.getModelKeyOld();
            String newValue = model.getModelKey();

            for (AuditPoint auditPoint : auditPoints) {

                // replaceInfo is reassigned before every check, so a result from one field never
                // leaks into the next.
                replaceInfo = super.getCopyValueForReplace(auditPoint.getErrormessage(), oldValue, newValue);

                if (WfUtils.isNotEmpty(replaceInfo)) {
                    auditPoint.setErrormessage(replaceInfo);
                }

                replaceInfo = super.getCopyValueForReplace(auditPoint.getInstruction(), oldValue, newValue);

                if (WfUtils.isNotEmpty(replaceInfo)) {
                    auditPoint.setInstruction(replaceInfo);
                }

                replaceInfo = super.getCopyValueForReplace(auditPoint.getDisplayname(), oldValue, newValue);

                if (WfUtils.isNotEmpty(replaceInfo)) {
                    auditPoint.setDisplayname(replaceInfo);
                }

                super.copyForConditionalRuleEntity(auditPoint.getBizrule(), oldValue, newValue);
            }

        }
    }

    public Map<String, String> getAddSignMsg() {
        return addSignMsg;
    }

    public void setAddSignMsg(Map<String, String> addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    public AdvAppSchemeModel getAdvAppSchemeModel() {

        return this.advAppSchemeModel;
    }

    public void setAdvAppSchemeModel(AdvAppSchemeModel advAppSchemeModel) {
        this.advAppSchemeModel = advAppSchemeModel;
    }

    public BatchApproveModel getBatchApprove() {
        return batchApprove;
    }

    public void setBatchApprove(BatchApproveModel batchApprove) {
        this.batchApprove = batchApprove;
    }

    public BatchRejectModel getBatchReject() {
        return batchReject;
    }

    public void setBatchReject(BatchRejectModel batchReject) {
        this.batchReject = batchReject;
    }

    public SignatureModel getSignatureModel() {
        return signatureModel;
    }

    public void setSignatureModel(SignatureModel signatureModel) {
        this.signatureModel = signatureModel;
    }

}
