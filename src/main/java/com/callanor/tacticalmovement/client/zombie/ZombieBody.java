/*
 * Turns a posed model into per-frame vertex data for a smooth zombie body. build reads bone
 * indices and cube sizes from a per-model Dims cache, takes PartMesh shapes for the detail level
 * and female amount from a per-thread cache, then walks the torso, arms, legs and head in that
 * order. For each part it writes a chain of 13-float sections from the bone matrices into sec,
 * points the Place instance at a section mapper, a limb blend or a rigid bone, and calls emit,
 * which runs PartMesh.emitPlaced so every placed vertex passes through Sink into the Frame. Place,
 * Sink, sec and the vector scratch are instance fields shared by all steps, so each placer mode
 * and sink field must be set right before its emit, and a build must finish before the same
 * instance starts another. The jaw is rebuilt from the head with a clamped opening about an ear
 * pivot, and mouth then adds outer lip quads to SKIN and the inner wall, fans and teeth to MOUTH.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.callanor.tacticalmovement.client.cosmetics.physics.BodyProfile;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureSurface;
import com.callanor.tacticalmovement.client.cosmetics.physics.GarmentSurface;
import com.callanor.tacticalmovement.client.cosmetics.physics.LimbBlend;
import com.callanor.tacticalmovement.client.cosmetics.physics.PartMesh;
import com.callanor.tacticalmovement.client.cosmetics.physics.SectionMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds the zombie model's body as smooth meshes: a section spine per part,
 * limb blends at the shoulders and hips, a rigid head with a movable jaw and
 * a mouth.
 */
public final class ZombieBody {
    /** Geometry layers. */
    public static final int SKIN = 0;

    /**
     * Index 1 into the Frame arrays; mouth writes its fans, inner wall and teeth here, while the
     * outer lip quads go to SKIN.
     */
    public static final int MOUTH = 1;
    /** Detail levels. */
    public static final int HIGH = 0, MEDIUM = 1, LOW = 2;
    /* Mesh steps and rows per detail level. */
    private static final float[] BODY_STEP = { 0.5f, 1f, 2f }, ROWS = { 1f, 1f, 2f }, LIMB_STEP = { .5f, 1f, 2f },
            HEAD_STEP = { .5f, 1f, 2f };
    /** Offset of the hat layer. */
    public static final float HAT_OFFSET = .5f;
    /** The jaw's weight runs from full at JAW_FULL_Z to none at JAW_FIXED_Z. */
    static final float JAW_FULL_Z = -.5f, JAW_FIXED_Z = 2.5f;
    /** Skull row of the mouth line. */
    public static final float MOUTH_ROW = 5.5f;
    /** Floats per emitted vertex: xyz, normal, uv, uv2 (NaN = not wounded). */
    public static final int STRIDE = 10;
    /** Part ids passed to the shading. */
    static final int TORSO = 0;
    static final int ARM = 1;
    static final int LEG = 2;
    /**
     * Head parts use SKULL (3) for the skull skin, upper fan and upper teeth, JAW (4) for the jaw
     * skin, its fan and the lower teeth, and CHEEK (5) for the lips between them.
     */
    static final int SKULL = 3;
    static final int JAW = 4;
    static final int CHEEK = 5;

    /**
     * Weight of the jaw bone against the head for a jaw-local z: 1 at z <= -0.5, 0 at z >= 2.5,
     * with an inverted smoothstep between. For z = 1, t = 0.5 and the weight is 0.5; for z = 0.25,
     * t = 0.25, smoothstep gives 0.15625 and the weight is 0.84375.
     */
    static float jawWeight(float z) {
        float t = (z - JAW_FULL_Z) / (JAW_FIXED_Z - JAW_FULL_Z);
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        return 1 - t * t * (3 - 2 * t);
    }

    /** Baked output, reused across frames. Two layers: skin, and the mouth
     * (interior, fans and teeth). */
    public static final class Frame {
        /** Per layer: SKIN, MOUTH. 10 floats each. */
        public final float[][] data = { new float[STRIDE * 4096], new float[STRIDE * 512] };
        /** Per-vertex ARGB, parallel to the layer's vertices. */
        public final int[][] color = { new int[4096], new int[512] };
        /**
         * Vertices written so far per layer; add appends at this index and clear only resets it.
         */
        public final int[] count = new int[2];
        /** Whether wound uvs are written for skin vertices. */
        public boolean wounds;
        long key;
        boolean valid;

        /**
         * Only the counts go back to zero; old floats stay in the arrays past the count and are
         * overwritten by the next build.
         */
        void clear() {
            count[SKIN] = 0;
            count[MOUTH] = 0;
        }

        /**
         * Appends one vertex of ten floats in STRIDE order plus its color. When the next vertex
         * would not fit, the layer's float array doubles and its color array is resized to the new
         * float length over ten so both stay parallel; for example at 4096 skin vertices the
         * floats grow from 40960 to 81920 and the colors to 8192.
         */
        void add(
                int layer,
                float x,
                float y,
                float z,
                float nx,
                float ny,
                float nz,
                float u,
                float v,
                float wu,
                float wv,
                int c) {
            int n = count[layer];
            float[] d = data[layer];
            if ((n + 1) * STRIDE > d.length) {
                d = Arrays.copyOf(d, d.length * 2);
                data[layer] = d;
                color[layer] = Arrays.copyOf(color[layer], d.length / STRIDE);
            }
            // Ten floats per vertex: position 0-2, normal 3-5, texture uv 6-7, wound uv 8-9.
            int o = n * STRIDE;
            d[o] = x;
            d[o + 1] = y;
            d[o + 2] = z;
            d[o + 3] = nx;
            d[o + 4] = ny;
            d[o + 5] = nz;
            d[o + 6] = u;
            d[o + 7] = v;
            d[o + 8] = wu;
            d[o + 9] = wv;
            color[layer][n] = c;
            count[layer] = n + 1;
        }

        /**
         * Number of valid vertices in the layer, the readable length of data and color.
         */
        public int vertices(int layer) {
            return count[layer];
        }
    }

    /** Per-frame appearance and detail level. */
    public static final class Look {
        /**
         * Amount of female shaping; meshes clamps it to 0..1 and rounds it to twentieths, and any
         * value above zero switches to the female torso, leg profiles and seat reliefs.
         */
        public float female;
        /**
         * Added on top of the jaw bone as a rotation about the hinge before the opening angle is
         * clamped.
         */
        public float jaw; // degrees about the jaw hinge
        /**
         * Clamped to 0..2 in build, so out-of-range values fall back to HIGH or LOW.
         */
        public int detail = MEDIUM; // HIGH/MEDIUM/LOW
        /**
         * build emits the skull hat layer when this is at least 0 and the jaw hat only when it is
         * above 5.5.
         */
        public float hatRows = 8f; // hat drawn at >= 0, jaw hat above MOUTH_ROW
    }

    /* Bone indices and cube sizes read off each model once. */
    static final class Dims {
        /**
         * Each index is -1 when the model has no bone of that name; jaw and root may be missing,
         * the others are checked by usable.
         */
        int root, torso, chest, head, jaw;
        /**
         * Index 0 holds the right side and 1 the left, following the order of the side prefixes
         * below.
         */
        final int[] arm = new int[2], fore = new int[2], hand = new int[2];
        final int[] leg = new int[2], shin = new int[2], foot = new int[2];
        /** Cube scales relative to the stock sizes, and anchor positions. */
        float tsx = 1, tsz = 1;
        /**
         * Defaults used when a cube is missing; scale factors divide by stock sizes (torso 8 by 4,
         * arm and thigh 4 by 4, skull 8 by 6 by 8).
         */
        float armCx = 6, asx = 1, asz = 1, armTop = 24;
        float legCx = 1.9f, lsx = 1, lsz = 1;
        float hsx = 1, hsy = 1, hsz = 1, headTop = 32, headZ = 0;
        float hingeY = 26.5f, hingeZ = 3.7f;
        /** Per bone: groups of eight floats, face uv rectangle then wound uv rectangle. */
        float[][] wound;

