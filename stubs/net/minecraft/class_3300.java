// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3300 stands in for the resource manager. The packs here are the classpath: the resource
// ns:path is the file assets/<ns>/<path> of a classpath directory or jar.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class class_3300 {
    private final ClassLoader loader;

    public class_3300() {
        this(class_3300.class.getClassLoader());
    }

    public class_3300(ClassLoader loader) {
        this.loader = loader;
    }

    public Optional<class_3298> method_14486(class_2960 id) {
        // The resource is the first one the class loader finds for this path, while Minecraft's
        // resource manager gives the copy from the highest-priority enabled resource pack.
        URL url = loader.getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return url == null ? Optional.empty() : Optional.of(new class_3298(url));
    }

    public InputStream open(class_2960 id) throws IOException {
        Optional<class_3298> resource = method_14486(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        return resource.get().method_14482();
    }

    /** Every resource whose path starts with the given folder and whose id the filter accepts. */
    public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path assets = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(assets)) {
                        files.filter(Files::isRegularFile).forEach(p -> add(found, assets.relativize(p).toString().replace('\\', '/'), folder, filter));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.setUseCaches(false);
                    try (JarFile file = jar.getJarFile()) {
                        for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                            JarEntry entry = e.nextElement();
                            if (!entry.isDirectory() && entry.getName().startsWith("assets/"))
                                add(found, entry.getName().substring("assets/".length()), folder, filter);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private void add(Map<class_2960, class_3298> found, String relative, String folder, Predicate<class_2960> filter) {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith(folder + "/", slash + 1)) return;
        class_2960 id = class_2960.method_12829(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        // When the same path is in several classpath roots, every find stores the copy from
        // method_14486, which is the class loader's first match, not a copy chosen by pack order
        // as in Minecraft.
        if (id != null && filter.test(id)) method_14486(id).ifPresent(r -> found.put(id, r));
    }
}
