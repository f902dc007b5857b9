/*
 * Decides for each rendered avatar whether it gets a sized female figure (bust and hips), a
 * muscle-based male body or nothing, and keeps one Shape per entity id in a static map. of(state)
 * works out whether the avatar is local and which player UUID it has (its own, a mannequin's
 * profile, or the level entity's). It then asks sizeFor and, failing that, maleFor, and creates or
 * resizes the Shape; sweep drops shapes that have not been requested for five seconds. Each Shape
 * and its leg and arm views supply mesh heights, creases and lateral shifts, and they share one
 * version counter. That counter is bumped by resizes and by real jiggle movement, so meshes
 * rebuild only on change. The static scratch buffers used for cloak colliders are reused on every
 * call.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.npc.FakePlayers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.PlayerModelType;

import org.joml.Matrix4f;

/**
 * Which players get the modelled chest / hips / muscle shape, the source of each one's size /
 * muscle, and the per-entity {@link Shape} the renderers drive.
 *
 * <p>A chosen size wins over the default value.
 */
public final class Figure {

    /**
     * Static holder only; nothing creates instances.
     */
    private Figure() {}

    private static final long FORGET_NS = 5_000_000_000L;   // forget a shape after it has not been rendered for 5 s
    /**
     * Keyed by the render state's entity id; entries are added in of() and removed by sweep() or
     * clear().
     */
    private static final Map<Integer, Shape> SHAPES = new HashMap<>();
    /**
     * System.nanoTime() of the last sweep; sweep() uses it to run at most once per second.
     */
    private static long lastSweep;

    /** Debug overrides for {@link #joins} and {@link #human}; {@code null} falls back to whether
     *  a figure exists. */
    public static Boolean forceJoints;
    public static Boolean forceHuman;

    /** Size given to a slim-skinned player who has not chosen one. */
    private static final FigureSizes.Size DEFAULT = new FigureSizes.Size(0.5f, 0.5f);

    /** The size a player's figure is drawn at, or {@code null} when the player gets no sized figure
     *  (see {@link #maleFor} for the muscle body). */
    public static FigureSizes.Size sizeFor(UUID player, boolean slim, boolean local) {
        // Other players' figures can be switched off.
        if (!local && !FigureSizes.showOthers()) return null;
        // A local muscle setting takes over the body.
        if (local && FigureSizes.localMale() != null) return null;
        final FigureSizes.Size size; // the size this player's figure uses
        // Precedence is local override, then the player's chosen size, then the slim default; for
        // example, a slim player with no choice gets bust 0.5 and hips 0.5, while a wide-skinned
        // player with no choice falls through to null and is left to maleFor.
        if (local && FigureSizes.localOverride() != null) size = FigureSizes.localOverride();
        else if (FigureSizes.hasChosen(player)) size = FigureSizes.of(player, false);
        else if (slim) size = DEFAULT;
        else return null;
        // A size that is switched off mounts nothing.
        return size == null || size.off() ? null : size;
    }

    /** Muscle for the male body, or {@code NaN} when the player gets no male body. */
    public static float maleFor(UUID player, boolean slim, boolean local) {
        // Same gate as sizeFor, so hidden remote players get neither kind of body.
        if (!local && !FigureSizes.showOthers()) return Float.NaN;
        // The local checks mirror sizeFor: a set localMale makes sizeFor return null, and a
        // localOverride makes this return NaN, so one body never gets both shapes.
        if (local) {
            Float m = FigureSizes.localMale();
            if (m != null) return m < 0f ? Float.NaN : m; // a negative local muscle means no male body
            if (FigureSizes.localOverride() != null) return Float.NaN; // female sizing owns this body
        }
        // Complements sizeFor: a chosen size that is on gives the female figure and NaN here,
        // while a chosen size that is off gives null there and the player's muscle here.
        if (FigureSizes.hasChosen(player)) return FigureSizes.of(player, false).off() // size switched off
                ? FigureSizes.muscle(player) : Float.NaN;                  // -> the player's muscle
        // No size chosen: slim skins get the default female size, others the muscle body.
        return slim ? Float.NaN : FigureSizes.muscle(player);
    }

