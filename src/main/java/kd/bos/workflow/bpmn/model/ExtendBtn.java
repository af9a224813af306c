/*
 * Describes an extra button for a process form: the operation it runs, given by name and number,
 * the button's own name, number and image URL, whether it is inlaid, and where it is displayed.
 * The display type takes one of the three string constants all, pc and mobile. clone copies each
 * of these seven fields into a new button.
 */
package kd.bos.workflow.bpmn.model;

public class ExtendBtn extends BaseElement {

    private String operationName;
    private String operationNumber;
    private String btnName;
    private String btnNumber;
    private String btnImgUrl;
    /**
     * Boxed Boolean, so it is null until set; isInlay returns the boxed value, and unboxing a null
     * result throws NullPointerException.
     */
    private Boolean inlay;
    // 附加展示位置 all，pc，mobile
    private String displayType;

    /**
     * Value for showing the button on both PC and mobile.
     */
    public static final String DISPLAYTYPE_ALL = "all";

    public static final String DISPLAYTYPE_PC = "pc";

    public static final String DISPLAYTYPE_MOBILE = "mobile";

    public ExtendBtn clone() {
        ExtendBtn clone = new ExtendBtn();
        clone.setOperationName(this.getOperationName());
        clone.setOperationNumber(this.getOperationNumber());
        clone.setBtnName(this.getBtnName());
        clone.setBtnNumber(this.getBtnNumber());
        clone.setBtnImgUrl(this.getBtnImgUrl());
        // The boxed flag is passed through as is, so a null stays null in the copy.
        clone.setInlay(this.isInlay());
        clone.setDisplayType(this.getDisplayType());
        return clone;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public String getBtnNumber() {
        return btnNumber;
    }

    public void setBtnNumber(String btnNumber) {
        this.btnNumber = btnNumber;
    }

    public String getBtnImgUrl() {
        return btnImgUrl;
    }

    public void setBtnImgUrl(String btnImgUrl) {
        this.btnImgUrl = btnImgUrl;
    }

    public Boolean isInlay() {
        return inlay;
    }

    public void setInlay(Boolean inlay) {
        this.inlay = inlay;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }
}
