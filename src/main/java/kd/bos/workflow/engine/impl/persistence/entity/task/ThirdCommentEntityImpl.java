/*
 * A comment record of dynamic object type "wf_trdhicomment" that keeps its own two fields, source
 * system and source app, in the backing DynamicObject. All other state is left to
 * CommentEntityImpl. Many inherited accessors are overridden as no-ops: their setters drop the
 * argument and their getters return fixed defaults (empty string, a new empty LocaleString, 0,
 * false or new Date(0)). A value written through one of those setters is therefore never read
 * back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSMethod;

public class ThirdCommentEntityImpl extends CommentEntityImpl implements ThirdCommentEntity {

	private static final long serialVersionUID = -3712861406501267691L;

	public static final String SOURCESYSTEM = "sourceSystem";

    public static final String SOURCEAPP = "sourceApp";

	public static final String WORKFLOW = "workflow";

	public static final String APPROVALRECORD = "approvalRecord";

	@Override
	public String getDynObjTypeName() {
		// Same name that ThirdCommentEntityManagerImpl.getEntityName returns, so the manager and
		// the entity refer to one stored type.
		return "wf_trdhicomment";

	}

	public ThirdCommentEntityImpl() {

	}

	/**
	 * Wraps an already loaded row, so the source system and source app accessors read and write
	 * that object directly.
	 */
	public ThirdCommentEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState() {
		// Returns the same class object for every instance, whatever its field values are.
		return ThirdCommentEntityImpl.class;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = SOURCESYSTEM)
	public String getSourceSystem() {
		// Read straight from the backing DynamicObject. The annotations expose it as a script
		// method and as a simple property named "sourceSystem".
		return dynamicObject.getString(SOURCESYSTEM);
	}

	@Override
	public void setSourceSystem(String sourceSystem) {
		dynamicObject.set(SOURCESYSTEM, sourceSystem);
	}

	@Override
	public String getHandleState() {
		// Fixed empty string; setHandleState below ignores its argument, so the handle state is
		// never kept.
		return "";
	}

	@Override
	public void setHandleState(String handleState) {
	}

	@Override
	public void setCoordInviteOpinion(ILocaleString coordInviteOpinion) {
	}

	@Override
	public ILocaleString getCoordInviteOpinion() {
		// A new empty LocaleString on each call. Changes a caller makes to it are neither shared
		// nor stored.
		return new LocaleString();
	}

	@Override
	public ILocaleString getCurrentSubject() {
		return new LocaleString();
	}

	@Override
	public void setCurrentSubject(ILocaleString currentSubject) {
	}

	@Override
	public void setSensitivefieldchange(ILocaleString assignorName) {
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = "sensitivefieldchange")
	public ILocaleString getSensitivefieldchange() {
		// Declared as the property "sensitivefieldchange", but it still returns a fresh empty
		// value, and the matching setter discards its input.
		return new LocaleString();
	}

	@Override
	public ILocaleString getPresentAssignee() {
		return new LocaleString();
	}

	@Override
	public void setPresentAssignee(ILocaleString presentAssignee) {
	}

	@Override
	public ILocaleString getSenderNameFormat() {
		return new LocaleString();
	}

	@Override
	public void setSenderNameFormat(ILocaleString senderNameFormat) {
	}

	@Override
	public Long getStarterId() {
		// Ids such as starter and delegate read as 0L, not null, so null checks on them never
		// trigger.
		return 0L;
	}

	@Override
	public void setStarterId(Long starterId) {
	}

	@Override
	public String getProcessingPage() {
		return "";
	}

	@Override
	public void setProcessingPage(String processingPage) {
	}

	@Override
	public String getProcessingMobilePage() {
		return "";
	}

	@Override
	public void setProcessingMobilePage(String processingMobilePage) {
	}

	@Override
	public String getCategory() {
		return "";
	}

	@Override
	public void setCategory(String category) {
	}

	@Override
	public ILocaleString getSenderName() {
		return new LocaleString();
	}

	@Override
	public void setSenderName(ILocaleString senderName) {
	}

	@Override
	public Date getCreateDate() {
		// Dates read as new Date(0), the epoch, not null; create, modify and business dates all
		// behave this way.
		return new Date(0);
	}

	@Override
	public void setCreateDate(Date createDate) {
	}

	@Override
	public Date getModifyDate() {
		return new Date(0);
	}

	@Override
	public void setModifyDate(Date modifyDate) {
	}

	@Override
	public String getExecutionType() {
		return "";
	}

	@Override
	public void setExecutionType(String executionType) {
	}

	@Override
	public boolean isDisplay() {
		// Always false, whatever setDisplay was given.
		return false;
	}

	@Override
	public void setDisplay(boolean isDisplay) {
	}

	@Override
	public String getEndType() {
		return "";
	}

	@Override
	public void setEndType(String endType) {
	}

	@Override
	public String getBillType() {
		return "";
	}

	@Override
	public void setBillType(String billType) {
	}

	@Override
	public ILocaleString getStartName() {
		return new LocaleString();
	}

	@Override
	public void setStartName(ILocaleString startName) {
	}

	@Override
	public ILocaleString getStartNameFormat() {
		return new LocaleString();
	}

	@Override
	public void setStartNameFormat(ILocaleString startNameFormat) {
	}

	@Override
	public Long getDelegateId() {
		return 0L;
	}

	@Override
	public void setDelegateId(Long delegateId) {
	}

	@Override
	public Date getBusinessDate() {
		return new Date(0);
	}

	@Override
	public void setBusinessDate(Date businessDate) {
	}

	@Override
	public double getBusinessNumber() {
		// Both business numbers read as 0 regardless of what was set.
		return 0;
	}

	@Override
	public void setBusinessNumber(double businessNumber) {
	}

	@Override
	public String getBusinessFormat() {
		return "";
	}

	@Override
	public void setBusinessFormat(String businessFormat) {
	}

	@Override
	public String getBusinessStr1() {
		return "";
	}

	@Override
	public void setBusinessStr1(String businessStr1) {
	}

	@Override
	public String getBusinessStr2() {
		return "";
	}

	@Override
	public void setBusinessStr2(String businessStr2) {
	}

	@Override
	public double getBusinessNumber2() {
		return 0;
	}

	@Override
	public void setBusinessNumber2(double businessNumber) {
	}

	@Override
	public ILocaleString getBusinessMulStr1() {
		return new LocaleString();
	}

	@Override
	public void setBusinessMulStr1(ILocaleString businessStr) {
	}

	@Override
	public ILocaleString getBusinessMulStr2() {
		return new LocaleString();
	}

	@Override
	public void setBusinessMulStr2(ILocaleString businessStr) {
	}

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = SOURCEAPP)
    public String getSourceApp() {
        // Stored like sourceSystem, under the key "sourceApp" in the backing DynamicObject.
        return dynamicObject.getString(SOURCEAPP);
    }

    @Override
    public void setSourceApp(String sourceApp) {
        dynamicObject.set(SOURCEAPP, sourceApp);
    }

    @Override
	public String toString() {
		// Shows only avatar and the backing DynamicObject, so the output depends on that object's
		// own toString.
		return "ThirdCommentEntityImpl{" + "avatar='" + avatar + '\'' + "dynamicObject='" + dynamicObject + '\'' + '}';
	}

}
