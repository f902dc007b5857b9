// Stand-in host: the game session. Runs the mod's entry points, an integrated server with one joined player, and
// reads typed lines from standard input (see README).
package standin.game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class Session {
    private static final Gson GSON = new Gson();
    private static Map<Object, Class<?>> payloadClasses;
    static final MinecraftServer SERVER = new MinecraftServer();
    static ServerPlayer player;
    static final Set<String> HELD_KEYS = new HashSet<>();

    private Session() {}

    public static void run(String modJson) throws Exception {
        JsonObject mod = JsonParser.parseString(modJson).getAsJsonObject();
        ServerGamePacketListenerImpl.sink = Session::clientbound;
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitialize();
        }

        Client.start(entrypoints);

        player = new ServerPlayer(SERVER.overworld(), "Player");
        player.setPos(0.5, 64.0, 0.5);
        player.setOnGround(true);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(player);
        Client.join(player);
        SERVER.getPlayerList().getPlayers().add(player);
        System.out.println("[host] " + player.getScoreboardName() + " joined as entity " + player.getId());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, handler, SERVER);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("[host] error: " + e);
            }
            System.out.flush();
        }
    }

    private static void command(String line) throws Exception {
        if (Client.command(line)) return;
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) tick();
            }
            case "send" -> ServerPlayNetworking.receive(player, roundTrip(PayloadTypeRegistry.serverboundPlay(), words, "server"));
            case "payload" -> clientbound(player, roundTrip(PayloadTypeRegistry.clientboundPlay(), words, "client"));
            case "payloads" -> {
                System.out.println("[host] serverbound " + PayloadTypeRegistry.serverboundPlay().entries().keySet());
                System.out.println("[host] clientbound " + PayloadTypeRegistry.clientboundPlay().entries().keySet());
            }
            case "press" -> {
                HELD_KEYS.add(words[1]);
                Client.key(words[1], true);
                if (words[1].equals("sneak")) player.setShiftKeyDown(true);
                if (words[1].equals("sprint")) player.setSprinting(true);
            }
            case "release" -> {
                HELD_KEYS.remove(words[1]);
                Client.key(words[1], false);
                if (words[1].equals("sneak")) player.setShiftKeyDown(false);
                if (words[1].equals("sprint")) player.setSprinting(false);
            }
            case "setblock" -> {
                String[] args = line.split("\\s+");
                int x = Integer.parseInt(args[1]), y = Integer.parseInt(args[2]), z = Integer.parseInt(args[3]);
                SERVER.overworld().setSolid(x, y, z, !args[4].equals("air"));
                Client.mc.level.setSolid(x, y, z, !args[4].equals("air"));
            }
            case "look" -> {
                String[] args = line.split("\\s+");
                player.setYRot(Float.parseFloat(args[1]));
                player.setXRot(Float.parseFloat(args[2]));
            }
            case "gamemode" -> {
                player.setGameMode(words[1].equals("creative"), words[1].equals("spectator"));
                Client.mc.player.setGameMode(words[1].equals("creative"), words[1].equals("spectator"));
            }
            case "hold" -> {
                ItemStack held = stack(line.split("\\s+"), 1);
                player.setMainHandItem(held);
                Client.mc.player.setMainHandItem(held.copy());
            }
            case "slot" -> Client.mc.player.getInventory().setItem(Integer.parseInt(words[1]), stack(line.split("\\s+"), 2));
            case "jump" -> player.jumpFromGround();
            case "attack" -> {
                int before = player.hitsTaken;
                player.attack(player);
                System.out.println("[host] attack " + (player.hitsTaken > before ? "landed" : "cancelled"));
            }
            case "state" -> {
                state();
                System.out.printf("[host] client pos=%s noPhysics=%s flying=%s slot=%d%n", Client.mc.player.position(), Client.mc.player.noPhysics,
                        Client.mc.player.getAbilities().flying, Client.mc.player.getInventory().getSelectedSlot());
            }
            default -> System.out.println("[host] unknown line: " + line);
        }
    }

    /** The named item; "<item> gun <model>" is a gun as the game's server hands it out: that item model and the gun flag. */
    private static ItemStack stack(String[] words, int at) {
        ItemStack stack = new ItemStack(Items.BY_NAME.get(words[at]));
        if (words.length > at + 2 && words[at + 1].equals("gun")) {
            stack.set(DataComponents.ITEM_MODEL, Identifier.parse(words[at + 2]));
            CompoundTag flag = new CompoundTag();
            flag.putBoolean("tacticalmovement:gun", true);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(flag));
        }
        return stack;
    }

    /** Builds the payload from its record components, writes it with its STREAM_CODEC and reads it back. */
    private static CustomPacketPayload roundTrip(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, String[] words, String side) throws Exception {
        Identifier id = Identifier.parse(words[1]);
        PayloadTypeRegistry.Entry entry = registry.get(id);
        if (entry == null) throw new IllegalArgumentException("no " + side + "-bound payload " + id);
        Class<?> type = payloadClasses().get(entry.type());
        if (type == null) throw new IllegalArgumentException("no record class for " + id);
        CustomPacketPayload typed = (CustomPacketPayload) GSON.fromJson(words.length > 2 ? words[2] : "{}", type);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        entry.codec().encode(buf, typed);
        CustomPacketPayload decoded = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException(buf.readableBytes() + " bytes left after reading " + id);
        if (side.equals("server")) System.out.println("<- server " + id + " " + decoded);
        return decoded;
    }

    /** Every payload record in the mod's own classes, by its TYPE. */
    private static Map<Object, Class<?>> payloadClasses() throws Exception {
        if (payloadClasses != null) return payloadClasses;
        payloadClasses = new HashMap<>();
        Path root = Path.of(Session.class.getClassLoader().getParent().getResource("fabric.mod.json").toURI()).getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith("Payload.class"))::iterator) {
                String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name);
                if (type.isRecord() && CustomPacketPayload.class.isAssignableFrom(type)) {
                    payloadClasses.put(type.getField("TYPE").get(null), type);
                }
            }
        }
        return payloadClasses;
    }

    static void clientbound(ServerPlayer to, Object packet) {
        if (packet instanceof CustomPacketPayload payload) {
            System.out.println("-> client " + payload.type().id() + " " + payload);
            Client.receive(payload);
        } else {
            System.out.println("-> client " + packet);
        }
    }

    private static void tick() {
        var level = SERVER.overworld();
        level.setGameTime(level.getGameTime() + 1);
        if (HELD_KEYS.contains("sprint") && !player.isSprinting()) player.setSprinting(true);
        move(player);
        player.updatePlayerPose();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(SERVER);
        Client.tick();
    }

    /** Plain motion: gravity, a floor at y 64, ground friction. */
    private static void move(ServerPlayer entity) {
        Vec3 motion = entity.getDeltaMovement();
        double y = entity.getY() + motion.y;
        // The floor is a fixed plane at y 64 that ignores any blocks placed with setblock, unlike
        // Minecraft, where the entity collides with the blocks around it.
        boolean grounded = y <= 64.0;
        if (grounded) y = 64.0;
        entity.setPos(entity.getX() + motion.x, y, entity.getZ() + motion.z);
        entity.setOnGround(grounded);
        double friction = grounded ? 0.546 : 0.91;
        // Vertical motion is zeroed on the ground, unlike Minecraft, where gravity and drag still
        // apply to a standing entity each tick.
        entity.setDeltaMovement(motion.x * friction, grounded ? 0.0 : (motion.y - 0.08) * 0.98, motion.z * friction);
    }

    private static void state() {
        System.out.printf("[host] pose=%s box=%.2fx%.2f eye=%.2f shift=%s crouching=%s discrete=%s sprinting=%s ground=%s pos=%s motion=%s speed=%.4f%n",
                player.getPose(), player.getBbWidth(), player.getBbHeight(), player.getEyeHeight(), player.isShiftKeyDown(),
                player.isCrouching(), player.isDiscrete(), player.isSprinting(), player.onGround(), player.position(),
                player.getDeltaMovement(), player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).getValue());
    }

}
