package kd.bos.workflow.bpmn.diff.pointer.json;

import com.fasterxml.jackson.core.TreeNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.workflow.bpmn.diff.pointer.IPointer;

/**
 * A pointer into a tree: the tokens from the root to a node, each resolved in turn.
 */
public abstract class TreePointer<T extends TreeNode> implements Iterable<TokenResolver<T>>, IPointer {

	protected static final char SLASH = '/';

	private final T missing;
	protected final List<TokenResolver<T>> tokenResolvers;

	protected TreePointer(T missing, List<TokenResolver<T>> tokenResolvers) {
		this.missing = missing;
		// An immutable copy: later changes to the caller's list do not reach the pointer, and null
		// resolvers are rejected.
		this.tokenResolvers = ImmutableList.copyOf(tokenResolvers);
	}

	/**
	 * The node the pointer points to in the tree, or null when there is none.
	 */
	public final T get(T node) {
		T ret = node;
		for (TokenResolver<T> tokenResolver : tokenResolvers) {
			// Once a step finds nothing, the remaining steps are skipped and null is returned.
			if (ret == null) {
				break;
			}
			ret = tokenResolver.get(ret);
		}
		return ret;
	}

	/**
	 * Like get, but a missing node is given as the "missing" node instead of null.
	 */
	public final T path(T node) {
		T ret = get(node);
		return ret == null ? missing : ret;
	}

	public final boolean isEmpty() {
		return tokenResolvers.isEmpty();
	}

	@Override
	public final Iterator<TokenResolver<T>> iterator() {
		return tokenResolvers.iterator();
	}

	/**
	 * Splits "/a/b" into its tokens; an empty text is the empty pointer.
	 *
	 * @throws IllegalArgumentException when a non-empty text does not start with "/"
	 */
	protected static List<ReferenceToken> tokensFromInput(String input) {
		List<ReferenceToken> ret = new ArrayList<ReferenceToken>();
		if (input.isEmpty()) {
			return ret;
		}
		if (input.charAt(0) != SLASH) {
			throw new IllegalArgumentException("not a JSON pointer (does not start with a slash): " + input);
		}
		// "/a/b" gives "a" and "b"; "/" gives one empty token; "/a/" ends with an empty token.
		// Each token is unescaped, so a bad "~" escape throws.
		String s = input.substring(1);
		while (true) {
			int index = s.indexOf(SLASH);
			if (index == -1) {
				ret.add(ReferenceToken.fromCooked(s));
				break;
			}
			ret.add(ReferenceToken.fromCooked(s.substring(0, index)));
			s = s.substring(index + 1);
		}
		return ret;
	}

	@Override
	public final int hashCode() {
		return tokenResolvers.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass() && tokenResolvers.equals(((TreePointer<?>) obj).tokenResolvers);
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		for (TokenResolver<T> tokenResolver : tokenResolvers) {
			// Joins the cooked tokens, so the text parses back to the same pointer. The empty
			// pointer prints as "".
			sb.append(SLASH).append(tokenResolver);
		}
		return sb.toString();
	}
}
