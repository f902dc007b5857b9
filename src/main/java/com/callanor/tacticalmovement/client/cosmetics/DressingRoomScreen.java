/*
 * Shows the cosmetics from RoomData on a shelf filtered by the open tab, and sends wear, take-off
 * and buy actions to the server as a JSON string inside a CosmeticActionPayload. Every change of
 * tab, pick or reply calls rebuildWidgets(), which reruns init() so the buttons are rebuilt from
 * fields such as tab, picked and confirming. The preview builds a render state from the local
 * player each frame, clears its live state, and dresses it through Outfit with the worn items plus
 * the picked one. The mouse handlers turn, zoom and lift that preview. When figures are available,
 * the body buttons and sliders change bust, hips and muscle locally through FigureSizes, and
 * FigureSync sends them on slider release, on a body pick, or when the screen is removed.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import com.google.gson.JsonObject;
import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureSizes;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.network.CosmeticActionPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The dressing room in one screen: a shelf of cosmetics on the right, a
 * preview of the player on the left, and the buttons underneath.
 */
public final class DressingRoomScreen extends Screen {

    /** {slot, shown name} — the order the tabs appear in. */
    private static final String[][] TABS = {
        {"hat", "Hats"}, {"face", "Face"}, {"cloak", "Cloaks"},
        {"shirt", "Shirts"}, {"pants", "Pants"}, {"shoes", "Shoes"}
    };
    /**
     * Height of one shelf row in pixels; rows are drawn 2 px shorter to leave a gap, but clicks
     * map over the whole ROW.
     */
    private static final int ROW = 22;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFFAAAAAA;
    private static final int GOLD = 0xFFF0C45A;
    private static final int GREEN = 0xFF7CE07C;
    private static final int RED = 0xFFFF7070;
    private static final int AQUA = 0xFF6FE0E0;
    private static final int PANEL = 0xB0101214;
    private static final int ROW_PICKED = 0x60F0C45A;
    private static final int ROW_OVER = 0x30FFFFFF;
    /**
     * Five seconds in nanoseconds: after a drag the figure holds still this long before the
     * automatic spin resumes; turnedAt starts this far back so the spin begins at once.
     */
    private static final long SPIN_AGAIN = 5_000_000_000L;
    /**
     * Zoom bounds; each scroll click multiplies zoom by ZOOM_STEP, so two clicks up from 1 give
     * 1.3225.
     */
    private static final float ZOOM_OUT = 0.8f;
    private static final float ZOOM_IN = 3.5f;
    private static final float ZOOM_STEP = 1.15f;   // per scroll click
    /** Where the rig's middle sits at a whole-body zoom. */
    private static final float MIDDLE = 1.05f;

    // Roughly the model's height and width in blocks, with room for the pose
    // so nothing is cut.
    private static final float TALL = 2.4f;
    private static final float WIDE = 1.45f;

    /**
     * Replaced as a whole by update() when the server replies.
     */
    private RoomData data;
    private String tab = "hat";
    private String picked;       // a shelf item's id, or null
    private boolean confirming;  // second click on buy buys for sure
    /**
     * Controls the server's last message under the shelf: set on new data, cleared by local clicks
     * so an old reply doesn't linger.
     */
    private boolean showMessage = true;
    /**
     * Index of the first shelf entry drawn, kept within 0 to shelf size minus rows().
     */
    private int scroll;
    /**
     * Degrees added to the figure's body rotation; the spin and drags both change it.
     */
    private float turn = 20f;
    private boolean dragging;
    private long turnedAt = System.nanoTime() - SPIN_AGAIN;
    private float zoom = 1f;              // 1 is the whole body
    /**
     * Used only while zoom is above 1, and reset to zero by a tab change or by zooming back to the
     * whole body.
     */
    private float lift;                   // climb, in the rig's own units
    private float blocksPerPixel;         // set by character(), read by mouseDragged()
    /**
     * Time of the previous preview frame, so the automatic spin advances by real elapsed time.
     */
    private long lastFrame = System.nanoTime();

    // The figure's own sizes, as chosen in this room.
    private float bust = 0.5f;
    private float hips = 0.5f;
    private float muscle = 0.5f;
    /**
     * Makes readSizes() load only once per screen, so rebuilding the widgets doesn't overwrite
     * slider values the player has moved.
     */
    private boolean sizesRead;
    private boolean unsent;               // this visit moved a slider

