/*
 * Holds one workflow participant's user id, localized position, participant type and localized
 * department as a plain mutable value object. The constructor and setters store each value as
 * given, with no checks.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

public class ParticipantPositionEntity {
    /**
     * 参与者id
     */
    private Long userId;

    /**
     * 参与者职务
     */
    private ILocaleString userPosition;

    /**
     * 参与者类型
     */
    private String type;
    /**
     * 所属部门
     */
    private ILocaleString dpt;

    /**
     * Candidate values for the type field; neither the constructor nor setType checks against
     * them, so any string, including null, can be stored.
     */
    public static final String ROLE = "role";
    public static final String RELATION = "relation";
    public static final String PERSON = "person";


    public ParticipantPositionEntity(Long userId, ILocaleString userPosition, String type, ILocaleString dpt) {
        this.userId = userId;
        this.userPosition = userPosition;
        this.type = type;
        this.dpt = dpt;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public ILocaleString getUserPosition() {
        return userPosition;
    }

    public void setUserPosition(ILocaleString userPosition) {
        this.userPosition = userPosition;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ILocaleString getDpt() {
        return dpt;
    }

    public void setDpt(ILocaleString dpt) {
        this.dpt = dpt;
    }
}
