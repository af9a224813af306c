/*
 * Holds the participant range settings for a task as plain serializable state, with no logic of
 * its own. Two Boolean flags say whether the range is open and whether people may be added, and
 * three Long id lists hold the white, must and black entries. Getters return the stored references
 * as they are. The lists start null and the Boolean wrappers start unset, so callers must handle
 * null for any value that was never set.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

public class ParticipantScope implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable as long as the field layout is kept
     * compatible.
     */
    private static final long serialVersionUID = -1313191124250414611L;

    /** 所有的人员范围都为空，既不允许加签，不允许跳转等，人员范围展示为空 */
    private Boolean isPersonRangeOpen;

    /** 是否允许添加人员，包括加签，跳转。 */
    private Boolean isAllowAddPerson;

    /** 白名单:可以为拥有的权限 */
    private List<Long> whiteParticipantList = null;

    /** 必选名单 */
    private List<Long> mustParticipantList = null;

    /** 黑名单 */
    private List<Long> blackParticipantList = null;

    /**
     * Nullable wrapper with no default; it stays null until setPersonScopeHasData is called.
     */
    private Boolean personScopeHasData;

    public Boolean getPersonScopeHasData() {
        return this.personScopeHasData;
    }

    public void setPersonScopeHasData(Boolean personScopeHasData) {
        this.personScopeHasData = personScopeHasData;
    }

    public Boolean getIsAllowAddPerson() {
        return this.isAllowAddPerson;
    }

    public void setIsAllowAddPerson(Boolean isAllowAddPerson) {
        this.isAllowAddPerson = isAllowAddPerson;
    }

    public List<Long> getWhiteParticipantList() {
        return this.whiteParticipantList;
    }

    public void setWhiteParticipantList(List<Long> whiteParticipantList) {
        this.whiteParticipantList = whiteParticipantList;
    }

    public List<Long> getMustParticipantList() {
        return this.mustParticipantList;
    }

    public void setMustParticipantList(List<Long> mustParticipantList) {
        this.mustParticipantList = mustParticipantList;
    }

    public List<Long> getBlackParticipantList() {
        return this.blackParticipantList;
    }

    public void setBlackParticipantList(List<Long> blackParticipantList) {
        this.blackParticipantList = blackParticipantList;
    }

    public Boolean getIsPersonRangeOpen() {
        return this.isPersonRangeOpen;
    }

    public void setIsPersonRangeOpen(Boolean isPersonRangeOpen) {
        this.isPersonRangeOpen = isPersonRangeOpen;
    }

}