    /**
     * Lower bound for bust and hips from these sliders.
     */
    private static final float MIN_SIZE = 0.05f; // zero means the figure is off
    /**
     * Which size a SizeSlider edits; anything other than BUST or HIPS is treated as muscle.
     */
    private static final int BUST = 0;
    private static final int HIPS = 1;
    private static final int MUSCLE = 2;

    DressingRoomScreen(RoomData data) {
        super(Component.literal("Dressing Room"));
        this.data = data;
    }

    /** New room data arrived; show it. */
    void update(RoomData now) {
        this.data = now;
        this.confirming = false;
        this.showMessage = true;
        // A picked item that no longer exists in the new data is dropped, so later lookups don't
        // meet a stale id.
        if (picked != null && entry(picked) == null) picked = null;
        // Reruns init(), so the action button's label and state follow the new data.
        rebuildWidgets();
    }

    /**
     * Where the figure panel ends and the shelf begins: 38% of the width, at least 130; a width of
     * 400 gives 152.
     */
    private int split() { return Math.max(130, width * 38 / 100); }
    private int listTop() { return 48; }                 // under the tabs
    private int listBottom() { return height - 62; }     // above the buttons
    /**
     * How many rows fit between the tabs and the buttons; a height of 300 gives (238 - 48) / 22 =
     * 8, and never fewer than 1.
     */
    private int rows() { return Math.max(1, (listBottom() - listTop()) / ROW); }

    /**
     * Entries of the open tab's slot, in the data's own order.
     */
    private List<RoomData.Entry> shelf() {
        List<RoomData.Entry> out = new ArrayList<>();
        for (RoomData.Entry e : data.items()) {
            if (e.slot().equals(tab)) out.add(e);
        }
        return out;
    }

    /**
     * Linear search by id; null when no entry matches.
     */
    private RoomData.Entry entry(String id) {
        for (RoomData.Entry e : data.items()) {
            if (e.id().equals(id)) return e;
        }
        return null;
    }

    @Override
    protected void init() {
        // The tabs share the shelf width evenly; at width 400, left is 156, right 392 and each tab
        // 39 px, minus a 2 px gap.
        int left = split() + 4;
        int right = width - 8;
        int each = (right - left) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            final String slot = TABS[i][0];
            // Switching tab resets the pick, lift, purchase confirmation, message and scroll,
            // since they belong to the old shelf.
            Button button = Button.builder(Component.literal(TABS[i][1]), b -> {
                tab = slot;
                picked = null;
                lift = 0f;
                confirming = false;
                showMessage = false;
                scroll = 0;
                rebuildWidgets();
            }).bounds(left + i * each, 24, each - 2, 20).build();
            button.active = !slot.equals(tab); // the open tab doesn't click
            addRenderableWidget(button);
        }
        // Keeps the scroll valid after the shelf shrinks or the window resizes; with 10 entries
        // and 8 rows the highest first row is 2.
        scroll = Math.clamp(scroll, 0, Math.max(0, shelf().size() - rows()));

        // One button under the list, whatever this click means.
        RoomData.Entry e = picked == null ? null : entry(picked);
        String wearing = data.worn().get(tab);
        Button action;
        // With nothing picked, the button takes off whatever the open tab's slot wears, and is
        // disabled when that slot is empty.
        if (e == null) {
            action = Button.builder(Component.literal(wearing == null ? "Pick something" : "Take off"),
                b -> send("off", null, -1)).bounds(left, height - 28, right - left, 20).build();
            action.active = wearing != null;
        } else if (e.owned()) {
            // Decided when the widgets are built, so the label and the action sent stay consistent
            // until the next rebuild.
            boolean on = e.id().equals(wearing);
            action = Button.builder(Component.literal(on ? "Take off" : "Wear"),
                b -> send(on ? "off" : "wear", e.id(), -1))
                .bounds(left, height - 28, right - left, 20).build();
        } else if (e.price() != null) {
            String label = !e.affordable()
                ? "Not enough money (" + e.price() + ")"
                : confirming ? "Click again to pay " + e.price() : "Buy for " + e.price();
            action = Button.builder(Component.literal(label), b -> {
                if (confirming) {
                    confirming = false;
                    send("buy", e.id(), e.cost());
                } else {
                    confirming = true;
                    rebuildWidgets();
                }
            }).bounds(left, height - 28, right - left, 20).build();
            action.active = e.affordable();
        } else {
            action = Button.builder(Component.literal("Earned, not bought"), b -> { })
                .bounds(left, height - 28, right - left, 20).build();
            action.active = false;
        }
        addRenderableWidget(action);

