/*
 * Holds a list of extension buttons and a flag saying whether calling an add-sign scheme must
 * match the configured dynamic add-sign buttons. clone gives the new model its own list of cloned
 * buttons together with the flag.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class BtnModel extends BaseElement {

    /**
     * It starts as an empty list, but the setter accepts any list, including null.
     */
    private List<ExtendBtn> extendBtns = new ArrayList<>(); // 扩展按钮

    private boolean extendBtnsWhenMatch = false; // 调用加签方案是否需要匹配配置的动态加签按钮

    @Override
    public BtnModel clone() {
        BtnModel clone = new BtnModel();
        List<ExtendBtn> extendBtnsClone = new ArrayList<>();
        // A null or empty source list gives the clone an empty list, never null. Every element in
        // the list must be non-null, because each one is cloned.
        if (this.getExtendBtns() != null && !this.getExtendBtns().isEmpty()) {
            for (ExtendBtn extendBtn : this.getExtendBtns()) {
                extendBtnsClone.add(extendBtn.clone());
            }
        }
        clone.setExtendBtns(extendBtnsClone);
        clone.setExtendBtnsWhenMatch(this.isExtendBtnsWhenMatch());
        return clone;
    }

    public List<ExtendBtn> getExtendBtns() {
        return extendBtns;
    }

    public void setExtendBtns(List<ExtendBtn> extendBtns) {
        this.extendBtns = extendBtns;
    }

    public boolean isExtendBtnsWhenMatch() {
        return extendBtnsWhenMatch;
    }

    public void setExtendBtnsWhenMatch(boolean extendBtnsWhenMatch) {
        this.extendBtnsWhenMatch = extendBtnsWhenMatch;
    }
}
