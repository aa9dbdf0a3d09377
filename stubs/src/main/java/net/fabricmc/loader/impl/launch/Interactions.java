// Stand-in for the game's mouse handling (MinecraftClient.doAttack / doItemUse and the
// interaction managers): one click aims from the eye, runs the client-side callbacks and the
// client's own use, sends on to the server only what the game would send, and presses the key for
// the next client tick.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_746;

final class Interactions {
    /**
     * Only the main hand is ever tried, whereas the game retries a passed right click with the off
     * hand.
     */
    private static final class_1268 HAND = class_1268.field_5808;

    private Interactions() {
    }

    static void releaseKeys(class_310 client) {
        client.field_1690.field_1886.method_23481(false);
        client.field_1690.field_1904.method_23481(false);
    }

    /** A left click: a cancelled attack does nothing more; otherwise a targeted block breaks. */
    static void attack(class_310 client, class_3222 player) {
        client.field_1690.field_1886.method_23481(true);
        class_746 clientPlayer = client.field_1724;
        if (ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(client, clientPlayer, 1)) {
            return;
        }
        class_239 target = target(clientPlayer, client.field_1687);
        // An entity under the crosshair is ignored here, whereas the game attacks it.
        if (!(target instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) {
            return;
        }
        class_1269 clientResult = AttackBlockCallback.EVENT.invoker().interact(clientPlayer, client.field_1687, HAND, hit.method_17777(), hit.method_17780());
        if (clientResult == class_1269.field_5814) {
            return;
        }
        class_1269 serverResult = AttackBlockCallback.EVENT.invoker().interact(player, player.method_51469(), HAND, hit.method_17777(), hit.method_17780());
        if (clientResult == class_1269.field_5811 && serverResult == class_1269.field_5811) {
            // The block turns to air on one click, whatever its hardness or the game mode, and
            // drops nothing; in the game, survival mining takes time.
            player.method_51469().method_8652(hit.method_17777(), class_2246.field_10124.method_9564(), 3);
        }
    }

    /** A right click on an entity, then a block, then with the item in hand, as far as each passes. */
    static void use(class_310 client, class_3222 player) {
        client.field_1690.field_1904.method_23481(true);
        class_746 clientPlayer = client.field_1724;
        class_3218 serverWorld = player.method_51469();
        class_239 target = target(clientPlayer, client.field_1687);
        if (target instanceof class_3966 entityHit) {
            class_1297 entity = entityHit.method_17782();
            class_1269 clientResult = UseEntityCallback.EVENT.invoker().interact(clientPlayer, client.field_1687, HAND, entity, entityHit);
            if (clientResult == class_1269.field_5814) {
                return;
            }
            // Only the callbacks run for an entity here; the entity's own interaction, which the
            // game calls next, is skipped.
            UseEntityCallback.EVENT.invoker().interact(player, serverWorld, HAND, entity, entityHit);
            if (clientResult.method_23665()) {
                return;
            }
        } else if (target instanceof class_3965 blockHit && blockHit.method_17783() == class_239.class_240.field_1332) {
            class_1269 clientResult = UseBlockCallback.EVENT.invoker().interact(clientPlayer, client.field_1687, HAND, blockHit);
            if (clientResult == class_1269.field_5814) {
                return;
            }
            if (clientResult.method_23665()) {
                UseBlockCallback.EVENT.invoker().interact(player, serverWorld, HAND, blockHit);
                return;
            }
            // Only the held item's use on the block runs; the block's own use, which the game
            // tries first, is skipped.
            class_1269 clientUse = useOnBlock(clientPlayer, client.field_1687, blockHit);
            if (UseBlockCallback.EVENT.invoker().interact(player, serverWorld, HAND, blockHit) == class_1269.field_5811) {
                useOnBlock(player, serverWorld, blockHit);
            }
            if (clientUse.method_23665() || clientUse == class_1269.field_5814) {
                return;
            }
        }
        class_1269 clientResult = UseItemCallback.EVENT.invoker().interact(clientPlayer, client.field_1687, HAND).method_5467();
        if (clientResult == class_1269.field_5814) {
            return;
        }
        if (!clientResult.method_23665()) {
            class_1799 stack = clientPlayer.method_5998(HAND);
            // The returned stack is never put back into the hand and no item cooldown is checked,
            // unlike the game.
            stack.method_7909().method_7836(client.field_1687, clientPlayer, HAND);
        }
        if (UseItemCallback.EVENT.invoker().interact(player, serverWorld, HAND).method_5467() == class_1269.field_5811 && !clientResult.method_23665()) {
            player.method_5998(HAND).method_7909().method_7836(serverWorld, player, HAND);
        }
    }

    private static class_1269 useOnBlock(class_1657 player, class_1937 world, class_3965 hit) {
        class_1799 stack = player.method_5998(HAND);
        if (stack.method_7960()) {
            return class_1269.field_5811;
        }
        return stack.method_7909().method_7884(new class_1838(world, player, HAND, stack, hit));
    }

    /** What the crosshair is on: the nearer of the first block outline and the first hittable entity. */
    static class_239 target(class_1657 player, class_1937 world) {
        boolean creative = player.method_7337();
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        class_243 blockEnd = eye.method_1019(look.method_1021(creative ? 5.0D : 4.5D));
        class_3965 blockHit = world.method_17742(new class_3959(eye, blockEnd, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player));
        double blockDistance = blockHit.method_17783() == class_239.class_240.field_1332 ? blockHit.method_17784().method_1022(eye) : Double.MAX_VALUE;
        class_243 entityEnd = eye.method_1019(look.method_1021(creative ? 5.0D : 3.0D));
        class_3966 entityHit = null;
        double entityDistance = Double.MAX_VALUE;
        class_1297 self = player instanceof class_746 clientPlayer ? clientPlayer.getServerPlayer() : player;
        for (class_1297 entity : world.method_8333(self, new class_238(eye, entityEnd).method_1014(1.0D), e -> e.method_5863() && !e.method_7325())) {
            java.util.Optional<class_243> point = entity.method_5829().method_992(eye, entityEnd);
            if (point.isPresent() && point.get().method_1022(eye) < entityDistance) {
                entityDistance = point.get().method_1022(eye);
                entityHit = new class_3966(entity, point.get());
            }
        }
        return entityHit != null && entityDistance < blockDistance ? entityHit : blockHit;
    }
}