        // Width of each of the two left-hand buttons, placed at 8 and 12 + half; a split of 152
        // gives 66 px each.
        int half = (split() - 20) / 2;
        addRenderableWidget(Button.builder(Component.literal("Take all off"), b -> {
            picked = null;
            send("offall", null, -1);
        }).bounds(8, height - 28, half, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
            .bounds(12 + half, height - 28, half, 20).build());

        // The body buttons sit one row above Take all off and Done, and the sliders one row above
        // those.
        if (bodyChoice()) {
            readSizes();
            boolean female = female();
            Button male = Button.builder(Component.literal("Body: Male"), b -> pickBody(false))
                .bounds(8, height - 52, half, 20).build();
            Button fem = Button.builder(Component.literal("Body: Female"), b -> pickBody(true))
                .bounds(12 + half, height - 52, half, 20).build();
            // Each button is active only when its body is not the current one.
            male.active = female; // the chosen body doesn't click
            fem.active = !female;
            addRenderableWidget(male);
            addRenderableWidget(fem);
            // A female body gets side-by-side bust and hips sliders; a male body gets one
            // full-width muscle slider.
            if (female) {
                addRenderableWidget(new SizeSlider(8, height - 76, half, BUST));
                addRenderableWidget(new SizeSlider(12 + half, height - 76, half, HIPS));
            } else {
                addRenderableWidget(new SizeSlider(8, height - 76, 2 * half + 4, MUSCLE));
            }
        }
    }

    /** Loads the player's current sizes into the sliders, once per visit. */
    private void readSizes() {
        LocalPlayer player = minecraft.player;
        if (sizesRead || player == null) return;
        sizesRead = true;
        // Muscle is always read; bust and hips are read only when a choice exists and isn't off,
        // otherwise the 0.5 defaults stay.
        muscle = FigureSizes.muscle(player.getUUID());
        if (FigureSizes.hasChosen(player.getUUID())) {
            FigureSizes.Size size = FigureSizes.of(player.getUUID(), false);
            if (!size.off()) {
                // Floored at MIN_SIZE so a stored zero or tiny value doesn't start the slider at
                // the off point.
                bust = Math.max(MIN_SIZE, size.bust());
                hips = Math.max(MIN_SIZE, size.hips());
            }
        }
    }

    /** A slider for one of the figure's sizes. */
    private final class SizeSlider extends AbstractSliderButton {
        private final int kind;

        /**
         * The slider starts from the screen's current field for its kind.
         */
        SizeSlider(int x, int y, int w, int kind) {
            super(x, y, w, 20, Component.empty(),
                kind == BUST ? bust : kind == HIPS ? hips : muscle);
            this.kind = kind;
            updateMessage();
        }

        /** Bust and hips stay above zero, which would turn the figure off;
         *  muscles keep their whole range. */
        private float size() {
            // A bust slider dragged to 0.02 yields 0.05 and shows as "Bust: 5%".
            return kind == MUSCLE ? Math.clamp((float) value, 0f, 1f)
                : Math.max(MIN_SIZE, (float) value);
        }

        @Override
        protected void updateMessage() {
            String name = kind == BUST ? "Bust: " : kind == HIPS ? "Hips: " : "Muscles: ";
            setMessage(Component.literal(name + Math.round(size() * 100) + "%"));
        }

        @Override
        protected void applyValue() {
            // Stores the value on the screen, marks it unsent, then applies it locally so the
            // preview changes while dragging.
            switch (kind) {
                case BUST -> bust = size();
                case HIPS -> hips = size();
                default -> muscle = size();
            }
            unsent = true;
            // Show it at once, locally; the server hears of it only on release.
            LocalPlayer player = minecraft.player;
            if (player == null) return;
            if (kind == MUSCLE) FigureSizes.setMuscle(player.getUUID(), muscle);
            else FigureSizes.setChosen(player.getUUID(), bust, hips);
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            // Sending on release gives one network message per drag instead of one per slider
            // step.
            super.onRelease(event);
            sendSizes();
        }
    }

