/* Stand-in for the host platform: a decimal number field with scale and precision. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

	private int scale = 10;
	private int precision = 23;
	private boolean zeroShow;

	public DecimalProp() {
		super(BigDecimal.class, BigDecimal.ZERO);
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public boolean isZeroShow() {
		return zeroShow;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}
}
