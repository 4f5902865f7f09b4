/*
 * Calls the TickShield service's beginServerTick when MinecraftServer's method_3748 is entered and
 * endServerTick when it returns, passing the server instance each time.
 */
package dev.quanetix.tickshield.mixin;

import dev.quanetix.tickshield.TickShield;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class MinecraftServerMixin {
    @Inject(method = "method_3748", at = @At("HEAD"))
    private void tickshield$beginTick(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // MinecraftServer subtype, but at runtime this is the server.
        TickShield.service().beginServerTick((MinecraftServer) (Object) this);
    }

    @Inject(method = "method_3748", at = @At("RETURN"))
    private void tickshield$endTick(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        TickShield.service().endServerTick((MinecraftServer) (Object) this);
    }
}
