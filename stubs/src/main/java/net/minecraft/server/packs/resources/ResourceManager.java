// Stand-in for Minecraft's ResourceManager: lists and opens assets/<namespace>/<path> files on the classpath.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final ClassLoader loader;

    /** Reads through the thread's context class loader, which sees the mod's own assets. */
    public ResourceManager() {
        this(Thread.currentThread().getContextClassLoader());
    }

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    public Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** Files under assets/<any namespace>/<folder>/ whose id passes the filter. */
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new HashMap<>();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                Path assets = path(root);
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                        Path dir = namespace.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                                // A file whose name holds a character an identifier forbids, such
                                // as an uppercase letter, throws here and ends the whole listing,
                                // unlike Minecraft, which skips such files with a warning.
                                Identifier id = Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                        namespace.relativize(file).toString().replace('\\', '/'));
                                if (filter.test(id)) found.putIfAbsent(id, new Resource(file.toUri().toURL()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static Path path(URL url) throws IOException {
        try {
            if (!url.getProtocol().equals("jar")) return Path.of(url.toURI());
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(url.toURI(), Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(url.toURI());
            }
            return fs.getPath("assets");
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