    /** Sends the sizes if anything moved this visit. */
    private void sendSizes() {
        if (unsent) {
            // A male body sends no bust or hips.
            boolean female = female();
            LocalPlayer player = minecraft.player;
            // For a male body the local chosen sizes are zeroed to match the zeros sent.
            if (!female && player != null) {
                FigureSizes.setChosen(player.getUUID(), 0f, 0f);
            }
            FigureSync.send(female ? bust : 0f, female ? hips : 0f, muscle);
        }
        // Cleared whether or not anything was sent, so the next call sends nothing until a slider
        // moves again.
        unsent = false;
    }

    @Override
    public void removed() {
        // Closing the screen still sends sizes that a release hasn't already sent.
        sendSizes();
        super.removed();
    }

    /** The server supports figures, or the test room is on. */
    private boolean bodyChoice() {
        return FigureSync.supported() || DressingRoom.testRoom;
    }

    /** Whether the figure is female: the chosen sizes first, else a slim skin. */
    private boolean female() {
        LocalPlayer player = minecraft.player;
        if (player == null) return false;
        // An existing choice decides: female whenever it is not off. Without a choice, a slim skin
        // model counts as female.
        if (FigureSizes.hasChosen(player.getUUID())) {
            return !FigureSizes.of(player.getUUID(), false).off();
        }
        return player.getSkin().model() == PlayerModelType.SLIM;
    }

