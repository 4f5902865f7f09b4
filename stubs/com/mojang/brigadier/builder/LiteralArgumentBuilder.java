// Replacement for Brigadier's LiteralArgumentBuilder: a literal word, its sub-literals and what it runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.HashMap;
import java.util.Map;

public class LiteralArgumentBuilder<S> {
	private final String literal;
	private final Map<String, LiteralArgumentBuilder<S>> children = new HashMap<>();
	private Command<S> command;

	protected LiteralArgumentBuilder(String literal) {
		this.literal = literal;
	}

	public static <S> LiteralArgumentBuilder<S> literal(String name) {
		return new LiteralArgumentBuilder<>(name);
	}

	public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
		// A duplicate literal replaces the earlier child here; Brigadier merges it into the
		// existing node instead.
		this.children.put(child.literal, child);
		return this;
	}

	public LiteralArgumentBuilder<S> executes(Command<S> command) {
		this.command = command;
		return this;
	}

	public String getLiteral() {
		return this.literal;
	}

	public LiteralArgumentBuilder<S> getChild(String word) {
		return this.children.get(word);
	}

	public Command<S> getCommand() {
		return this.command;
	}
}
