/*
 * Pointer into a Jackson tree, held as one JsonNodeResolver per reference token, with the
 * TreePointer base owning the resolver list. Building methods leave the current pointer's list
 * alone: append copies it first and parent takes a prefix view of it.
 */
package kd.bos.workflow.bpmn.diff.pointer.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public final class JsonPointer extends TreePointer {

	/**
	 * Shared pointer with no tokens, returned by empty and by parent on pointers of one token or
	 * fewer.
	 */
	private static final JsonPointer POINTER_EMPTY = new JsonPointer(ImmutableList.of());

	public static JsonPointer empty() {
		return POINTER_EMPTY;
	}

	/**
	 * Each argument's toString becomes one raw token, so of("a", 0) gives the tokens a and 0.
	 */
	public static JsonPointer of(Object first, Object... other) {
		List<ReferenceToken> tokens = Lists.newArrayListWithExpectedSize(other.length + 1);
		tokens.add(ReferenceToken.fromRaw(first.toString()));
		for (Object o : other) {
			tokens.add(ReferenceToken.fromRaw(o.toString()));
		}
		return new JsonPointer(fromTokens(tokens));
	}

	public JsonPointer(String input) {
		this(fromTokens(tokensFromInput(input)));
	}

	public JsonPointer(List<TokenResolver<JsonNode>> tokenResolvers) {
		super(MissingNode.getInstance(), tokenResolvers);
	}

	public JsonPointer append(String raw) {
		ReferenceToken refToken = ReferenceToken.fromRaw(raw);
		JsonNodeResolver resolver = new JsonNodeResolver(refToken);
		List<TokenResolver<JsonNode>> list = Lists.newArrayList(this.tokenResolvers);
		list.add(resolver);
		return new JsonPointer(list);
	}

	public JsonPointer append(int index) {
		return append(Integer.toString(index));
	}

	public JsonPointer append(JsonPointer other) {
		List<TokenResolver<JsonNode>> list = Lists.newArrayList(this.tokenResolvers);
		list.addAll(other.tokenResolvers);
		return new JsonPointer(list);
	}

	public JsonPointer parent() {
		int size = this.tokenResolvers.size();
		// Example: a three-token pointer yields one over its first two resolvers.
		return size <= 1 ? POINTER_EMPTY : new JsonPointer(this.tokenResolvers.subList(0, size - 1));
	}

	private static List<TokenResolver<JsonNode>> fromTokens(List<ReferenceToken> tokens) {
		List<TokenResolver<JsonNode>> list = Lists.newArrayListWithExpectedSize(tokens.size());
		for (ReferenceToken token : tokens) {
			list.add(new JsonNodeResolver(token));
		}
		return list;
	}

	@Override
	public String getPath() {
		return toString();
	}
}
