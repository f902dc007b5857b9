// Stand-in host: starts the mod as Fabric would. Reads fabric.mod.json, applies its mixin configs, then hands over
// to the game session loaded through the transforming class loader.
package standin.host;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        JsonObject mod;
        try (var reader = new InputStreamReader(Main.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        HostMixinService.instance.transformer();
        MixinExtrasBootstrap.init();
        // Every config is added whatever its environment field says, with the side fixed to client
        // above; Fabric skips entries whose environment doesn't match the side it was really
        // launched on.
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        HostClassLoader loader = new HostClassLoader(Main.class.getClassLoader());
        HostMixinService.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> session = loader.loadClass("standin.game.Session");
        session.getMethod("run", String.class).invoke(null, mod.toString());
    }
}
