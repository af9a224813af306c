/*
 * Holds two signature flags, one allowing a signature and one forcing it, both false unless set
 * through a setter or the two-argument constructor. clone copies only these two flags into a new
 * instance; inherited BaseElement state such as attributes is not carried over.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 允许签名和强制签名
 */
public class SignatureModel extends BaseElement {

    private boolean allowSignature = Boolean.FALSE;
    private boolean forceSignature = Boolean.FALSE;

    public boolean isAllowSignature() {
        return allowSignature;
    }

    public void setAllowSignature(boolean allowSignature) {
        this.allowSignature = allowSignature;
    }

    public boolean isForceSignature() {
        return forceSignature;
    }

    public void setForceSignature(boolean forceSignature) {
        this.forceSignature = forceSignature;
    }

    public SignatureModel() {
    }

    public SignatureModel(boolean allowSignature, boolean forceSignature) {
        this.allowSignature = allowSignature;
        this.forceSignature = forceSignature;
    }

    @Override
    public SignatureModel clone() {
        SignatureModel clone = new SignatureModel();
        clone.setAllowSignature(this.allowSignature);
        clone.setForceSignature(this.forceSignature);
        return clone;
    }
}
