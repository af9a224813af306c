/*
 * Keeps most resource fields in the wrapped dynamicObject under the keys name, content,
 * deploymentid, generated, currentlanguage and data. modelId is the exception: it lives in a plain
 * field, is never written into dynamicObject and is absent from getPersistentState. getData falls
 * back to the locale value of content when the data property is empty.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 资源实体
 */
public class ResourceEntityImpl extends AbstractEntity implements ResourceEntity, Serializable {

    private static final long serialVersionUID = 1504624928780466244L;

    /**
     * 模型标识
     */
    protected Long modelId;

    @Override
    public String toString() {
        return "ResourceEntity[id=" + getId() + ", name=" + getName_2() + ", currentLanguage=" + getCurrentLanguage() + "]";
    }

    public ResourceEntityImpl() {
    }

    /**
     * Wraps an already loaded record, so the getters read its property values directly.
     */
    public ResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // id is always put, even when null. Every other entry is added only when its value is
        // non-null, so unset fields are left out instead of stored as null, and generated is not
        // included at all. Because data comes from getData, an empty data property with content
        // present puts content's locale text under "data".
        Map<String, Object> persistentState = new HashMap<String, Object>();
        Long id = getId();
        persistentState.put("id", id);

        String name = getName_2();
        if (name != null)
            persistentState.put("name", name);

        Long deploymentId = getDeploymentId();
        if (deploymentId != null)
            persistentState.put("deploymentid", deploymentId);

        ILocaleString content = getContent();
        if (content != null)
            persistentState.put("content", content);

        String currentLanguage = getCurrentLanguage();
        if (currentLanguage != null)
            persistentState.put("currentlanguage", currentLanguage);

        String data = getData();
        if (data != null)
            persistentState.put("data", data);

        return persistentState;
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public String getName_2() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "content")
    public ILocaleString getContent() {
        return dynamicObject.getLocaleString("content");
    }

    @SimplePropertyAttribute(name = "deploymentid")
    @Override
    public Long getDeploymentId() {
        // The stored long passes through normalizeId from the base class before it is returned.
        return normalizeId(dynamicObject.getLong("deploymentid"));
    }


    @Override
    public void setDeploymentId(Long deploymentId) {
        dynamicObject.set("deploymentid", deploymentId);
    }

    @Override
    public void setGenerated(boolean generated) {
        dynamicObject.set("generated", generated);
    }

    @SimplePropertyAttribute(name = "generated")
    @Override
    public boolean isGenerated() {
        return dynamicObject.getBoolean("generated");
    }

    @Override
    public Long getModelId() {
        // Not carried by dynamicObject, so an entity rebuilt from a loaded record starts with this
        // unset.
        return modelId;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public void setContent(ILocaleString content) {
        dynamicObject.set("content", content);
    }

    @Override
    @SimplePropertyAttribute(name = "currentlanguage")
    public String getCurrentLanguage() {
        return dynamicObject.getString("currentlanguage");
    }

    @Override
    public void setCurrentLanguage(String currentLanguage) {
        dynamicObject.set("currentlanguage", currentLanguage);
    }

    @Override
    @SimplePropertyAttribute(name = "data")
    public String getData() {
        String data = dynamicObject.getString("data");
        // Example: data "abc" returns "abc" whatever content holds, while data null with content
        // whose locale value is X returns X.
        if (WfUtils.isNotEmpty(data))
            return data;

        ILocaleString content = getContent();
        // Null only when the data property is empty and content is null.
        return content != null ? content.getLocaleValue() : null;
    }

    @Override
    public void setData(String data) {
        dynamicObject.set("data", data);
    }
}
