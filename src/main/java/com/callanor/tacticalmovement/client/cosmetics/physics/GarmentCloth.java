/*
 * Maps each equipment asset to the garment definition read from cloth JSON files in the client
 * resources: a fit and a list of dangling parts. On each resource reload, prepare lists the files
 * and parses them through load and part. apply then swaps in the new immutable map and clears
 * GarmentPhysics. Lookups go by the asset's identifier and fall back to REGULAR for null assets,
 * missing files and files that failed to read.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.callanor.tacticalmovement.TacticalMovement;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.equipment.EquipmentAsset;

/**
 * The fit and the loose hanging parts of a garment: hems, cuffs and the like. Read from
 * {@code assets/<namespace>/cloth/<asset path>.json}; garments without a file, and
 * unreadable files, get {@link #REGULAR}.
 */
public final class GarmentCloth {

	/** What kind of dangling piece it is. */
	public enum Type { HEM, CUFFS }

	/** Which faces of the piece are cloth. */
	public enum Side { FRONT, BACK, LEFT, RIGHT }

	/**
	 * One dangling piece of the garment: what it is (hem, cuffs), its {@code length}
	 * ({@code 1..8}, default 3), which of its faces are cloth (all when not given), and its
	 * {@code stiffness} ({@code 0..1}, default 0.5).
	 */
	public record Part(Type type, int length, EnumSet<Side> sides, float stiffness) {}

	/**
	 * The garment's fit plus its dangling {@link Part}s. Both come from the same
	 * {@code cloth/<asset>.json} file.
	 */
	public record Garment(GarmentFit.Fit fit, List<Part> parts) {}

	/** Regular fit, no dangling parts — the neutral value, and what unknown garments get. */
	public static final Garment REGULAR = new Garment(GarmentFit.Fit.REGULAR, List.of());

	/**
	 * Replaced whole on each reload by a fully built immutable map, so readers see either the old
	 * set or the new one.
	 */
	private static volatile Map<Identifier, Garment> garments = Map.of();

	private GarmentCloth() {}

	/** The dangling parts of the asset's garment; empty = no cloth. */
	public static List<Part> parts(ResourceKey<EquipmentAsset> asset) {
		return garment(asset).parts();
	}

	/** The asset's garment — fit plus dangling parts. */
	public static Garment garment(ResourceKey<EquipmentAsset> asset) {
		if (asset == null) {
			return REGULAR;
		}
		return garments.getOrDefault(asset.identifier(), REGULAR);
	}

	/** Registers the client resource loader that reads every {@code cloth/} json. */
	public static void register() {
		ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
			TacticalMovement.id("garment_cloth"),
			new SimpleReloadListener<Map<Identifier, Garment>>() {
				@Override
				protected Map<Identifier, Garment> prepare(PreparableReloadListener.SharedState state) {
					return GarmentCloth.load(
						state.resourceManager().listResources("cloth", id -> id.getPath().endsWith(".json")));
				}

				@Override
				protected void apply(Map<Identifier, Garment> prepared, PreparableReloadListener.SharedState state) {
					// Assigned before the physics cache is cleared, so anything rebuilt afterwards
					// reads the new definitions.
					garments = prepared;
					// Drop cached garment physics built from the old definitions.
					GarmentPhysics.clear();
				}
			});
	}

	private static Map<Identifier, Garment> load(Map<Identifier, Resource> files) {
		Map<Identifier, Garment> out = new HashMap<>();
		for (Map.Entry<Identifier, Resource> e : files.entrySet()) {
			Identifier file = e.getKey();
			String path = file.getPath();
			// Strips the folder and the extension, so cloth/hoodie.json becomes hoodie and
			// cloth/a/b.json becomes a/b; the key keeps the file's own namespace.
			String name = path.substring("cloth/".length(), path.length() - ".json".length());
			try (Reader reader = e.getValue().openAsReader()) {
				JsonElement root = JsonParser.parseReader(reader);
				if (!root.isJsonObject()) {
					TacticalMovement.LOGGER.warn("Garment cloth {}: not a JSON object", file);
					continue;
				}
				JsonObject o = root.getAsJsonObject();
				// A null or object fit value makes getAsString throw, and the catch below then
				// skips the whole file.
				GarmentFit.Fit fit = o.has("fit") ? GarmentFit.fit(o.get("fit").getAsString()) : GarmentFit.Fit.REGULAR;
				ArrayList<Part> read = new ArrayList<>();
				// A missing or non-array parts entry gives the garment no parts; parts that fail
				// to read are left out one at a time.
				if (o.has("parts") && o.get("parts").isJsonArray()) {
					for (JsonElement el : o.getAsJsonArray("parts")) {
						Part part = part(file, el);
						if (part != null) {
							read.add(part);
						}
					}
				}
				out.put(Identifier.fromNamespaceAndPath(file.getNamespace(), name),
					new Garment(fit, Collections.unmodifiableList(read)));
			} catch (Exception ex) {
				TacticalMovement.LOGGER.warn("Garment cloth {} could not be read: {}", file, ex.toString());
			}
		}
		return Map.copyOf(out);
	}

	private static Part part(Identifier file, JsonElement el) {
		if (!el.isJsonObject()) {
			TacticalMovement.LOGGER.warn("Garment cloth {}: a part is not an object", file);
			return null;
		}
		JsonObject o = el.getAsJsonObject();
		Type type;
		try {
			// Type names are trimmed and case-insensitive, so " hem " reads as HEM; a missing type
			// makes o.get return null, and the exception that follows is caught as an unknown
			// type.
			type = Type.valueOf(o.get("type").getAsString().trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException ex) {
			TacticalMovement.LOGGER.warn("Garment cloth {}: unknown part type {}", file, o.get("type"));
			return null;
		}
		// Length is pinned to 1..8 (12 becomes 8, 0 becomes 1) and stiffness to 0..1; a
		// non-numeric value throws out of this method, and load then skips the whole file.
		int length = o.has("length") ? Math.max(1, Math.min(8, o.get("length").getAsInt())) : 3;
		float stiffness = o.has("stiffness")
			? Math.max(0F, Math.min(1F, o.get("stiffness").getAsFloat())) : 0.5F;
		EnumSet<Side> sides = EnumSet.noneOf(Side.class);
		if (o.has("sides") && o.get("sides").isJsonArray()) {
			for (JsonElement s : o.getAsJsonArray("sides")) {
				try {
					// Unknown or non-string sides are skipped with a warning, and repeated sides
					// collapse in the set.
					sides.add(Side.valueOf(s.getAsString().trim().toUpperCase(Locale.ROOT)));
				} catch (RuntimeException ex) {
					TacticalMovement.LOGGER.warn("Garment cloth {}: unknown side {}", file, s);
				}
			}
		} else {
			// Without a sides array, every face is cloth.
			sides = EnumSet.allOf(Side.class);
		}
		// A sides array that ends up empty, whether given empty or holding only unknown names,
		// drops the whole part.
		return sides.isEmpty() ? null : new Part(type, length, sides, stiffness);
	}
}
