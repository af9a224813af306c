/* Stand-in for the host platform: sum, average, maximum and minimum of numbers (null values skipped). */
package kd.bos.dataentity;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class KDNumber {

	private KDNumber() {
	}

	private static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
	}

	public static BigDecimal sum(Object[] values) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Object v : values) {
			BigDecimal d = toDecimal(v);
			if (d != null) {
				sum = sum.add(d);
			}
		}
		return sum;
	}

	public static BigDecimal avg(Object[] values) {
		BigDecimal sum = BigDecimal.ZERO;
		int n = 0;
		for (Object v : values) {
			BigDecimal d = toDecimal(v);
			if (d != null) {
				sum = sum.add(d);
				n++;
			}
		}
		return n == 0 ? null : sum.divide(BigDecimal.valueOf(n), Math.max(sum.scale(), 10), RoundingMode.HALF_UP).stripTrailingZeros();
	}

	public static BigDecimal max(Object[] values) {
		BigDecimal max = null;
		for (Object v : values) {
			BigDecimal d = toDecimal(v);
			if (d != null && (max == null || d.compareTo(max) > 0)) {
				max = d;
			}
		}
		return max;
	}

	public static BigDecimal min(Object[] values) {
		BigDecimal min = null;
		for (Object v : values) {
			BigDecimal d = toDecimal(v);
			if (d != null && (min == null || d.compareTo(min) < 0)) {
				min = d;
			}
		}
		return min;
	}
}