    /** Whether a player wears a sized figure. */
    public static boolean isFigurePlayer(UUID player, boolean slim, boolean local) {
        return sizeFor(player, slim, local) != null;
    }

    /**
     * Per-entity body state, read as mesh heights for the torso front and back; legR, legL,
     * legLMirrored and arm are views over the same fields and report the same version.
     */
    public static final class Shape implements PartMesh.Heights, FigureSurface.Sizes {
        private float bust = -1f, hips = -1f; // forces the first resize() to build the initial mesh
        /** Owns the per-part lift / lateral (dx, dy) spring state. */
        private final FigureJiggle jiggle = new FigureJiggle();
        /**
         * System.nanoTime() of the last jiggle step; 0 means no step yet, so the next step uses a
         * zero time delta.
         */
        private long lastUpdate;
        /**
         * Shared mesh identity for this shape and all its views; any change to size, body kind or
         * settled jiggle increments it.
         */
        private int version;
        /** The player id this body belongs to: a mannequin's profile id, else the resolved one.
         *  Kept on the shape so it need not be looked up again. */
        private UUID uuid;
        /** Whether {@link #uuid} came from a mannequin's profile rather than the entity itself. */
        private boolean mirroredUuid;
        /** When the shape was last requested; shapes unseen for {@link #FORGET_NS} are dropped. */
        private long seen;

        /** Per-leg heights: the back surface carries the buttock nearer that leg, or the male leg shape. */
        public final PartMesh.Heights legR = leg(true);
        public final PartMesh.Heights legL = leg(false);

        /** The left leg's heights reflected in X, sharing the shape's {@code version}. */
        public final PartMesh.Heights legLMirrored = new PartMesh.Heights() {
            @Override public float front(float s, float row) { return legL.front(-s, row); }
            @Override public float back(float s, float row) { return legL.back(-s, row); }
            @Override public boolean shifts() { return !male; }
            // The left leg is sampled at -s, and the X component of its shift is negated, so the
            // sideways sway is mirrored along with the surface.
            @Override public void shift(float s, float row, boolean front, float[] out) {
                legL.shift(-s, row, front, out);
                out[0] = -out[0];
            }
            @Override public int version() { return version; }
        };

        /**
         * True once resizeMale has run and until the next resize; the surface methods then use
         * maleBody, which is non-null while this is set.
         */
        private boolean male;
        private BodyProfile.Male maleBody; // cached for the male surfaces

        public boolean male() { return male; }
        public BodyProfile.Male maleBody() { return maleBody; }
        /** The body's muscle (0 when there is no male body). */
        public float muscle() { return maleBody == null ? 0f : maleBody.muscle; }

        /**
         * Arm heights exist only for the male body and read the cached profile's muscle on every
         * call.
         */
        public final PartMesh.Heights arm = new PartMesh.Heights() {
            @Override public float front(float s, float row) {
                // No male body yields flat arms.
                return maleBody == null ? 0f : MaleSurface.armFront(s, row, maleBody.muscle);
            }
            @Override public float back(float s, float row) {
                return maleBody == null ? 0f : MaleSurface.armBack(s, row, maleBody.muscle);
            }
            @Override public int version() { return version; }
        };

        private Shape() {}

        /**
         * Switching from a male body always rebuilds, even when bust and hips match. Example: a
         * fresh shape has bust -1, so resize(0.5, 0.5) sets both, bumps version from 0 to 1,
         * resets the jiggle and marks the built snapshot stale.
         */
        private void resize(float b, float h) {
            // Rebuild only when the body actually changes.
            if (male || b != bust || h != hips) {
                male = false;
                maleBody = null;
                bust = b;
                hips = h;
                version++;
                jiggle.reset();
                // Marks the snapshot stale so the next bounceMoved() reports movement and records
                // fresh values.
                builtValid = false;
            }
        }

        /**
         * Rebuilds when coming from a female body, or when BodyProfile.Male.of returns an instance
         * other than the cached one; the profile is compared by reference.
         */
        private void resizeMale(float muscle) {
            BodyProfile.Male mb = BodyProfile.Male.of(muscle);
            if (!male || mb != maleBody) {
                male = true;
                maleBody = mb;
                // Zeroing bust and hips makes bust() and hips() report 0 for a male body; a later
                // resize() still rebuilds because male is set.
                bust = 0f;
                hips = 0f;
                version++;
                jiggle.reset();
                builtValid = false;
            }
        }

