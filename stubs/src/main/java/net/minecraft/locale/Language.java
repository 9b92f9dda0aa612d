// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// en_us only: every assets/<ns>/lang/en_us.json in the class path entries (directories and jars)
// and in the roots that hold a META-INF/neoforge.mods.toml; loaded once.
public class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    protected Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    /**
     * The language loads lazily on the first call and can never be replaced, whereas the game
     * loads a default instance when the class initializes and lets the client swap it through
     * inject.
     */
    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = new Language(load());
                }
            }
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        try {
            Set<Path> roots = new LinkedHashSet<>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    roots.add(Path.of(entry).toAbsolutePath());
                }
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list((loader != null ? loader : Language.class.getClassLoader()).getResources("META-INF/neoforge.mods.toml"))) {
                if (url.getProtocol().equals("jar")) {
                    roots.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                } else if (url.getProtocol().equals("file")) {
                    roots.add(Path.of(url.toURI()).getParent().getParent());
                }
            }
            for (Path root : roots) {
                if (Files.isDirectory(root)) {
                    loadAssets(root.resolve("assets"), entries);
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(root)) {
                        loadAssets(jar.getPath("/assets"), entries);
                    }
                }
            }
        } catch (Exception e) {
            // One unreadable or malformed file aborts the whole load here, while the game logs the
            // failure and keeps the remaining strings.
            throw new IllegalStateException("Cannot load the language files", e);
        }
        return entries;
    }

    private static void loadAssets(Path assets, Map<String, String> entries) throws IOException {
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path ns : namespaces) {
                Path file = ns.resolve("lang/en_us.json");
                if (Files.isRegularFile(file)) {
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : new JsonParser().parse(reader).getAsJsonObject().entrySet()) {
                            // Values are kept as written, whereas the game rewrites %d and %f
                            // style specifiers, with or without an argument index, into %s as it
                            // loads them.
                            entries.put(e.getKey(), e.getValue().getAsString());
                        }
                    } catch (RuntimeException e) {
                        throw new IOException("Malformed language file " + file.toUri(), e);
                    }
                }
            }
        }
    }
}
