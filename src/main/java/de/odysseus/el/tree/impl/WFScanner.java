package de.odysseus.el.tree.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scanner of the workflow expressions: the compare operators of the workflow (BS, CL, IN ...),
 * the extension compare types registered at start-up and "notempty" are read as operators, not
 * as identifiers.
 */
public class WFScanner extends Scanner {

	/**
	 * The unary operator "notempty x", the same as "!empty x".
	 */
	public static final String NOT_EMPTY = "notempty";

	/**
	 * Every symbol has one token, so the parser finds its handler by the token.
	 */
	private static final Map<String, ExtensionToken> SYMBOLS = new ConcurrentHashMap<String, ExtensionToken>();

	static {
		// These are registered at class initialisation, so they are known before any expression is
		// scanned.
		String[] symbols = {NOT_EMPTY, "LK", "NL", "BL", "NB", "CL", "NC", "IN", "NI", "BO", "BR", "NR", "BS", "CS", "BT", "NBT",
				"BTU", "NBTU"};
		for (String symbol : symbols) {
			setCustomSymbolVal(symbol);
		}
	}

	protected WFScanner(String input) {
		super(input);
	}

	/**
	 * Makes a compare type an operator of the expressions; expressions parsed before are not
	 * affected.
	 */
	public static void setCustomSymbolVal(String symbol) {
		// putIfAbsent keeps the first token for a symbol, so a repeated call changes nothing. The
		// concurrent map allows registering while other threads parse.
		SYMBOLS.putIfAbsent(symbol, new ExtensionToken(symbol));
	}

	static Map<String, ExtensionToken> getSymbols() {
		return SYMBOLS;
	}

	@Override
	protected Token keyword(String s) {
		Token token = super.keyword(s);
		// Standard keywords win; a symbol becomes a token only when the base scanner has no
		// keyword for it.
		return token == null ? SYMBOLS.get(s) : token;
	}
}
