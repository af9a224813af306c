/*
 * Holds a field's name and number as two strings, set through the two-argument constructor or the
 * setters. clone builds a new instance and copies just these two strings; nothing inherited from
 * BaseElement is carried over by this method.
 */
package kd.bos.workflow.bpmn.model;

public class BillPageAttributeConfigModelDetailFieldInfo extends BaseElement {
    private String fieldname; // 字段名称
    private String fieldnumber; // 字段编号

    @Override
    public BillPageAttributeConfigModelDetailFieldInfo clone() {
        BillPageAttributeConfigModelDetailFieldInfo clone = new BillPageAttributeConfigModelDetailFieldInfo();
        clone.setFieldname(this.getFieldname());
        clone.setFieldnumber(this.getFieldnumber());
        return clone;
    }

    public BillPageAttributeConfigModelDetailFieldInfo() {
    }

    public BillPageAttributeConfigModelDetailFieldInfo(String fieldname, String fieldnumber) {
        this.fieldname = fieldname;
        this.fieldnumber = fieldnumber;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getFieldnumber() {
        return fieldnumber;
    }

    public void setFieldnumber(String fieldnumber) {
        this.fieldnumber = fieldnumber;
    }
}
