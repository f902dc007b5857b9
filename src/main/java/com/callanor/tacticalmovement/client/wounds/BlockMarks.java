/*
 * Keeps a capped, aging queue of wall marks on the client and draws them. Each ImpactPayload goes
 * through add(), which picks a texture from the hit kind and from the block's sound-derived
 * material, builds a rotated square on the hit face, clips it to the struck box piece, and spawns
 * crumbs. A tick handler ages the marks and drops those whose time ran out or whose block changed.
 * A render handler submits one pass per texture, and draw() fills each pass from a snapshot. The
 * tick handler and add() both empty the queue when the level changes.
 */
package com.callanor.tacticalmovement.client.wounds;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.network.ImpactPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

// Client-side wall marks, fed by the server's ImpactPayload.
public final class BlockMarks {
    private BlockMarks() {}

    private static final int MAX = 300;
    /**
     * 1800 ticks, which at 20 ticks a second is 90 seconds; a mark fades out over the last FADE
     * (100) of them.
     */
    private static final int LIFE = 20 * 90;
    private static final int FADE = 100;
    private static final Random RANDOM = new Random();
    // A mark is a textured polygon on the hit face, clipped to the hit
    // block's box. Each new mark sits 0.00025 blocks above the previous one
    // (cycling every 8) so overlapping marks do not z-fight. At most MAX
    // marks are kept; the oldest go first.
    private static final ArrayDeque<Mark> MARKS = new ArrayDeque<>();
    // The world being drawn into, the marks reset with it.
    private static ClientLevel world;
    /**
     * Only its value mod 8 is used, to pick the lift step for the next mark.
     */
    private static int counter;

