// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.client;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

// Applies accessor mixins as the loader would: for every mixin config that a mods.toml names
// ([[mixins]] config=...), each listed mixin ("mixins" and "client") must be an accessor
// interface. Per target class, a hidden nestmate subclass of the target implements all its
// accessor interfaces, each @Accessor method reading (or, with one argument, writing) the field.
final class AccessorMixins {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";

    private AccessorMixins() {
    }

    private record Accessor(String name, String desc, String field) {
    }

    private static final class Mixin {
        final String name;
        final List<String> targets = new ArrayList<>();
        final List<Accessor> accessors = new ArrayList<>();
        boolean isInterface;
        String badMethod;

        Mixin(String name) {
            this.name = name;
        }
    }

    // One instance per target class, of the generated subclass.
    static Map<Class<?>, Object> apply(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, List<Mixin>> byTarget = new LinkedHashMap<>();
        for (String config : mixinConfigs(loader)) {
            JsonObject json;
            try (Reader reader = reader(loader, config)) {
                json = new JsonParser().parse(reader).getAsJsonObject();
            }
            String pkg = json.get("package").getAsString();
            // Only the "mixins" and "client" lists are read, and "client" is applied on either
            // side, whereas the Mixin library also applies a "server" list on the dedicated server
            // and applies "client" only on the client.
            for (String list : new String[] {"mixins", "client"}) {
                if (!json.has(list)) {
                    continue;
                }
                for (JsonElement entry : json.getAsJsonArray(list)) {
                    Mixin mixin = read(loader, pkg + "." + entry.getAsString());
                    // Any mixin that is not an interface of abstract @Accessor methods stops the
                    // start, for example one with an @Invoker method or a class mixin, all of
                    // which the Mixin library would apply.
                    if (!mixin.isInterface || mixin.badMethod != null) {
                        throw new IllegalStateException("Mixin " + mixin.name + " is not a pure accessor mixin"
                                + (mixin.badMethod == null ? "" : " (method " + mixin.badMethod + ")")
                                + "; the stand-in host applies accessor mixins only");
                    }
                    for (String target : mixin.targets) {
                        byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(mixin);
                    }
                }
            }
        }
        Map<Class<?>, Object> instances = new LinkedHashMap<>();
        for (Map.Entry<String, List<Mixin>> entry : byTarget.entrySet()) {
            Class<?> target = Class.forName(entry.getKey().replace('/', '.'), true, loader);
            instances.put(target, instantiate(target, entry.getValue()));
        }
        return instances;
    }

    private static List<String> mixinConfigs(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<?> mixins = toml.get("mixins");
            if (mixins != null) {
                for (Object table : mixins) {
                    configs.add(((Config) table).get("config"));
                }
            }
        }
        return configs;
    }

    private static Reader reader(ClassLoader loader, String resource) throws IOException {
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Mixin resource not found on the classpath: " + resource);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private static Mixin read(ClassLoader loader, String className) throws IOException {
        Mixin mixin = new Mixin(className);
        InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class");
        if (in == null) {
            throw new IOException("Mixin class not found: " + className);
        }
        try (in) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    mixin.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
                }

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!MIXIN.equals(descriptor)) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    if (value instanceof Type type) {
                                        mixin.targets.add(type.getInternalName());
                                    } else if (value instanceof String target && "targets".equals(name)) {
                                        mixin.targets.add(target.replace('.', '/'));
                                    }
                                }
                            };
                        }
                    };
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if ((access & Opcodes.ACC_ABSTRACT) == 0) {
                        return null;
                    }
                    return new MethodVisitor(Opcodes.ASM9) {
                        private String field;

                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            if (!ACCESSOR.equals(annotation)) {
                                return null;
                            }
                            field = inferField(name);
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object value) {
                                    if ("value".equals(key) && !((String) value).isEmpty()) {
                                        field = (String) value;
                                    }
                                }
                            };
                        }

                        @Override
                        public void visitEnd() {
                            if (field == null) {
                                mixin.badMethod = name;
                            } else {
                                mixin.accessors.add(new Accessor(name, descriptor, field));
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return mixin;
    }

    // getFoo / isFoo / setFoo -> foo, as Mixin infers the field of an unnamed @Accessor.
    private static String inferField(String method) {
        for (String prefix : new String[] {"get", "is", "set"}) {
            if (method.startsWith(prefix) && method.length() > prefix.length()) {
                String rest = method.substring(prefix.length());
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        return method;
    }

    /**
     * The Mixin library adds the accessor interfaces to the target class itself, so any instance
     * of the target can be cast to them. Here only this one generated subclass instance implements
     * them, and its instance accessors read and write that instance's own fields.
     */
    private static Object instantiate(Class<?> target, List<Mixin> mixins) throws ReflectiveOperationException {
        String superName = Type.getInternalName(target);
        String[] interfaces = mixins.stream().map(m -> m.name.replace('.', '/')).distinct().toArray(String[]::new);
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC,
                superName + "$Mixins", null, superName, interfaces);
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        for (Mixin mixin : mixins) {
            for (Accessor accessor : mixin.accessors) {
                writeAccessor(cw, target, accessor);
            }
        }
        cw.visitEnd();
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(target, MethodHandles.lookup())
                .defineHiddenClass(cw.toByteArray(), true, MethodHandles.Lookup.ClassOption.NESTMATE);
        try {
            return lookup.findConstructor(lookup.lookupClass(), MethodType.methodType(void.class)).invoke();
        } catch (Throwable e) {
            throw new ReflectiveOperationException("Could not construct the mixin subclass of " + target.getName(), e);
        }
    }

    private static void writeAccessor(ClassWriter cw, Class<?> target, Accessor accessor) throws NoSuchFieldException {
        Field field = findField(target, accessor.field());
        boolean isStatic = Modifier.isStatic(field.getModifiers());
        String owner = Type.getInternalName(field.getDeclaringClass());
        String fieldDesc = Type.getDescriptor(field.getType());
        Type[] args = Type.getArgumentTypes(accessor.desc());
        Type ret = Type.getReturnType(accessor.desc());
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, accessor.name(), accessor.desc(), null, null);
        mv.visitCode();
        if (args.length == 0 && ret.getSort() != Type.VOID) {
            if (isStatic) {
                mv.visitFieldInsn(Opcodes.GETSTATIC, owner, field.getName(), fieldDesc);
            } else {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitFieldInsn(Opcodes.GETFIELD, owner, field.getName(), fieldDesc);
            }
            mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
        } else if (args.length == 1 && ret.getSort() == Type.VOID) {
            if (!isStatic) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            }
            mv.visitVarInsn(args[0].getOpcode(Opcodes.ILOAD), 1);
            mv.visitFieldInsn(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, owner, field.getName(), fieldDesc);
            mv.visitInsn(Opcodes.RETURN);
        } else {
            throw new IllegalStateException("Accessor " + accessor.name() + " is neither a getter nor a setter");
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name + " (named by an @Accessor)");
    }
}
