/*
 * Holds the parameters for starting a coordination automatically: a localized display text, a list
 * of participant models and a suggestion string. It reports itself as the AUTOCOORDINATOR dynamic
 * partial and as base data of type "autoCoordinate". clone gives the copy its own participant
 * objects but shares the display text object.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicPartialConstant;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 自动发起协调参数对象
 */
public class AutoCoordinate extends BaseElement implements IDynamicPartial, IBaseData {

    private static final long serialVersionUID = 1L;

    private ILocaleString showtext;

    private List<ParticipantModelEntityImpl> participant;

    private String suggestion;

    public ILocaleString getShowtext() {
        return showtext;
    }

    public void setShowtext(ILocaleString showtext) {
        this.showtext = showtext;
    }

    public List<ParticipantModelEntityImpl> getParticipant() {
        return participant;
    }

    public void setParticipant(List<ParticipantModelEntityImpl> participant) {
        this.participant = participant;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * The clone's participant list is never null. A null or empty source list gives a new empty
     * list. A source with two participants gives a new list holding two cloned participants.
     * showtext and suggestion are shared by reference.
     */
    @Override
    public BaseElement clone() {
        AutoCoordinate clone = new AutoCoordinate();
        clone.setShowtext(this.getShowtext());
        List<ParticipantModelEntityImpl> participantClone = new ArrayList<ParticipantModelEntityImpl>();

        if (this.getParticipant() != null && !this.getParticipant().isEmpty()) {
            for (ParticipantModelEntityImpl participantImpl : this.getParticipant()) {
                participantClone.add(participantImpl.clone());
            }
        }
        clone.setParticipant(participantClone);
        clone.setSuggestion(this.getSuggestion());
        return clone;
    }

    @Override
    public String getPartialType() {
        return DynamicPartialConstant.AUTOCOORDINATOR;
    }

    @Override
    public String getBaseDataType() {
        // A fixed key; it does not vary with the instance's contents.
        return "autoCoordinate";
    }
}