        /**
         * Reads every lookup once per model; dims caches the result, so later edits to the model
         * are not seen.
         */
        Dims(BbModel m) {
            root = idx(m, "root");
            torso = idx(m, "torso");
            chest = idx(m, "chest");
            head = idx(m, "hi_head");
            jaw = idx(m, "jaw");
            final String[] side = { "right_", "left_" };
            for (int s = 0; s < 2; s++) {
                arm[s] = idx(m, side[s] + "arm");
                fore[s] = idx(m, side[s] + "forearm");
                hand[s] = idx(m, side[s] + "hand");
                leg[s] = idx(m, side[s] + "leg");
                shin[s] = idx(m, side[s] + "shin");
                foot[s] = idx(m, side[s] + "foot");
            }
            BbModel.Cube c;
            // A chest cube 9 units wide and 4 deep gives tsx = 1.125 and tsz = 1.
            if ((c = cube(m, chest, "chest")) != null) {
                tsx = (c.x1 - c.x0) / 8f;
                tsz = (c.z1 - c.z0) / 4f;
            }
            if ((c = cube(m, arm[0], "arm")) != null) {
                // Arm centre distance from the body axis, taken from the right arm and mirrored
                // for the left in build.
                armCx = Math.abs((c.x0 + c.x1) / 2f);
                asx = (c.x1 - c.x0) / 4f;
                asz = (c.z1 - c.z0) / 4f;
                // The arm top is capped at 24.5 even when the cube reaches higher.
                armTop = Math.min(c.y1, 22f + 2.5f);
            }
            if ((c = cube(m, leg[0], "thigh")) != null) {
                legCx = Math.abs((c.x0 + c.x1) / 2f);
                lsx = (c.x1 - c.x0) / 4f;
                lsz = (c.z1 - c.z0) / 4f;
            }
            // Head scales and the skull's top and depth centre anchor rigid placement in
            // Place.rigid.
            if ((c = cube(m, head, "skull")) != null) {
                hsx = (c.x1 - c.x0) / 8f;
                hsy = (c.y1 - c.y0) / 6f;
                hsz = (c.z1 - c.z0) / 8f;
                headTop = c.y1;
                headZ = (c.z0 + c.z1) / 2f;
            }
            // The jaw bone's pivot becomes the hinge for the extra opening from Look.jaw.
            if (jaw >= 0) {
                hingeY = m.bones.get(jaw).py;
                hingeZ = m.bones.get(jaw).pz;
            }
            /* Wound sub-quads of replaced, non-glowing cubes' faces on texture 0. */
            wound = new float[m.bones.size()][];
            // Per bone, the face and wound uv rectangles of every qualifying face are flattened
            // into one array read by Sink.wound.
            for (int b = 0; b < m.bones.size(); b++) {
                List<float[]> list = new ArrayList<>();
                for (BbModel.Cube q : m.bones.get(b).cubes) {
                    // Only cubes marked replaced and not glowing contribute wound faces.
                    if (!q.replaced || q.glowing) continue;
                    for (int f = 0; f < 6; f++) {
                        // A face needs both rectangles and texture 0; others are skipped.
                        if (q.uv[f] == null || q.woundUv[f] == null || q.texture[f] != 0)
                            continue;
                        final float[] a = q.uv[f], w = q.woundUv[f];
                        list.add(new float[] { a[0], a[1], a[2], a[3], w[0], w[1], w[2], w[3] });
                    }
                }
                // A bone with no qualifying faces gets an empty array, so the wound search on it
                // finds nothing.
                float[] flat = new float[list.size() * 8];
                for (int i = 0; i < list.size(); i++) {
                    System.arraycopy(list.get(i), 0, flat, i * 8, 8);
                }
                wound[b] = flat;
            }
        }

        /**
         * Returns -1 for a name the model lacks, which usable and hidden checks rely on.
         */
        private static int idx(BbModel m, String name) {
            Integer i = m.boneIndex.get(name);
            return i == null ? -1 : i;
        }

        /**
         * First cube on the bone with the given name, or null when the bone index is negative or
         * no cube matches.
         */
        private static BbModel.Cube cube(BbModel m, int bone, String name) {
            if (bone < 0) return null;
            for (BbModel.Cube c : m.bones.get(bone).cubes) {
                if (c.name.equals(name)) return c;
            }
            return null;
        }

        /**
         * The jaw and root are not required: the jaw is optional in build and the root is never
         * read there.
         */
        boolean usable() {
            return torso >= 0
                    && chest >= 0
                    && head >= 0
                    && arm[0] >= 0
                    && fore[0] >= 0
                    && hand[0] >= 0
                    && arm[1] >= 0
                    && fore[1] >= 0
                    && hand[1] >= 0
                    && leg[0] >= 0
                    && shin[0] >= 0
                    && foot[0] >= 0
                    && leg[1] >= 0
                    && shin[1] >= 0
                    && foot[1] >= 0;
        }
    }

    /**
     * Keyed by object identity, so two equal but distinct model objects each get their own Dims.
     */
    private static final Map<BbModel, Dims> DIMS = new IdentityHashMap<>();

    /**
     * Synchronized because IdentityHashMap is not thread-safe and dims may be reached from any
     * thread; the Dims for a model is built once.
     */
    synchronized static Dims dims(BbModel m) {
        return DIMS.computeIfAbsent(m, Dims::new);
    }

    /**
     * Whether the model has every bone {@link #build} needs.
     */
    public static boolean usable(BbModel m) {
        // A null model counts as not usable instead of failing.
        return m != null && dims(m).usable();
    }

    /** Piecewise smoothstep curve over (row, value) pairs. */
    static float curve(float row, float[] k) {
        if (row <= k[0]) return k[1];
        for (int i = 2; i < k.length; i += 2) {
            if (row <= k[i]) {
                float t = (row - k[i - 2]) / (k[i] - k[i - 2]);
                return k[i - 1] + (k[i + 1] - k[i - 1]) * smooth(t);
            }
        }
        return k[k.length - 1];
    }

    /* Width and depth factors per row. */
    static final float[] LEAN_W = {
        0, 0.97f, 2, 1, 5, 0.97f, 8, 0.86f, 10.5f, 0.90f, 12, 0.93f
    };
    static final float[] LEAN_D = {
        0, 0.97f, 3, 1, 6, 0.97f, 8, 0.95f, 10.5f, 0.95f, 12, 0.97f
    };
    static final float BELLY = 0.5f;
    static final float[] LEAN_LEG_W = {
        0, 0.93f, 3, 0.88f, 6, 0.80f, 8, 0.85f, 11, 0.72f, 12, 0.86f
    };
    static final float[] LEAN_LEG_D = {
        0, 0.97f, 3, 0.92f, 6, 0.84f, 8, 0.92f, 11, 0.74f, 12, 0.95f
    };
    static final float[] LEAN_ARM_W = {
        0, 1, 4, 0.90f, 6, 0.85f, 8, 0.88f, 10.5f, 0.74f, 11.5f, 0.90f, 12, 0.88f
    };
    static final float[] LEAN_ARM_D = {
        0, 1, 4, 0.92f, 6, 0.90f, 8, 0.88f, 10.5f, 0.72f, 11.5f, 0.85f, 12, 0.85f
    };
    /**
     * Skull rows run from 0 to 5.5; at the mouth row the width factor is 0.95 and the depth factor
     * 0.97, giving mouth half-extents of 3.8 and 3.88 in mouth.
     */
    static final float[] SKULL_W = { 0, .93f, 1.5f, 1f, 3.5f, 1f, 5.5f, .95f };
    static final float[] SKULL_D = { 0, .93f, 1.5f, 1f, 5.5f, .97f };
    static final float[] JAW_W = { 0, .95f, 1.2f, .93f, 2.5f, .80f };
    static final float[] JAW_D = { 0, .97f, 2.5f, .88f };
    /**
     * Jaw corner radius grows from 1.5 at the top row to 2.3 at row 2.5.
     */
    static final float[] JAW_CORNER = { 0, 1.5f, 2.5f, 2.3f };