        /** Jiggle values the mesh was last built with: slots 0-2 bust lift/dx/dy, 3-5 seat lift/dx/dy. */
        private final float[] built = new float[6];
        private boolean builtValid;
        /** Change below which the jiggle counts as settled. */
        private static final float SETTLED = 1.0e-4f;

        /** True when any part's jiggle moved past {@link #SETTLED} since {@link #built}; records the new
         *  values when it did, so an idle shape rebuilds nothing. */
        private boolean bounceMoved() {
            // Lift is held to SETTLED divided by FigureSurface.maxHeight(), a threshold scaled by
            // that maximum, while the dx/dy offsets use SETTLED directly.
            FigureJiggle j = jiggle;
            float bl = j.lift(FigureJiggle.Part.BUST), sl = j.lift(FigureJiggle.Part.SEAT);
            float bx = j.dx(FigureJiggle.Part.BUST), by = j.dy(FigureJiggle.Part.BUST);
            float sx = j.dx(FigureJiggle.Part.SEAT), sy = j.dy(FigureJiggle.Part.SEAT);
            float lt = SETTLED / FigureSurface.maxHeight();
            if (builtValid
                    && Math.abs(bl - built[0]) <= lt && Math.abs(sl - built[3]) <= lt
                    && Math.abs(bx - built[1]) <= SETTLED && Math.abs(by - built[2]) <= SETTLED
                    && Math.abs(sx - built[4]) <= SETTLED && Math.abs(sy - built[5]) <= SETTLED) return false;
            // Records the values in the slot order the built field describes, so the next call
            // compares against this frame.
            built[0] = bl; built[1] = bx; built[2] = by; built[3] = sl; built[4] = sx; built[5] = sy;
            builtValid = true;
            return true;
        }

        @Override public float bust() { return bust; }
        @Override public float hips() { return hips; }

        /** Passes a one-off shake of the given weight, phase and side to the jiggle. */
        void shake(float weight, float phase, float side) {
            jiggle.shake(weight, phase, side);
        }

        /**
         * Steps the jiggle from the body's world position ({@code px,py,pz}), its axes ({@code rx..}, {@code ux..},
         * {@code fx..}) and the walk cycle ({@code walkPos}, {@code walkSpeed}). Only female figures jiggle.
         */
        void update(long now, float px, float py, float pz, float rx, float ry, float rz,
                float ux, float uy, float uz, float fx, float fy, float fz, float walkPos, float walkSpeed) {
            if (male) return;
            // At most one step per millisecond.
            if (now - lastUpdate <= 1_000_000L) return;
            // After a gap of over 250 ms the spring starts fresh.
            if (lastUpdate != 0L && now - lastUpdate > 250_000_000L) {
                jiggle.reset();
                lastUpdate = 0L;
            }
            // Example: a 30 ms gap gives dt 0.03 and a 120 ms gap is capped at 0.05. A 300 ms gap
            // has already reset the spring above, so it steps with dt 0.
            float dt = lastUpdate == 0L ? 0f : Math.min(0.05f, (now - lastUpdate) / 1e9f);
            lastUpdate = now;
            // The walk phase and speed are passed to the jiggle before the spring step that uses
            // this frame's pose.
            jiggle.stride(walkPos, walkSpeed);
            jiggle.update(dt, px, py, pz, rx, ry, rz, ux, uy, uz, fx, fy, fz);
            // The version is bumped only when the jiggle moved past the settled threshold, so a
            // still figure keeps its mesh.
            if (bounceMoved()) version++;
        }

