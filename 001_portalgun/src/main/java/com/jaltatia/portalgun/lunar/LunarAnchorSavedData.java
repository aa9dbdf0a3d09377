/*
 * Persists per-owner lunar anchors as a saved-data object fetched from the server's storage under
 * DATA_ID; each anchor pairs a portal position and two axis vectors in a source dimension with the
 * same set on the moon. load and method_75 convert between this store and a tag that holds a
 * schema number and an "anchors" list with one compound per anchor, built by AnchorData.toTag and
 * read back by AnchorData.fromTag. The in-memory map is keyed by owner, so each owner has at most
 * one anchor, and put and remove call method_80 after they change it.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalColor;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_26;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class LunarAnchorSavedData extends class_18 {
   private static final String DATA_ID = "litewers_portal_gun_lunar_anchors";
   private static final int CURRENT_SCHEMA = 3;
   /**
    * Pairs the no-argument constructor with load; it is assigned in the static block at the end of
    * the class, which runs before get can use it.
    */
   private static final class_18.class_8645<LunarAnchorSavedData> FACTORY;
   /**
    * Insertion-ordered, so getAll and the saved list follow the order in which owners first got an
    * anchor; replacing an owner's anchor keeps its original slot.
    */
   private final Map<UUID, LunarAnchorSavedData.AnchorData> anchors = new LinkedHashMap();
   /**
    * A freshly constructed store starts at the current schema, so it is written as version 3.
    */
   private int schemaVersion = CURRENT_SCHEMA;

   public static LunarAnchorSavedData get(MinecraftServer server) {
      class_26 storage = server.method_30002().method_17983();
      return storage.method_17924(FACTORY, DATA_ID);
   }

   public static LunarAnchorSavedData load(class_2487 tag, class_7225.class_7874 registries) {
      LunarAnchorSavedData data = new LunarAnchorSavedData();
      // A stored number below CURRENT_SCHEMA drops every anchor, while one equal to or above it is
      // kept as read and written again on the next save.
      data.schemaVersion = tag.method_10550("schema_version");
      // Data written by older schemas is discarded
      if (data.schemaVersion < CURRENT_SCHEMA) {
         data.schemaVersion = CURRENT_SCHEMA;
         return data;
      } else {
         // Elements that are not compounds are skipped, and entries that fromTag rejects come back
         // as null and are dropped without failing the rest of the load.
         class_2499 list = tag.method_10554("anchors", 10);
         Iterator iterator = list.iterator();

         while(iterator.hasNext()) {
            class_2520 element = (class_2520)iterator.next();
            if (element instanceof class_2487) {
               class_2487 compound = (class_2487)element;
               LunarAnchorSavedData.AnchorData anchor = LunarAnchorSavedData.AnchorData.fromTag(compound);
               if (anchor != null) {
                  // If two saved entries share an owner, the later one in the list replaces the
                  // earlier.
                  data.anchors.put(anchor.ownerId(), anchor);
               }
            }
         }

         return data;
      }
   }

   public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
      // Because load stamps older data with CURRENT_SCHEMA, an emptied store is saved as version 3
      // from then on.
      tag.method_10569("schema_version", this.schemaVersion);
      class_2499 list = new class_2499();
      Iterator iterator = this.anchors.values().iterator();

      while(iterator.hasNext()) {
         LunarAnchorSavedData.AnchorData anchor = (LunarAnchorSavedData.AnchorData)iterator.next();
         list.add(anchor.toTag());
      }

      tag.method_10566("anchors", list);
      return tag;
   }

   public Collection<LunarAnchorSavedData.AnchorData> getAll() {
      // This is the map's live values view, so later puts and removes show through it, in
      // insertion order.
      return this.anchors.values();
   }

   public Optional<LunarAnchorSavedData.AnchorData> get(UUID ownerId) {
      return Optional.ofNullable(this.anchors.get(ownerId));
   }

   public void put(LunarAnchorSavedData.AnchorData data) {
      // Replaces any anchor the same owner already had, and method_80 is called even when the new
      // record equals the old one.
      this.anchors.put(data.ownerId(), data);
      this.method_80();
   }

   public void remove(UUID ownerId) {
      // method_80 runs only when an anchor was actually removed; removing an owner with no anchor
      // changes nothing.
      if (this.anchors.remove(ownerId) != null) {
         this.method_80();
      }

   }

   static {
      FACTORY = new class_18.class_8645(LunarAnchorSavedData::new, LunarAnchorSavedData::load, class_4284.field_19212);
   }

   /**
    * Both portal ends use the same layout: a dimension key, a position and two axis vectors, named
    * W and H, with createdAt stored exactly as given.
    */
   public record AnchorData(UUID ownerId, PortalColor sourceColor, class_5321<class_1937> sourceDimension, class_243 sourcePos, class_243 sourceAxisW, class_243 sourceAxisH, class_5321<class_1937> moonDimension, class_243 moonPos, class_243 moonAxisW, class_243 moonAxisH, long createdAt) {
      public class_2487 toTag() {
         class_2487 tag = new class_2487();
         tag.method_25927("owner", this.ownerId);
         // The colour is stored by enum constant name, so renaming a PortalColor constant makes
         // fromTag reject entries saved under the old name.
         tag.method_10582("source_color", this.sourceColor.name());
         // Dimensions are stored as the text of the key's id and rebuilt against
         // class_7924.field_41223 in fromTag.
         tag.method_10582("source_dimension", this.sourceDimension.method_29177().toString());
         writeVec3(tag, "source_pos", this.sourcePos);
         writeVec3(tag, "source_axis_w", this.sourceAxisW);
         writeVec3(tag, "source_axis_h", this.sourceAxisH);
         tag.method_10582("moon_dimension", this.moonDimension.method_29177().toString());
         writeVec3(tag, "moon_pos", this.moonPos);
         writeVec3(tag, "moon_axis_w", this.moonAxisW);
         writeVec3(tag, "moon_axis_h", this.moonAxisH);
         tag.method_10544("created_at", this.createdAt);
         return tag;
      }

      public static LunarAnchorSavedData.AnchorData fromTag(class_2487 tag) {
         // Any exception while reading, such as a colour name with no matching PortalColor
         // constant, turns the whole entry into null instead of a partly filled record.
         try {
            UUID ownerId = tag.method_25926("owner");
            PortalColor sourceColor = PortalColor.valueOf(tag.method_10558("source_color"));
            class_5321<class_1937> sourceDimension = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(tag.method_10558("source_dimension")));
            class_5321<class_1937> moonDimension = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(tag.method_10558("moon_dimension")));
            class_243 sourcePos = readVec3(tag, "source_pos");
            class_243 sourceAxisW = readVec3(tag, "source_axis_w");
            class_243 sourceAxisH = readVec3(tag, "source_axis_h");
            class_243 moonPos = readVec3(tag, "moon_pos");
            class_243 moonAxisW = readVec3(tag, "moon_axis_w");
            class_243 moonAxisH = readVec3(tag, "moon_axis_h");
            long createdAt = tag.method_10537("created_at");
            return new LunarAnchorSavedData.AnchorData(ownerId, sourceColor, sourceDimension, sourcePos, sourceAxisW, sourceAxisH, moonDimension, moonPos, moonAxisW, moonAxisH, createdAt);
         } catch (Exception ignored) {
            return null;
         }
      }

      private static void writeVec3(class_2487 tag, String key, class_243 value) {
         // Each vector becomes a nested compound under its own key with entries x, y and z, e.g.
         // source_pos holding {x, y, z}.
         class_2487 vec = new class_2487();
         vec.method_10549("x", value.field_1352);
         vec.method_10549("y", value.field_1351);
         vec.method_10549("z", value.field_1350);
         tag.method_10566(key, vec);
      }

      private static class_243 readVec3(class_2487 tag, String key) {
         // Mirrors writeVec3 key for key; any failure here is caught by fromTag.
         class_2487 vec = tag.method_10562(key);
         return new class_243(vec.method_10574("x"), vec.method_10574("y"), vec.method_10574("z"));
      }
   }
}
