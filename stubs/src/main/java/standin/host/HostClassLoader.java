// Stand-in host: loads the game stand-in and the mod itself, passing each class through the mixin transformer.
package standin.host;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;

public class HostClassLoader extends ClassLoader {
    private static final String[] TRANSFORMED = {"net.minecraft.", "net.fabricmc.", "com.mojang.", "com.callanor.", "standin.game."};

    static {
        registerAsParallelCapable();
    }

    public HostClassLoader(ClassLoader parent) {
        super("host", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) loaded = findClass(name);
                    if (resolve) resolveClass(loaded);
                    return loaded;
                }
            }
        }
        return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
        if (bytes == null) {
            bytes = HostMixinService.instance.transformer().generateClass(environment, name);
            if (bytes == null) throw new ClassNotFoundException(name);
        } else {
            // Only the mixin transformer runs here; Fabric's Knot loader also applies its own
            // steps, such as access wideners and environment stripping, to class bytes before
            // mixins.
            bytes = HostMixinService.instance.transformer().transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
