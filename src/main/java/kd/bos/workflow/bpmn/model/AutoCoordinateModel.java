/*
 * Wraps one AutoCoordinate together with a flag about modification of the coordinate field. clone
 * copies both values but reuses the same AutoCoordinate instance. Edits made to it through either
 * model are therefore visible through both.
 */
package kd.bos.workflow.bpmn.model;

public class AutoCoordinateModel extends BaseElement {

    private static final long serialVersionUID = 8410928083803280969L;

    private AutoCoordinate autoCoordinate;

    private boolean autoCoordianteFieldModify;

    @Override
    public AutoCoordinateModel clone() {
        AutoCoordinateModel clone = new AutoCoordinateModel();

        clone.setAutoCoordinate(this.getAutoCoordinate());
        clone.setAutoCoordianteFieldModify(this.isAutoCoordianteFieldModify());

        return clone;
    }

    public AutoCoordinate getAutoCoordinate() {
        return autoCoordinate;
    }

    public void setAutoCoordinate(AutoCoordinate autoCoordinate) {
        this.autoCoordinate = autoCoordinate;
    }

    public boolean isAutoCoordianteFieldModify() {
        return autoCoordianteFieldModify;
    }

    public void setAutoCoordianteFieldModify(boolean autoCoordianteFieldModify) {
        this.autoCoordianteFieldModify = autoCoordianteFieldModify;
    }

    /**
     * Forwards the DuplicateModel to the wrapped AutoCoordinate, if present, for its in-place
     * changes, and ignores that call's result. The method itself returns null and does not call
     * the inherited copy.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {

        if (autoCoordinate != null) {
            autoCoordinate.copy(model);
        }

        return null;
    }
}