    /**
     * Profile whose width and depth follow curve over the given tables with a fixed corner radius.
     */
    private static PartMesh.Profile table(float[] w, float[] d, float corner) {
        return new PartMesh.Profile() {
            public float width(float r) {
                return curve(r, w);
            }

            public float depth(float r) {
                return curve(r, d);
            }

            public float corner(float r) {
                return corner;
            }
        };
    }

    /** Leg profile with sharp corners; the inner top corner rounds in over the first rows. */
    private static PartMesh.Profile leg(Function<Float, Float> w, Function<Float, Float> d, boolean right) {
        return new PartMesh.Profile() {
            public float width(float r) {
                return w.apply(r);
            }

            public float depth(float r) {
                return d.apply(r);
            }

            // Corner radius used where no side is given.
            public float corner(float r) {
                return 1.3f;
            }

            // The inner side (the side facing the other leg) starts with no rounding and the outer
            // side at 0.9; both ease to 1.3 by row 3. At row 1.5 smooth gives 0.5, so the inner
            // corner is 0.65 and the outer 1.1.
            public float corner(float r, boolean rightSide, boolean front) {
                boolean inner = right != rightSide;
                float near = inner ? 0f : .9f;
                return near + (1.3f - near) * smooth(r / 3f);
            }
        };
    }

    /** Lean arm widths over the player arm's corners and dome. */
    private static PartMesh.Profile arm(boolean right) {
        final PartMesh.Profile base = BodyProfile.arm(true, right);
        return new PartMesh.Profile() {
            public float width(float r) {
                return curve(r, LEAN_ARM_W);
            }

            public float depth(float r) {
                return curve(r, LEAN_ARM_D);
            }

            public float corner(float r) {
                return base.corner(r);
            }

            public float corner(float r, boolean rightSide, boolean front) {
                return base.corner(r, rightSide, front);
            }

            public float domeRows() {
                return base.domeRows();
            }

            public void dome(float c, float hw, float hd, float[] xz) {
                base.dome(c, hw, hd, xz);
            }
        };
    }

    /** Skull profile with a small dome on top. */
    private static final PartMesh.Profile SKULL_PROFILE = new PartMesh.Profile() {
        public float width(float r) {
            return curve(r, SKULL_W);
        }

        public float depth(float r) {
            return curve(r, SKULL_D);
        }

        public float corner(float r) {
            return 1.6f;
        }

        public float domeRows() {
            return 1.5f;
        }

        public void dome(float c, float hw, float hd, float[] xz) {
            final float puff = 1f - .07f * c;
            xz[0] *= puff;
            xz[1] *= puff;
        }
    };
    /**
     * Jaw profile: both width and corner radius follow tables over its 2.5 rows.
     */
    private static final PartMesh.Profile JAW_PROFILE = new PartMesh.Profile() {
        public float width(float r) {
            return curve(r, JAW_W);
        }

        public float depth(float r) {
            return curve(r, JAW_D);
        }

        public float corner(float r) {
            return curve(r, JAW_CORNER);
        }
    };

    /** Torso relief: a bust in front when female, otherwise a slight belly dip;
     * the seat at the back. */
    private static PartMesh.Heights torsoHeights(final float size) {
        return new PartMesh.Heights() {
            public float front(float s, float row) {
                if (size <= 0) {
                    return -BELLY * bell(row, 8.3f, 3.2f) * bell(s, 0, 4.5f);
                }
                return FigureSurface.bust(s, row, size, 0, 0, 1f);
            }

            public float back(float s, float row) {
                return FigureSurface.seat(s, row, size, 0, 0, 1f);
            }
        };
    }

    /** Seat relief on the back of a leg. */
    private static PartMesh.Heights legHeights(final float size, final boolean right, final boolean mirrored) {
        return new PartMesh.Heights() {
            public float front(float s, float row) {
                return 0;
            }

            public float back(float s, float row) {
                return FigureSurface.seatOnLeg(mirrored ? -s : s, row, right, size, 0, 0, 1f);
            }
        };
    }

    /* ─── meshes per detail level and female amount ──────── */

    static final class Meshes {
        /**
         * Built once per detail level and female step and shared by every build on the thread;
         * left arms reuse armR through mirroring.
         */
        final PartMesh torso, armR, legR, legL, thighR, thighL, skull, jaw;

        Meshes(int level, float female) {
            // Mesh step and row spacing per detail level; LOW doubles the row spacing.
            final float bs = BODY_STEP[level], br = ROWS[level], ls = LIMB_STEP[level], hs = HEAD_STEP[level];
            final boolean f = female > 0;
            // The first three arguments match the stock cube sizes: 8 by 4 by 12 for the torso, 4
            // by 4 by 12 for limbs, and 6 rows for the thigh-only meshes.
            torso = new PartMesh(8, 4, 12, bs, br);
            torso.seal(false, true);
            // Female torsos use femaleTorso and the bust relief; others use the lean tables,
            // corner 0.9 and the belly dip.
            torso.build(f ? femaleTorso() : table(LEAN_W, LEAN_D, .9f), torsoHeights(f ? female : 0));
            armR = new PartMesh(4, 4, 12, ls, br);
            armR.build(arm(true), null);
            // One profile serves both legs and both thighs; the left side differs only by the
            // mirror set in Place and by its seat relief.
            final PartMesh.Profile pr = f
                    ? leg(r -> BodyProfile.legWidth(r, true), r -> BodyProfile.legDepth(r, true), true)
                    : leg(r -> curve(r, LEAN_LEG_W), r -> curve(r, LEAN_LEG_D), true);
            legR = new PartMesh(4, 4, 12, bs, br);
            legR.seal(true, false);
            // Seat relief on the legs only for female meshes; null means a smooth surface.
            legR.build(pr, f ? legHeights(female, true, false) : null);
            legL = new PartMesh(4, 4, 12, bs, br);
            legL.seal(true, false);
            legL.build(pr, f ? legHeights(female, false, true) : null);
            // Thighs alone, used when the shin is missing.
            thighR = new PartMesh(4, 4, 6, bs, br);
            thighR.seal(true, false);
            thighR.build(pr, f ? legHeights(female, true, false) : null);
            thighL = new PartMesh(4, 4, 6, bs, br);
            thighL.seal(true, false);
            thighL.build(pr, f ? legHeights(female, false, true) : null);
            skull = new PartMesh(8, 8, MOUTH_ROW, hs, br);
            skull.build(SKULL_PROFILE, null);
            jaw = new PartMesh(8, 8, 2.5f, hs, br);
            jaw.build(JAW_PROFILE, null);
        }

        /**
         * BodyProfile's female torso narrowed around row 8: within three rows the width drops by
         * up to 0.03 and the depth by up to 0.05.
         */
        private static PartMesh.Profile femaleTorso() {
            return new PartMesh.Profile() {
                public float width(float r) {
                    return BodyProfile.width(r, true) - .03f * bell(r, 8, 3);
                }

                public float depth(float r) {
                    return BodyProfile.depth(r, true) - .05f * bell(r, 8, 3);
                }

                public float corner(float r) {
                    return .8f;
                }
            };
        }
    }

    /**
     * Each thread builds and keeps its own meshes, so lookups need no locking.
     */
    private static final ThreadLocal<Map<Integer, Meshes>> MESHES = ThreadLocal.withInitial(HashMap::new);

