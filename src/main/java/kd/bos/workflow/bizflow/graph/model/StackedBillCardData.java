/*
 * Extends the bill card data with three text pairs, one each for name, department and status, each
 * made of a function string and a content string. The accessors store and return values as given,
 * with no checks, and every value is null until set.
 */
package kd.bos.workflow.bizflow.graph.model;

public class StackedBillCardData extends BillCardData {

    private String nameFunction;

    private String departmentFunction;

    private String statusFunction;

    private String nameContent;

    private String departmentContent;

    private String statusContent;

    public String getNameFunction() {
        return nameFunction;
    }

    public void setNameFunction(String nameFunction) {
        this.nameFunction = nameFunction;
    }

    public String getDepartmentFunction() {
        return departmentFunction;
    }

    public void setDepartmentFunction(String departmentFunction) {
        this.departmentFunction = departmentFunction;
    }

    public String getStatusFunction() {
        return statusFunction;
    }

    public void setStatusFunction(String statusFunction) {
        this.statusFunction = statusFunction;
    }

    public String getNameContent() {
        return nameContent;
    }

    public void setNameContent(String nameContent) {
        this.nameContent = nameContent;
    }

    public String getDepartmentContent() {
        return departmentContent;
    }

    public void setDepartmentContent(String departmentContent) {
        this.departmentContent = departmentContent;
    }

    public String getStatusContent() {
        return statusContent;
    }

    public void setStatusContent(String statusContent) {
        this.statusContent = statusContent;
    }

}