    private void pickBody(boolean female) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        // A male pick sends zero bust and hips; a female pick uses the screen's current values.
        float b = female ? bust : 0f;
        float h = female ? hips : 0f;
        FigureSizes.setChosen(player.getUUID(), b, h);
        FigureSizes.setMuscle(player.getUUID(), muscle);
        FigureSync.send(b, h, muscle);
        // All three sizes were just sent, so nothing is left pending.
        unsent = false;
        // Rebuilds to swap the active body button and the slider set.
        rebuildWidgets();
    }

    /**
     * Builds {"do", optional "id", "slot" for "off", optional "price"}; send("buy", "x", 50)
     * yields {"do":"buy","id":"x","price":50}, and a price of -1 is left out. The result arrives
     * later through update().
     */
    private void send(String what, String id, int price) {
        JsonObject o = new JsonObject();
        o.addProperty("do", what);
        if (id != null) o.addProperty("id", id);
        if (what.equals("off")) {
            o.addProperty("slot", tab);
            picked = null;
        }
        if (price >= 0) o.addProperty("price", price);
        ClientPlayNetworking.send(new CosmeticActionPayload(o.toString()));
        rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g) {
        // The panels are filled before super draws the widgets, so the buttons sit on top; the
        // text is drawn last.
        int split = split();
        // Two panels: the figure, and the shelf.
        g.fill(8, 24, split - 4, height - 32, PANEL);
        g.fill(split + 4, listTop() - 2, width - 8, height - 32, PANEL);
        super.extractRenderState(g); // the tabs and the buttons on top
        g.text(font, title, 10, 10, WHITE);
        // Blank when the data has no money value; otherwise right-aligned at the top.
        String money = data.money() == null ? "" : "Your money: " + data.money();
        g.text(font, money, width - 8 - font.width(money), 10, GOLD);
        // With the body choice, its buttons and sliders take the bottom of the
        // figure panel.
        int bottom = bodyChoice() ? height - 80 : height - 32;
        // The figure is drawn inside the left panel, stopping above the body controls when they
        // are shown.
        character(g, 8, 24, split - 4, bottom);
        String hint = "Drag to turn, scroll to zoom";
        // Only when the panel is wide enough for it.
        if (font.width(hint) < split - 16) {
            // Centred in the figure panel, whose middle is at (8 + split - 4) / 2.
            g.text(font, hint, (split + 4 - font.width(hint)) / 2, bottom - 11, GREY);
        }
        if (bodyChoice() && FigureSizes.localOverride() != null) {
            // Say when a debug figure override is on.
            String shown = "/tacticaledbg figure is on";
            if (font.width(shown) < split - 16) {
                g.text(font, shown, 12, 28, GREY);
            }
        }

        List<RoomData.Entry> shelf = shelf();
        int left = split + 6;
        int right = width - 10;
        if (shelf.isEmpty()) {
            g.text(font, "Nothing here yet.", left + 4, listTop() + 6, GREY);
        }
        // Draws at most rows() entries, starting at the scroll index.
        for (int i = 0; i < rows() && scroll + i < shelf.size(); i++) {
            RoomData.Entry e = shelf.get(scroll + i);
            int y = listTop() + i * ROW;
            int mx = g.mouseX();
            int my = g.mouseY();
            // The hover test uses the drawn row height, ROW - 2, so the gap between rows doesn't
            // highlight.
            boolean over = mx >= left && mx < right && my >= y && my < y + ROW - 2;
            if (e.id().equals(picked)) g.fill(left, y, right, y + ROW - 2, ROW_PICKED);
            else if (over) g.fill(left, y, right, y + ROW - 2, ROW_OVER);
            g.item(icon(e), left + 2, y + 2);
            boolean wearing = e.id().equals(data.worn().get(tab));
            // Worn beats owned, owned beats a price, and anything else reads Locked; the colour
            // follows the same order, with red for a price the player can't afford.
            String status = wearing ? "Wearing"
                : e.owned() ? "Owned"
                : e.price() != null ? e.price() : "Locked";
            int colour = wearing ? GREEN
                : e.owned() ? AQUA
                : e.price() != null ? (e.affordable() ? GOLD : RED) : GREY;
            // The name is cut so it doesn't run into the icon, the right-aligned status or the
            // margins.
            g.text(font, font.plainSubstrByWidth(e.name(), right - left - 34 - font.width(status)),
                left + 24, y + 6, WHITE);
            g.text(font, status, right - 4 - font.width(status), y + 6, colour);
        }
        // The thumb's length follows the share of entries on screen: 8 rows of 16 give a 176 px
        // track and an 88 px thumb, which at scroll 8 sits at 48 + 88 = 136.
        if (shelf.size() > rows()) {
            int track = rows() * ROW;
            int bar = Math.max(10, track * rows() / shelf.size());
            int at = listTop() + (track - bar) * scroll / Math.max(1, shelf.size() - rows());
            g.fill(width - 10, at, width - 8, at + bar, 0x80FFFFFF);
        }

        // How to earn the picked item, and the last reply.
        RoomData.Entry e = picked == null ? null : entry(picked);
        // Two text lines above the action button: how to earn the item, then the server's reply.
        int infoY = height - 56;
        // Only for unowned items with an unlock; a negative have() hides the progress, and the
        // shown count is capped at need().
        if (e != null && !e.owned() && e.unlock() != null) {
            String progress = e.have() >= 0
                ? " (" + Math.min(e.have(), e.need()) + " / " + e.need() + ")" : "";
            g.text(font, font.plainSubstrByWidth(
                (e.price() != null ? "Or earn it: " : "Earn it: ") + e.unlock() + progress,
                right - left), left, infoY, GOLD);
        }
        if (showMessage && !data.message().isEmpty()) {
            g.text(font, font.plainSubstrByWidth(data.message(), right - left), left, infoY + 12,
                data.worked() ? GREEN : RED);
        }
    }

    private ItemStack icon(RoomData.Entry e) {
        // An icon naming a registered item is used as a plain stack; otherwise Outfit builds one
        // from "icon/" plus the entry id.
        Identifier own = e.icon() == null ? null : Identifier.tryParse(e.icon());
        if (own != null && BuiltInRegistries.ITEM.containsKey(own)) {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(own));
        }
        return Outfit.icon(Outfit.id("icon/" + e.id()));
    }

    /** What the figure wears right now — worn, plus the highlighted item. */
    private Map<String, String> showing() {
        // A copy, so previewing never changes data.worn(); the picked item replaces whatever its
        // slot wears, shown even before buying.
        Map<String, String> chosen = new HashMap<>(data.worn());
        RoomData.Entry e = picked == null ? null : entry(picked);
        if (e != null) chosen.put(e.slot(), e.id());
        return chosen;
    }

    private void character(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        long now = System.nanoTime();
        // Spins 30 degrees a second by real frame time, so a 50 ms frame adds 1.5 degrees; paused
        // while dragging and for SPIN_AGAIN after a drag.
        if (!dragging && now - turnedAt >= SPIN_AGAIN) {
            turn += (now - lastFrame) / 1e9f * 30f;
        }
        // Updated even while paused, so resuming doesn't jump by the whole pause.
        lastFrame = now;

        EntityRenderer<LocalPlayer, EntityRenderState> renderer =
            minecraft.getEntityRenderDispatcher().getRenderer(player);
        // A fresh state from the live player each frame, which is why every live field is
        // overwritten below.
        EntityRenderState state = renderer.createRenderState(player, 1f);
        // Only an avatar state can be dressed; otherwise the panel stays empty.
        if (!(state instanceof AvatarRenderState avatar)) return;

        // Clear everything but the clothes: no fire, name, shadow or pose from
        // the live player.
        Map<String, String> chosen = showing();
        avatar.shadowPieces.clear();
        avatar.outlineColor = 0;
        avatar.lightCoords = 15728880; // full bright
        avatar.nameTag = null;
        avatar.scoreText = null;
        avatar.displayFireAnimation = false;
        avatar.isInvisible = false;
        avatar.isInvisibleToPlayer = false;
        avatar.isSpectator = false;
        avatar.hasRedOverlay = false;
        avatar.deathTime = 0f;
        avatar.pose = Pose.STANDING;
        avatar.isCrouching = false;
        avatar.isDiscrete = false;
        avatar.isPassenger = false;
        avatar.isFallFlying = false;
        avatar.isVisuallySwimming = false;
        avatar.swimAmount = 0f;
        avatar.walkAnimationSpeed = 0f;
        avatar.isAutoSpinAttack = false;
        avatar.bedOrientation = null;
        avatar.bodyRot = 180f + turn; // facing the screen
        avatar.yRot = 0f;
        avatar.xRot = 34f;
        avatar.scale = 1f;
        avatar.boundingBoxWidth = 0.6f;
        avatar.boundingBoxHeight = 1.8f;
        avatar.swingAnimation = 0f;
        avatar.currentSwing = null;
        avatar.isUsingItem = false;

        // A pistol in the right hand.
        ItemStack gun = pistol();
        // The right hand holds the pistol in the ITEM pose; the left hand is emptied and its item
        // state cleared.
        avatar.mainArm = HumanoidArm.RIGHT;
        avatar.rightArmPose = HumanoidModel.ArmPose.ITEM;
        avatar.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        avatar.rightHandItemStack = gun;
        avatar.leftHandItemStack = ItemStack.EMPTY;
        avatar.leftHandItemState.clear();
        // The stack alone isn't drawn; its item state must be resolved for the hand to show it.
        minecraft.getItemModelResolver().updateForLiving(
            avatar.rightHandItemState, gun, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, player);

        // An id no real entity has.
        avatar.id = FigurePose.ID;

        // Zeroes the mod's stance and blend values so the preview stands in a neutral pose, and
        // marks it as not the local player.
        TacticalRenderStateAccess stance = (TacticalRenderStateAccess) avatar;
        stance.tacticalMovement$setStance(MovementStance.STANDING);
        stance.tacticalMovement$setProneBlend(0f);
        stance.tacticalMovement$setProneMove(0f);
        stance.tacticalMovement$setCrouchBlend(0f);
        stance.tacticalMovement$setCrouchMove(0f);
        stance.tacticalMovement$setSprintBlend(0f);
        stance.tacticalMovement$setSneakBlend(0f);
        stance.tacticalMovement$setHoldingSword(false);
        stance.tacticalMovement$setLocalPlayer(false);

        ItemStack head = Outfit.head(chosen);
        avatar.headEquipment = head;
        // 50 ms per tick matches the game's 20 ticks a second; Outfit gets this time for the
        // chest, legs and feet.
        long time = now / 50_000_000L; // in game ticks
        avatar.chestEquipment = Outfit.chest(chosen, this::entry, time);
        avatar.legsEquipment = Outfit.legs(chosen, this::entry, time);
        avatar.feetEquipment = Outfit.feet(chosen, this::entry, time);
        // No skull or player head on top.
        avatar.wornHeadType = null;
        avatar.wornHeadProfile = null;
        avatar.headItem.clear();
        // The head slot's item state was cleared above and is resolved again only when a head item
        // is worn.
        if (!head.isEmpty()) {
            minecraft.getItemModelResolver().updateForLiving(
                avatar.headItem, head, ItemDisplayContext.HEAD, player);
        }

        // At zoom 1 the whole figure fits the panel.
        int size = Math.max(1, (int) (Math.min(
            (y1 - y0 - 20) / TALL, (x1 - x0 - 4) / WIDE) * zoom));
        // Rig units per screen pixel, for dragging.
        blocksPerPixel = 1f / size;
        // Zooming in moves the centre toward the tab's part; a drag lifts it
        // further.
        float towards = Math.clamp((zoom - 1f) / 1.2f, 0f, 1f);
        float middle = Mth.lerp(towards, MIDDLE, part())
            + (zoom > 1f ? lift : 0f);
        // Clamped so the view stays on the rig.
        middle = Math.clamp(middle, 0.1f, 1.95f);
        // The half turn about Z turns the model upright in screen space, where y grows downward,
        // and the small X tilt looks slightly down on it.
        Quaternionf tilt = new Quaternionf().rotateX((float) Math.toRadians(8f));
        Quaternionf upright = new Quaternionf().rotateZ((float) Math.PI).mul(tilt);
        g.entity(state, size, new Vector3f(0f, middle, 0f), upright, tilt, x0, y0, x1, y1);
    }

    /** A pistol to hold in the preview. */
    private static ItemStack pistol() {
        // An iron hoe given a different item model and the "tacticalmovement:gun" custom-data
        // flag.
        ItemStack gun = new ItemStack(net.minecraft.world.item.Items.IRON_HOE);
        gun.set(DataComponents.ITEM_MODEL,
            Identifier.fromNamespaceAndPath("mzguns", "m1911"));
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putBoolean("tacticalmovement:gun", true);
        gun.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return gun;
    }

    /** How far up the rig the tab's own clothing sits, top to bottom. */
    private float part() {
        // Heights in rig units for zooming toward each tab's clothing; cloaks and shirts use the
        // torso value.
        return switch (tab) {
            case "hat" -> 1.72f;
            case "face" -> 1.58f;
            case "pants" -> 0.55f;
            case "shoes" -> 0.22f;
            default -> 1.12f;
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first; only an unclaimed click reaches the shelf or the figure.
        if (super.mouseClicked(event, doubleClick)) return true;
        double x = event.x();
        double y = event.y();
        // Maps the click to a row by integer division, so y = listTop() + 50 is row 2, plus the
        // scroll.
        if (x >= split() + 6 && x < width - 10 && y >= listTop() && y < listTop() + rows() * ROW) {
            List<RoomData.Entry> shelf = shelf();
            int i = scroll + (int) (y - listTop()) / ROW;
            if (i < shelf.size()) {
                // Clicking the picked entry again unpicks it.
                picked = Objects.equals(picked, shelf.get(i).id()) ? null : shelf.get(i).id();
                confirming = false;
                showMessage = false;
                rebuildWidgets();
                return true;
            }
        }
        // Elsewhere on the figure, a drag turns it.
        dragging = overFigure(x, y);
        return dragging;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            // Two degrees of turn per pixel dragged sideways, and the drag pauses the automatic
            // spin.
            turn += (float) dx * 2f;
            turnedAt = System.nanoTime();

            // Past the whole-body view, a drag also moves the view up or down
            // the body, within the rig.
            if (zoom > 1f) {
                // Recomputes the middle as character() does before lift, so clamping lift keeps
                // middle plus lift within 0.1 to 1.95.
                float towards = Math.clamp((zoom - 1f) / 1.2f, 0f, 1f);
                float middle = Mth.lerp(towards, MIDDLE, part());
                // Drag down, look up: the figure follows the hand.
                lift = lift + (float) dy * blocksPerPixel;
                lift = Math.clamp(lift, 0.1f - middle, 1.95f - middle);
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    private boolean overFigure(double x, double y) {
        return x >= 8 && x < split() - 4 && y >= 24 && y < height - 32;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The super call passes the release on to the widgets, which lets a slider's onRelease
        // send its sizes.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (overFigure(x, y)) {
            // Each scroll click multiplies zoom by ZOOM_STEP to the power scrollY, clamped between
            // ZOOM_OUT and ZOOM_IN.
            zoom = Math.clamp(zoom * (float) Math.pow(ZOOM_STEP, scrollY), ZOOM_OUT, ZOOM_IN);
            // Back at the whole body, forget the lift.
            if (zoom <= 1f) lift = 0f;
            return true;
        }
        // Right of the split, each scroll event moves the shelf by one row whatever its size;
        // scrolling up lowers the index.
        if (x >= split()) {
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY), 0, Math.max(0, shelf().size() - rows()));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }
}