    /**
     * Female is clamped and snapped to twentieths and combined with the level into one key. For
     * level 1 and female 0.33, f = round(6.6) = 7, the key is 107 and the mesh is built with 0.35;
     * since f is at most 20, keys of different levels never collide.
     */
    static Meshes meshes(int level, float female) {
        int f = Math.round(Math.max(0, Math.min(1, female)) * 20);
        int key = level * 100 + f;
        return MESHES.get().computeIfAbsent(key, k -> new Meshes(level, f / 20f));
    }

    /** Bone matrices from a pose of nine floats per bone: rotation x, y, z in
     * degrees, offset x, y, z, scale x, y, z. */
    public static Matrix4f[] matrices(BbModel m, float[] pose) {
        Matrix4f[] out = new Matrix4f[m.bones.size()];
        for (int i = 0; i < out.length; i++) {
            BbModel.Bone b = m.bones.get(i);
            int o = i * 9;
            Matrix4f local = new Matrix4f()
                    .translate(b.px + pose[o + 3], b.py + pose[o + 4], b.pz + pose[o + 5])
                    .rotateZ((float) Math.toRadians(pose[o + 2]))
                    .rotateY((float) Math.toRadians(pose[o + 1]))
                    .rotateX((float) Math.toRadians(pose[o]))
                    .scale(pose[o + 6], pose[o + 7], pose[o + 8])
                    .translate(-b.px, -b.py, -b.pz);
            out[i] = b.parent >= 0 ? new Matrix4f(out[b.parent]).mul(local) : local;
        }
        return out;
    }

    /** A missing or collapsed bone hides its part. */
    static boolean hidden(Matrix4f m) {
        return m == null || Math.abs(m.determinant3x3()) < 1e-6f;
    }

    /* ─── the zombie chain ───────────────────────────────────────────── */

    /** Writes section n into s: position in blocks, x/up/forward axes and the
     * row, taken from bone a, blended toward bone b by t. */
    private int section(
            float[] s,
            int n,
            Matrix4f a,
            Matrix4f b,
            float t,
            float px,
            float py,
            float pz,
            float row) {
        int k = n * GarmentSurface.STRIDE;
        a.transformPosition(px, py, pz, va);
        if (b != null && t > 0) {
            b.transformPosition(px, py, pz, vb);
            va.lerp(vb, t);
        }
        s[k] = va.x / 16;
        s[k + 1] = va.y / 16;
        s[k + 2] = va.z / 16;
        axis(s, k + 3, a, b, t, 1, 0, 0);
        axis(s, k + 6, a, b, t, 0, 1, 0);
        axis(s, k + 9, a, b, t, 0, 0, -1);
        s[k + 12] = row;
        return n + 1;
    }

    /** A bone axis, blended toward b by t and renormalized. */
    private void axis(float[] s, int k, Matrix4f a, Matrix4f b, float t, float x, float y, float z) {
        a.transformDirection(x, y, z, va).normalize();
        if (b != null && t > 0) {
            b.transformDirection(x, y, z, vb).normalize();
            va.lerp(vb, t);
            if (va.lengthSquared() < 1e-8f) a.transformDirection(x, y, z, va);
            va.normalize();
        }
        s[k] = va.x;
        s[k + 1] = va.y;
        s[k + 2] = va.z;
    }

    /** Rotates the up and forward axes of section i by angle t. */
    private static void tiltFrame(float[] s, int i, float t) {
        int k = i * GarmentSurface.STRIDE;
        float c = (float) Math.cos(t), sn = (float) Math.sin(t);
        float ux = s[k + 6], uy = s[k + 7], uz = s[k + 8];
        float fx = s[k + 9], fy = s[k + 10], fz = s[k + 11];
        s[k + 6] = ux * c - fx * sn;
        s[k + 7] = uy * c - fy * sn;
        s[k + 8] = uz * c - fz * sn;
        s[k + 9] = fx * c + ux * sn;
        s[k + 10] = fy * c + uy * sn;
        s[k + 11] = fz * c + uz * sn;
    }

    /** Body frame at a limb socket on its bone, with up and forward tilted by t. */
    private void body(Vector3f socket, Matrix4f bone, float t) {
        body[0] = socket.x / 16;
        body[1] = socket.y / 16;
        body[2] = socket.z / 16;
        bone.transformDirection(1, 0, 0, vb).normalize();
        body[3] = vb.x;
        body[4] = vb.y;
        body[5] = vb.z;
        bone.transformDirection(0, 1, 0, vb).normalize();
        float ux = vb.x, uy = vb.y, uz = vb.z;
        bone.transformDirection(0, 0, -1, vb).normalize();
        float fx = vb.x, fy = vb.y, fz = vb.z;
        float c = (float) Math.cos(t), sn = (float) Math.sin(t);
        body[6] = ux * c - fx * sn;
        body[7] = uy * c - fy * sn;
        body[8] = uz * c - fz * sn;
        body[9] = fx * c + ux * sn;
        body[10] = fy * c + uy * sn;
        body[11] = fz * c + uz * sn;
    }

    /**
     * Sets sink state for one part and runs the mesh through placer and sink. emitted is reset so
     * capFrom counts from this part's first vertex, and the cap fields are cleared afterwards so a
     * shift set before one emit never carries into the next. b0 to b2 are the bones whose wound
     * faces are searched for this part.
     */
    private void emit(
            PartMesh mesh,
            float offset,
            boolean capTop,
            boolean capBottom,
            float u0,
            float v0,
            float tw,
            boolean mirror,
            int layer,
            int b0,
            int b1,
            int b2) {
        sink.layer = layer;
        sink.mirror = mirror;
        sink.quad = 0;
        sink.emitted = 0;
        sink.b0 = b0;
        sink.b1 = b1;
        sink.b2 = b2;
        placer.mirror = mirror;
        mesh.emitPlaced(offset, capTop, capBottom, u0, v0, tw, placer, sink);
        sink.capFrom = Integer.MAX_VALUE;
        sink.capShift = 0;
    }

    /**
     * Scratch buffers of position plus normal written by Place.place, reused for every quad
     * corner.
     */
    private final float[] ring = new float[6], ring2 = new float[6], ctr = new float[6], tmp6 = new float[6];

    /**
     * Opaque ARGB colors for the mouth interior and teeth.
     */
    private static final int DARK = 0xFF6A4A48, TOOTH = 0xFFE8E0C8;