        /**
         * The female bust gets its live lift but 0 for dx/dy; the lateral sway reaches the mesh
         * through shift() instead.
         */
        @Override public float front(float s, float row) {
            return male ? MaleSurface.chest(s, row, maleBody.muscle)
                // The bust reads its live jiggle lift.
                : FigureSurface.bust(s, row, bust, 0f, 0f, jiggle.lift(FigureJiggle.Part.BUST));
        }
        @Override public float back(float s, float row) {
            return male ? MaleSurface.back(s, row, maleBody.muscle)
                // The seat reads its own jiggle lift.
                : FigureSurface.seat(s, row, hips, 0f, 0f, jiggle.lift(FigureJiggle.Part.SEAT));
        }
        /** Male bodies crease only at the front. */
        @Override public boolean creases() { return true; }
        /**
         * Male bodies return a chest crease at the front and none at the back; female bodies use
         * the torso's front and back creases.
         */
        @Override public float crease(float s, float row, boolean front) {
            return male ? (front ? MaleSurface.chestCrease(s, row, maleBody.muscle) : 0f)
                : (front ? FigureSurface.creaseFront(s, row) : FigureSurface.creaseBack(s, row));
        }
        @Override public boolean shifts() { return !male; }
        /**
         * The out array takes the shift's two components; both are zeroed for a male body so
         * callers can read it regardless.
         */
        @Override public void shift(float s, float row, boolean front, float[] out) {
            if (male) { out[0] = 0f; out[1] = 0f; return; }
            if (front) FigureSurface.bustShift(s, row, bust,
                    jiggle.dx(FigureJiggle.Part.BUST), jiggle.dy(FigureJiggle.Part.BUST), out);
            else FigureSurface.seatShift(s, row, hips,
                    jiggle.dx(FigureJiggle.Part.SEAT), jiggle.dy(FigureJiggle.Part.SEAT), out);
        }
        /** Mesh identity for rebuild caching — bumps on a resize or when the jiggle moves, so a still
         *  figure rebuilds nothing frame after frame. */
        @Override public int version() { return version; }

        /**
         * Builds one leg view that captures which side it is; the view reads the shape's live
         * fields, so it follows every resize without being rebuilt.
         */
        private PartMesh.Heights leg(boolean right) {
            return new PartMesh.Heights() {
                // Only the male body shapes the front of the leg.
                @Override public float front(float s, float row) {
                    return male ? MaleSurface.legFront(s, row, maleBody.muscle) : 0f;
                }
                @Override public float back(float s, float row) {
                    return male ? MaleSurface.legBack(s, row, right, maleBody.muscle)
                        // The near-side buttock, read from the shared jiggle.
                        : FigureSurface.seatOnLeg(s, row, right, hips, 0f, 0f, jiggle.lift(FigureJiggle.Part.SEAT));
                }
                @Override public boolean creases() { return true; }
                @Override public float crease(float s, float row, boolean front) {
                    if (male) return 0f;
                    // Front belongs to the abdomen, not the legs.
                    if (front) return 0f;
                    // The torso's back crease, moved into the leg's own coordinates.
                    return FigureSurface.creaseBack(right ? s + FigureSurface.LEG_OFFSET : s - FigureSurface.LEG_OFFSET, FigureSurface.TORSO_ROWS + row);
                }
                // The back of the leg follows the seat's sway.
                @Override public boolean shifts() { return !male; }
                @Override public void shift(float s, float row, boolean front, float[] out) {
                    // The leg's front and any male leg take no sway, so the out array is zeroed.
                    if (front || male) { out[0] = 0f; out[1] = 0f; return; }
                    FigureSurface.seatShiftOnLeg(s, row, right, hips,
                        jiggle.dx(FigureJiggle.Part.SEAT), jiggle.dy(FigureJiggle.Part.SEAT), out);
                }
                @Override public int version() { return version; }
            };
        }

