// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

// Loads the mods once per JVM, as FML does: mods.toml, class scan, construction, subscribers, registration events.
final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /**
     * RegisterEvent is posted only for these seven registries, in this order, whereas NeoForge
     * posts one for every registry, so a mod listener waiting on any other registry is never
     * called here.
     */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(Registries.BLOCK,
            Registries.ITEM, Registries.DATA_COMPONENT_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE,
            Registries.MENU, Registries.CREATIVE_MODE_TAB);
    private static ModLoader loaded;
    private static RuntimeException failure;

    final boolean withClient;
    final List<ModContainer> containers = new ArrayList<>();
    final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();
    private final List<IModInfo> infos = new ArrayList<>();
    private final ClassLoader classLoader;

    private ModLoader(boolean withClient) {
        this.withClient = withClient;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.classLoader = context != null ? context : ModLoader.class.getClassLoader();
    }

    static synchronized ModLoader load(boolean withClient) {
        if (failure != null) {
            throw new IllegalStateException("Mod loading failed earlier in this JVM", failure);
        }
        if (loaded != null) {
            if (loaded.withClient != withClient) {
                throw new IllegalStateException("The mods were loaded " + (loaded.withClient ? "with" : "without")
                        + " a client; one JVM runs one kind of game");
            }
            loaded.publishModList();
            return loaded;
        }
        ModLoader loader = new ModLoader(withClient);
        try {
            loader.loadMods();
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        }
        loaded = loader;
        return loader;
    }

    // The curios stand-in counts as loaded while standin.curios=true, read at each start.
    private void publishModList() {
        List<IModInfo> mods = new ArrayList<>(infos);
        if (Boolean.getBoolean("standin.curios")) {
            mods.add(2, new ModInfo("curios", "Curios API"));
        }
        ModList.setup(mods, containers);
    }

    IEventBus modBus() {
        return containers.getFirst().getEventBus();
    }

    private void postModBus(Event event) {
        for (ModContainer container : containers) {
            container.getEventBus().post(event);
        }
    }

    private record ModInfo(String getModId, String getDisplayName) implements IModInfo {
    }

    private static final class Container extends ModContainer {
        private final IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();

        Container(IModInfo info) {
            super(info);
        }

        @Override
        public IEventBus getEventBus() {
            return bus;
        }
    }

    private record Found(ModInfo info, String modClass, List<Scanned> subscribers) {
    }

    private record Scanned(String className, String modId, Set<String> dists) {
    }

    private void loadMods() {
        List<Found> found = findMods();
        if (found.isEmpty()) {
            throw new IllegalStateException("No " + MODS_TOML + " on the classpath: no mod to load");
        }
        infos.add(new ModInfo("minecraft", "Minecraft"));
        infos.add(new ModInfo("neoforge", "NeoForge"));
        found.forEach(f -> infos.add(f.info()));
        publishModList();
        for (Found mod : found) {
            Container container = new Container(mod.info());
            containers.add(container);
            construct(mod, container);
            for (Scanned subscriber : mod.subscribers()) {
                registerSubscriber(subscriber, container);
            }
        }
        publishModList();
        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
            postModBus(new RegisterEvent(key));
        }
        postModBus(new RegisterPayloadHandlersEvent());
    }

    // Configs are read per game directory (each Host.start); SERVER configs live in the world folder.
    void loadConfigs(Path configDir, Path serverConfigDir, boolean serverConfigs) {
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                boolean server = config.getType() == ModConfig.Type.SERVER;
                if (server != serverConfigs || config.getType() == ModConfig.Type.CLIENT && !withClient) {
                    continue;
                }
                loadConfig(config, (server ? serverConfigDir : configDir).resolve(config.getFileName()));
                container.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }

    private static void loadConfig(ModConfig config, Path file) {
        try {
            Files.createDirectories(file.getParent());
            boolean existed = Files.exists(file);
            try (CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                    .sync().preserveInsertionOrder().build()) {
                data.load();
                int corrected = config.getSpec().correct(data);
                if (!existed || corrected > 0) {
                    data.save();
                }
                config.getSpec().acceptConfig(data);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Failed to load config " + file + ": " + e.getMessage(), e);
        }
    }

    // Vanilla tabs and the mods' tabs: each tab's own generator, then BuildCreativeModeTabContentsEvent.
    void buildCreativeTabs() {
        ResourceKey<CreativeModeTab> ensureVanillaTabs = CreativeModeTabs.FUNCTIONAL_BLOCKS;
        Registry<CreativeModeTab> registry = BuiltInRegistries.CREATIVE_MODE_TAB;
        tabContents.clear();
        for (ResourceLocation id : new ArrayList<>(registry.keySet())) {
            CreativeModeTab tab = registry.get(id);
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, RegistryAccess.BUILTIN));
            List<ItemStack> entries = new ArrayList<>(tab.getDisplayItems());
            postModBus(new BuildCreativeModeTabContentsEvent(tab, key, entries));
            tabContents.put(key, List.copyOf(entries));
        }
        if (!tabContents.containsKey(ensureVanillaTabs)) {
            throw new IllegalStateException("The vanilla creative tabs are not registered");
        }
    }

    private void construct(Found mod, Container container) {
        try {
            Class<?> type = Class.forName(mod.modClass(), true, classLoader);
            Constructor<?>[] constructors = type.getConstructors();
            if (constructors.length != 1) {
                throw new IllegalStateException(type.getName() + " needs exactly one public constructor");
            }
            Constructor<?> constructor = constructors[0];
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                if (params[i] == IEventBus.class) {
                    args[i] = container.getEventBus();
                } else if (params[i].isAssignableFrom(Container.class)) {
                    args[i] = container;
                } else if (params[i] == Dist.class) {
                    args[i] = dist();
                } else {
                    throw new IllegalStateException(type.getName() + " constructor takes an unsupported " + params[i].getName());
                }
            }
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + mod.info().getModId() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + mod.info().getModId(), e);
        }
    }

    private Dist dist() {
        return withClient ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    }

    // Static @SubscribeEvent methods: mod-bus events on the mod's bus, the others on NeoForge.EVENT_BUS.
    @SuppressWarnings("unchecked")
    private void registerSubscriber(Scanned subscriber, Container container) {
        if (!subscriber.dists().contains(dist().name())) {
            return;
        }
        Class<?> type;
        try {
            type = Class.forName(subscriber.className(), true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load event subscriber " + subscriber.className(), e);
        }
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " of an @EventBusSubscriber"
                        + " must be static and take one Event");
            }
            method.setAccessible(true);
            Class<Event> eventType = (Class<Event>) params[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? container.getEventBus() : NeoForge.EVENT_BUS;
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, event -> invoke(method, event));
        }
    }

    private static void invoke(Method method, Event event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- finding the mods

    private List<Found> findMods() {
        List<Found> found = new ArrayList<>();
        try {
            Enumeration<URL> urls = classLoader.getResources(MODS_TOML);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                CommentedConfig toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                List<Config> mods = toml.get("mods");
                if (mods == null || mods.isEmpty()) {
                    throw new IllegalStateException(url + " lists no [[mods]]");
                }
                Path root = rootOf(url);
                Map<String, Scanned> classes = scan(root);
                for (Config mod : mods) {
                    String modId = mod.get("modId");
                    String modClass = modClass(classes, modId);
                    if (modClass == null) {
                        classes = scanClassPathDirectories(root);
                        modClass = modClass(classes, modId);
                    }
                    if (modClass == null) {
                        throw new IllegalStateException("No @Mod(\"" + modId + "\") class found for " + url);
                    }
                    List<Scanned> subscribers = new ArrayList<>();
                    for (Scanned scanned : classes.values()) {
                        if (scanned.dists() != null && (scanned.modId().isEmpty() && mods.size() == 1 || scanned.modId().equals(modId))) {
                            subscribers.add(scanned);
                        }
                    }
                    found.add(new Found(new ModInfo(modId, mod.getOrElse("displayName", modId)), modClass, subscribers));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + MODS_TOML, e);
        }
        return found;
    }

    private static String modClass(Map<String, Scanned> classes, String modId) {
        for (Map.Entry<String, Scanned> entry : classes.entrySet()) {
            if (entry.getValue().dists() == null && modId.equals(entry.getValue().modId())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                return Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
            }
            return Paths.get(url.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    // Classes and resources may sit in different directories (IDE or Gradle layouts): scan the classpath's directories.
    private static Map<String, Scanned> scanClassPathDirectories(Path skip) throws IOException {
        Map<String, Scanned> all = new LinkedHashMap<>();
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            Path path = Paths.get(entry).toAbsolutePath();
            if (!entry.isEmpty() && Files.isDirectory(path) && !path.equals(skip.toAbsolutePath())) {
                all.putAll(scan(path));
            }
        }
        return all;
    }

    // Annotated classes of a directory or jar: @Mod classes (dists null) and @EventBusSubscriber classes.
    private static Map<String, Scanned> scan(Path root) throws IOException {
        Map<String, Scanned> result = new LinkedHashMap<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    try (InputStream in = Files.newInputStream(file)) {
                        scanClass(in, result);
                    }
                }
            }
        } else {
            try (ZipFile zip = new ZipFile(root.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            scanClass(in, result);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static void scanClass(InputStream in, Map<String, Scanned> result) throws IOException {
        ClassReader reader = new ClassReader(in);
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_DESC.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) {
                                result.put(className, new Scanned(className, (String) value, null));
                            }
                        }
                    };
                }
                if (!SUBSCRIBER_DESC.equals(descriptor)) {
                    return null;
                }
                String[] modId = {""};
                Set<String> dists = new HashSet<>(Set.of(Dist.CLIENT.name(), Dist.DEDICATED_SERVER.name()));
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("modid".equals(name)) {
                            modId[0] = (String) value;
                        }
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        if (!"value".equals(name)) {
                            return null;
                        }
                        dists.clear();
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String desc, String value) {
                                dists.add(value);
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        result.put(className, new Scanned(className, modId[0], dists));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
