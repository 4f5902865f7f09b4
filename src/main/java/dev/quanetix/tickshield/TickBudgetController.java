/*
 * Stateless checks that compare the rolling average against the configured target, and this tick's
 * elapsed time against the effective budget.
 */
package dev.quanetix.tickshield;

/**
 * Pure budget decisions based on the configured tick targets.
 */
final class TickBudgetController {
	boolean shouldYieldNow(TickShieldConfig config, double rollingAverageMspt, long elapsedTickNanos,
			boolean forceDrain) {
		// A disabled config or a forced drain never yields.
		if (!config.enabled() || forceDrain) {
			return false;
		}

		return rollingAverageMspt > config.targetMspt() || elapsedTickNanos >= config.effectiveBudgetNanos();
	}

	long remainingBudgetNanos(TickShieldConfig config, long elapsedTickNanos) {
		return Math.max(0L, config.effectiveBudgetNanos() - elapsedTickNanos);
	}

	boolean isOverloaded(TickShieldConfig config, double rollingAverageMspt, long elapsedTickNanos,
			boolean yieldedThisTick) {
		if (!config.enabled()) {
			return false;
		}

		// Unlike shouldYieldNow, a forced drain is not considered here, and a yield already made
		// this tick counts as overload on its own.
		return yieldedThisTick || rollingAverageMspt > config.targetMspt()
				|| elapsedTickNanos >= config.effectiveBudgetNanos();
	}
}
