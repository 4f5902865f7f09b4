// Replacement for Brigadier's CommandContext: carries the command's source.
package com.mojang.brigadier.context;

public final class CommandContext<S> {
	private final S source;

	public CommandContext(S source) {
		this.source = source;
	}

	public S getSource() {
		return this.source;
	}
}
