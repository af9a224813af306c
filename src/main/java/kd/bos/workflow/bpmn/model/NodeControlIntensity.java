/*
 * Extends ControlIntensity with a sequence number, a static flag and a static sign. clone
 * delegates to setValues, which copies the inherited state first and then these three fields.
 */
package kd.bos.workflow.bpmn.model;

public class NodeControlIntensity extends ControlIntensity{
    //加签顺序号
    private Integer sequence;
    //静态加签标记
    private boolean stationary;
    //静态加签符号
    private String stationarySign;

    public Integer getSequence() {
        return sequence;
    }
    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
    public boolean isStationary() {
        return stationary;
    }
    public void setStationary(boolean stationary) {
        this.stationary = stationary;
    }
    public String getStationarySign() {
        return stationarySign;
    }
    public void setStationarySign(String stationarySign) {
        this.stationarySign = stationarySign;
    }

    public NodeControlIntensity clone() {
        NodeControlIntensity control = new NodeControlIntensity();
        control.setValues(this);
        return control;
    }

    /**
     * Copies from other onto this instance; sequence is an Integer, so a null source leaves null
     * here rather than zero.
     */
    public void setValues(NodeControlIntensity other) {
        super.setValues(other);

        this.setSequence(other.getSequence());
        this.setStationary(other.isStationary());
        this.setStationarySign(other.getStationarySign());
    }
}
