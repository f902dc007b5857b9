/*
 * Draws the in-match HUD each frame by reading the local player's hotbar stacks: ammo and weapon
 * names come from item names, Pack-a-Punch from lore, and perks from exact perk names. The zombie
 * count and the Link timer come from the sidebar scoreboard. register wraps selected vanilla
 * elements so they draw only outside a match, and attaches render after the crosshair. render
 * scans the nine slots through read, which also updates the per-slot ammo memory and the shot and
 * refill timestamps. weaponChanges then detects switches, and weaponCard, prompt, zombies, perks,
 * link and ChatFeed draw in that order, passing along the top of the left-corner stack. All state
 * is static, animated from System.nanoTime stamps through since, and cleared on disconnect.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.animation.GunAnim;
import com.callanor.tacticalmovement.client.animation.LoopClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Matrix3x2fStack;

/**
 * In-match HUD: weapon card with holster strip and ammo tracker, the
 * RELOAD/LOW AMMO prompt, the zombies-left counter, perk slots with drop-in
 * animations and the Link Teleporter timer.
 */
public final class GameHud {

    /**
     * Colours are plain 0xRRGGBB values; argb adds the alpha byte at draw time, and mix blends
     * only these 24-bit channels.
     */
    private static final int RED = 0xA80F0F;
    private static final int DARK = 0x3A0000;
    private static final int WHITE = 0xF2E6E6;
    private static final int DIM = 0x9A8A8A;
    private static final int LOW = 0xE23B30;
    private static final int AMBER = 0xF2D16B;
    private static final int SPENT = 0x2A1616;

    /** Pack-a-Punch name colours: a two-stop sheen that shifts over time. */
    private static final int PAP_A = 0x7FB2FF;
    private static final int PAP_B = 0xD08CFF;

    /** Link Teleporter accent. */
    private static final int LINK = 0x6FE3E3;

    /**
     * perkIndex matches these names against whole stripped item names, ignoring case; the index it
     * returns also selects PERK_COLOURS and PERK_MODELS, so all three arrays must keep the same
     * length and order.
     */
    private static final String[] PERKS = {
            "Juggernog", "Speed Cola", "Quick Revive", "Double Tap", "Stamina Up",
            "PHD Flopper", "Deadshot Daiquiri", "Mule Kick", "Electric Cherry"};
    private static final int[] PERK_COLOURS = {
            0xD8302A, 0x3DCB55, 0x5FC2F0, 0xF0A030, 0xF2D94A,
            0x9A5CE8, 0x8FA3B5, 0x8DB04A, 0x4A8CFF};

    // Item names of the form <name> <clip>/<reserve>
    private static final Pattern AMMO = Pattern.compile("^(.*?)\\s+(\\d+)\\s*/\\s*(\\d+)$");

    // ── Layout ───────────────────────────────────────────────────────────
    /** distance from the bottom edge. */
    private static final int BOTTOM = 6;
    /**
     * Side of an item icon in GUI pixels; the holster strip is n*ICON + (n-1)*ICON_GAP wide, e.g.
     * 3 weapons give 3*16 + 2*7 = 62.
     */
    private static final int ICON = 16;
    private static final int ICON_GAP = 7;

    /** Width of the continuous ammo bar used for large magazines. */
    private static final int BAR_MAX_W = 118;
    /**
     * Thickness of the ammo tracker; weaponCard places barY and the clip-number row relative to
     * it.
     */
    private static final int BAR_H = 3;
    /** Scale of the clip digits. */
    private static final int CLIP_SCALE = 2;
    /**
     * Side of each square perk slot; slots sit PERK + PERK_GAP = 22 px apart, starting CORNER px
     * from the left edge.
     */
    private static final int PERK = 18;
    private static final int PERK_GAP = 4;
    /**
     * Margin from the left and bottom edges used by the round counter cluster, the zombie count
     * and the perk row.
     */
    private static final int CORNER = 10;

    // ── Animation times (seconds) ────────────────────────────────────────
    private static final float SWITCH_TIME = 0.20f; // weapon name rise-in
    private static final float KICK_TIME = 0.13f; // clip-number recoil
    private static final float SPENT_FLASH = 0.30f; // an emptied round lingers
    private static final float REFILL_TIME = 0.30f; // bar/ticks refill glide
    private static final float POP_TIME = 0.45f; // perk drop-in scale pop
    /**
     * Full life of the newest-perk name toast, counting its 0.8 s fade-out at the end.
     */
    private static final float PERK_NAME_TIME = 3.50f;

    /** A hotbar slot as read from its name; clip is -1 for anything that isn't a gun. */
    private record Gun(String name, int clip, int reserve, boolean reloading, boolean pap) {
        /**
         * A reloading gun keeps its last clip clamped to at least 0, so it still counts as a gun
         * here.
         */
        boolean isGun() {
            return clip >= 0;
        }
    }

    // ── State ────────────────────────────────────────────────────────────
    private static final String[] SLOT_NAME = new String[9];
    /**
     * Per-slot memory of the last parsed ammo name, clip and reserve. read compares new values
     * against it to detect shots and refills, and reuses it while a slot reads "reloading"; a null
     * name means nothing is remembered for that slot.
     */
    private static final int[] SLOT_CLIP = new int[9];
    private static final int[] SLOT_RESERVE = new int[9];
    /**
     * Highest clip seen per weapon name this session. It only grows, e.g. a gun first seen at 8/32
     * keeps 8 after firing down to 3, and it sets both the tracker length and the low-ammo
     * threshold.
     */
    private static final Map<String, Integer> MAX_CLIP = new HashMap<>();

