package kd.bos.workflow.bpmn.diff.pointer.json;

/**
 * One token of a JSON pointer. The raw form is the key or index as it is; the cooked form, used
 * in the pointer's text, escapes "~" as "~0" and "/" as "~1".
 */
public final class ReferenceToken {

	private final String cooked;
	private final String raw;

	private ReferenceToken(String cooked, String raw) {
		this.cooked = cooked;
		this.raw = raw;
	}

	/**
	 * A token from its escaped form; a "~" not followed by 0 or 1 is rejected.
	 */
	public static ReferenceToken fromCooked(String cooked) {
		StringBuilder raw = new StringBuilder(cooked.length());
		for (int i = 0; i < cooked.length(); i++) {
			char c = cooked.charAt(i);
			if (c == '~') {
				// A "~" at the end has no next character and is rejected like any other bad
				// escape. Example: "a~1b" gives raw "a/b".
				char next = i + 1 < cooked.length() ? cooked.charAt(i + 1) : 0;
				if (next == '0') {
					raw.append('~');
				} else if (next == '1') {
					raw.append('/');
				} else {
					throw new IllegalArgumentException("bad escape sequence in JSON pointer token: " + cooked);
				}
				// Skips the escape digit already consumed.
				i++;
			} else {
				raw.append(c);
			}
		}
		return new ReferenceToken(cooked, raw.toString());
	}

	public static ReferenceToken fromRaw(String raw) {
		// "~" must be escaped first; in the other order "/" would become "~1" and then "~01".
		// Example: "a/b~" gives "a~1b~0".
		return new ReferenceToken(raw.replace("~", "~0").replace("/", "~1"), raw);
	}

	public static ReferenceToken fromIndex(int index) {
		String s = Integer.toString(index);
		return new ReferenceToken(s, s);
	}

	public String getRaw() {
		return raw;
	}

	@Override
	public int hashCode() {
		// Equality and hash use the cooked form, and each cooked form matches exactly one raw
		// form.
		return cooked.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ReferenceToken && cooked.equals(((ReferenceToken) obj).cooked);
	}

	@Override
	public String toString() {
		return cooked;
	}
}
