/*
 * Holds the data gathered for a workflow deployment file and serializes it to indented DCXML.
 * Callers fill the lists through the getters, which return the live lists, and then call
 * toDeployFile. The shared DeployModelBinder decides how element names bind to types and how the
 * context property is written. Every list starts empty and has no setter, so no list getter
 * returns null.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.deploy.DeployFile;

public class DeployModel {

    private static final long serialVersionUID = -3495370709151799314L;

    /**
     * One binder instance is shared by every serializer this class creates and is also returned by
     * getDCBinder.
     */
    private static final DeployModelBinder DEPLOY_MODEL_BINDER = new DeployModelBinder();

    private String bosVersion;

    /**
     * Each list becomes one collection property of the output because its getter carries
     * CollectionPropertyAttribute.
     */
    private List<DynamicObject> models = new ArrayList<>();
    private List<DynamicObject> categories = new ArrayList<>();
    private List<DynamicObject> resources = new ArrayList<>();
    private List<DynamicObject> roles = new ArrayList<>();
    private List<DynamicObject> billSubject = new ArrayList<>();
    private List<DynamicObject> orgType = new ArrayList<>();

    // 移动端的表单配置和待办汇总配置
    private List<DynamicObject> mobileFormConfig = new ArrayList<>();
    private List<DynamicObject> mobileBillSummaryCfg = new ArrayList<>();
    //通用审批意见配置
    private List<DynamicObject> commonAuditComment = new ArrayList<>();
    //通用审批意见组配置
    private List<DynamicObject> auditCommentGroup = new ArrayList<>();

    private List<DynamicObject> expressionExtension = new ArrayList<>();

    private List<DynamicObject> keyAuditor = new ArrayList<>();

    /**
     * Starts true, matching the DefaultValueAttribute on its getter.
     */
    private boolean multilanguage = true;

    @SimplePropertyAttribute
    public String getBosVersion() {
        // A missing version is filled with "1.0" and kept, so the serialized version is never null
        // even if the setter was never called. Passing null to setBosVersion brings this default
        // back on the next read.
        if(bosVersion==null){
            bosVersion="1.0";
        }
        return bosVersion;
    }
    public void setBosVersion(String bosVersion) {
        this.bosVersion = bosVersion;
    }

    //单据关联
    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getBillSubject() {
        return billSubject;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getModels() {
        return models;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getCategories() {
        return categories;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getResources() {
        return resources;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getRoles() {
        return roles;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getOrgType() {
        return orgType;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getMobileFormConfig() {
        return mobileFormConfig;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getMobileBillSummaryCfg() {
        return mobileBillSummaryCfg;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getCommonAuditComment() {
        return commonAuditComment;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getAuditCommentGroup() {
        return auditCommentGroup;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getExpressionExtension() {
        return expressionExtension;
    }

    /**
     * Static, so the binder can be obtained without an instance of the model.
     */
    public static DcBinder getDCBinder() {
        return DEPLOY_MODEL_BINDER;
    }

    public DeployFile toDeployFile(String fileName) {
        // A new serializer is built on each call with the shared binder. Indentation and newlines
        // make the file content multi-line rather than a single line.
        DcxmlSerializer serializer = new DcxmlSerializer(getDCBinder());
        serializer.setIndent(true);
        serializer.setNewlines(true);
        // The model, with each annotated property, is serialized into one string, which becomes
        // the content of a DeployFile under the given name.
        String fileContent = serializer.serializeToString(this, null);
        return new DeployFile(fileName, fileContent);
    }
    /**
     * Written under the explicit property name Multilanguage.
     */
    @SimplePropertyAttribute(name="Multilanguage")
    @DefaultValueAttribute("true")
    public boolean isMultilanguage() {
        return multilanguage;
    }
    public void setMultilanguage(boolean multilanguage) {
        this.multilanguage = multilanguage;
    }

    @CollectionPropertyAttribute(collectionItemPropertyType = Object.class)
    public List<DynamicObject> getKeyAuditor() {
        return keyAuditor;
    }
}