    /**
     * The slot and name the card last showed; when either differs, weaponChanges restarts the
     * rise-in from switchAt.
     */
    private static int shownSlot = -1;
    private static String shownName = "";
    /**
     * These stamps are System.nanoTime values; 0 means never set, which since turns into 99 s so
     * the matching animation reads as finished.
     */
    private static long switchAt;
    private static long shotAt;
    private static long refillAt;
    /**
     * nanoTime of the previous drawn frame, used for dt; 0 before the first frame gives dt 0.
     */
    private static long lastFrame;
    /** which round in the strip just emptied (-1 when none). */
    private static int spentRound = -1;

    /** the slot marker's eased x, in pixels. NaN until first shown. */
    private static float markerX = Float.NaN;

    /** perk first-seen times, to drive each drop-in's timing. */
    private static final Map<String, Long> PERK_SINCE = new HashMap<>();

    // last seen "Zombies Left" sidebar value
    private static int zombiesLeft = -1;
    /**
     * Stamp of the last change to zombiesLeft, including changes to or from -1; it drives the red
     * flash on the count.
     */
    private static long zombiesChangedAt;

    private GameHud() {
    }

    /**
     * Installs three hooks: a disconnect reset, an in-match gate on each listed vanilla element,
     * and this HUD's draw pass after the crosshair, wrapped by HudSway.wrap.
     */
    public static void register() {
        // a disconnect clears the per-session state.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());

        // these vanilla HUD elements are drawn only outside a match.
        for (Identifier vanilla : List.of(
                VanillaHudElements.HOTBAR, VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.INFO_BAR_FOREGROUND,
                VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.SCOREBOARD,
                VanillaHudElements.CHAT, VanillaHudElements.MOB_EFFECTS,
                VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH)) {
            // The replacement receives the original element and delegates to it only while
            // PlayerHud.inGame() is false, so vanilla drawing is unchanged outside a match.
            HudElementRegistry.replaceElement(vanilla, element -> g -> {
                if (!PlayerHud.inGame()) {
                    element.extractRenderState(g);
                }
            });
        }

        // Registered after CROSSHAIR so the card and prompt draw over the crosshair layer.
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, TacticalMovement.id("game_hud"),
                HudSway.wrap(GameHud::render));
    }

    /**
     * Drops session memory so the next server starts with no remembered clips, slot names, perk
     * drop-ins, marker position or sidebar count.
     */
    private static void reset() {
        PERK_SINCE.clear();
        MAX_CLIP.clear();
        java.util.Arrays.fill(SLOT_NAME, null);
        shownSlot = -1;
        markerX = Float.NaN;
        zombiesLeft = -1;
    }

    /**
     * Per-frame entry. It does nothing in a match's absence beyond clearing the marker.
     */
    private static void render(GuiGraphicsExtractor g) {
        if (!PlayerHud.inGame()) {
            // With markerX NaN, the marker snaps to the armed slot when the next match begins
            // instead of gliding from a stale spot.
            markerX = Float.NaN;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        Font font = mc.font;
        // One timestamp is shared by every draw step this frame. dt is in seconds, e.g. a 16 ms
        // frame gives 0.016 and a 0.5 s stall clamps to 0.1.
        long now = System.nanoTime();
        // frame dt, for the marker glide; clamped so a hitch can't fling it.
        float dt = lastFrame == 0L ? 0f : Math.clamp((now - lastFrame) / 1.0e9f, 0f, 0.1f);
        lastFrame = now;
        float fade = PlayerHud.fadeIn();
        int w = g.guiWidth();
        int h = g.guiHeight();

        Inventory inv = p.getInventory();
        // Empty slots forget their remembered name, so an item later placed there counts as fresh.
        // Every other slot is read and sorted into perk slots or weapon slots; the weapon list
        // also holds non-gun items.
        Gun[] slots = new Gun[9];
        List<Integer> weapons = new ArrayList<>();
        List<Integer> perks = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) {
                SLOT_NAME[i] = null;
                continue;
            }
            slots[i] = read(i, stack);
            if (perkIndex(slots[i].name()) >= 0) {
                perks.add(i);
            } else {
                weapons.add(i);
            }
        }

        // held is null for an empty selected slot, and becomes null below for a perk.
        int selected = inv.getSelectedSlot();
        Gun held = slots[selected];
        ItemStack heldStack = inv.getItem(selected);
        if (held != null && perkIndex(held.name()) >= 0) {
            held = null; // perks aren't weapons; the card stays empty.
        }

        // Must run before drawing, since it resets switchAt and spentRound, which weaponCard reads
        // in the same frame.
        weaponChanges(selected, held, now);

        weaponCard(g, font, p, inv, weapons, selected, held, heldStack, w, h, now, dt, fade);
        prompt(g, font, held, w, h, now, fade);
        // the left-corner stack starts just above the round counter.
        int above = cornerTop(h);
        // the corner fades out while the chat is open.
        float corner = fade * (1f - ChatFeed.openAmount());
        // zombies and perks each take the current top of the corner stack and return a new one.
        // zombies returns it unchanged because the count sits beside the round counter. perks
        // returns its row top, so ChatFeed stacks above the perks.
        above = zombies(g, font, mc, w, h, now, corner, above);
        above = perks(g, font, inv, slots, perks, h, now, corner, above);
        // Uses fade rather than corner, so the Link timer stays visible while chat is open.
        link(g, font, mc, w, fade);
        ChatFeed.renderFeed(g, font, w, above, now, fade);
    }

    /**
     * Reads a hotbar stack: ammo from its name, Pack-a-Punch from its lore,
     * and a "reloading" name on a gun keeps the slot's last known ammo.
     */
    private static Gun read(int slot, ItemStack stack) {
        // The name is stripped of formatting codes and trimmed, so the anchored AMMO pattern sees
        // no trailing spaces.
        String raw = ChatFormatting.stripFormatting(stack.getHoverName().getString());
        raw = raw == null ? "" : raw.trim();
        boolean pap = false;
        // Any lore line containing PACK-A-PUNCH, in any case, sets pap; the loop still runs
        // through every line.
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (Component line : lore.lines()) {
                if (line.getString().toUpperCase().contains("PACK-A-PUNCH")) {
                    pap = true;
                }
            }
        }
        // e.g. "M1911 8/32" gives name M1911, clip 8, reserve 32; spaces around the slash are
        // allowed, and whitespace must precede the clip digits.
        Matcher m = AMMO.matcher(raw);
        if (m.matches()) {
            String name = m.group(1).trim();
            int clip = parse(m.group(2));
            int reserve = parse(m.group(3));
            // Keeps the larger of the stored and current clip for this name.
            MAX_CLIP.merge(name, clip, Math::max);
            // a drop on the same gun is a shot, a rise a refill; a fresh gun
            // never animates.
            if (name.equals(SLOT_NAME[slot]) && clip != SLOT_CLIP[slot]) {
                if (clip < SLOT_CLIP[slot]) {
                    shotAt = System.nanoTime();
                    spentRound = clip;
                } else {
                    refillAt = System.nanoTime();
                }
            }
            SLOT_NAME[slot] = name;
            SLOT_CLIP[slot] = clip;
            SLOT_RESERVE[slot] = reserve;
            return new Gun(name, clip, reserve, false, pap);
        }
        // A gun item named "reloading..." keeps the last parsed name and ammo and leaves the slot
        // memory as it was, so when the ammo name returns, the rise is seen as a refill.
        if (GunItems.isGun(stack) && raw.toLowerCase().startsWith("reloading")) {
            String name = SLOT_NAME[slot] == null ? "" : SLOT_NAME[slot];
            return new Gun(name, Math.max(0, SLOT_CLIP[slot]), Math.max(0, SLOT_RESERVE[slot]), true, pap);
        }
        // Any other item clears the slot memory and reads as a non-gun with clip -1.
        SLOT_NAME[slot] = null;
        return new Gun(raw, -1, -1, false, pap);
    }

    /**
     * The groups are \d+, so parseInt can only fail on values too large for an int, which this
     * maps to 0.
     */
    private static int parse(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** same order as PERKS. */
    private static final String[] PERK_MODELS = {
            "juggernog", "speed_cola", "quick_revive", "double_tap", "stamin_up",
            "phd_flopper", "deadshot_daiq", "mule_kick", "electric_c"};
    /** bottle model scale within the perk slot. */
    private static final float BOTTLE_SCALE = 1.15f;

    /**
     * Cache of perk name to bottle stack, with ItemStack.EMPTY recorded for a missing model.
     * bottlesFor holds the resource manager the cache was built against and is compared by
     * identity.
     */
    private static final Map<String, ItemStack> BOTTLES = new HashMap<>();
    private static Object bottlesFor;

    /**
     * The bottle stack for a perk, or null when the resources lack its model.
     * The cache is dropped whenever the resource manager changes.
     */
    private static ItemStack bottle(String perk) {
        // Callers must pass a PERKS name, since perkIndex's result indexes PERK_MODELS directly.
        Minecraft mc = Minecraft.getInstance();
        if (bottlesFor != mc.getResourceManager()) {
            BOTTLES.clear();
            bottlesFor = mc.getResourceManager();
        }
        // computeIfAbsent also stores the EMPTY result, so a missing model is looked up once
        // rather than every frame; the trailing test turns EMPTY into null.
        return BOTTLES.computeIfAbsent(perk, p -> {
            String model = PERK_MODELS[perkIndex(p)];
            // The model is referenced as mzguns:perk_<model>, while its presence is tested through
            // the resource mzguns:items/perk_<model>.json.
            Identifier id = Identifier.fromNamespaceAndPath("mzguns", "perk_" + model);
            if (mc.getResourceManager()
                    .getResource(Identifier.fromNamespaceAndPath("mzguns",
                            "items/perk_" + model + ".json")).isEmpty()) {
                return ItemStack.EMPTY; // failure result, memoised like success.
            }
            // A glass bottle whose ITEM_MODEL component is overridden draws as the perk's model.
            ItemStack stack = new ItemStack(Items.GLASS_BOTTLE);
            stack.set(DataComponents.ITEM_MODEL, id);
            return stack;
        }).isEmpty() ? null : BOTTLES.get(perk);
    }

    /**
     * The hotbar slot the wheel lands on from {@code current}, skipping empty
     * and perk slots; -1 when not in a match, the wheel didn't move or no
     * weapon slot was found.
     */
    public static int nextWeaponSlot(double wheel, int current) {
        // Only the wheel's sign matters: positive moves to lower slot numbers, negative to higher.
        Minecraft mc = Minecraft.getInstance();
        int step = (int) Math.signum(wheel);
        if (!PlayerHud.inGame() || mc.player == null || step == 0) {
            return -1;
        }
        Inventory inv = mc.player.getInventory();
        for (int k = 1; k <= 9; k++) {
            // floorMod wraps around the hotbar, e.g. current 0 with step 1 tries 8, then 7, and so
            // on. k reaches 9, so the current slot itself is tried last and is returned when it is
            // the only non-perk item.
            int slot = Math.floorMod(current - step * k, 9);
            ItemStack stack = inv.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            String name = ChatFormatting.stripFormatting(stack.getHoverName().getString());
            // A name that strips to null counts as a weapon slot.
            if (name == null || perkIndex(name.trim()) < 0) {
                return slot;
            }
        }
        return -1;
    }

    /** -1 when the name isn't a perk. */
    private static int perkIndex(String name) {
        // Linear, case-insensitive match on the whole name; partial names never match.
        for (int i = 0; i < PERKS.length; i++) {
            if (PERKS[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A switch is a change of slot or of shown name. An empty or perk slot shows "", so moving
     * between two such slots also counts, via the slot check.
     */
    private static void weaponChanges(int selected, Gun held, long now) {
        String name = held == null ? "" : held.name();
        if (selected != shownSlot || !name.equals(shownName)) {
            shownSlot = selected;
            shownName = name;
            switchAt = now;
            // Clearing spentRound keeps the previous weapon's emptied-round flash off the new
            // weapon.
            spentRound = -1;
        }
    }

    // ── Weapon card: armed weapon + holster strip + slot marker ──────────
    private static void weaponCard(GuiGraphicsExtractor g, Font font, LocalPlayer p, Inventory inv,
            List<Integer> weapons, int selected, Gun held, ItemStack heldStack,
            int w, int h, long now, float dt, float fade) {
        // The icons sit BOTTOM px above the bottom edge. sw runs 0 to 1 over SWITCH_TIME and is
        // then smoothstepped.
        int cx = w / 2;
        int stripTop = h - BOTTOM - ICON;
        float sw = Math.clamp(since(switchAt, now) / SWITCH_TIME, 0f, 1f);
        float swEase = ease(sw);

        // ── holster strip ────────────────────────────────────────────────
        if (!weapons.isEmpty()) {
            // The strip is centred on cx; non-gun items in the weapon list appear here too.
            int stripW = weapons.size() * ICON + (weapons.size() - 1) * ICON_GAP;
            int x = cx - stripW / 2;
            float target = Float.NaN;
            glow(g, cx, stripTop - 2, stripTop + ICON + 3, stripW / 2 + 26, 0x050101, fade * 0.55f);
            for (int slot : weapons) {
                ItemStack stack = inv.getItem(slot);
                boolean on = slot == selected;
                // the armed slot is drawn full size; the others are shrunk
                // and dropped a pixel.
                float s = on ? 1.0f : 0.72f;
                Matrix3x2fStack pose = g.pose();
                pose.pushMatrix();
                // Translating to the icon centre before scaling, then back, shrinks each inactive
                // icon about its own centre.
                pose.translate(x + ICON / 2f, stripTop + ICON / 2f + (on ? 0 : 1));
                pose.scale(s, s);
                pose.translate(-ICON / 2f, -ICON / 2f);
                g.item(stack, 0, 0);
                pose.popMatrix();
                if (on) {
                    // The marker target is the armed icon's centre. It stays NaN when the armed
                    // slot is a perk or empty, so the marker is not drawn that frame and keeps its
                    // last position.
                    target = x + ICON / 2f;
                }
                x += ICON + ICON_GAP;
            }
            // the marker eases toward the armed slot.
            if (!Float.isNaN(target)) {
                // Exponential glide: each frame covers dt*18 of the remaining gap, e.g. about 30%
                // at 60 fps; capping at 1 prevents overshoot, and a NaN marker snaps straight to
                // the target.
                markerX = Float.isNaN(markerX) ? target
                        : markerX + (target - markerX) * Math.min(1f, dt * 18f);
                int mx = Math.round(markerX);
                // A 12 px red line with a brighter 6 px centre, 1 px tall, drawn just below the
                // icons.
                g.fill(mx - 6, stripTop + ICON + 1, mx + 6, stripTop + ICON + 2, argb(fade, RED));
                g.fill(mx - 3, stripTop + ICON + 1, mx + 3, stripTop + ICON + 2, argb(fade, 0xE03020));
            }
        }
        if (held == null) {
            return;
        }

        // ── armed display ────────────────────────────────────────────────
        int lift = Math.round((1f - swEase) * 5); // rise into place on switch
        // The card fades in with the switch ease, while the backdrop glows use fade alone and stay
        // steady.
        float alpha = fade * swEase;
        int nameY;

        if (held.isGun()) {
            // Example with h = 240 and lift 0: stripTop 218, barY 210, rowBottom 207, nameY 182.
            int barY = stripTop - 5 - BAR_H + lift;
            int rowBottom = barY - BAR_H; // the row the clip number sits on
            nameY = rowBottom - 14 - 4 - 7;

            // soft backdrop behind the name and ammo.
            glow(g, cx, nameY - 3, barY + BAR_H + 3, 92, 0x050101, fade * 0.7f);

            ammo(g, font, p, held, cx, rowBottom, barY, now, alpha);
        } else {
            // Non-guns have no tracker, so the name sits just above the strip, e.g. 218 - 6 - 7 =
            // 205 for h = 240.
            nameY = stripTop - BOTTOM - 7 + lift;
            // no bars for non-guns: just a soft glow under the name.
            glow(g, cx, nameY - 3, nameY + 10, 70, 0x050101, fade * 0.6f);
        }

        // weapon name, with a fading rule flanking each side.
        String name = held.name().toUpperCase()
                + (!held.isGun() && heldStack.getCount() > 1 ? "  x" + heldStack.getCount() : "");
        // Only non-guns with more than one item get a count suffix, e.g. "GRENADE  x4".
        int nameW = spacedWidth(font, name, 1);
        int nx = cx - nameW / 2;
        for (int side = -1; side <= 1; side += 2) {
            int from = side < 0 ? nx - 6 : nx + nameW + 6;
            // Each rule starts 6 px outside the name and fades out over 44 px, going left for side
            // -1 and right for side +1.
            rule(g, from, nameY + 3, side, 44, RED, alpha * 0.9f);
        }
        float t = LoopClock.seconds(now);
        boolean pap = held.pap();
        spaced(g, font, name, nx, nameY, 1, i -> {
            if (!pap) {
                return argb(alpha, WHITE);
            }
            // PaP: the colour breathes between two stops along the letters
            // while a bright band sweeps across.
            float sheen = (float) Math.exp(-Math.pow(((t * 0.6f) % 1.6f) * (name.length() + 6)
                    - 3f - i, 2) / 2);
            // The sheen is a Gaussian bump whose centre advances 0.6 units a second, wrapping
            // every 1.6 (about 2.7 s), scaled by name length + 6 and shifted so it passes over
            // letter i. The base colour oscillates between the two PaP stops, phase-shifted per
            // letter.
            int c = mix(PAP_A, PAP_B, 0.5f + 0.5f * Mth.sin(t * 2.2f + i * 0.45f));
            return argb(alpha, mix(c, 0xFFFFFF, sheen * 0.85f));
        });
    }

    private static void ammo(GuiGraphicsExtractor g, Font font, LocalPlayer player, Gun gun,
            int cx, int rowBottom, int barY, long now, float alpha) {
        // max is at least 1 and never below the current clip. A clip at or under a quarter of max,
        // with a minimum of 1, counts as low: a 30 magazine is low at 7 or fewer, a 4 magazine at
        // 1 or 0.
        int max = Math.max(1, Math.max(gun.clip(), MAX_CLIP.getOrDefault(gun.name(), gun.clip())));
        boolean low = gun.clip() <= Math.max(1, max / 4);
        float t = LoopClock.seconds(now);
        float pulse = 0.5f + 0.5f * Mth.sin(t * 9f);

        // discrete round ticks up to 60 rounds, otherwise a continuous bar.
        int tick = max <= 60 ? Math.clamp(119 / max - 1, 1, 4) : 0;
        int barW = tick > 0 ? max * (tick + 1) - 1 : BAR_MAX_W;
        int bx = cx - barW / 2;
        // a faint dark underlay so the thin tracker reads over any scenery.
        g.fill(bx - 1, barY - 1, bx + barW + 1, barY + BAR_H + 1, argb(alpha * 0.75f, 0x000000));

        // while reloading the bar shows the reload progress when it is known.
        if (gun.reloading()) {
            // A negative value from GunAnim.reload is treated as unknown progress.
            float p = GunAnim.reload(player.getId());
            g.fill(bx, barY, bx + barW, barY + BAR_H, argb(alpha, SPENT));
            if (p >= 0f) {
                // red gradient fill with a bright leading cap.
                int fill = Math.round(barW * Math.clamp(p, 0f, 1f));
                g.fillGradient(bx, barY, bx + fill, barY + BAR_H, argb(alpha, 0xE03020), argb(alpha, 0x8A0E0A));
                g.fill(bx + Math.max(0, fill - 2), barY, bx + fill, barY + BAR_H, argb(alpha, WHITE));
            } else {
                // progress unknown: a glint sweeps along the bar.
                int at = Math.round(((t * 0.9f) % 1f) * (barW + 20)) - 10;
                for (int k = -10; k <= 10; k++) {
                    int x = bx + at + k;
                    if (x >= bx && x < bx + barW) {
                        g.fill(x, barY, x + 1, barY + BAR_H, argb(alpha * (1f - Math.abs(k) / 10f), 0xE03020));
                    }
                }
            }
            // The return skips the round ticks, clip digits, slash and reserve while reloading.
            String text = "RELOADING";
            int tw = spacedWidth(font, text, 2);
            spaced(g, font, text, cx - tw / 2, rowBottom - 9, 2,
                    i -> argb(alpha, mix(DIM, WHITE, 0.5f + 0.5f * Mth.sin(t * 6f - i * 0.5f))));
            return;
        }

        // after a refill the lit rounds fill back in over REFILL_TIME.
        float refill = Math.clamp(since(refillAt, now) / REFILL_TIME, 0f, 1f);
        float spent = since(shotAt, now) / SPENT_FLASH; // <1 → last round lingering
        int full = low ? LOW : WHITE;
        for (int i = 0; i < (tick > 0 ? max : 1); i++) {
            if (tick == 0) {
                // continuous bar for large magazines.
                int fill = Math.round((float) (barW * gun.clip()) / max * refill);
                g.fill(bx, barY, bx + barW, barY + BAR_H, argb(alpha, SPENT));
                g.fill(bx, barY, bx + fill, barY + BAR_H, argb(alpha, full));
                break;
            }
            int x = bx + i * (tick + 1);
            // e.g. clip 6 at refill 0.5 lights the first Math.round(3.0) = 3 ticks.
            boolean in = i < Math.round(gun.clip() * refill); // after a load the rounds fill in; a shot just drops the slot
            // the round just fired flashes white, then fades to SPENT.
            int c = in ? full : SPENT;
            // Only the emptied tick flashes, fading from white to SPENT over SPENT_FLASH.
            if (!in && i == spentRound && spent < 1f) {
                c = mix(SPENT, 0xFFFFFF, 1f - spent);
            }
            g.fill(x, barY, x + tick, barY + BAR_H, argb(alpha * (in ? 0.95f : 0.9f), c));
        }

        // large clip digits that kick briefly on each shot.
        float k = since(shotAt, now) / KICK_TIME;
        // Half a sine over KICK_TIME, so the digits grow by up to 0.22 of scale and whiten by up
        // to 60% at mid-kick.
        float kick = k < 1f ? Mth.sin(k * Mth.PI) : 0f; // 0→1→0
        float scale = CLIP_SCALE + 0.22f * kick;
        String clip = Integer.toString(gun.clip());
        int clipColour = gun.clip() == 0 ? LOW : (low ? mix(WHITE, LOW, pulse) : WHITE);
        clipColour = mix(clipColour, 0xFFFFFF, kick * 0.6f);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The right edge of the scaled number lands 5 px left of cx, and its top sits about
        // 7*scale above rowBottom.
        pose.translate(cx - 5 - font.width(clip) * scale, rowBottom - 7f * scale);
        pose.scale(scale, scale);
        // A manual shadow in DARK, offset by one scaled pixel, replaces the font's built-in
        // shadow.
        g.text(font, clip, 1, 1, argb(alpha * 0.85f, DARK), false);
        g.text(font, clip, 0, 0, argb(alpha, clipColour), false);
        pose.popMatrix();

        // a diagonal red slash between clip and reserve.
        for (int row = 0; row < 12; row++) {
            // The slash is 12 rows tall, ending on rowBottom's row, and its x drops by one every
            // four rows, from cx + 1 at the top to cx - 1 at the bottom.
            int x = cx + 1 - row / 4;
            g.fill(x, rowBottom - 12 + row, x + 1, rowBottom - 11 + row, argb(alpha * 0.9f, RED));
        }

        // reserve, right of the slash; zero reserve shows in red.
        String reserve = Integer.toString(gun.reserve());
        g.text(font, reserve, cx + 5, rowBottom - 8, argb(alpha, gun.reserve() == 0 ? LOW : DIM), true);
    }

    // ── RELOAD / LOW AMMO / NO AMMO prompt ───────────────────────────────
    private static void prompt(GuiGraphicsExtractor g, Font font, Gun held, int w, int h, long now, float fade) {
        // Reuses ammo's max and low rules, so the prompt and tracker agree on what counts as low.
        if (held == null || !held.isGun() || held.reloading()) {
            return;
        }
        int max = Math.max(1, Math.max(held.clip(), MAX_CLIP.getOrDefault(held.name(), held.clip())));
        boolean low = held.clip() <= Math.max(1, max / 4);
        float t = LoopClock.seconds(now);
        final String text;
        final int colour;
        // Checked in order: an empty clip and reserve gives NO AMMO; low with reserve left gives
        // RELOAD; low without reserve gives LOW AMMO. e.g. a 30 magazine at 5/0 shows LOW AMMO,
        // and 0/60 shows RELOAD.
        if (held.clip() == 0 && held.reserve() == 0) {
            text = "NO AMMO";
            colour = LOW;
        } else if (low && held.reserve() > 0) {
            // pulses between white and red.
            text = "RELOAD";
            colour = mix(WHITE, LOW, 0.5f + 0.5f * Mth.sin(t * 7f));
        } else if (low) {
            text = "LOW AMMO";
            colour = AMBER;
        } else {
            return;
        }
        int tw = spacedWidth(font, text, 2);
        int x = w / 2 - tw / 2;
        // just below the crosshair.
        int y = h / 2 + 16;
        glow(g, w / 2, y - 3, y + 10, tw / 2 + 18, 0x050101, fade * 0.5f);
        // colour is final, so the lambda can capture it; every letter shares it.
        spaced(g, font, text, x, y, 2, i -> argb(fade, colour));
    }

    // ── Zombies left ─────────────────────────────────────────────────────
    private static int cornerTop(int h) {
        // RoundHud.cornerSize gives width and height of the round counter, or null; without it,
        // the stack starts CORNER px above the bottom.
        int[] size = RoundHud.cornerSize();
        return h - CORNER - (size == null ? 0 : size[1]);
    }

    /** Zombies-left count from the sidebar, drawn to the right of the round counter. */
    private static int zombies(GuiGraphicsExtractor g, Font font, Minecraft mc,
            int w, int h, long now, float fade, int above) {
        // Read every frame, so a change, including the row disappearing (-1), restarts the flash.
        int left = sidebar(mc, "Zombies Left");
        if (left != zombiesLeft) {
            zombiesChangedAt = now;
            zombiesLeft = left;
        }
        int[] size = RoundHud.cornerSize();
        if (left < 0 || size == null) {
            return above;
        }
        // Placed 12 px right of the round counter; nothing is drawn without a counter size.
        int x = CORNER + size[0] + 12;
        int bottom = h - CORNER;
        // the count flashes red briefly whenever it changes.
        float flash = 1f - Math.clamp(since(zombiesChangedAt, now) / 0.35f, 0f, 1f);
        String count = Integer.toString(left);
        g.text(font, count, x, bottom - 17, argb(fade, mix(WHITE, LOW, flash)), true);
        spaced(g, font, "ZOMBIES", x, bottom - 7, 1, i -> argb(fade * 0.9f, DIM));
        return above;
    }

    // ── Perk slots: coloured haze, drop-in pop, name toast ───────────────
    private static int perks(GuiGraphicsExtractor g, Font font, Inventory inv, Gun[] slots,
            List<Integer> perkSlots, int h, long now, float fade, int above) {
        // Collects canonical PERKS spellings in hotbar order, so PERK_SINCE keys match whatever
        // case the item uses; two items with the same perk appear twice.
        List<String> held = new ArrayList<>();
        for (int slot : perkSlots) {
            held.add(PERKS[perkIndex(slots[slot].name())]);
        }
        // forget perks that left so a re-buy drops in again.
        PERK_SINCE.keySet().removeIf(p -> !held.contains(p));
        if (held.isEmpty()) {
            return above;
        }
        // stacked above the corner cluster.
        int y = above - 8 - PERK;
        String newest = null;
        long newestAt = 0;
        for (int i = 0; i < held.size(); i++) {
            String perk = held.get(i);
            // First sight stamps now. The newest perk is the latest stamp, with ties going to the
            // later slot because of >=.
            long at = PERK_SINCE.computeIfAbsent(perk, k -> now);
            if (at >= newestAt) {
                newestAt = at;
                newest = perk;
            }
            int colour = PERK_COLOURS[perkIndex(perk)];
            int x = CORNER + i * (PERK + PERK_GAP);
            // drop-in: overshoot-and-settle scale pop (elastic ease-out), with
            // a fast alpha-in.
            float s = since(at, now);
            float pop = Math.clamp(s / POP_TIME, 0f, 1f);
            // Elastic ease-out: pop 0 gives 1.7, pop 0.2 gives 1.0, pop 0.4 gives 1 - 0.7*0.36 =
            // 0.748, and pop 1 settles at 1.0.
            float scale = 1f + 0.7f * (1f - pop) * (1f - pop) * Mth.cos(pop * Mth.PI * 2.5f);
            // Alpha ramps in over 0.12 s; nearly invisible slots are skipped, but still counted
            // for the newest perk and the toast position.
            float a = fade * Math.clamp(s / 0.12f, 0f, 1f);
            if (a <= 0.02f) {
                continue;
            }
            float shine = (1f - pop) * 0.8f; // bright flash that fades out
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(x + PERK / 2f, y + PERK / 2f);
            pose.scale(scale, scale);
            pose.translate(-PERK / 2f, -PERK / 2f);
            g.fill(0, 0, PERK, PERK, argb(a * 0.85f, 0x0A0505));
            // a perk-coloured haze rising from the bottom of the slot.
            g.fillGradient(1, 5, PERK - 1, PERK - 1, argb(0f, colour), argb(a * 0.55f, colour));
            // coloured 1px frame.
            g.fill(0, 0, PERK, 1, argb(a, colour));
            g.fill(0, PERK - 1, PERK, PERK, argb(a, colour));
            g.fill(0, 1, 1, PERK - 1, argb(a, colour));
            g.fill(PERK - 1, 1, PERK, PERK - 1, argb(a, colour));
            // a bright flash over the slot on entry that fades as it settles.
            if (shine > 0.01f) {
                g.fill(1, 1, PERK - 1, PERK - 1, argb(a * shine, 0xFFFFFF));
            }
            // the perk's bottle model when the resources have one, else the
            // inventory item itself.
            ItemStack bottle = bottle(perk);
            if (bottle != null) {
                pose.pushMatrix();
                pose.translate(PERK / 2f, PERK / 2f);
                // The bottle also scales with alpha, so it grows in as the slot fades in; drawing
                // at -8,-8 centres the 16 px item on the slot centre.
                pose.scale(BOTTLE_SCALE * a, BOTTLE_SCALE * a);
                g.item(bottle, -8, -8);
                pose.popMatrix();
            } else {
                // Fallback: the hotbar item itself, inset 1 px inside the frame.
                g.item(inv.getItem(perkSlots.get(i)), 1, 1);
            }
            pose.popMatrix();
        }

        // name toast for the newest perk: slides in from the left, holds,
        // then fades.
        float s = since(newestAt, now);
        if (newest != null && s < PERK_NAME_TIME) {
            // The toast fades in between 0.15 and 0.4 s and out over the final 0.8 s, e.g. at s =
            // 3.1 the tail factor is 0.4/0.8 = 0.5.
            float a = fade * Math.clamp((s - 0.15f) / 0.25f, 0f, 1f) * Math.clamp((PERK_NAME_TIME - s) / 0.8f, 0f, 1f);
            // Sits 4 px after the last slot, sliding from -8 px to 0 over the first 0.4 s.
            int x = CORNER + held.size() * (PERK + PERK_GAP) + 4
                    + Math.round((1f - ease(Math.clamp(s / 0.4f, 0f, 1f))) * -8f); // slide in
            int colour = PERK_COLOURS[perkIndex(newest)];
            if (a > 0.02f) {
                spaced(g, font, newest.toUpperCase(), x, y + 5, 1, i -> argb(a, mix(colour, 0xFFFFFF, 0.25f)));
            }
        }
        // The perk row's top becomes the next stack top.
        return y;
    }

    // ── Link Teleporter timer in the top-left corner ─────────────────────
    private static void link(GuiGraphicsExtractor g, Font font, Minecraft mc, int w, float fade) {
        // The Link Teleporter sidebar row's score, drawn as minutes and seconds.
        int seconds = sidebar(mc, "Link Teleporter");
        if (seconds < 0) {
            return;
        }
        String label = "LINK";
        // Formats m:ss, e.g. 75 gives "1:15" and 5 gives "0:05".
        String time = (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        int lw = spacedWidth(font, label, 2);
        int tw = font.width(time);
        int x = 8;
        int y = 8;
        // The backdrop spans the label, the time and 44 px more, darkest at the left.
        fadeRight(g, x, y - 3, x + lw + tw + 44, y + 10, 0x050101, fade * 0.72f);
        g.fill(x, y - 3, x + 2, y + 10, argb(fade, LINK));
        spaced(g, font, label, x + 7, y, 2, i -> argb(fade, LINK));
        // the last ten seconds blink towards red.
        float blink = seconds <= 10 ? 0.5f + 0.5f * Mth.sin(LoopClock.seconds(System.nanoTime()) * 8f) : 0f;
        // At 10 s or less the time tints 60 to 100% toward LOW with the blink; above that it stays
        // white.
        g.text(font, time, x + 7 + lw + 8, y, argb(fade, mix(WHITE, LOW, seconds <= 10 ? 0.6f + 0.4f * blink : 0f)), true);
    }

    /**
     * The sidebar score of the row named {@code name}, ignoring formatting and
     * case; -1 when there is no level, no sidebar or no such row.
     */
    private static int sidebar(Minecraft mc, String name) {
        // Only the objective in the SIDEBAR display slot is searched, and the first row whose
        // stripped, trimmed owner name matches is used.
        if (mc.level == null) {
            return -1;
        }
        Scoreboard board = mc.level.getScoreboard();
        Objective objective = board.getDisplayObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return -1;
        }
        for (PlayerScoreEntry entry : board.listPlayerScores(objective)) {
            String owner = ChatFormatting.stripFormatting(entry.ownerName().getString());
            if (owner != null && owner.trim().equalsIgnoreCase(name)) {
                return entry.value();
            }
        }
        return -1;
    }

    // ── Gradient helpers ─────────────────────────────────────────────────
    /** horizontal fade out to both sides from a centre line. */
    private static void glow(GuiGraphicsExtractor g, int cx, int y0, int y1, int half, int rgb, float alpha) {
        // Fourteen bands on each side of cx. Band i spans half*i/14 to half*(i+1)/14, with alpha
        // scaled by k*(0.4+0.6k), where k = 1 - i/14: the centre band gets full alpha, band 7 gets
        // 0.5*0.7 = 0.35.
        int steps = 14;
        for (int i = 0; i < steps; i++) {
            int a = half * i / steps;
            int b = half * (i + 1) / steps;
            float k = 1f - i / (float) steps;
            int c = argb(alpha * k * (0.4f + 0.6f * k), rgb);
            g.fill(cx - b, y0, cx - a, y1, c);
            g.fill(cx + a, y0, cx + b, y1, c);
        }
    }

    /** horizontal fade out to the right — the link timer backdrop. */
    private static void fadeRight(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int rgb, float alpha) {
        int steps = 14;
        for (int i = 0; i < steps; i++) {
            int a = x0 + (x1 - x0) * i / steps;
            int b = x0 + (x1 - x0) * (i + 1) / steps;
            // k = (14 - i)/7.7 clamped to 1, so bands 0 to 6 stay fully opaque, then k falls to
            // 0.91 at band 7 and 0.13 at band 13; squaring steepens the tail.
            float k = Math.clamp((steps - i) / (steps * 0.55f), 0f, 1f);
            g.fill(a, y0, b, y1, argb(alpha * k * k, rgb));
        }
    }

    /** fading 1px rule flanking the weapon name; x is the inner end, dir ±1. */
    private static void rule(GuiGraphicsExtractor g, int x, int y, int dir, int len, int rgb, float alpha) {
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            int a = len * i / steps;
            int b = len * (i + 1) / steps;
            // Alpha falls linearly over 12 bands from full at the inner end; dir picks whether the
            // bands grow leftward or rightward from x.
            int c = argb(alpha * (1f - i / (float) steps), rgb);
            if (dir < 0) {
                g.fill(x - b, y, x - a, y + 1, c);
            } else {
                g.fill(x + a, y, x + b, y + 1, c);
            }
        }
    }

    // ── spaced (letter-tracked) text, per-character colour ───────────────
    private static int spacedWidth(Font font, String text, int spacing) {
        // Each character's width plus spacing, minus the trailing spacing; an empty string gives
        // 0.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.width(String.valueOf(text.charAt(i))) + spacing;
        }
        return Math.max(0, width - spacing);
    }

    private static void spaced(GuiGraphicsExtractor g, Font font, String text, int x, int y, int spacing,
            IntUnaryOperator colour) {
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            int argb = colour.applyAsInt(i);
            // The shadow takes three quarters of the letter's alpha in a very dark red, offset by
            // (1,1). Letters at alpha 3 or below are skipped but still advance x, so layout
            // matches spacedWidth.
            int alpha = (argb >>> 24) & 0xFF;
            if (alpha > 3) {
                g.text(font, c, x + 1, y + 1, (alpha * 192 / 255) << 24 | 0x100000, false);
                g.text(font, c, x, y, argb, false);
            }
            x += font.width(c) + spacing;
        }
    }

    // ── small utilities ──────────────────────────────────────────────────
    private static float since(long at, long now) {
        // A stamp of 0 maps to 99 s, far past every animation time, so never-stamped events read
        // as finished.
        return at == 0 ? 99f : (now - at) / 1.0e9f;
    }

    /**
     * Smoothstep: 0.5 stays 0.5 and 0.25 becomes 0.15625, with flat ends at 0 and 1.
     */
    private static float ease(float t) {
        t = Math.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t); // smoothstep
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..1 and rounded, e.g. 0.5 becomes 128, giving 0x80RRGGBB; any high
        // byte in rgb is masked off.
        return (Math.round(255f * Math.clamp(alpha, 0f, 1f)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Per-channel linear blend with t clamped to 0..1; the result has no alpha byte, so it is
     * passed through argb, e.g. mix(0xFF0000, 0x0000FF, 0.5) gives 0x800080.
     */
    private static int mix(int a, int b, float t) {
        t = Math.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255));
        int gr = Math.round(Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255));
        int bl = Math.round(Mth.lerp(t, a & 255, b & 255));
        return (r << 16) | (gr << 8) | bl;
    }
}
