/* Stand-in for the host platform: a button control of form design metadata. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Object> {

	private int buttonStyle;
	private String imgHeight;
	private String imageKey;

	public int getButtonStyle() {
		return buttonStyle;
	}

	public void setButtonStyle(int buttonStyle) {
		this.buttonStyle = buttonStyle;
	}

	public String getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(String imgHeight) {
		this.imgHeight = imgHeight;
	}

	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}
}
