/*
 * Instruments class_3218's method_18765 for TickShield. The service is told when that method
 * starts and returns. Its first scheduled-tick call and its method_14192 call are routed through
 * TickShieldHooks. Each method_18762 call can be skipped or timed. Inside method_14192, every
 * event is offered to maybeDeferBlockEvent before method_14174 runs, and deferred work is drained
 * before the second write to field_13953. ServerWorldAccess exposes method_14174 so hooks can
 * process events later.
 */
package dev.quanetix.tickshield.mixin;

import dev.quanetix.tickshield.ServerWorldAccess;
import dev.quanetix.tickshield.TickShield;
import dev.quanetix.tickshield.TickShieldHooks;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1297;
import net.minecraft.class_1919;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_6757;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
abstract class ServerWorldMixin implements ServerWorldAccess {
    @Unique
    private long tickshield$entityTickStartNanos = -1L;

    /**
     * The body never runs, because Mixin binds this to the target's own private method.
     */
    @Shadow
    private boolean method_14174(class_1919 event) {
        throw new AssertionError();
    }

    @Shadow
    private void method_14192() {
        throw new AssertionError();
    }

    @Inject(method = "method_18765", at = @At("HEAD"))
    private void tickshield$beginWorldTick(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        TickShield.service().beginWorldTick((class_3218) (Object) this);
    }

    /**
     * ordinal 0 limits this to the first matching call in method_18765. The original arguments are
     * forwarded unchanged, so the hook decides how the ticks run.
     */
    @Redirect(
            method = "method_18765",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_6757;method_39377(JILjava/util/function/BiConsumer;)V",
                    ordinal = 0))
    private void tickshield$instrumentScheduledBlockTicks(
            class_6757<class_2248> scheduler,
            long time,
            int maxTicks,
            BiConsumer<class_2338, class_2248> ticker
    ) {
        TickShieldHooks.instrumentScheduledBlockTicks((class_3218) (Object) this, scheduler, time, maxTicks, ticker);
    }

    @Redirect(
            method = "method_18765",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3218;method_14192()V"))
    private void tickshield$instrumentBlockEvents(class_3218 world) {
        TickShieldHooks.instrumentBlockEvents(world, this::method_14192);
    }

    @Inject(method = "method_18762", at = @At("HEAD"), cancellable = true)
    private void tickshield$beforeEntityTick(class_1297 entity, CallbackInfo ci) {
        tickshield$entityTickStartNanos = -1L;
        // Cancelling at HEAD returns before any original return, so the RETURN hook below does not
        // fire for a skipped entity.
        if (TickShieldHooks.shouldSkipEntity((class_3218) (Object) this, entity)) {
            ci.cancel();
            return;
        }
        tickshield$entityTickStartNanos = System.nanoTime();
    }

    @Inject(method = "method_18762", at = @At("RETURN"))
    private void tickshield$afterEntityTick(class_1297 entity, CallbackInfo ci) {
        if (tickshield$entityTickStartNanos >= 0L) {
            // For example, a start of 1,000 ns and an end of 251,000 ns records 250,000 ns.
            TickShieldHooks.recordEntityTick((class_3218) (Object) this, System.nanoTime() - tickshield$entityTickStartNanos);
        }
    }

    @Redirect(
            method = "method_14192",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_3218;method_14174(Lnet/minecraft/class_1919;)Z"))
    private boolean tickshield$deferBlockEvent(class_3218 world, class_1919 event) {
        // Returning false without calling method_14174 tells method_14192 that this event was not
        // processed here.
        if (TickShieldHooks.maybeDeferBlockEvent(world, event)) {
            return false;
        }
        return this.method_14174(event);
    }

    /**
     * Runs just before the second PUTFIELD of field_13953 in method_18765 (ordinal 1, shift
     * BEFORE), which fixes where draining happens inside the method.
     */
    @Inject(
            method = "method_18765",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/class_3218;field_13953:Z",
                    opcode = Opcodes.PUTFIELD,
                    ordinal = 1,
                    shift = At.Shift.BEFORE))
    private void tickshield$drainDeferredWork(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        TickShieldHooks.drainDeferredWork((class_3218) (Object) this);
    }

    @Inject(method = "method_18765", at = @At("RETURN"))
    private void tickshield$endWorldTick(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        TickShield.service().endWorldTick((class_3218) (Object) this);
    }

    @Override
    public boolean tickshield$processBlockEvent(class_1919 event) {
        return this.method_14174(event);
    }
}
