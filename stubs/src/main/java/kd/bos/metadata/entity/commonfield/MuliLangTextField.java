/* Stand-in for the host platform: a multilingual text field item of entity design metadata. */
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<Object> {

	private boolean mutiLine;

	public boolean isMutiLine() {
		return mutiLine;
	}

	public void setMutiLine(boolean mutiLine) {
		this.mutiLine = mutiLine;
	}
}