    public static void register() {
        // Block impacts confirmed by the server.
        ClientPlayNetworking.registerGlobalReceiver(ImpactPayload.TYPE,
                (payload, context) -> add(context.client(), payload));

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Compared by reference: a new or null level empties the queue before anything is aged
            // against it.
            if (mc.level != world) {
                MARKS.clear();
                world = mc.level;
            }
            // Paused ticks neither age nor check marks, so a mark's lifetime counts only unpaused
            // ticks.
            if (world == null || mc.isPaused()) return;
            var it = MARKS.iterator();
            while (it.hasNext()) {
                Mark m = it.next();
                // Block states are shared per block and property set, so != catches a broken or
                // changed block; the mark then goes at once instead of fading.
                if (++m.age >= LIFE || world.getBlockState(m.pos) != m.state) it.remove();
            }
        });

        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            Minecraft mc = Minecraft.getInstance();
            if (MARKS.isEmpty() || mc.level == null) return;
            // Corners are stored in world coordinates, so draw() subtracts the camera position
            // in double precision to make them camera-relative.
            PoseStack ps = ctx.poseStack();
            // The draw lambdas capture this copy rather than the live deque.
            List<Mark> snapshot = new ArrayList<>(MARKS);
            // One submission per distinct texture.
            Set<Identifier> textures = new HashSet<>();
            for (Mark m : snapshot) textures.add(m.texture);
            ClientLevel level = mc.level;
            for (Identifier texture : textures) {
                // Each texture's pass walks the whole snapshot and keeps only its own marks; the
                // translucent type lets the fade alpha show.
                ctx.submitNodeCollector().submitCustomGeometry(ps,
                        RenderTypes.entityTranslucent(texture),
                        (pose, vc) -> draw(level, snapshot, texture, pose, vc));
            }
        });
    }

    // For the debug log.
    public static int count() {
        return MARKS.size();
    }

    // kind: 1 knife, 2 scorch, 3 red scorch, anything else a bullet.
    // dx,dz: the shot's horizontal direction, used on floors and ceilings.
    static void add(Minecraft mc, ImpactPayload hit) {
        ClientLevel level = mc.level;
        // Face indexes outside 0 to 5 would fall outside Direction.values(), which has six
        // entries; hits on air make no mark.
        if (level == null || hit.face() < 0 || hit.face() > 5) return;
        BlockPos pos = new BlockPos(hit.blockX(), hit.blockY(), hit.blockZ());
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        // A payload can arrive for a new level before the tick handler has seen it, so the switch
        // is handled here too.
        if (level != world) {
            MARKS.clear();
            world = level;
        }

        Direction face = Direction.values()[hit.face()];
        Vec3 at = new Vec3(hit.x(), hit.y(), hit.z());
        String material = material(state);
        boolean red = hit.kind() == 3, knife = hit.kind() == 1, scorch = red || hit.kind() == 2;
        String name = scorch ? (red ? "scorch_red_" : "scorch_") + (1 + RANDOM.nextInt(2))
                : (knife ? "knife_" : "bullet_") + material + "_" + (1 + RANDOM.nextInt(3));
        // Quad size in blocks: scorches largest, then knife cuts, glass
        // cracks, and other bullet holes smallest.
        double half = (scorch ? 0.8 : knife ? 0.6
                : material.equals("glass") ? 0.4 : 0.26) / 2;
        Vec3 n = Vec3.atLowerCornerOf(face.getUnitVec3i());
        // On side faces "up" is world up. On floors and ceilings it follows
        // the shot's horizontal direction, or -Z when there is none.
        Vec3 up = new Vec3(0, 1, 0);
        if (face.getAxis() == Direction.Axis.Y) {
            Vec3 flat = new Vec3(hit.dx(), 0, hit.dz());
            up = flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, -1) : flat.normalize();
        }
        // right = up × n lies in the face plane; for a north face, n = (0,0,-1) and up = (0,1,0)
        // give right = (-1,0,0).
        Vec3 right = up.cross(n).normalize();
        // Knife marks get a slight random slant; everything else one of four
        // quarter turns around the normal.
        double turn = !scorch && knife ? (RANDOM.nextDouble() - 0.5) * 0.6
                : RANDOM.nextInt(4) * Math.PI / 2;
        // a and b are right and up rotated by turn, so the quad stays square and in the face
        // plane; with turn = π/2, a = up and b = -right.
        Vec3 a = right.scale(Math.cos(turn)).add(up.scale(Math.sin(turn)));
        Vec3 b = up.scale(Math.cos(turn)).subtract(right.scale(Math.sin(turn)));
        // Texture sometimes mirrored, so repeated marks look different.
        boolean mirrored = knife && RANDOM.nextInt(4) == 0 || !knife && RANDOM.nextBoolean();
        List<double[]> corners = new ArrayList<>(4);
        // Each corner: x, y, z, u, v.
        double lift = 0.002 + (counter++ % 8) * 0.00025;
        // Each row holds the signs for a and b, then u and v: the corner at -a, +b gets texture
        // (0,0), and mirroring swaps u for 1 - u.
        for (double[] s : new double[][]{{-1, 1, 0, 0}, {-1, -1, 0, 1},
                {1, -1, 1, 1}, {1, 1, 1, 0}}) {
            Vec3 p = at.add(a.scale(s[0] * half)).add(b.scale(s[1] * half)).add(n.scale(lift));
            corners.add(new double[]{p.x, p.y, p.z, mirrored ? 1 - s[2] : s[2], s[3]});
        }
        // Clip to the box piece of the block the shot landed on, so the mark
        // does not hang over its edges; without such a box the quad stays
        // unclipped.
        AABB box = under(level, pos, state, face, at);
        // Clipping against the min and then the max on each of the other two axes trims the quad
        // to the box's face rectangle.
        if (box != null) for (int axis = 0; axis < 3; axis++) {
            if (axis == face.getAxis().ordinal()) continue;   // a quad sits on the face plane itself
            corners = clip(corners, axis, min(box, axis), true);
            corners = clip(corners, axis, max(box, axis), false);
        }
        // Clipping can leave fewer than three corners when the quad lies outside the box; no mark
        // is kept then, but the crumbs still spawn.
        if (corners.size() >= 3) {
            Mark m = new Mark();
            m.pos = pos;
            m.state = state;
            m.face = face;
            m.texture = TacticalMovement.id("textures/marks/" + name + ".png");
            m.corners = corners.toArray(double[][]::new);
            MARKS.addLast(m);
            while (MARKS.size() > MAX) MARKS.removeFirst();
        }

        // Crumble from the block itself.
        BlockParticleOption crumb = new BlockParticleOption(ParticleTypes.BLOCK, state);
        // Three crumbs for a knife and five otherwise, started 0.05 blocks out from the face and
        // pushed outward along the normal with a small random spread and some upward drift.
        for (int i = 0; i < (knife ? 3 : 5); i++) level.addParticle(crumb,
                at.x + n.x * 0.05, at.y + n.y * 0.05, at.z + n.z * 0.05,
                n.x * 0.08 + (RANDOM.nextDouble() - 0.5) * 0.08,
                n.y * 0.08 + RANDOM.nextDouble() * 0.06,
                n.z * 0.08 + (RANDOM.nextDouble() - 0.5) * 0.08);
    }

    // The piece of the block's collision shape (or outline shape, if it has
    // no collision) whose hit-side face lies at the impact point and which
    // contains it within 0.03; the largest such piece, or null if none.
    private static AABB under(ClientLevel level, BlockPos pos, BlockState state, Direction face, Vec3 at) {
        VoxelShape shape = state.getCollisionShape(level, pos);
        // If both shapes are empty, toAabbs() yields nothing and null comes back.
        if (shape.isEmpty()) shape = state.getShape(level, pos);
        int along = face.getAxis().ordinal();
        boolean high = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        AABB best = null;
        double size = -1;
        for (AABB part : shape.toAabbs()) {
            AABB box = part.move(pos);
            // The piece's face on the hit side must lie within 0.03 of the impact along the face
            // axis; for an up face on a bottom slab, a maxY of pos.y + 0.5 matches a hit at that
            // height.
            if (Math.abs((high ? max(box, along) : min(box, along)) - coordinate(at, along)) > 0.03
                    || !box.inflate(0.03).contains(at)) continue;
            // Volume decides between several matching pieces.
            double s = box.getXsize() * box.getYsize() * box.getZsize();
            if (s > size) { best = box; size = s; }
        }
        return best;
    }

    private static double coordinate(Vec3 p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    private static double min(AABB b, int axis) {
        return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ;
    }

    private static double max(AABB b, int axis) {
        return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
    }

    // Sutherland-Hodgman: the part of a convex polygon on one side of the
    // plane axis = limit (above: the side with a larger coordinate).
    // New vertices interpolate every component, texture coordinates included.
    private static List<double[]> clip(List<double[]> in, int axis, double limit, boolean above) {
        List<double[]> out = new ArrayList<>(in.size() + 2);
        for (int i = 0; i < in.size(); i++) {
            // q wraps to the first vertex for the last edge, which closes the polygon; an empty
            // input comes back empty.
            double[] p = in.get(i), q = in.get((i + 1) % in.size());
            boolean pIn = above ? p[axis] >= limit : p[axis] <= limit;
            boolean qIn = above ? q[axis] >= limit : q[axis] <= limit;
            if (pIn) out.add(p);
            if (pIn != qIn) {
                // Reached only when one endpoint is in and the other is out, so p and q differ on
                // this axis and the divisor is not zero; f is the fraction of the way from p to
                // the plane.
                double f = (limit - p[axis]) / (q[axis] - p[axis]);
                double[] cut = new double[5];
                for (int k = 0; k < 5; k++) cut[k] = p[k] + (q[k] - p[k]) * f;
                out.add(cut);
            }
        }
        return out;
    }

    // The block's material, guessed from the words in its sound type's name.
    // Unknown names count as stone.
    static String material(BlockState state) {
        // Without a sound type no word matches, so the result is stone.
        String sound = state.getSounds().map(k -> k.identifier().getPath()).orElse("");
        if (has(sound, "bricks")) return "stone";     // checked before the wood words
        if (has(sound, "wood", "stem", "bamboo", "ladder", "bookshelf",
                "scaffolding", "hanging_sign", "shelf")) return "wood";
        if (has(sound, "metal", "copper", "anvil", "chain", "iron", "netherite",
                "lantern", "vault", "spawner")) return "metal";
        if (has(sound, "glass")) return "glass";
        if (has(sound, "wool", "cobweb", "sponge")) return "cloth";
        if (has(sound, "snow")) return "snow";
        // The first group with a match wins, so a name holding both a metal word and a soft word
        // counts as metal.
        if (has(sound, "gravel", "sand", "grass", "mud", "soul", "moss", "dirt", "crop", "leaves", "wart",
                "fungus", "root", "roots", "vine", "vines", "slime", "honey", "clay", "azalea", "dripleaf",
                "petals", "leaf_litter", "sprouts", "bush", "sapling", "blossom", "flower", "shrub")) return "soft";
        return "stone";
    }

    // Whether the part of the sound name after the first dot is one of the
    // words, or has it as a whole "_"-separated part at its start, end or
    // middle.
    private static boolean has(String sound, String... words) {
        String[] parts = sound.split("\\.");
        // With a dot, the second dot-separated part is matched, and without one the whole name;
        // for a.oak_wood.b the part is oak_wood, which ends with _wood and so counts as wood.
        String block = parts.length > 1 ? parts[1] : sound;
        // Matching whole parts keeps sandstone from matching sand, since it neither equals sand
        // nor has sand next to a _.
        for (String word : words) if (block.equals(word) || block.startsWith(word + "_")
                || block.endsWith("_" + word) || block.contains("_" + word + "_")) return true;
        return false;
    }

    private static void draw(ClientLevel level, List<Mark> marks, Identifier texture,
                             PoseStack.Pose pose, VertexConsumer vc) {
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        for (Mark m : marks) {
            if (!texture.equals(m.texture)) continue;
            BlockPos front = m.pos.relative(m.face);
            // Light is sampled at the block the face looks onto and packed with block light from
            // bit 4 and sky light from bit 20.
            int light = level.getBrightness(LightLayer.BLOCK, front) << 4
                    | level.getBrightness(LightLayer.SKY, front) << 20;
            // Full alpha until the last FADE ticks; at age 1750, (1800 - 1750) / 100 = 0.5 gives
            // an alpha of 127.
            int alpha = (int) (255 * Math.min(1f, (LIFE - m.age) / (float) FADE));
            int color = (alpha << 24) | 0xFFFFFF;
            var out = m.face.getUnitVec3i();
            // the face direction transformed as a normal
            pose.transformNormal(out.getX(), out.getY(), out.getZ(), n);
            // A polygon with k corners gives k - 2 triangles, so a clipped pentagon draws three.
            for (int i = 1; i + 1 < m.corners.length; i++) {
                // a triangle fan, each triangle sent as a quad with its last corner repeated
                for (int k : new int[]{0, i, i + 1, i + 1}) {
                    double[] c = m.corners[k];
                    p.set((float) (c[0] - cam.x), (float) (c[1] - cam.y), (float) (c[2] - cam.z));
                    pose.pose().transformPosition(p);
                    vc.addVertex(p.x, p.y, p.z, color, (float) c[3], (float) c[4],
                            OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
                }
            }
        }
    }

    private static final class Mark {
        BlockPos pos;
        /**
         * Compared by reference in the tick handler to spot a changed block.
         */
        BlockState state;
        Direction face;
        Identifier texture;
        double[][] corners;       // convex polygon of world point and texture coordinates
        /**
         * Ticks lived, raised once per unpaused tick; it drives the fade and the removal at LIFE.
         */
        int age;
    }
}