    /**
     * Lips pair vertex k of the skull's last ring with vertex k of the jaw's first ring, so
     * nothing is drawn when the two ring sizes differ. last is the index of the first vertex of
     * the skull's last ring, and the average of that ring gives the fan centre.
     */
    private void mouth(Meshes ms, Matrix4f head, Matrix4f jaw, Dims d, Frame out) {
        final PartMesh sk = ms.skull, jw = ms.jaw;
        final int ring0 = sk.ringSize(), last = (sk.rows() - 1) * ring0, ringJ = jw.ringSize();
        if (ring0 != ringJ) return;
        float cx = 0, cz = 0;
        for (int k = 0; k < ring0; k++) {
            cx += sk.x(last + k);
            cz += sk.z(last + k);
        }
        cx /= ring0;
        cz /= ring0;
        /* Dark fans closing the skull's bottom ring and the jaw's top ring. */
        placer.rigid(head, d, 0f, SKULL);
        placer.shade = false;
        // Upper fan just above the mouth row facing +y in mesh terms, lower fan just below the
        // jaw's top facing -y.
        fan(sk, last, ring0, cx, MOUTH_ROW - .15f, cz, 1, 12, 0, out);
        placer.jaw(jaw, head, d, JAW);
        placer.shade = false;
        fan(jw, 0, ringJ, cx, .15f, cz, -1, 0, 0, out);
        /* Lips between the skull's last ring and the jaw's first, skipping the
         * back of the head, with a dark inner wall behind them. */
        final float hw = 4 * curve(MOUTH_ROW, SKULL_W), hd = 4 * curve(MOUTH_ROW, SKULL_D);
        for (int k = 0; k < ring0; k++) {
            int k1 = (k + 1) % ring0;
            int a = last + k, b = last + k1;
            float ax = sk.x(a), az = sk.z(a), bx = sk.x(b), bz = sk.z(b);
            // Segments whose mean z is below -0.1 times hd are left open; with hd = 3.88 that is
            // az + bz < -0.776.
            if (az + bz < -.2f * hd) continue;
            // Each place overwrites the stored color, so it is read right after every call.
            placer.rigid(head, d, 0f, CHEEK);
            placer.place(ax, MOUTH_ROW, az, sk.nx(a), 0, sk.nz(a), ring);
            int ca = placer.color();
            placer.place(bx, MOUTH_ROW, bz, sk.nx(b), 0, sk.nz(b), ring2);
            int cb = placer.color();
            placer.jaw(jaw, head, d, CHEEK);
            placer.place(jw.x(k1), 0, jw.z(k1), jw.nx(k1), 0, jw.nz(k1), ctr);
            int cc = placer.color();
            placer.place(jw.x(k), 0, jw.z(k), jw.nx(k), 0, jw.nz(k), tmp6);
            int cd = placer.color();
            /* u by the nearest head face; a quad crossing a face edge keeps one u. */
            float ua = faceU(ax, az, hw, hd), ub = faceU(bx, bz, hw, hd);
            // When the two ends fall on faces whose u ranges differ by more than 4, the quad would
            // stretch across the texture, so both ends take ua.
            if (Math.abs(ua - ub) > 4) ub = ua;
            // Lip quads span v 13.5 to 14 on the skin texture.
            float v = 13.5f;
            vert(out, SKIN, ring, ua, v, ca);
            vert(out, SKIN, ring2, ub, v, cb);
            vert(out, SKIN, ctr, ub, v + .5f, cc);
            vert(out, SKIN, tmp6, ua, v + .5f, cd);
            // Inner wall at 86% of the ring with flipped normals, written on MOUTH in reverse
            // corner order so it faces the other way from the lips.
            float in = .86f;
            placer.rigid(head, d, 0f, CHEEK);
            placer.shade = false;
            placer.place(ax * in, MOUTH_ROW, az * in, -sk.nx(a), 0, -sk.nz(a), ring);
            placer.place(bx * in, MOUTH_ROW, bz * in, -sk.nx(b), 0, -sk.nz(b), ring2);
            placer.jaw(jaw, head, d, CHEEK);
            placer.shade = false;
            placer.place(jw.x(k1) * in, 0, jw.z(k1) * in, -jw.nx(k1), 0, -jw.nz(k1), ctr);
            placer.place(jw.x(k) * in, 0, jw.z(k) * in, -jw.nx(k), 0, -jw.nz(k), tmp6);
            vert(out, MOUTH, tmp6, 1, 1, DARK);
            vert(out, MOUTH, ctr, 2, 1, DARK);
            vert(out, MOUTH, ring2, 2, 2, DARK);
            vert(out, MOUTH, ring, 1, 2, DARK);
        }
        /* Upper teeth on the skull, with a few gaps. */
        final float zf = -hd + .55f;
        for (int i = 0; i < 6; i++) {
            float x = -2.6f + i;
            // A fixed hash picks gaps and sizes: for i = 2, h = 527 mod 17 = 0, which is skipped;
            // i = 5 gives h = 5 and is skipped too, leaving four upper teeth.
            int h = ((i * 7 + 3) * 31) % 17;
            if (h % 5 == 0) continue;
            float w = .55f + (h % 3) * .12f, len = .35f + (h % 4) * .10f;
            placer.rigid(head, d, 0f, SKULL);
            // Rigid rows count downward, so an upper tooth runs from row 5.45 to 5.45 plus its
            // length, across the mouth line.
            tooth(out, x, w, 5.45f, 5.45f + len, zf);
        }
        /* Lower teeth on the jaw. */
        for (int i = 0; i < 5; i++) {
            float x = -2.2f + i * 1.05f;
            // With these constants h is 14, 3, 11, 0 and 8, none giving 1 mod 6, so all five lower
            // teeth are drawn.
            int h = ((i * 11 + 5) * 37) % 19;
            if (h % 6 == 1) continue;
            float w = .50f + (h % 3) * .12f, len = .30f + (h % 4) * .10f;
            placer.jaw(jaw, head, d, JAW);
            // On the jaw, row 0 is the mouth row, so negative rows rise above the jaw's top into
            // the mouth.
            tooth(out, x, w, .05f - len, .05f, zf + .15f);
        }
        // Leaves the placer shading again for any later use.
        placer.shade = true;
    }

    /** Dark fan closing a mesh ring at the given row, facing dir, uv around (gu, gv). */
    private void fan(PartMesh mesh, int r0, int n, float cx, float row, float cz, float dir, float gu, float gv,
            Frame out) {
        placer.place(cx * .9f, row, cz * .9f, 0, dir, 0, ctr);
        for (int k = 0; k < n; k++) {
            int a = r0 + k, b = r0 + (k + 1) % n;
            placer.place(mesh.x(a) * .93f, row, mesh.z(a) * .93f, 0, dir, 0, ring);
            placer.place(mesh.x(b) * .93f, row, mesh.z(b) * .93f, 0, dir, 0, ring2);
            float ua = gu + 1.5f + mesh.x(a) * .3f, va = gv + 1.5f + mesh.z(a) * .3f;
            float ub = gu + 1.5f + mesh.x(b) * .3f, vb = gv + 1.5f + mesh.z(b) * .3f;
            if (dir > 0) {
                vert(out, MOUTH, ring2, ub, vb, DARK);
                vert(out, MOUTH, ring, ua, va, DARK);
                vert(out, MOUTH, ctr, gu + 1.5f, gv + 1.5f, DARK);
                vert(out, MOUTH, ctr, gu + 1.5f, gv + 1.5f, DARK);
            } else {
                vert(out, MOUTH, ring, ua, va, DARK);
                vert(out, MOUTH, ring2, ub, vb, DARK);
                vert(out, MOUTH, ctr, gu + 1.5f, gv + 1.5f, DARK);
                vert(out, MOUTH, ctr, gu + 1.5f, gv + 1.5f, DARK);
            }
        }
    }

    /**
     * Flat quad w wide from x in the plane z, rows r0 to r1, normal along -z, textured from the uv
     * square 6.2 to 8.8.
     */
    private void tooth(Frame out, float x, float w, float r0, float r1, float z) {
        placer.place(x + w, r0, z, 0, 0, -1, ring);
        placer.place(x, r0, z, 0, 0, -1, ring2);
        placer.place(x, r1, z, 0, 0, -1, ctr);
        placer.place(x + w, r1, z, 0, 0, -1, tmp6);
        vert(out, MOUTH, ring, 6.2f, 6.2f, TOOTH);
        vert(out, MOUTH, ring2, 8.8f, 6.2f, TOOTH);
        vert(out, MOUTH, ctr, 8.8f, 8.8f, TOOTH);
        vert(out, MOUTH, tmp6, 6.2f, 8.8f, TOOTH);
    }

    /**
     * Mouth geometry never gets wound uvs, so both wound slots hold NaN.
     */
    private static void vert(Frame out, int layer, float[] p, float u, float v, int c) {
        out.add(
                layer,
                p[0],
                p[1],
                p[2],
                p[3],
                p[4],
                p[5],
                u,
                v,
                Float.NaN,
                Float.NaN,
                c);
    }

