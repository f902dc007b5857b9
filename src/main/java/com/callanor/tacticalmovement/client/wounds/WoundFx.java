/*
 * Paints server-reported blood hits into per-entity dynamic textures and animates drips down them.
 * onHit takes a BloodPayload and first asks DrawnZombies.surface for a drawn-model hit, which is
 * painted into a 128x128 texture. Otherwise it converts the world hit into HumanoidModel modelling
 * space, picks a Part and cube face, and paints a 64x64 texture. Painting goes through put,
 * clipped to one face rectangle, and starts Trickle entries. The tick handler installed by
 * register advances those entries each client tick, drops textures of vanished entities every 20
 * game ticks, and clears everything once there is no level. All state lives in static maps keyed
 * by entity id, which textureFor and modelTextureFor read and transfer re-keys.
 */
package com.callanor.tacticalmovement.client.wounds;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.zombie.BbModel;
import com.callanor.tacticalmovement.client.zombie.DrawnZombies;
import com.callanor.tacticalmovement.client.zombie.ZombieModel;
import com.callanor.tacticalmovement.network.BloodPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.ExternalTextureProvider;
import net.minecraft.client.renderer.texture.TextureResources;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client blood decals for zombies, each entity on its own dynamic texture.
 * Every effect comes from the server's {@link BloodPayload}.
 *
 * <p>Two projection paths for a hit (kind {@code 2} is ignored here):
 * <ul>
 *   <li>If {@link DrawnZombies#surface} finds the hit ray on a drawn model,
 *       the wound is painted into that model's 128x128 wound skin.
 *   <li>Otherwise the world point + hit direction are projected analytically
 *       onto the {@code HumanoidModel} part at the hit, on a 64x64 texture.
 * </ul>
 *
 * <p>Pixels are only written inside the hit part's face rectangle. Blood
 * tracks trickle down every few ticks ({@link #runTrickles}); textures are
 * released once their entity leaves the world.
 */
public final class WoundFx {

	/** Render-state data key carrying the entity id, read by {@link WoundLayer}. */
	public static final RenderStateDataKey<Integer> ENTITY_ID = RenderStateDataKey.create(() -> "tacticalmovement:entity_id");

	/** Wound palette (ARGB). */
	private static final int HOLE = 0xFF1A0000;
	private static final int WOUND = 0xFF6E0505;
	private static final int BLOOD = 0xFF8C0A0A;
	/**
	 * Alpha 0xE0 makes dried drips slightly translucent, unlike the opaque colours above.
	 */
	private static final int DRIP = 0xE0700000;
	/** Cube face indices in {@link Part#faceRect}. */
	private static final int FRONT = 0, BACK = 1, MINUS_X = 2, PLUS_X = 3;

	private WoundFx() {
	}

	/** A dynamic texture + its source image (the trickles mutate live pixels). */
	private record Wounds(Identifier id, NativeImage image, TextureResources resources) {
	}

	/** Re-upload a wounds texture after any pixel change. */
	private static void upload(final Wounds w) {
		// Writes the whole CPU-side image to the GPU texture, so callers make all their pixel
		// edits first and call this once afterwards.
		w.image().writeToGpuTexture(RenderSystem.getDevice().createCommandEncoder(), w.resources().texture());
	}

	private static final Random RANDOM = new Random();
	/**
	 * An entity can have an entry in both maps at once, each with its own texture and identifier.
	 */
	private static final Map<Integer, Wounds> WOUNDS = new HashMap<>();        // vanilla skin layout 64x64
	private static final Map<Integer, Wounds> MODEL_WOUNDS = new HashMap<>();  // Drawn model skin 128x128

	/**
	 * One blood track sliding down a part face, at an absolute position inside
	 * {@code rect}. Each step paints the current pixel as a drip and moves down;
	 * it dies at the bottom of the face or when {@code left} runs out. While it
	 * continues, the new pixel is fresh blood and there's a small chance it
	 * shifts one pixel sideways, so the track weaves.
	 */
	private static final class Trickle {
		final Wounds wounds;
		final int x;  // pixel
		int y;        // pixel
		int left;   // steps remaining
		int wait;  // ticks until the next step
		final int every; // ticks between steps
		final int[] rect; // {u,v,w,h} face window

		Trickle(Wounds wounds, int x, int y, int length, int[] rect) {
			this.wounds = wounds;
			this.x = x;
			this.y = y;
			this.left = length;
			this.rect = rect;
			// Gives a step interval of 3 to 8 ticks; the first step waits one full interval.
			this.every = 3 + RANDOM.nextInt(6); // slow, readable drip
			this.wait = every;
		}
	}

	/**
	 * Each entry holds a Wounds reference shared with the maps, so removing a texture must also
	 * drop its trickles.
	 */
	private static final List<Trickle> TRICKLES = new ArrayList<>();
	/** Cap on live trickles. */
	private static final int MAX_TRICKLES = 400;

	/** Advance every trickle one step; called once per client tick. */
	private static void runTrickles() {
		if (TRICKLES.isEmpty()) return;
		Set<Wounds> changed = new HashSet<>();
		Iterator<Trickle> iterator = TRICKLES.iterator();
		while (iterator.hasNext()) {
			Trickle t = iterator.next();
			// Counts this tick; only a trickle whose wait reaches zero moves, after which the wait
			// resets to its interval.
			if (--t.wait > 0) continue;
			t.wait = t.every;
			NativeImage img = t.wounds.image();
			// put never overwrites a HOLE pixel here because the force flag is false, so drips
			// stay out of the wounds themselves.
			put(img, t.x, t.y, DRIP, t.rect, false);         // the passed pixel dries to a drip
			t.y++;
			t.left--;
			// The bottom edge is v+h, exclusive; for the body front face {20,20,8,12} a trickle
			// stops once y reaches 32.
			if (t.left <= 0 || t.y >= t.rect[1] + t.rect[3]) {
				iterator.remove();                            // stopped or fell off the face
			} else {
				put(img, t.x, t.y, BLOOD, t.rect, false);     // fresh blood leading the drip
				if (RANDOM.nextInt(6) == 0) {                 // shift the track sideways
					int nx = t.x + (RANDOM.nextBoolean() ? 1 : -1);
					// x is final, so a sideways move replaces the trickle with a new one at the
					// shifted column, keeping its y, remaining steps and face.
					if (nx >= t.rect[0] && nx < t.rect[0] + t.rect[2]) {
						iterator.remove();
						TRICKLES.add(new Trickle(t.wounds, nx, t.y, t.left, t.rect));
						changed.add(t.wounds);
						// Adding to the list during iteration would make the iterator throw on its
						// next call, so the loop ends here; trickles later in the list skip this
						// tick, and the new one, appended at the end, starts a fresh wait.
						break; // the list changed; stop iterating this tick
					}
				}
			}
			// Reached only when the loop did not break, so the sideways branch records its texture
			// itself just above.
			changed.add(t.wounds);
		}
		for (Wounds w : changed) upload(w); // one GPU re-upload per texture, not per pixel
	}

	/** Start a trickle at a pixel if it lands on the face window. */
	private static void trickle(final Wounds w, final int x, final int y, final int length, final int[] rect) {
		// Once the cap is reached new trickles are silently dropped; existing ones keep running.
		if (TRICKLES.size() >= MAX_TRICKLES) return;
		// Rejects starts outside the face; for example a bullet's v+2 start falls off when the
		// hole sits on the face's last two rows.
		if (x < rect[0] || x >= rect[0] + rect[2] || y < rect[1] || y >= rect[1] + rect[3]) return;
		TRICKLES.add(new Trickle(w, x, y, length, rect));
	}

	public static void register() {
		// Every living renderer draws the wounds over its model.
		LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) ->
				helper.register(new WoundLayer<>((net.minecraft.client.renderer.entity.LivingEntityRenderer) renderer)));
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			// With no level loaded all trickles and textures are discarded, so nothing carries
			// into the next world.
			if (mc.level == null) {
				clear(mc);
				return;
			}
			runTrickles(); // every tick: the drips fall smoothly
			// Cleanup runs only on game ticks divisible by 20, about once a second.
			if (mc.level.getGameTime() % 20L != 0L) return;
			// Drop textures whose zombie left the world.
			for (Map<Integer, Wounds> map : List.of(WOUNDS, MODEL_WOUNDS)) {
				var iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					var e = iterator.next();
					Entity entity = mc.level.getEntity(e.getKey());
					if (entity == null || entity.isRemoved()) {
						mc.getTextureManager().release(e.getValue().id());
						Wounds gone = e.getValue();
						// Removes trickles pointing at this texture so none keeps painting an
						// image that is no longer registered.
						TRICKLES.removeIf(t -> t.wounds == gone);
						iterator.remove();
					}
				}
			}
		});
	}

	private static void clear(final Minecraft mc) {
		TRICKLES.clear();
		for (Map<Integer, Wounds> map : List.of(WOUNDS, MODEL_WOUNDS)) {
			for (Wounds w : map.values()) mc.getTextureManager().release(w.id());
			map.clear();
		}
	}

	/**
	 * Get or create a dynamic wounds texture of the given size for an entity,
	 * registered with the texture manager: 64 for the vanilla skin layout,
	 * 128 for the {@code Drawn} models.
	 */
	private static Wounds wounds(final Minecraft mc, final Map<Integer, Wounds> map, final int entityId, final int size) {
		// Creates at most one texture per entity id and map; later calls return the same Wounds
		// regardless of size.
		return map.computeIfAbsent(entityId, id -> {
			NativeImage img = new NativeImage(size, size, true);
			TextureResources res = TextureResources.from2dImage(() -> "tacticalmovement wounds", img);
			// counter is never reset, so each new texture gets an identifier no earlier texture
			// used.
			Identifier location = TacticalMovement.id("wounds/" + counter++);
			mc.getTextureManager().registerProvider(location, new ExternalTextureProvider(res));
			return new Wounds(location, img, res);
		});
	}

	private static int counter;

	/**
	 * Neck stump: fills the cut face with raw flesh and adds a few short
	 * drips below it.
	 */
	public static void paintNeck(final Minecraft mc, final int entityId, final int source) {
		// A Drawn model gets the stump on its chest's top face in the 128 skin;
		// the 64 vanilla-layout texture always gets one too.
		BbModel model = ZombieModel.modelOf(source);
		// woundFace yields a {u,v,w,h} rect or null; with no model or no chest top face only the
		// 64 texture is painted.
		int[] top = model == null ? null : model.woundFace("chest", "up");
		if (top != null) {
			Wounds w = wounds(mc, MODEL_WOUNDS, entityId, 128);
			NativeImage img = w.image();
			stump(img, top[0], top[1], top[2], top[3]);
			upload(w);
		}
		// The 64 vanilla-layout texture is created and painted even when a model stump was drawn.
		Wounds w = wounds(mc, WOUNDS, entityId, 64);
		NativeImage img = w.image();
		// Top face of the body in the vanilla layout (u20 v16, 8x4).
		stump(img, 20, 16, 8, 4);
		// A few short drips below the stump, front and back.
		for (int i = 0; i < 4; i++) {
			// x lands in 21..26, inside the body's front face (u 20..27); x+12 lands in 33..38,
			// the matching columns of the back face (u 32..39).
			int x = 21 + RANDOM.nextInt(6);
			// Drips are 1 to 4 pixels long, rows 20 up to 23, directly under the stump.
			int len = 1 + RANDOM.nextInt(4);
			for (int y = 20; y < 20 + len; y++) {
				// setPixel bypasses put, so these drips may overwrite hole pixels and are not
				// limited to a face rect.
				img.setPixel(x, y, DRIP);
				img.setPixel(x + 12, y, DRIP);
			}
		}
		upload(w);
	}

	/** Paint one {u,v,w,h} face as raw flesh: bloody rim, dark hole inside. */
	private static void stump(final NativeImage img, final int u, final int v, final int w, final int h) {
		for (int x = u; x < u + w; x++) {
			for (int y = v; y < v + h; y++) {
				// For the 8x4 neck face the one-pixel rim is random BLOOD or WOUND; the inner 6x2
				// block is WOUND one time in three, otherwise HOLE.
				boolean edge = x == u || x == u + w - 1 || y == v || y == v + h - 1;
				img.setPixel(x, y,
					edge ? RANDOM.nextBoolean() ? BLOOD : WOUND
						: RANDOM.nextInt(3) == 0 ? WOUND : HOLE);
			}
		}
	}

	/**
	 * Move all wound textures (vanilla-layout and model) from one entity id to
	 * another, so existing wounds carry over.
	 */
	public static void transfer(final int fromId, final int toId) {
		for (Map<Integer, Wounds> map : List.of(WOUNDS, MODEL_WOUNDS)) {
			// The same Wounds object moves, so pixels and running trickles follow it; ids with no
			// texture are left untouched.
			Wounds w = map.remove(fromId);
			if (w != null) map.put(toId, w);
		}
	}

	/** The 64x64 wounds texture for an entity, or null if it has none. */
	public static Identifier textureFor(final int entityId) {
		Wounds wounds = WOUNDS.get(entityId);
		return wounds == null ? null : wounds.id();
	}

	/** The 128x128 model wounds texture for an entity, or null if it has none. */
	public static Identifier modelTextureFor(final int entityId) {
		Wounds wounds = MODEL_WOUNDS.get(entityId);
		return wounds == null ? null : wounds.id();
	}

	public static void onHit(final Minecraft mc, final BloodPayload hit) {
		// Kind 2 payloads paint nothing; kind 1 paints a slash and any other kind a bullet hole.
		if (hit.kind() == BloodPayload.OTHER) return;
		if (mc.level == null) return;
		if (!(mc.level.getEntity(hit.entityId()) instanceof LivingEntity zombie) || zombie.isBaby()) return;

		// Drawn models: trace the hit ray onto the model surface and paint its skin.
		DrawnZombies.Meet met = DrawnZombies.surface(hit.entityId(), new Vec3(hit.x(), hit.y(), hit.z()), new Vec3(hit.dx(), hit.dy(), hit.dz()));
		// When the model trace hits but finds no face the method returns without painting, and the
		// humanoid fallback is not tried.
		if (met != null) {
			if (met.face() != null) {
				Wounds w = wounds(mc, MODEL_WOUNDS, hit.entityId(), 128);
				paint(w, hit.kind(), met.u(), met.v(), met.face());
			}
			return;
		}

		double yaw = Math.toRadians(zombie.yBodyRot);
		// With yBodyRot 0 this gives fwd (0,0,1) and right (-1,0,0).
		Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));   // body-local +z
		Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)); // body-local -x

		Vec3 d = new Vec3(hit.x(), hit.y(), hit.z()).subtract(zombie.position());
		Vec3 dir = new Vec3(hit.dx(), hit.dy(), hit.dz());
		// A zero-length direction falls back to the vector from the hit point toward the entity's
		// position.
		if (dir.lengthSqr() < 1.0E-6) dir = d.scale(-1); // no vector: closest side

		// World-to-model scale: 1 while ducking, else relative to the 1.95 standard height.
		double scale = ZombieModel.isDucking(
			zombie.getScale(),
			zombie.isBaby()
		)
			? 1.0
			: zombie.getBbHeight() / 1.95;
		// Converts blocks to model pixels (16 per block); y is flipped and offset because model y
		// grows downward with the feet at 24. A hit 1.5 blocks above the feet at scale 1 gives my
		// = 0, the head's lower edge.
		double mx = -d.dot(right) * 16.0 / scale;
		double my = 24.0 - d.y * 16.0 / scale;
		double mz = -d.dot(fwd) * 16.0 / scale;
		double df = dir.dot(fwd), dr = dir.dot(right);
		Part part = Part.at(mx, my);
		int face;                 // dominant direction in the body frame...
		// A ray travelling against the body's facing (df < 0) enters the front face; sideways
		// dominance picks a side face by the sign of dr.
		if (Math.abs(df) >= Math.abs(dr)) face = df < 0 ? FRONT : BACK;
		else face = dr > 0 ? PLUS_X : MINUS_X;
		int[] uv = part.uv(face, mx, my, mz);       // ...projected onto the face it enters
		int[] rect = part.faceRect(face);

		paint(wounds(mc, WOUNDS, hit.entityId(), 64), hit.kind(), uv[0], uv[1], rect);
	}

	private static void paint(final Wounds w, final int kind, final int u, final int v, final int[] rect) {
		NativeImage img = w.image();
		if (kind == BloodPayload.SLASH) {
			paintSlash(img, u, v, rect);
			// Gashes bleed into tracks too.
			for (int i = 0; i < 2 + RANDOM.nextInt(2); i++) {
				// Tracks start one row below the hit with an x offset of -2..2 and run 3 to 8
				// steps.
				trickle(w, u + RANDOM.nextInt(5) - 2, v + 1, 3 + RANDOM.nextInt(6), rect);
			}
		} else {
			paintBullet(img, u, v, rect);
			// The impact starts drips under the hole.
			trickle(w, u, v + 2, 3 + RANDOM.nextInt(7), rect);
			if (RANDOM.nextBoolean()) {
				trickle(w, u + (RANDOM.nextBoolean() ? 1 : -1), v + 1, 2 + RANDOM.nextInt(4), rect);
			}
		}
		upload(w);
	}

	/** Plus-shaped wound rim, an optional blood fleck, then the hole forced in the center. */
	private static void paintBullet(final NativeImage img, final int u, final int v, final int[] rect) {
		put(img, u - 1, v, WOUND, rect, false);
		put(img, u + 1, v, WOUND, rect, false);
		put(img, u, v - 1, WOUND, rect, false);
		put(img, u, v + 1, WOUND, rect, false);
		// The optional fleck sits on one of the four diagonal neighbours.
		if (RANDOM.nextBoolean()) put(img, u + (RANDOM.nextBoolean() ? 1 : -1), v + (RANDOM.nextBoolean() ? 1 : -1), BLOOD, rect, false);
		// Forced and written last, so the centre is always HOLE when it lies inside the rect.
		put(img, u, v, HOLE, rect, true);
	}

	/** A short diagonal gash with random direction and slope, torn lip above. */
	private static void paintSlash(final NativeImage img, final int u, final int v, final int[] rect) {
		// For len 4 or 5 the loop covers i = -2..2, five pixels; for len 6 it covers -3..3, seven
		// pixels.
		int len = 4 + RANDOM.nextInt(3);
		int sx = RANDOM.nextBoolean() ? 1 : -1;
		double slope = 0.4 + RANDOM.nextDouble() * 0.8;
		for (int i = -len / 2; i <= len / 2; i++) {
			int x = u + i * sx;
			// With slope 0.5, i = 2 lands one row below v and i = -2 one row above.
			int y = v + (int) Math.round(i * slope);
			put(img, x, y - 1, WOUND, rect, false); // torn lip above
			put(img, x, y, HOLE, rect, true);
		}
	}

	/** Write into the face rect; unless forced, never over an existing hole pixel. */
	private static void put(final NativeImage img, final int x, final int y, final int argb, final int[] rect, final boolean force) {
		if (x < rect[0] || x >= rect[0] + rect[2] || y < rect[1] || y >= rect[1] + rect[3]) return;
		// Exact ARGB comparison, so only pixels painted with HOLE itself are protected.
		if (!force && img.getPixel(x, y) == HOLE) return;
		img.setPixel(x, y, argb);
	}

	/**
	 * A model part: its modelling-space box (HumanoidModel convention) and
	 * texture origin, plus the projection from surface points to texels.
	 * With origin {@code u0,v0}, cube width w, height h, depth d, the side
	 * faces sit at {@code v0+d}: left {@code u0}, front {@code +d},
	 * right {@code +d+w}, back {@code +2d+w}.
	 */
	private enum Part {
		/**
		 * Arguments are x0,x1, y0,y1, z0,z1 in modelling space, then texture origin u0,v0 and the
		 * mirror flag.
		 */
		HEAD(-4, 4, -8, 0, -4, 4, 0, 0, false),
		BODY(-4, 4, 0, 12, -2, 2, 16, 16, false),
		RIGHT_ARM(-8, -4, 0, 12, -2, 2, 40, 16, false),
		LEFT_ARM(4, 8, 0, 12, -2, 2, 40, 16, true),
		RIGHT_LEG(-3.9, 0.1, 12, 24, -2, 2, 0, 16, false),
		LEFT_LEG(-0.1, 3.9, 12, 24, -2, 2, 0, 16, true);

		final double x0, x1, y0, y1, z0, z1;
		final int u0, v0, w, h, d;
		final boolean mirror;

		Part(final double x0, final double x1, final double y0, final double y1,
			 final double z0, final double z1, final int u0, final int v0, final boolean mirror) {
			this.x0 = x0;
			this.x1 = x1;
			this.y0 = y0;
			this.y1 = y1;
			this.z0 = z0;
			this.z1 = z1;
			this.u0 = u0;
			this.v0 = v0;
			// Rounding turns the legs' 3.9 - (-0.1) into a width of 4.
			this.w = (int) Math.round(x1 - x0);
			this.h = (int) Math.round(y1 - y0);
			this.d = (int) Math.round(z1 - z0);
			this.mirror = mirror;
		}

		/**
		 * Pick the part by the hit's modelling-space height and side: head at
		 * or above y 0, arms/body down to y 12, legs below.
		 */
		static Part at(final double mx, final double my) {
			// Boundaries are inclusive: my exactly 0 is head and my exactly 12 still chooses arm
			// or body.
			if (my <= 0) return HEAD;
			if (my <= 12) {
				if (mx < -4) return RIGHT_ARM;
				if (mx > 4) return LEFT_ARM;
				return BODY;
			}
			return mx < 0 ? RIGHT_LEG : LEFT_LEG;
		}

		/** The {u,v,w,h} texel rect of one cube face. */
		int[] faceRect(final int face) {
			// Side faces start below the top and bottom faces, which take d rows; for BODY this
			// gives front {20,20,8,12}, back {32,20,8,12}, left {16,20,4,12} and right
			// {28,20,4,12}.
			int top = v0 + d;
			// Mirrored limbs swap their two side faces.
			int side = face;
			// For LEFT_ARM and LEFT_LEG a MINUS_X hit uses the PLUS_X rect and the other way
			// round.
			if (mirror && (face == MINUS_X || face == PLUS_X)) {
				side = face == MINUS_X ? PLUS_X : MINUS_X;
			}
			return switch (side) {
				case FRONT -> new int[]{u0 + d, top, w, h};             // front
				case BACK -> new int[]{u0 + 2 * d + w, top, w, h};     // back
				case MINUS_X -> new int[]{u0, top, d, h};           // left face
				default -> new int[]{u0 + d + w, top, d, h};        // right face
			};
		}

		/**
		 * Project a modelling-space point onto face {@code face}'s texels: the
		 * point is clamped into the part box, the horizontal offset depends on
		 * the face and mirroring, the vertical offset is measured from the top.
		 */
		int[] uv(final int face, final double mx, final double my, final double mz) {
			int[] r = faceRect(face);
			// Clamping just below the far bound keeps floor() inside the part, so hits outside the
			// box map to its nearest edge.
			double cx = clamp(mx, x0, x1 - 0.01);
			double cy = clamp(my, y0, y1 - 0.01);
			double cz = clamp(mz, z0, z1 - 0.01);
			double across = switch (face) {
				// Mirrored parts count across from the opposite edge so the texel lines up with
				// the flipped texture.
				case FRONT -> mirror ? x1 - cx : cx - x0;
				case BACK -> mirror ? cx - x0 : x1 - cx;
				case MINUS_X -> cz - z0;
				default -> z1 - cz;
			};
			// A second clamp to 0..width-1 keeps the texel inside the rect; e.g. BODY FRONT at mx
			// 0, my 6 gives across 4, u 24, v 26.
			int u = r[0] + (int) Math.floor(Math.min(r[2] - 1, Math.max(0, across)));
			int v = r[1] + (int) Math.floor(Math.min(r[3] - 1, Math.max(0, cy - y0)));
			return new int[]{u, v};
		}

		private static double clamp(final double value, final double min, final double max) {
			return Math.max(min, Math.min(max, value));
		}
	}
}
