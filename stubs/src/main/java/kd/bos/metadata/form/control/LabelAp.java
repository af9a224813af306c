/* Stand-in for the host platform: a label control of form design metadata. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Object> {

}
