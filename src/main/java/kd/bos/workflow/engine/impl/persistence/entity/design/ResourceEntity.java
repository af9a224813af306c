/*
 * Declares a stored resource: a name, localized content and a plain data string, linked to a
 * deployment and a model, with a generated flag and a current language. getPersistentState is
 * redeclared from Entity and returns the resource's field values for persistence.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 资源实体
 */
public interface ResourceEntity extends Entity {

    String getName_2();

    void setName(String name);

    ILocaleString getContent();

    void setContent(ILocaleString content);

    Long getDeploymentId();

    void setDeploymentId(Long deploymentId);

    @Override
    Object getPersistentState();

    void setGenerated(boolean generated);

    boolean isGenerated();

    void setModelId(Long modelId);

    Long getModelId();

    String getCurrentLanguage();

    void setCurrentLanguage(String currentLanguage);

    String getData();
    
    void setData(String data);


}
