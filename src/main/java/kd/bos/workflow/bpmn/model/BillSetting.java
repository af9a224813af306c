/*
 * Holds the bill-level settings of a workflow element: PC and mobile form keys, page attribute
 * configs both as entity lists and as config models, PC page parameters, the plugins run on save,
 * submit and reject, a field-modification flag and two data-signing flags. As an IDynamicPartial
 * it reports the fixed type "billSetting". clone shares the two config entity lists but makes its
 * own copies of the page parameters and of both config models. The submit and reject getters turn
 * an empty value into "".
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BillSetting extends BaseElement implements IDynamicPartial {

    private static final long serialVersionUID = 1L;

    /**
     * clone passes this list on by reference, so adding to or removing from it through either the
     * original or the clone shows up in both.
     */
    private List<BillPageAttributeConfigEntity> pageAttrConfig; // 界面属性配置
    private List<BillPageAttributeConfigEntity> mobilePageAttrConfig; // 移动端界面属性配置
    private boolean fieldModified; // 允许修改字段
    private String operationWhenSave; // 暂存时执行插件

    private String operationWhenSubmit; // 提交时执行插件

    private String operationWhenReject; // 退回时执行插件

    private String formKey; // PC端表单id

    private String mobilFormKey; // 移动端表单id

    /**
     * Protected, so subclasses may read or replace the list directly without going through the
     * setter.
     */
    protected List<PageParameter> pageParameter; // pc端页面参数

    private boolean dataSignedVerify; // 数据签名验签

    private boolean dataSignedAdd; // 数据签名

    private BillPageAttributeConfigModel pageAttrConfigModel; // PC端单据属性配置

    private BillPageAttributeConfigModel mobilePageAttrConfigModel; // 移动端单据属性配置

    @Override
    public String getPartialType() {
        // A constant that identifies this partial; it does not depend on any field value.
        return "billSetting";
    }

    @Override
    public BillSetting clone() {
        // Fields inherited from BaseElement are not set here; only BillSetting's own fields reach
        // the clone.
        BillSetting clone = new BillSetting();

        clone.setFieldModified(this.isFieldModified());
        clone.setOperationWhenSave(this.getOperationWhenSave());
        clone.setPageAttrConfig(this.getPageAttrConfig());
        clone.setMobilePageAttrConfig(this.getMobilePageAttrConfig());
        clone.setFormKey(this.getFormKey());
        clone.setMobilFormKey(this.getMobilFormKey());
        // The values are read through the getters, so a null or empty submit or reject plugin ends
        // up in the clone as "" and not as null.
        clone.setOperationWhenSubmit(this.getOperationWhenSubmit());
        clone.setOperationWhenReject(this.getOperationWhenReject());
        clone.setDataSignedVerify(this.isDataSignedVerify());
        clone.setDataSignedAdd(this.isDataSignedAdd());

        List<PageParameter> pageParametersClone = null;
        List<PageParameter> pageParameters = getPageParameter();
        // The clone always gets a list and never null: if the source list is null or empty, the
        // clone gets a new empty list with capacity 1.
        if (WfUtils.isEmptyForCollection(pageParameters)) {
            pageParametersClone = new ArrayList<>(1);
        } else {
            pageParametersClone = new ArrayList<>(pageParameters.size());
            for (PageParameter pageParameter : pageParameters) {
                // Null entries are dropped. For example, [p1, null, p2] becomes a list of two
                // clones, one of p1 and one of p2.
                if (null != pageParameter) {
                    pageParametersClone.add(pageParameter.clone());
                }
            }
        }

        clone.setPageParameter(pageParametersClone);

        // If a config model is null in the source, the clone's model stays null; otherwise the
        // clone gets its own copy, so edits to it do not reach the original.
        if (null != this.getPageAttrConfigModel()) {
            clone.setPageAttrConfigModel(this.getPageAttrConfigModel().clone());
        }

        if (null != this.getMobilePageAttrConfigModel()) {
            clone.setMobilePageAttrConfigModel(this.getMobilePageAttrConfigModel().clone());
        }

        return clone;
    }

    public List<BillPageAttributeConfigEntity> getPageAttrConfig() {
        return pageAttrConfig;
    }

    public void setPageAttrConfig(List<BillPageAttributeConfigEntity> pageAttrConfig) {
        this.pageAttrConfig = pageAttrConfig;
    }

    public List<BillPageAttributeConfigEntity> getMobilePageAttrConfig() {
        return mobilePageAttrConfig;
    }

    public void setMobilePageAttrConfig(List<BillPageAttributeConfigEntity> mobilePageAttrConfig) {
        this.mobilePageAttrConfig = mobilePageAttrConfig;
    }

    public String getOperationWhenSave() {
        return operationWhenSave;
    }

    public boolean isFieldModified() {
        return fieldModified;
    }

    public void setFieldModified(boolean fieldModified) {
        this.fieldModified = fieldModified;
    }

    public void setOperationWhenSave(String operationWhenSave) {
        this.operationWhenSave = operationWhenSave;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobilFormKey() {
        return mobilFormKey;
    }

    public void setMobilFormKey(String mobilFormKey) {
        this.mobilFormKey = mobilFormKey;
    }

    public void setOperationWhenSubmit(String operationWhenSubmit) {
        this.operationWhenSubmit = operationWhenSubmit;
    }

    public String getOperationWhenSubmit() {
        // The field may still hold null, because the setter stores its argument as given; only
        // reads are turned into "".
        return WfUtils.isEmpty(operationWhenSubmit) ? "" : operationWhenSubmit;
    }

    public String getOperationWhenReject() {
        // Same rule as for submit: a null or empty stored value is read back as "".
        return WfUtils.isEmpty(operationWhenReject) ? "" : operationWhenReject;
    }

    public void setOperationWhenReject(String operationWhenReject) {
        this.operationWhenReject = operationWhenReject;
    }

    public List<PageParameter> getPageParameter() {
        return pageParameter;
    }

    public void setPageParameter(List<PageParameter> pageParameter) {
        this.pageParameter = pageParameter;
    }

    public boolean isDataSignedVerify() {
        return dataSignedVerify;
    }

    public void setDataSignedVerify(boolean dataSignedVerify) {
        this.dataSignedVerify = dataSignedVerify;
    }

    public boolean isDataSignedAdd() {
        return dataSignedAdd;
    }

    public void setDataSignedAdd(boolean dataSignedAdd) {
        this.dataSignedAdd = dataSignedAdd;
    }

    public BillPageAttributeConfigModel getPageAttrConfigModel() {
        return pageAttrConfigModel;
    }

    public void setPageAttrConfigModel(BillPageAttributeConfigModel pageAttrConfigModel) {
        this.pageAttrConfigModel = pageAttrConfigModel;
    }

    public BillPageAttributeConfigModel getMobilePageAttrConfigModel() {
        return mobilePageAttrConfigModel;
    }

    public void setMobilePageAttrConfigModel(BillPageAttributeConfigModel mobilePageAttrConfigModel) {
        this.mobilePageAttrConfigModel = mobilePageAttrConfigModel;
    }

}
