/* Stand-in for the host platform: turns property values into text and back, by the property's Java type. */
package kd.bos.dataentity.metadata.clr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class PropertyValues {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private PropertyValues() {
	}

	public static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Class) {
			return ((Class<?>) value).getName();
		}
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		return value.toString();
	}

	/** The text as a value of the type; unknown types keep the text. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object parse(String text, Class<?> type) {
		if (text == null || type == null || type == String.class || type == Object.class) {
			return text;
		}
		String t = text.trim();
		if (t.isEmpty() && type != char.class && type != Character.class) {
			return type.isPrimitive() ? convert(null, type) : null;
		}
		if (type == Long.class || type == long.class) {
			return new BigDecimal(t).longValue();
		} else if (type == Integer.class || type == int.class) {
			return new BigDecimal(t).intValue();
		} else if (type == Short.class || type == short.class) {
			return new BigDecimal(t).shortValue();
		} else if (type == Byte.class || type == byte.class) {
			return new BigDecimal(t).byteValue();
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(t);
		} else if (type == Float.class || type == float.class) {
			return Float.valueOf(t);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(t);
		} else if (type == BigInteger.class) {
			return new BigInteger(t);
		} else if (type == Boolean.class || type == boolean.class) {
			return "true".equalsIgnoreCase(t) || "1".equals(t);
		} else if (type == Character.class || type == char.class) {
			return text.isEmpty() ? '\0' : text.charAt(0);
		} else if (Date.class.isAssignableFrom(type)) {
			return parseDate(t);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, t);
		} else if (type == byte[].class) {
			return Base64.getDecoder().decode(t);
		} else if (type == Class.class) {
			try {
				return Class.forName(t);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return text;
	}

	private static Date parseDate(String t) {
		if (t.matches("-?\\d+")) {
			return new Date(Long.parseLong(t));
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(t);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: " + t, e);
		}
	}

	/** The value as the type: texts are parsed, numbers converted, null becomes a primitive's zero. */
	public static Object convert(Object value, Class<?> type) {
		if (type == null) {
			return value;
		}
		if (value == null) {
			if (type == boolean.class) {
				return false;
			} else if (type == char.class) {
				return '\0';
			} else if (type.isPrimitive()) {
				return parse("0", type);
			}
			return null;
		}
		Class<?> boxed = type.isPrimitive() ? box(type) : type;
		if (boxed.isInstance(value)) {
			return value;
		}
		if (value instanceof Date && Date.class.isAssignableFrom(type)) {
			return value;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
			return parse(toText(value), type);
		}
		return value;
	}

	private static Class<?> box(Class<?> p) {
		if (p == int.class) {
			return Integer.class;
		} else if (p == long.class) {
			return Long.class;
		} else if (p == boolean.class) {
			return Boolean.class;
		} else if (p == double.class) {
			return Double.class;
		} else if (p == float.class) {
			return Float.class;
		} else if (p == short.class) {
			return Short.class;
		} else if (p == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}
}