    /** Head texture u for a point by its nearest head face. */
    private static float faceU(float x, float z, float hw, float hd) {
        if (Math.abs(x) / hw > Math.abs(z) / hd) return x > 0 ? 4 - (z / hd) * 4 : 20 + (z / hd) * 4;
        return z > 0 ? 28 + (x / hw) * 4 : 12 - (x / hw) * 4;
    }

    /** Places mesh vertices: mapped along the torso sections, blended for
     * limbs, rigid on the head and jaw; also picks the shaded color. */
    private final class Place implements PartMesh.ColorPlacer {
        static final int MAPPED = 0, BLENDED = 1, RIGID = 2;
        int mode, part;
        boolean mirror;
        /**
         * When false, place writes the unbent normal and white and skips ZombieShading.
         */
        boolean shade = true; // false: normals only, white color
        SectionMapper mapper;
        LimbBlend blend;
        Matrix4f rigid, rigidHead;
        /**
         * Scale pair eased from (sx0, sz0) to (sx1, sz1) over sRows rows; sRows 0 uses the second
         * pair throughout.
         */
        float sx0, sx1, sz0, sz1, sRows;
        float rsx, rsy, rsz, rTop, rZ, rRow0;
        private int color;
        private final float[] tmp = new float[6];
        private final Vector3f p = new Vector3f(), q = new Vector3f();
        /**
         * First row placed on the limb sections instead of the blend.
         */
        float free;

        void mapped(SectionMapper m, float sx0, float sx1, float sz0, float sz1, float rows, boolean mirror, int part) {
            mode = MAPPED;
            mapper = m;
            scales(sx0, sx1, sz0, sz1, rows, mirror, part);
        }

        /** Rows below {@code free} use the blend, the rest the limb sections. */
        void blended(
                LimbBlend b, float free, float sx0, float sx1, float sz0, float sz1, float rows,
                boolean mirror, int part) {
            mode = BLENDED;
            blend = b;
            this.free = free;
            scales(sx0, sx1, sz0, sz1, rows, mirror, part);
        }

        /**
         * Shared by mapped and blended; it also turns shading back on.
         */
        @SuppressWarnings("hiding")
        private void scales(
                float sx0, float sx1, float sz0, float sz1, float rows, boolean mirror, int part) {
            this.sx0 = sx0;
            this.sx1 = sx1;
            this.sz0 = sz0;
            this.sz1 = sz1;
            sRows = rows;
            this.mirror = mirror;
            this.part = part;
            shade = true;
        }

        /**
         * Rigid placement on a head-sized box: rows count down from headTop, and row0 shifts the
         * row origin. Mirroring is turned off because the head is never mirrored.
         */
        void rigid(Matrix4f m, Dims d, float row0, int part) {
            mode = RIGID;
            rigid = m;
            rigidHead = null;
            rsx = d.hsx;
            rsy = d.hsy;
            rsz = d.hsz;
            rTop = d.headTop;
            rZ = d.headZ;
            rRow0 = row0;
            this.part = part;
            mirror = false;
            shade = true;
        }

        /** Rigid on the jaw, blending back to the head toward the back of the jaw. */
        void jaw(Matrix4f jaw, Matrix4f head, Dims d, int part) {
            rigid(jaw, d, MOUTH_ROW, part);
            rigidHead = head;
        }

        private final Vector3f p2 = new Vector3f(), q2 = new Vector3f();

        /**
         * Mirror negates x and the normal's x before placement, while shading later receives the
         * unmirrored values.
         */
        public void place(float x, float row, float z, float nx, float ny, float nz, float[] out) {
            float lx = mirror ? -x : x, lnx = mirror ? -nx : nx;
            if (mode == RIGID) {
                // A row of 5.5 with hsy = 1 lands 5.5 below headTop. Normals are divided by the
                // scales instead of multiplied so they stay perpendicular after non-uniform
                // scaling, and ny is negated because rows run downward.
                float mx = lx * rsx, my = rTop - (row + rRow0) * rsy, mz = rZ + z * rsz;
                rigid.transformPosition(mx, my, mz, p);
                rigid.transformDirection(lnx / rsx, -ny / rsy, nz / rsz, q);
                if (rigidHead != null) {
                    // Points with jaw weight below 1 are mixed from the head-placed result toward
                    // the jaw-placed one, so z = 1 sits halfway between the two.
                    float w = jawWeight(z);
                    if (w < 1f) {
                        rigidHead.transformPosition(mx, my, mz, p2);
                        rigidHead.transformDirection(lnx / rsx, -ny / rsy, nz / rsz, q2);
                        p2.lerp(p, w, p);
                        q2.lerp(q, w, q);
                    }
                }
                out[0] = p.x;
                out[1] = p.y;
                out[2] = p.z;
            } else {
                /* Scale eases from the first to the second pair over sRows rows. */
                float t = sRows > 0 ? smooth(row / sRows) : 1;
                float sx = sx0 + (sx1 - sx0) * t, sz = sz0 + (sz1 - sz0) * t;
                // Normal divided by the scale and renormalized, as in rigid mode; a zero length
                // falls back to 1 to avoid dividing by zero.
                float mx = lnx / sx, mz = nz / sz;
                float ml = (float) Math.sqrt(mx * mx + ny * ny + mz * mz);
                if (ml < 1e-6f) ml = 1;
                // Torso vertices use torsoMap; limb rows at or past free use the shared limbMap,
                // rows before it the socket blend.
                if (mode == MAPPED || row >= free) {
                    (mode == MAPPED ? mapper : limbMap)
                            .map(lx * sx, row, z * sz, mx / ml, ny / ml, mz / ml, tmp);
                } else {
                    blend.map(lx * sx, row, z * sz, mx / ml, ny / ml, mz / ml, tmp);
                }
                // Mappers work in blocks, so positions go back to model units by ×16.
                out[0] = tmp[0] * 16;
                out[1] = tmp[1] * 16;
                out[2] = tmp[2] * 16;
                q.set(tmp[3], tmp[4], tmp[5]);
            }
            float l = q.length();
            // A zero or NaN normal falls back to straight up, since the negated comparison is also
            // true for NaN.
            if (!(l > 1e-6f)) {
                q.set(0, 1, 0);
                l = 1;
            }
            float wx = q.x / l, wy = q.y / l, wz = q.z / l;
            if (!shade) {
                out[3] = wx;
                out[4] = wy;
                out[5] = wz;
                color = 0xFFFFFFFF;
                return;
            }
            /* Shaded parts get their normal bent upward. */
            float ex = wx, ey = wy + .3f, ez = wz;
            float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            out[3] = ex / el;
            out[4] = ey / el;
            out[5] = ez / el;
            // Rigid parts pass rows offset by rRow0 so jaw rows reach the shading as head rows.
            this.color = ZombieShading.color(part, x, row + rowOffset(), z, nx, ny, nz, wx, wy, wz);
        }

        private float rowOffset() {
            return mode == RIGID ? rRow0 : 0;
        }

        /**
         * Color of the most recent place call; callers must read it before the next place.
         */
        public int color() {
            return color;
        }
    }

    /** Writes vertices into the frame. Mirrored parts buffer each quad and
     * write it reversed to keep the winding; skin vertices on wounded faces
     * get wound uvs. */
    private static final class Sink extends PartMesh.MirrorSink {
        Frame frame;
        Dims dims;
        int layer, b0, b1, b2;
        int emitted;
        int capFrom = Integer.MAX_VALUE;
        float capShift;
        private final float[] w = new float[2];

        /**
         * The cap test compares the count before this vertex, so with capFrom = N the vertex at
         * index N is the first shifted; mirrored quads are then reversed by MirrorSink.
         */
        @Override
        public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int c) {
            // Vertices from capFrom on have their v shifted.
            if (emitted++ >= capFrom) v += capShift;
            super.vertex(x, y, z, nx, ny, nz, u, v, c);
        }

