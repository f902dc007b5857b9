/*
 * Turns a map of chosen cosmetic ids, keyed by slot name, into equipment stacks for head, chest,
 * legs and feet. Each stack is a paper item whose item model is an icon id. Its Equippable
 * component names the slot and, except on the head, an equipment asset id built from the piece
 * ids. For animated pieces, frame takes a tick count and the frame data looked up through the
 * items function, and appends the current frame to the asset id. Every id uses the mzcos
 * namespace.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

/**
 * The figure's clothes, as equipment stacks.
 *
 * <p>A worn hat or face is {@code worn_head} in the head slot, with the
 * hat and face ids as model strings. A shirt and cloak use the equipment
 * asset {@code chest_SHIRT__CLOAK} in the chest slot, with {@code none}
 * for a missing half; pants use {@code legs_PANTS} and shoes
 * {@code feet_SHOES}. Animated pieces add a {@code .<n>} frame suffix.
 */
final class Outfit {
    private Outfit() {
    }

    static ItemStack head(Map<String, String> chosen) {
        String hat = chosen.get("hat");
        String face = chosen.get("face");
        if (hat == null && face == null) {
            return ItemStack.EMPTY;
        }
        // The head stack gets no equipment asset. Hat and face reach the model only through the
        // custom model strings, with a missing one given as an empty string.
        ItemStack stack = stack(EquipmentSlot.HEAD, id("worn_head"), null);
        // String 0 is the hat, string 1 the face.
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                List.of(), List.of(), List.of(hat == null ? "" : hat, face == null ? "" : face), List.of()));
        return stack;
    }

    static ItemStack chest(Map<String, String> chosen, Function<String, RoomData.Entry> items, long time) {
        // For example, shirt tee with no cloak gives icon icon/tee and asset chest_tee__none plus
        // any frame suffix. With neither piece the slot stays empty.
        String shirt = chosen.get("shirt");
        String cloak = chosen.get("cloak");
        if (shirt == null && cloak == null) {
            return ItemStack.EMPTY;
        }
        // The icon shows the shirt if there is one, else the cloak.
        return stack(EquipmentSlot.CHEST, id("icon/" + (shirt != null ? shirt : cloak)),
                id("chest_" + (shirt == null ? "none" : shirt) + "__" + (cloak == null ? "none" : cloak)
                        + frame(entry(items, shirt), entry(items, cloak), time)));
    }

    static ItemStack legs(Map<String, String> chosen, Function<String, RoomData.Entry> items, long time) {
        String pants = chosen.get("pants");
        // Only the pants' own frames count, so the loop is just their frame count.
        return pants == null ? ItemStack.EMPTY : stack(EquipmentSlot.LEGS, id("icon/" + pants),
                id("legs_" + pants + frame(entry(items, pants), null, time)));
    }

    static ItemStack feet(Map<String, String> chosen, Function<String, RoomData.Entry> items, long time) {
        String shoes = chosen.get("shoes");
        return shoes == null ? ItemStack.EMPTY : stack(EquipmentSlot.FEET, id("icon/" + shoes),
                id("feet_" + shoes + frame(entry(items, shoes), null, time)));
    }

    /**
     * A missing piece gives a null entry, which frame treats as a single still frame.
     */
    private static RoomData.Entry entry(Function<String, RoomData.Entry> items, String id) {
        return id == null ? null : items.apply(id);
    }

    /**
     * The pieces' frame at this moment, as a {@code .<n>} asset id suffix.
     *
     * <p>Frame 0 has no suffix. Two animated pieces share one loop whose
     * length is the least common multiple of their frame counts, or the
     * longer count if that would exceed {@link RoomData#MOST_FRAMES}.
     */
    private static String frame(RoomData.Entry first, RoomData.Entry second, long time) {
        int a = first == null ? 1 : first.frames();
        int b = second == null ? 1 : second.frames();
        // Least common multiple, dividing before multiplying and in long to avoid overflow. For 4
        // and 6: 4 / 2 × 6 = 12.
        int loop = (int) ((long) a / gcd(a, b) * b);
        // For 60 and 7 the multiple is 420, which is above 64, so the loop falls back to 60.
        if (loop > RoomData.MOST_FRAMES) {
            loop = Math.max(a, b);
        }
        // When both pieces are still or absent, no suffix is added.
        if (loop <= 1) {
            return "";
        }
        // If a > 1, the first piece's rate is used even when both animate. Otherwise b > 1 here,
        // so the second entry is non-null. Entries read by RoomData.read have frameTicks of at
        // least 1.
        int rate = a > 1 ? first.frameTicks() : second.frameTicks();
        // At time 100 with rate 3 and loop 12: 100 / 3 = 33, and 33 % 12 = 9, giving .9.
        int frame = (int) (time / rate % loop);
        return frame == 0 ? "" : "." + frame;
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            // Euclid's algorithm. gcd(4, 6) steps through (6, 4), (4, 2) and (2, 0), then returns
            // 2; counts of at least 1 never give 0.
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /** A paper item drawn with the given model. */
    static ItemStack icon(Identifier model) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.ITEM_MODEL, model);
        return stack;
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("mzcos", path);
    }

    private static ItemStack stack(EquipmentSlot slot, Identifier model, Identifier asset) {
        ItemStack stack = icon(model);
        Equippable.Builder equippable = Equippable.builder(slot);
        // A stack with no asset is still equippable in its slot, as with the head.
        if (asset != null) {
            equippable.setAsset(ResourceKey.create(EquipmentAssets.ROOT_ID, asset));
        }
        stack.set(DataComponents.EQUIPPABLE, equippable.build());
        return stack;
    }
}
