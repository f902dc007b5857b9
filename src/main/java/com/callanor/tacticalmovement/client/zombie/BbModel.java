/*
 * Turns a Blockbench JSON model into a flat list of bones with their cuboids and a set of
 * keyframed animations, then lays out a wound atlas over the model's faces. The constructor
 * indexes the JSON elements and groups by uuid and walks the outliner into the bones list. It then
 * reads animations against those bone indices and finally packs the faces. A bone's position in
 * bones is its index everywhere: in Bone.parent, boneIndex, byUuid and Animation.tracks.
 * Animation.sample resolves a time and asks each channel's Track for three floats, filling nine
 * floats per bone.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Blockbench model loaded straight from JSON: its cuboids, its outliner
 * hierarchy and its animations.
 */
public final class BbModel {
    // Channel order used for the per-track triples in Animation.sample().
    public static final int ROT = 0;
    /**
     * Channel c occupies out[at + c*3] to out[at + c*3 + 2], so position lands at offsets 3 to 5
     * and scale at 6 to 8.
     */
    public static final int POS = 1;
    public static final int SCALE = 2;

    /** Side length in texels of the square wound atlas. */
    public static final int WOUND_ATLAS = 128;

    /**
     * This order indexes Cube.uv, woundUv and texture, and woundFace resolves a face name against
     * it.
     */
    static final String[] FACES = {"north", "east", "south", "west", "up", "down"};

    /** Names of the cuboids flagged as replaced. */
    static final Set<String> REPLACED = Set.of(
            "abdomen",
            "chest",
            "skull", "hat", "palate", "skull_under", "jaw", "jaw_hat", "mouth_floor",
            "arm", "forearm", "hand",
            "thigh", "shin", "foot");

    /** A Blockbench group: its pivot and its cuboids. */
    public static final class Bone {
        public final String name;
        /**
         * Because addBone appends a bone before recursing into its children, a parent's index is
         * always smaller than its children's.
         */
        public final int parent; // -1 for a root
        /**
         * Pivot, taken from the group's origin array.
         */
        public final float px, py, pz;
        final List<Cube> cubes = new ArrayList<>();

        Bone(final String name, final int parent, final float px, final float py, final float pz) {
            this.name = name;
            this.parent = parent;
            this.px = px;
            this.py = py;
            this.pz = pz;
        }
    }

    static final class Cube {
        /**
         * Bounds already include inflate on every side, so each extent is the JSON extent plus
         * twice the inflate.
         */
        final float x0, y0, z0, x1, y1, z1;
        /**
         * True when light_emission is above zero; layWounds skips every face of a glowing cube.
         */
        final boolean glowing;
        String name = "";
        boolean replaced;
        // One entry per face: {u0, v0, u1, v1} in texels, or null when the face
        // carries no texture. Wound placements are written into woundUv by
        // layWounds().
        final float[][] uv = new float[6][];
        final float[][] woundUv = new float[6][];
        /**
         * Stays 0 on untextured faces, so a null uv entry, not this value, marks a face without
         * texture.
         */
        final int[] texture = new int[6];

