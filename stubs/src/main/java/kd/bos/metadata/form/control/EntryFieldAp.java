/* Stand-in for the host platform: a field control inside an entry grid. */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

}
