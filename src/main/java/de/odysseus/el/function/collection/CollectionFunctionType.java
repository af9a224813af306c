package de.odysseus.el.function.collection;

/**
 * The functions over the rows of an entry: their number (the function name in expressions), the
 * description shown in the expression list and the type of value they give.
 */
public enum CollectionFunctionType {

	/**
	 * The number is the function name in expressions and the key in WFFunctionMapper. It must be
	 * unique, because getByNumber returns the first match.
	 */
	FIRST("first", "first(obj[])", "object"),
	SUM("sum", "sum(number[])", "number"),
	MAX("max", "max(number[])", "number"),
	MIN("min", "min(number[])", "number"),
	AVG("avg", "avg(number[])", "number"),
	COUNT("count", "count(obj[])", "number");

	private final String number;
	private final String descName;
	private final String returnValType;

	CollectionFunctionType(String number, String descName, String returnValType) {
		this.number = number;
		this.descName = descName;
		this.returnValType = returnValType;
	}

	public String getNumber() {
		return number;
	}

	public String getDescName() {
		return descName;
	}

	public String getReturnValType() {
		return returnValType;
	}

	/**
	 * Returns null for an unknown or null number.
	 */
	public static CollectionFunctionType getByNumber(String funcNumber) {
		for (CollectionFunctionType type : values()) {
			if (type.number.equals(funcNumber)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Empty for a number that is no entry function.
	 */
	public static String getDescNameByFuncNumber(String funcNumber) {
		CollectionFunctionType type = getByNumber(funcNumber);
		return type == null ? "" : type.descName;
	}

	/**
	 * Gives an empty string, not null, for a number that is no entry function.
	 */
	public static String getReturnValTypeByFuncNumber(String funcNumber) {
		CollectionFunctionType type = getByNumber(funcNumber);
		return type == null ? "" : type.returnValType;
	}
}