        Cube(final float x0, final float y0, final float z0, final float x1, final float y1, final float z1, final boolean glowing) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.glowing = glowing;
        }
    }

    /**
     * Keyframes of one channel of one bone, with the channel sign already baked
     * into the values. Easing codes: 0 linear, 1 catmullrom, 2 step.
     */
    static final class Track {
        /**
         * Ascending, because readAnimation sorts keys by time; the binary search in sample depends
         * on that order.
         */
        final float[] times;
        final float[][] values;
        /**
         * Easing of the segment that starts at key i; the last key's easing is never read.
         */
        final byte[] easing;

        Track(final float[] times, final float[][] values, final byte[] easing) {
            this.times = times;
            this.values = values;
            this.easing = easing;
        }

        /**
         * Needs at least one key, since times[0] is read first; times before the first key or
         * after the last clamp to that key's value.
         */
        void sample(final float t, final float[] out, final int at) {
            final int n = this.times.length;
            if (t <= this.times[0] || n == 1) {
                System.arraycopy(this.values[0], 0, out, at, 3);
                return;
            }
            if (t >= this.times[n - 1]) {
                System.arraycopy(this.values[n - 1], 0, out, at, 3);
                return;
            }
            // A hit returns the key's index; a miss returns minus the insertion point minus one,
            // so -i-2 is the key just before t. Example: times {0, 1, 2}, t = 1.5 gives -3, so i =
            // 1 and f = 0.5.
            int i = Arrays.binarySearch(this.times, t);
            if (i < 0) {
                i = -i - 2;
            }
            // Keeps i + 1 inside the array when duplicate times make the search land on a later
            // equal key.
            i = Math.min(i, n - 2);
            final float t0 = this.times[i];
            final float t1 = this.times[i + 1];
            // Two keys at the same time would divide by zero, so f falls back to 0 and the earlier
            // key wins.
            final float f = t1 > t0 ? (t - t0) / (t1 - t0) : 0;
            final float[] p0 = this.values[i];
            final float[] p1 = this.values[i + 1];
            // Step holds p0 for the whole segment and jumps at the next key.
            if (this.easing[i] == 2) {
                System.arraycopy(p0, 0, out, at, 3);
            } else if (this.easing[i] == 1) {
                // Catmull-Rom through the neighbouring keys (clamped at the ends).
                final float[] pa = this.values[Math.max(0, i - 1)];
                final float[] pb = this.values[Math.min(n - 1, i + 2)];
                final float f2 = f * f;
                final float f3 = f2 * f;
                for (int k = 0; k < 3; k++) {
                    // At f = 0 this reduces to p0 and at f = 1 to p1, so the curve meets both keys
                    // and only bends between them.
                    out[at + k] = 0.5f * (2 * p0[k] + (p1[k] - pa[k]) * f + (2 * pa[k] - 5 * p0[k] + 4 * p1[k] - pb[k]) * f2 + (3 * p0[k] - pa[k] - 3 * p1[k] + pb[k]) * f3);
                }
            } else {
                for (int k = 0; k < 3; k++) {
                    // Example: p0 = 0, p1 = 10, f = 0.25 gives 2.5.
                    out[at + k] = p0[k] + (p1[k] - p0[k]) * f;
                }
            }
        }
    }

    /** One Blockbench animation: a track per (bone, channel). */
    public static final class Animation {
        public final String name;
        public final float length;
        /**
         * Only the exact string "loop" makes sample wrap the time; any other value clamps at the
         * last key.
         */
        public final String loop;
        /** [bone][channel] where channel is one of {@link #ROT} {@link #POS} {@link #SCALE}. */
        final Track[][] tracks;

        Animation(final String name, final float length, final String loop, final int bones) {
            this.name = name;
            this.length = length;
            this.loop = loop;
            // One row per bone known when the animation is read; a null entry means that channel
            // has no keys.
            this.tracks = new Track[bones][3];
        }

        public boolean loops() {
            return this.loop.equals("loop");
        }

        /** True when any keyframe drives this bone. */
        public boolean keys(final int bone) {
            // bone must lie in 0 to tracks.length - 1, or the array read throws.
            final Track[] t = this.tracks[bone];
            return t[ROT] != null || t[POS] != null || t[SCALE] != null;
        }

        /**
         * Writes bone {@code bone}'s {rx, ry, rz, tx, ty, tz, sx, sy, sz} floats
         * into {@code out} at {@code at}; channels without keys get their rest
         * value (0, or 1 for scale).
         */
        public void sample(final int bone, float t, final float[] out, final int at) {
            // Java's % keeps the sign of t, so negative times need the add. Example: length 2, t =
            // -0.5 gives -0.5 and then 1.5. A zero length skips wrapping and avoids a NaN.
            if (this.loops() && this.length > 0) {
                t %= this.length;
                if (t < 0) {
                    t += this.length;
                }
            }
            final Track[] tr = this.tracks[bone];
            for (int c = 0; c < 3; c++) {
                if (tr[c] != null) {
                    tr[c].sample(t, out, at + c * 3);
                } else {
                    final float rest = c == SCALE ? 1 : 0;
                    out[at + c * 3] = rest;
                    out[at + c * 3 + 1] = rest;
                    out[at + c * 3 + 2] = rest;
                }
            }
        }
    }

    /**
     * Depth-first outliner order, so each index is fixed once the constructor returns.
     */
    public final List<Bone> bones = new ArrayList<>();
    /**
     * Two bones with one name leave only the later index here.
     */
    public final Map<String, Integer> boneIndex = new HashMap<>();
    /**
     * Animations sharing a name keep only the last one read.
     */
    public final Map<String, Animation> animations = new HashMap<>();

    /** Per-texture UV width, 64 when the texture gives none. */
    final float[] uvSize;

    public static BbModel read(final Reader reader) {
        return new BbModel(JsonParser.parseReader(reader).getAsJsonObject());
    }

    private BbModel(final JsonObject json) {
        final JsonArray textures = json.getAsJsonArray("textures");
        // One width per entry of the textures array, in the same order.
        this.uvSize = new float[textures.size()];
        for (int i = 0; i < this.uvSize.length; i++) {
            final JsonObject t = textures.get(i).getAsJsonObject();
            this.uvSize[i] = t.has("uv_width") ? t.get("uv_width").getAsFloat() : 64;
        }
        final Map<String, JsonObject> elements = new HashMap<>();
        for (final JsonElement e : json.getAsJsonArray("elements")) {
            // Outliner children name elements by uuid, so the map lets addBone resolve them.
            elements.put(e.getAsJsonObject().get("uuid").getAsString(), e.getAsJsonObject());
        }
        final Map<String, JsonObject> groups = new HashMap<>();
        for (final JsonElement g : json.getAsJsonArray("groups")) {
            // Outliner nodes carry only uuid and children; name and origin come from the group
            // entry found here.
            groups.put(g.getAsJsonObject().get("uuid").getAsString(), g.getAsJsonObject());
        }
        // Walk the outliner depth-first so a bone is always added before its children.
        final Map<String, Integer> byUuid = new HashMap<>();
        for (final JsonElement node : json.getAsJsonArray("outliner")) {
            addBone(node.getAsJsonObject(), -1, groups, elements, byUuid);
        }
        // Read after the whole outliner, so every animation's track table covers all bones.
        for (final JsonElement a : json.getAsJsonArray("animations")) {
            final Animation anim = readAnimation(a.getAsJsonObject(), byUuid);
            this.animations.put(anim.name, anim);
        }
        // Must run last: it needs every cube's uv and texture filled in.
        this.layWounds();
    }

    /**
     * Shelf-packs every textured, non-glowing face of texture 0 into the
     * {@code WOUND_ATLAS}-square wound atlas, tallest faces first; faces that
     * no longer fit get no wound placement.
     */
    private void layWounds() {
        record WoundFace(Cube cube, int face, int w, int h) {
        }
        final List<WoundFace> faces = new ArrayList<>();
        for (final Bone b : this.bones) {
            for (final Cube c : b.cubes) {
                for (int f = 0; f < 6; f++) {
                    if (c.glowing || c.uv[f] == null || c.texture[f] != 0) {
                        continue; // glowing, untextured or another texture
                    }
                    // Width and height are the rounded absolute UV extents, at least 1 texel, so
                    // mirrored UVs still give positive sizes. Example: uv {12, 8, 4, 10} gives w
                    // 8, h 2.
                    faces.add(new WoundFace(c, f, Math.max(1, Math.round(Math.abs(c.uv[f][2] - c.uv[f][0]))), Math.max(1, Math.round(Math.abs(c.uv[f][3] - c.uv[f][1])))));
                }
            }
        }
        // List.sort is stable, so faces of equal height keep their bone, cube and face order.
        faces.sort((a, b) -> Integer.compare(b.h(), a.h())); // tallest shelves first
        int x = 0, y = 0, shelf = 0;
        for (final WoundFace f : faces) {
            // A face that would cross the right edge starts a new shelf below the tallest face of
            // the current one.
            if (x + f.w() > WOUND_ATLAS) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            // Break rather than skip: once a face fails to fit, no later face is placed either.
            if (y + f.h() > WOUND_ATLAS) {
                break; // atlas full
            }
            // Stored as corners {x0, y0, x1, y1} in atlas texels, always with x0 < x1 and y0 < y1.
            f.cube().woundUv[f.face()] = new float[] {x, y, x + f.w(), y + f.h()};
            x += f.w();
            // With faces sorted tallest first, the first face on a shelf already fixes its height.
            shelf = Math.max(shelf, f.h());
        }
    }

    /** A face's wound placement as {@code {x, y, width, height}} texels in the atlas, or null. */
    public int[] woundFace(final String bone, final String face) {
        final Integer i = this.boneIndex.get(bone);
        // Unknown face names give -1, and the method returns null.
        final int f = Arrays.asList(FACES).indexOf(face);
        if (i != null && f >= 0) {
            // Returns the first cube of the bone that has a placement on that face, turning
            // corners into position and size.
            for (final Cube c : this.bones.get(i).cubes) {
                final float[] r = c.woundUv[f];
                if (r != null) {
                    return new int[] {(int) r[0], (int) r[1], (int) (r[2] - r[0]), (int) (r[3] - r[1])};
                }
            }
        }
        return null;
    }

    private void addBone(final JsonObject node, final int parent, final Map<String, JsonObject> groups, final Map<String, JsonObject> elements, final Map<String, Integer> byUuid) {
        final String uuid = node.get("uuid").getAsString();
        // A node whose uuid has no group entry makes g null, and the next line throws
        // NullPointerException.
        final JsonObject g = groups.get(uuid);
        final JsonArray origin = g.getAsJsonArray("origin");
        final Bone bone = new Bone(g.get("name").getAsString(), parent, origin.get(0).getAsFloat(), origin.get(1).getAsFloat(), origin.get(2).getAsFloat());
        // Read before the add, so it equals the new bone's position in the list.
        final int index = this.bones.size();
        this.bones.add(bone);
        this.boneIndex.put(bone.name, index);
        byUuid.put(uuid, index);
        for (final JsonElement child : node.getAsJsonArray("children")) {
            if (child.isJsonPrimitive()) {
                // String children are element uuids; ones with no matching element are skipped.
                final JsonObject e = elements.get(child.getAsString());
                if (e != null) {
                    bone.cubes.add(readCube(e));
                }
            } else {
                // Object children are nested groups, recursed with this bone as their parent.
                this.addBone(child.getAsJsonObject(), index, groups, elements, byUuid);
            }
        }
    }

    private static Cube readCube(final JsonObject e) {
        // Inflate pushes both corners outward. Example: from 0 to 4 with inflate 0.5 becomes -0.5
        // to 4.5.
        final float inf = e.has("inflate") ? e.get("inflate").getAsFloat() : 0;
        final JsonArray from = e.getAsJsonArray("from");
        final JsonArray to = e.getAsJsonArray("to");
        final Cube c = new Cube(from.get(0).getAsFloat() - inf, from.get(1).getAsFloat() - inf, from.get(2).getAsFloat() - inf, to.get(0).getAsFloat() + inf, to.get(1).getAsFloat() + inf, to.get(2).getAsFloat() + inf, e.has("light_emission") && e.get("light_emission").getAsInt() > 0);
        c.name = e.has("name") ? e.get("name").getAsString() : "";
        // tooth_* cubes count as replaced as well.
        c.replaced = REPLACED.contains(c.name) || c.name.startsWith("tooth_");
        final JsonObject faces = e.getAsJsonObject("faces");
        for (int i = 0; i < 6; i++) {
            final JsonObject f = faces.has(FACES[i]) ? faces.getAsJsonObject(FACES[i]) : null;
            // A face with no texture key, or a JSON null texture, keeps a null uv and is left out
            // of the wound atlas.
            if (f == null || !f.has("texture") || f.get("texture").isJsonNull()) {
                continue;
            }
            final JsonArray uv = f.getAsJsonArray("uv");
            c.uv[i] = new float[] {uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(), uv.get(3).getAsFloat()};
            c.texture[i] = f.get("texture").getAsInt();
        }
        return c;
    }

    private Animation readAnimation(final JsonObject a, final Map<String, Integer> byUuid) {
        // Track table sized to all bones read so far, which is every bone, since the outliner is
        // read first.
        final Animation anim = new Animation(a.get("name").getAsString(), a.get("length").getAsFloat(), a.get("loop").getAsString(), this.bones.size());
        final JsonObject animators = a.getAsJsonObject("animators");
        for (final Map.Entry<String, JsonElement> entry : animators.entrySet()) {
            final Integer bone = byUuid.get(entry.getKey());
            // Animators whose uuid names no bone, such as effect animators, are dropped.
            if (bone == null) {
                continue;
            }
            final Map<Integer, List<JsonObject>> byChannel = new HashMap<>();
            for (final JsonElement k : entry.getValue().getAsJsonObject().getAsJsonArray("keyframes")) {
                final JsonObject key = k.getAsJsonObject();
                final int channel = switch (key.get("channel").getAsString()) {
                    case "rotation" -> ROT;
                    case "position" -> POS;
                    case "scale" -> SCALE;
                    // Any other channel name gets -1 and its keys are ignored.
                    default -> -1;
                };
                if (channel >= 0) {
                    byChannel.computeIfAbsent(channel, c -> new ArrayList<>()).add(key);
                }
            }
            for (final Map.Entry<Integer, List<JsonObject>> c : byChannel.entrySet()) {
                final List<JsonObject> keys = c.getValue();
                // Sorted by time so Track can binary-search; equal times keep file order because
                // the sort is stable.
                keys.sort((x, y) -> Float.compare(x.get("time").getAsFloat(), y.get("time").getAsFloat()));
                final int n = keys.size();
                final float[] times = new float[n];
                final float[][] values = new float[n][3];
                final byte[] easing = new byte[n];
                for (int i = 0; i < n; i++) {
                    final JsonObject key = keys.get(i);
                    times[i] = key.get("time").getAsFloat();
                    // Only the first data point of each key is read.
                    final JsonObject p = key.getAsJsonArray("data_points").get(0).getAsJsonObject();
                    values[i][0] = p.get("x").getAsFloat();
                    values[i][1] = p.get("y").getAsFloat();
                    values[i][2] = p.get("z").getAsFloat();
                    if (c.getKey() == ROT) {
                        // Rotation keys are stored with X and Y negated.
                        values[i][0] = -values[i][0];
                        values[i][1] = -values[i][1];
                    }
                    final String ease = key.has("interpolation") ? key.get("interpolation").getAsString() : "linear";
                    // Any interpolation other than catmullrom or step is treated as linear.
                    easing[i] = (byte) (ease.equals("catmullrom") ? 1 : ease.equals("step") ? 2 : 0);
                }
                anim.tracks[bone][c.getKey()] = new Track(times, values, easing);
            }
        }
        return anim;
    }
}