        /**
         * Wound uvs are looked up only when the frame wants them and the vertex is on SKIN;
         * otherwise both stay NaN.
         */
        @Override
        protected void put(float x, float y, float z, float nx, float ny, float nz, float u, float v, int c) {
            float wu = Float.NaN, wv = Float.NaN;
            if (frame.wounds && layer == SKIN && woundUv(u, v)) {
                wu = w[0];
                wv = w[1];
            }
            frame.add(layer, x, y, z, nx, ny, nz, u, v, wu, wv, c);
        }

        /**
         * Bones are tried in order b0, b1, b2, and the first rectangle holding the uv wins.
         */
        private boolean woundUv(float u, float v) {
            return wound(dims, b0, u, v) || wound(dims, b1, u, v) || wound(dims, b2, u, v);
        }

        /** Finds the bone's face rectangle holding (u, v) and interpolates its
         * wound uv into w. */
        private boolean wound(Dims d, int bone, float u, float v) {
            if (bone < 0) return false;
            float[] f = d.wound[bone];
            for (int i = 0; i < f.length; i += 8) {
                final float u0 = f[i], v0 = f[i + 1], u1 = f[i + 2], v1 = f[i + 3];
                final float lo = Math.min(u0, u1) - .001f, hi = Math.max(u0, u1) + .001f;
                final float vlo = Math.min(v0, v1) - .001f, vhi = Math.max(v0, v1) + .001f;
                if (u < lo || u > hi || v < vlo || v > vhi) continue;
                float a = u1 != u0 ? (u - u0) / (u1 - u0) : 0;
                float b = v1 != v0 ? (v - v0) / (v1 - v0) : 0;
                w[0] = f[i + 4] + (f[i + 6] - f[i + 4]) * a;
                w[1] = f[i + 5] + (f[i + 7] - f[i + 5]) * b;
                return true;
            }
            return false;
        }
    }

    /**
     * Clamped smoothstep: smooth(0.25) = 0.15625, smooth(0.5) = 0.5.
     */
    static float smooth(float t) {
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        return t * t * (3 - 2 * t);
    }

    /**
     * Smooth bump of height 1 at c that reaches zero at distance r; bell(9, 8, 3) has t = 1/3 and
     * gives about 0.79.
     */
    static float bell(float x, float c, float r) {
        float t = (x - c) / r;
        return t * t >= 1 ? 0 : (1 - t * t) * (1 - t * t);
    }

    /** Reusable builder state. */
    private final SectionMapper torsoMap = new SectionMapper();
    /**
     * One blend per side for arms and legs, each set from the current pose before that limb is
     * emitted.
     */
    private final LimbBlend[] armBlend = { armBlend(), armBlend() }, legBlend = { new LimbBlend(), new LimbBlend() };
    /**
     * Overwritten by each limb's sections before its emit, so it holds only the limb being built.
     */
    private final SectionMapper limbMap = new SectionMapper(); // shared, one limb at a time
    /** Rows below which limbs use their blend. */
    private static final float ARM_FREE = 4, LEG_FREE = 8f;

    private static LimbBlend armBlend() {
        return new LimbBlend().zones(0, ARM_FREE, 0, ARM_FREE, 2);
    }

    /**
     * sec holds up to eight 13-float sections; the longest chain here is seven, for an arm with
     * forearm and hand.
     */
    private final float[] sec = new float[104], body = new float[12];
    private final Vector3f va = new Vector3f(), vb = new Vector3f();
    /**
     * Scratch for the reposed jaw and its pose relative to the head.
     */
    private final Matrix4f jawM = new Matrix4f(), jawRel = new Matrix4f();
    /** Ear pivot of the jaw in head voxels, scaled by the skull size. */
    static final float EAR_Z = .8f, EAR_UP = .6f;
    /** Clamp of the jaw opening angle in radians. */
    static final float JAW_MIN = -1.15f, JAW_MAX = .10f;

    private final Place placer = new Place();

    private final Sink sink = new Sink();

    /** Enables per-part timing into {@link #PART_NS}. */
    public static boolean timing;

    /** CPU time per part in nanos (torso, arms, legs, head), accumulated while
     * {@link #timing} is on. */
    public static final long[] PART_NS = new long[4];
    private long start;

    /** Vertices emitted in the most recent build (both layers). */
    public int lastVertices;

    /**
     * Adds the time since the previous lap, or since start for the torso, and returns now for the
     * next lap; with timing off it records nothing and returns 0.
     */
    private long lap(int part, long since) {
        if (!timing) return 0;
        long now = System.nanoTime();
        synchronized (PART_NS) {
            PART_NS[part] += now - (part == 0 ? start : since);
        }
        return now;
    }

    /** Skin vertex range of each leg: start and end per side. */
    final int[] legVerts = new int[4];

    /**
     * Emits every part under {@code bones} into {@code out}. Returns false when
     * the model misses expected bones or the bone count differs.
     */
    public boolean build(BbModel m, Matrix4f[] bones, Look look, Frame out) {
        Dims d = dims(m);
        if (!d.usable() || bones.length != m.bones.size()) return false;
        out.clear();
        start = timing ? System.nanoTime() : 0;
        // Detail clamped to 0..2 before picking the cached meshes.
        Meshes ms = meshes(Math.max(HIGH, Math.min(LOW, look.detail)), look.female);
        sink.frame = out;
        sink.dims = d;
        Matrix4f chest = bones[d.chest];
        Matrix4f torso = bones[d.torso];
        // Hiding the chest or the torso drops the torso and both arms and legs, which all hang
        // from it.
        boolean bodyShown = !hidden(chest) && !hidden(torso);
        /* Pelvic tilt from the legs' directions. */
        float tilt = 0;
        if (bodyShown && !hidden(bones[d.leg[0]]) && !hidden(bones[d.leg[1]])) {
            Matrix4f lRight = bones[d.leg[0]], lLeft = bones[d.leg[1]];
            lRight.transformDirection(0, -1, 0, va);
            lLeft.transformDirection(0, -1, 0, vb);
            float[] tr = { va.x, va.y, va.z }, tl = { vb.x, vb.y, vb.z };
            Vector3f u = torso.transformDirection(0, 1, 0, new Vector3f()).normalize();
            Vector3f f = torso.transformDirection(0, 0, -1, new Vector3f()).normalize();
            tilt = LimbBlend.pelvisTilt(u.x, u.y, u.z, f.x, f.y, f.z, tr, tl);
        }
        if (bodyShown) {
            // Torso rows 0 to 12 run from model height 24 down to 12; the waist section at row 6.5
            // is halfway between chest and torso bones.
            section(sec, 0, chest, null, 0, 0, 24, 0, 0);
            section(sec, 1, chest, null, 0, 0, 22, 0, 2);
            section(sec, 2, chest, null, 0, 0, 20, 0, 4);
            section(sec, 3, chest, torso, .5f, 0, 17.5f, 0, 6.5f);
            section(sec, 4, torso, null, 0, 0, 15, 0, 9);
            section(sec, 5, torso, null, 0, 0, 12, 0, 12);
            // Only the bottom section and the hip sockets follow the pelvic tilt.
            if (tilt != 0) tiltFrame(sec, 5, tilt);
            torsoMap.set(sec, 6);
            // Constant torso scales with zero ease rows.
            placer.mapped(torsoMap, d.tsx, d.tsx, d.tsz, d.tsz, 0, false, TORSO);
            // Torso skin starts at texture (16, 16) with an eight-unit face width.
            emit(ms.torso, 0, true, true, 16, 16, 8, false, SKIN, d.chest, d.torso, -1);
        }
        // Starts the arm lap; the value passed is ignored for part 0.
        long tp = lap(0, timing ? System.nanoTime() : 0);
        for (int s = 0; s < 2 && bodyShown; s++) {
            Matrix4f ua = bones[d.arm[s]], fo = bones[d.fore[s]], ha = bones[d.hand[s]];
            if (hidden(ua)) continue;
            // The right arm sits at +armCx and the left at -armCx; both use the right arm mesh,
            // mirrored for the left.
            float cx = s == 0 ? d.armCx : -d.armCx, top = d.armTop;
            // A missing forearm also drops the hand, since the chain ends at the elbow.
            boolean noFore = hidden(fo), noHand = noFore || hidden(ha);
            int n = 0;
            n = section(sec, n, ua, null, 0, cx, top, 0, 0);
            n = section(sec, n, ua, null, 0, cx, top - 2, 0, 2);
            n = section(sec, n, ua, null, 0, cx, top - 4, 0, 4);
            // The elbow section is halfway between upper arm and forearm; without a forearm the
            // chain ends here with four sections.
            n = section(sec, n, ua, noFore ? null : fo, .5f, cx, top - 6, 0, 6);
            if (!noFore) {
                n = section(sec, n, fo, null, 0, cx, top - 8, 0, 8);
                n = section(sec, n, fo, noHand ? null : ha, .5f, cx, top - 10.5f, 0, 10.5f);
                if (!noHand) n = section(sec, n, ha, null, 0, cx, top - 12, 0, 12);
            }
            /* The shoulder socket sits on the chest. */
            chest.transformPosition(cx, top, 0, va);
            body(va, chest, 0);
            armBlend[s].set(body, sec, n, 2 * d.asz);
            limbMap.set(sec, n);
            placer.blended(
                    armBlend[s],
                    ARM_FREE,
                    d.asx,
                    d.asx,
                    d.asz,
                    d.asz,
                    0,
                    s == 1,
                    ARM);
            // Arm skin starts at texture (40, 16), four units wide; left arm vertices are mirrored
            // and reversed by the sink.
            emit(ms.armR, 0, true, true, 40, 16, 4, s == 1, SKIN, d.arm[s], d.fore[s], d.hand[s]);
        }
        tp = lap(1, tp);
        // Preset so a hidden body leaves both leg ranges empty at the current count.
        Arrays.fill(legVerts, sink.frame.count[SKIN]);
        for (int s = 0; s < 2 && bodyShown; s++) {
            Matrix4f ul = bones[d.leg[s]], sh = bones[d.shin[s]], fo = bones[d.foot[s]];
            legVerts[s * 2] = legVerts[s * 2 + 1] = sink.frame.count[SKIN];
            if (hidden(ul)) continue;
            boolean noShin = hidden(sh);
            float cx = s == 0 ? d.legCx : -d.legCx;
            int n = 0;
            // Leg rows 0 to 12 run from model height 12 down to the ground; knee and ankle
            // sections are half blends.
            n = section(sec, n, ul, null, 0, cx, 12, 0, 0);
            n = section(sec, n, ul, null, 0, cx, 9, 0, 3);
            n = section(sec, n, ul, noShin ? null : sh, .5f, cx, 6, 0, 6);
            if (!noShin) {
                n = section(sec, n, sh, null, 0, cx, 4, 0, 8);
                boolean noFoot = hidden(fo);
                n = section(sec, n, sh, noFoot ? null : fo, .5f, cx, 2, 0, 10);
                if (!noFoot) n = section(sec, n, fo, null, 0, cx, 0, 0, 12);
            }
            /* The hip socket sits on the torso, tilted with the pelvis. */
            float sock = (s == 0 ? 2 : -2) * d.tsx;
            torso.transformPosition(sock, 12, 0, va);
            body(va, torso, tilt);
            legBlend[s].set(body, sec, n, 2 * d.tsz);
            limbMap.set(sec, n);
            // The leg's width and depth ease from the torso's scales to the leg's over the first 3
            // rows.
            placer.blended(
                    legBlend[s],
                    LEG_FREE,
                    d.tsx,
                    d.lsx,
                    d.tsz,
                    d.lsz,
                    3,
                    s == 1,
                    LEG);
            /* Without a shin only the thigh is drawn. */
            PartMesh mesh = noShin ? (s == 0 ? ms.thighR : ms.thighL) : (s == 0 ? ms.legR : ms.legL);
            // Legs get no top cap because the blend joins them to the torso; the skin starts at
            // texture (0, 16).
            emit(mesh, 0f, false, true, 0, 16, 4, s == 1, SKIN, d.leg[s], d.shin[s], d.foot[s]);
            legVerts[s * 2 + 1] = sink.frame.count[SKIN];
        }
        tp = lap(2, tp);
        Matrix4f head = bones[d.head];
        if (!hidden(head)) {
            // Skull rows start at headTop with row origin 0 and shade as part 3.
            placer.rigid(head, d, 0f, SKULL);
            // The hat reuses the skull mesh pushed out by HAT_OFFSET and textured from (32, 0).
            emit(ms.skull, 0f, true, false, 0f, 0f, 8, false, SKIN, d.head, -1, -1);
            if (look.hatRows >= 0) emit(ms.skull, HAT_OFFSET, true, false, 32, 0, 8, false, SKIN, d.head, -1, -1);
            final boolean hasJaw = d.jaw >= 0 && !hidden(bones[d.jaw]);
            if (hasJaw) {
                // Copied so the caller's bone matrix is never changed.
                jawM.set(bones[d.jaw]);
                // Extra opening from the look, in degrees about the hinge.
                if (look.jaw != 0f) {
                    // Positive look degrees turn the jaw toward negative angles about the hinge,
                    // the side bounded by JAW_MIN.
                    jawM.translate(0f, d.hingeY, d.hingeZ)
                            .rotateX((float) Math.toRadians(-look.jaw))
                            .translate(0f, -d.hingeY, -d.hingeZ);
                }
                /* The jaw's opening angle relative to the head, clamped, is
                 * reapplied on the head about the ear pivot. */
                jawRel.set(head).invert().mul(jawM);
                float open = (float) Math.atan2(jawRel.m12(), jawRel.m11());
                open = Math.max(JAW_MIN, Math.min(JAW_MAX, open));
                float earY = d.hingeY + EAR_UP * d.hsy, earZ = d.headZ + EAR_Z * d.hsz;
                // The jaw is rebuilt from the head, so only the clamped x turn about the ear pivot
                // survives; any other jaw bone motion is dropped.
                jawM.set(head)
                        .translate(0f, earY, earZ)
                        .rotateX(open)
                        .translate(0f, -earY, -earZ);
                placer.jaw(jawM, head, d, JAW);
                /* The bottom cap's v is shifted back onto the texture. */
                PartMesh mesh = ms.jaw;
                // The first (rows - 1) × ringSize × 4 vertices keep their v; every later one gets
                // v shifted by -5.5.
                sink.capFrom = (mesh.rows() - 1) * mesh.ringSize() * 4;
                sink.capShift = -MOUTH_ROW;
                emit(mesh, 0f, false, true, 0f, MOUTH_ROW, 8, false, SKIN, d.jaw, -1, -1);
                // Jaw hat only when the hat covers rows below the mouth line.
                if (look.hatRows > MOUTH_ROW) {
                    sink.capFrom = (mesh.rows() - 1) * mesh.ringSize() * 4;
                    sink.capShift = -MOUTH_ROW;
                    emit(mesh, HAT_OFFSET, false, true, 32, MOUTH_ROW, 8, false, SKIN, d.jaw, -1, -1);
                }
                // Cleared before mouth, which writes through vert rather than the sink.
                sink.capFrom = Integer.MAX_VALUE;
                mouth(ms, head, jawM, d, out);
            }
        }
        lap(3, tp);
        // Counts both layers of this frame, including the mouth.
        lastVertices = sink.frame.count[SKIN] + sink.frame.count[MOUTH];
        return true;
    }
}
