/* Stand-in for the host platform: a hand-written signature field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class SignatureEdit extends Control {

	private boolean mustInput;

	public boolean getMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