        /**
         * Adds this figure's colliders for the cloak, placed in the torso frame it was just rendered in
         * (scaled from pixels to blocks).
         */
        void cloakColliders(ClothColliders col, Matrix4f torso) {
            // The torso matrix is scaled by 1/16 into the shared scratch matrix and copied into
            // TORSO16 in column-major order, the layout maleColliders reads.
            if (male) {
                torso.scale(1f / 16f, Figure.SCRATCH);
                Figure.SCRATCH.get(Figure.TORSO16);
                Figure.maleColliders(col, Figure.TORSO16, maleBody);
                return;
            }
            if (hips <= 0f) return; // no hips, nothing to collide
            torso.scale(1f / 16f, Figure.SCRATCH);
            Figure.SCRATCH.get(Figure.TORSO16);

            // The hips bulge the rear — the cloak's back face drapes over it.
            FigureColliders.add(col, Figure.TORSO16, 0f, hips, 0f, 0f, 1f,
                jiggle.dx(FigureJiggle.Part.SEAT), jiggle.dy(FigureJiggle.Part.SEAT), jiggle.lift(FigureJiggle.Part.SEAT));

            // Each thigh collider's height comes from the near-side buttock surface sampled at s =
            // 0 and row 1.2, with the same live seat jiggle as the mesh.
            float sLift = jiggle.lift(FigureJiggle.Part.SEAT);
            for (int side = 0; side < 2; side++) {
                float peak = FigureSurface.seatOnLeg(0f, 1.2f, side == 0, hips,
                    jiggle.dx(FigureJiggle.Part.SEAT), jiggle.dy(FigureJiggle.Part.SEAT), sLift);
                // The first pass (side == 0) is the right leg at x -2, and the second is the left
                // at x 2.
                FigureColliders.addThigh(col, Figure.TORSO16, side == 0 ? -FigureSurface.LEG_OFFSET : FigureSurface.LEG_OFFSET, 12.8f, 1.5f, peak);
            }
        }

    }

    /**
     * Shared scratch for the scaled torso matrix; reused on each cloakColliders call instead of
     * allocating.
     */
    private static final Matrix4f SCRATCH = new Matrix4f();
    /** Scratch copy of the scaled torso matrix in column-major order, shared on the render thread. */
    private static final float[] TORSO16 = new float[16];
    /** Scratch for a male surface peak: side factor, height and bulge. */
    private static final float[] PEAK = new float[3];

    /**
     * Male cloth colliders: a left / right pair of spheres at the glute peak and at the upper-back peak,
     * sized to the bulge, in world space. Skips a non-finite or degenerate matrix.
     */
    static void maleColliders(ClothColliders col, float[] m,
            BodyProfile.Male body) {
        for (int i = 0; i < 16; i++) if (!Float.isFinite(m[i])) return;
        // The largest column length of the upper 3x3 gives the matrix's biggest axis scale, which
        // converts sphere radii from local units into world units.
        float scale = Math.max(len(m, 0), Math.max(len(m, 4), len(m, 8)));
        // The negated test also rejects NaN; a near-zero scale means a collapsed matrix, and no
        // spheres are added.
        if (!(scale > 1e-6f)) return;

        for (int k = 0; k < 2; k++) {
            // Glutes first, then the upper back.
            if (k == 0) MaleSurface.glutePeak(body.muscle, PEAK);
            else MaleSurface.upperBackPeak(body.muscle, PEAK);
            // PEAK was just filled by the chosen peak call: slot 0 is the side factor, slot 1 the
            // local height and slot 2 the bulge.
            float ly = PEAK[1], peak = PEAK[2];
            float cz = 2f * body.depth(ly) - 0.5f;         // local Z of the bulge centre
            for (int side = -1; side <= 1; side += 2) {
                // side is -1 then 1, giving mirrored spheres at plus and minus the side factor
                // times the body width at that height.
                float lx = side * PEAK[0] * body.width(ly);
                // Transforms local (lx, ly, cz) as a column-major matrix times a point: columns 0,
                // 4 and 8 are the axes and 12 to 14 the translation.
                col.addSphere(
                    m[12] + m[0] * lx + m[4] * ly + m[8] * cz,
                    m[13] + m[1] * lx + m[5] * ly + m[9] * cz,
                    m[14] + m[2] * lx + m[6] * ly + m[10] * cz,
                    (peak + 0.5f) * scale);
            }
        }
    }

    /**
     * Length of the 3-vector starting at index o, which is one matrix column when o is 0, 4 or 8.
     */
    private static float len(float[] m, int o) {
        return (float) Math.sqrt(m[o] * m[o] + m[o + 1] * m[o + 1] + m[o + 2] * m[o + 2]);
    }

