/*
 * Player-shaped garment model, built from a freshly generated player mesh instead of a layer baked
 * by the renderer context. Each instance owns its own parts for one garment piece and one arm
 * width. It also keeps the render state last passed to setupAnim, so callers can check which
 * avatar its parts are posed for. Piece carries per-garment tuning numbers. Armour instances are
 * cached in a static table and built on first use; other pieces are built directly by callers.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * The player model from baked geometry, remembering the state it was last
 * posed for.
 */
public final class ClothingModel extends PlayerModel {
    /** The garment parts, and how much each one gives. */
    public enum Piece {
        // inflate, then how strongly the torso and the limbs of each piece
        // follow the figure
        SHIRT(0.4f, 0.75f, 0.5f),
        PANTS(0.3f, 0.5f, 0.5f),
        SHOES(0.5f, 0.0f, 0.75f),
        HELMET(1.0f, 0.0f, 1.0f),
        CHESTPLATE(1.0f, 1.0f, 1.0f),
        LEGGINGS(0.5f, 0.5f, 0.5f),
        BOOTS(1.0f, 0.0f, 1.0f);

        public final float inflate;
        /** How strongly the figure's girth reaches this piece. */
        public final float torso;
        public final float limbs;

        Piece(float inflate, float torso, float limbs) {
            this.inflate = inflate;
            this.torso = torso;
            this.limbs = limbs;
        }

        /** The vanilla armour pieces, from the helmet on. */
        public boolean armour() {
            // Depends on declaration order: HELMET and every constant after it count as armour.
            // LEGGINGS (ordinal 5) is armour, SHOES (ordinal 2) is not, so reordering the
            // constants changes the result.
            return ordinal() >= HELMET.ordinal();
        }

        /** Whether this piece covers the arms. */
        public boolean arms() {
            return this == SHIRT || this == CHESTPLATE;
        }
    }

    /**
     * Indexed [piece ordinal][0 classic, 1 slim], with slots filled lazily by armour().
     */
    private static final ClothingModel[][] ARMOUR = new ClothingModel[Piece.values().length][2];

    private final Piece piece;
    /**
     * Null until setupAnim has run once.
     */
    private AvatarRenderState posedFor;

    /** Shared baked models, one per piece and arm width, made on first use. */
    public static ClothingModel armour(Piece piece, boolean slim) {
        ClothingModel[] pieces = ARMOUR[piece.ordinal()];
        int slot = slim ? 1 : 0;
        // Builds only when the slot is empty; later calls with the same piece and width return
        // that same instance.
        if (pieces[slot] == null) {
            pieces[slot] = new ClothingModel(piece, slim);
        }
        return pieces[slot];
    }

    public ClothingModel(Piece piece, boolean slim) {
        // A new mesh is baked for every instance, using no cube deformation and a 64×64 texture
        // size, so parts are never shared between instances.
        super(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64)
                .bakeRoot(), slim);
        this.piece = piece;
    }

    public Piece piece() {
        return piece;
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        // The parts are posed first; the state is recorded after, so it matches the pose.
        super.setupAnim(state);
        // the pose the body wore this frame
        posedFor = state;
    }

    /** The state the parts were last posed for. */
    public AvatarRenderState posedFor() {
        // Gives back the very state object last passed in, not a copy.
        return posedFor;
    }
}
