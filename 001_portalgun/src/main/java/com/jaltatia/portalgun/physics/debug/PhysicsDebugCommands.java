/*
 * Registers, through Fabric's command registration event, a Brigadier command tree whose leaves
 * each call one PhysicsDebugService handler. register() only adds a listener; the tree itself is
 * built inside the lambda each time the event fires, using the dispatcher that event supplies. The
 * "debug" leaf leaves replying to the service. Every other leaf takes the String its handler
 * returns and passes it to the source's method_9226. The two "mode" leaves pass the fixed names
 * "PLANE" or "VOXEL" and, unlike the rest, do not hand the source to the service.
 */
package com.jaltatia.portalgun.physics.debug;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public final class PhysicsDebugCommands {
  private PhysicsDebugCommands() {
  }

  public static void register() {
    CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
        class_2170.method_9247("physics")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("debug")
                .executes(context -> {
                  PhysicsDebugService.sendDebug(context.getSource());
                  // Brigadier reads the returned int as the command's result; every leaf reports 1
                  // whatever the handler did.
                  return 1;
                }))
            .then(class_2170.method_9247("drop_test")
                .executes(context -> {
                  String result = PhysicsDebugService.handleDropTest(context.getSource());
                  // result is effectively final, which lets the supplier lambda capture it; the
                  // text is wrapped by class_2561.method_43470 and sent with false, as in every
                  // leaf below.
                  context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                  return 1;
                }))
            .then(class_2170.method_9247("drop_test_voxel")
                .executes(context -> {
                  String result = PhysicsDebugService.handleDropTestVoxel(context.getSource());
                  context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                  return 1;
                }))
            .then(class_2170.method_9247("sanity_runtime")
                .executes(context -> {
                  String result = PhysicsDebugService.handleSanityRuntime(context.getSource());
                  context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                  return 1;
                }))
            .then(class_2170.method_9247("release_test")
                .executes(context -> {
                  String result = PhysicsDebugService.handleReleaseTest(context.getSource());
                  context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                  return 1;
                }))
            .then(class_2170.method_9247("diag_last")
                .executes(context -> {
                  String result = PhysicsDebugService.handleDiagLast(context.getSource());
                  context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                  return 1;
                }))
            .then(class_2170.method_9247("diag_now")
                .executes(context -> {
                  String result = PhysicsDebugService.handleDiagNow(context.getSource());
                  context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                  return 1;
                }))
            .then(class_2170.method_9247("mode")
                .then(class_2170.method_9247("plane")
                    .executes(context -> {
                      // The mode is chosen by the literal string passed here, so the two leaves
                      // differ only in "PLANE" versus "VOXEL".
                      String result = PhysicsDebugService.handleSetMode("PLANE");
                      context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                      return 1;
                    }))
                .then(class_2170.method_9247("voxel")
                    .executes(context -> {
                      String result = PhysicsDebugService.handleSetMode("VOXEL");
                      context.getSource().method_9226(() -> class_2561.method_43470(result), false);
                      return 1;
                    })))));
  }
}
