/*
 * Declares one getter and setter pair per field of a participant model configuration record;
 * ParticipantModelCfgEntityImpl implements them over a DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ParticipantModelCfgEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    /**
     * Holds the built-in or extended kind, which the manager's extend query compares with the
     * value extend.
     */
    String getType();

    void setType(String type);

    String getFormId();

    void setFormid(String formId);

    String getName();

    void setName(String name);

    String getParser();

    void setParser(String parser);

    String getApplicationId();

    void setApplicationid(String applicationId);

    String getApplicationName();

    void setApplicationName(String applicationName);

    String getAvatar();
    void setAvatar(String string);
}