    /** The shape for a rendered avatar, or {@code null} when it gets no figure. */
    public static Shape of(AvatarRenderState state) {
        // Avatars of fake players never get a figure.
        if (state == null || FakePlayers.is(state)) return null;
        Minecraft mc = Minecraft.getInstance();
        // The size preview has no world entity. Treat its fixed id as local
        // so both the gate below and its UUID follow the local player.
        boolean preview = state.id == FigurePose.ID && mc.player != null;
        // The preview id has no level entity, so the mannequin lookup is skipped for it.
        UUID mirrored = preview ? null : mirrored(mc, state.id);
        // A mannequin showing the local player's profile counts as local, so it follows the local
        // settings and overrides.
        boolean local = mc.player != null && (mc.player.getId() == state.id
                || preview || mc.player.getUUID().equals(mirrored));
        if (!local && !FigureSizes.showOthers()) return null;
        long now = System.nanoTime();
        // Sweeping before the lookup means a shape unseen for over five seconds is discarded here
        // and replaced with a fresh one below.
        sweep(now);
        Shape s = SHAPES.get(state.id);
        // The player's UUID: our own for the preview, the mirrored profile's for a mannequin, else
        // the one already on the shape or resolved from the current level.
        UUID uuid = preview ? mc.player.getUUID() : mirrored != null ? mirrored :
            (s != null && s.uuid != null && !s.mirroredUuid) ? s.uuid : uuid(mc, state.id);
        boolean slim = state.skin != null && state.skin.model() == PlayerModelType.SLIM;
        FigureSizes.Size size = sizeFor(uuid, slim, local);
        // maleFor is asked only when there is no sized figure, matching the split between the two
        // methods.
        float muscle = size == null ? maleFor(uuid, slim, local) : Float.NaN;
        // No shape is created or refreshed here, so an existing one ages out through sweep().
        if (size == null && Float.isNaN(muscle)) return null;
        if (s == null) SHAPES.put(state.id, s = new Shape());
        s.uuid = uuid;
        s.mirroredUuid = mirrored != null;
        // Refreshing seen on every request keeps an avatar that is still rendered from being
        // swept.
        s.seen = now;
        if (size != null) s.resize(size.bust(), size.hips());
        else s.resizeMale(muscle);
        return s;
    }

    /** Whether this avatar carries a figure this frame. */
    public static boolean active(AvatarRenderState state) {
        // Goes through of(), so it also sweeps, creates and resizes shapes as a side effect.
        return of(state) != null;
    }

    /** Whether the figure's joins are used: forced by {@link #forceJoints}, else whenever there is a figure. */
    public static boolean joins(Shape figure) {
        Boolean f = forceJoints;
        // The field is read once into a local, and the null check and unboxing use that single
        // value.
        return f != null ? f : figure != null;
    }

    /** Like {@link #joins}, driven by {@link #forceHuman}, so either can be flipped without the other. */
    public static boolean human(Shape figure) {
        Boolean f = forceHuman;
        return f != null ? f : figure != null;
    }

    /** Forgets all shapes. */
    public static void clear() {
        SHAPES.clear();
    }

    /** The UUID of an entity id: our own for the local player, else from the level. */
    private static UUID uuid(Minecraft mc, int id) {
        // The local player's UUID comes straight from the player, with no level lookup.
        if (mc.player != null && mc.player.getId() == id) return mc.player.getUUID();
        Entity e = (mc.level == null) ? null : mc.level.getEntity(id);
        return e == null ? null : e.getUUID();
    }

    /** The profile id a mannequin shows, or {@code null} when the entity is no mannequin or the id is
     *  missing or all zero. */
    private static UUID mirrored(Minecraft mc, int id) {
        Entity e = (mc.level == null) ? null : mc.level.getEntity(id);
        if (e instanceof Mannequin man) {
            UUID u = man.getProfile().partialProfile().id();
            return (u != null && (u.getMostSignificantBits() != 0L || u.getLeastSignificantBits() != 0L)) ? u : null;
        }
        return null;
    }

    /** Drops shapes not requested for {@link #FORGET_NS}, checking at most once a second. */
    private static void sweep(long now) {
        // At most one pass per second, however many avatars are rendered.
        if (now - lastSweep < 1_000_000_000L) return;
        lastSweep = now;
        // Entries are removed through the iterator while walking the map values, so the map is
        // changed without restarting the loop.
        for (Iterator<Shape> it = SHAPES.values().iterator(); it.hasNext(); ) {
            if (now - it.next().seen > FORGET_NS) it.remove();
        }
    }
}
