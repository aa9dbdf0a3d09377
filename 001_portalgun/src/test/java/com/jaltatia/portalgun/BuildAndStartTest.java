/*
 * Boots the mod once through LauncherSession and checks what it registered: the listed items and
 * blocks, five named entries in the field_41181 lookup, the cube entity, the portal_open entry and
 * a 14-entry group. It then reads the two JSON configs that the boot wrote into the run folder.
 * Finally it joins a player, gives the gun and sends a bare /physics through the console.
 */
package com.jaltatia.portalgun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class BuildAndStartTest {
    @Test
    void launcherStartsTheModWithItsRegistrationsAndConfigs() throws Exception {
        LauncherSession session = new LauncherSession();

        // Each name is also the assertion message, so a failure names the id that is missing.
        for (String item : new String[] {"portal_gun", "quantum_core", "weighted_cube", "companion_cube", "aperture_button", "laser_catcher", "moon_regolith"}) {
            assertTrue(class_7923.field_41178.method_10250(FreaPortalGunMod.id(item)), item);
        }
        for (String block : new String[] {"moon_regolith", "compact_regolith", "moon_basalt", "cracked_basalt", "impact_glass", "weighted_cube_block",
                "companion_cube_block", "aperture_button", "aperture_door", "aperture_cable", "laser_emitter", "laser_catcher"}) {
            assertTrue(class_7923.field_41175.method_10250(FreaPortalGunMod.id(block)), block);
        }
        for (String type : new String[] {"aperture_button", "aperture_door", "aperture_cable", "laser_emitter", "laser_catcher"}) {
            assertNotNull(class_7923.field_41181.method_10223(FreaPortalGunMod.id(type)), type);
        }
        assertEquals(FreaPortalGunMod.APERTURE_CUBE_ENTITY, class_7923.field_41177.method_10223(FreaPortalGunMod.id("aperture_cube")));
        assertNotNull(class_7923.field_41172.method_10223(FreaPortalGunMod.id("portal_open")));
        // The entry named aperture must list exactly 14 entries, so adding or removing one changes
        // this count.
        assertEquals(14, class_7923.field_44687.method_10223(FreaPortalGunMod.id("aperture")).getEntries().size());

        // The files are read straight from the temporary run folder, so they can only exist if the
        // boot wrote them.
        JsonObject lunar = read(session.runDir.resolve("config/litewers_portal_gun/lunar_portal.json"));
        assertTrue(lunar.get("cooldownTicks").getAsInt() > 0);
        JsonObject physics = read(session.runDir.resolve("config/litewers_portal_gun/physics_engine.json"));
        assertEquals(false, physics.get("enableExperimentalVoxel").getAsBoolean());

        // The console parser answers a bare /physics with "expected more after 'physics'", which
        // it can only say once the command exists.
        String shown = session.run("join Steve", "give litewers_portal_gun:portal_gun", "show player", "/physics", "stop");
        assertTrue(shown.contains("holding litewers_portal_gun:portal_gun x1"), shown);
        assertTrue(shown.contains("expected more after 'physics'"), "the /physics command is registered: " + shown);
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
