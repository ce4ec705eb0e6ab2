/*
 * Checks that the mod's mixins would weave without stopping the game, by reading compiled class
 * files with ASM instead of running the weaver. The test walks the compiled net/velneza/mixin
 * package to find @Mixin classes missing from the "client" array of velneza.mixins.json. For each
 * listed mixin it then resolves the targets named in @Mixin. It looks up the mixin's shadowed
 * fields and its shadowed, overwritten, accessor and injector methods in each target and its
 * superclasses. Every mismatch goes into one list that must end empty, so a single run reports all
 * of them. read() returns null for absent and java/ classes, which also ends every superclass
 * walk.
 */
package net.velneza.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The game weaves every mixin of velneza.mixins.json into its target at start, and a shadowed, accessed or
 * injected member the target lacks stops the game (defaultRequire 1). The stand-in game does not weave, so this
 * reads each mixin as the weaver does and looks its members up in the target it names; and every mixin is listed.
 */
class MixinTargetsTest {
    /**
     * Prefix of the annotation descriptors; appending a simple name and ';' gives, for example,
     * "Lorg/spongepowered/asm/mixin/Mixin;".
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/";

    @Test
    void everyListedMixinFindsItsTargetAndMembers() throws Exception {
        // Problems are collected as text rather than failing at the first one, so the final
        // comparison with an empty list shows every missing member at once.
        List<String> missing = new ArrayList<>();
        // Every mixin class of the mod is listed, or the game never applies it.
        Path dir = Path.of(MinecraftClientMixin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("net/velneza/mixin");
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // The path relative to the package becomes the name as the JSON lists it:
                // "client/FooMixin.class" becomes "client.FooMixin".
                String name = dir.relativize(file).toString().replace(".class", "").replace('/', '.');
                ClassNode node = read("net/velneza/mixin/" + name.replace('.', '/'));
                // Only classes carrying @Mixin must be listed, so helper and nested classes
                // without it pass.
                if (annotation(all(node.visibleAnnotations, node.invisibleAnnotations), MIXIN + "Mixin;") != null
                        && !listedMixins().contains(name)) missing.add(name + ": not listed");
            }
        }
        for (String name : listedMixins()) {
            ClassNode mixin = read("net/velneza/mixin/" + name.replace('.', '/'));
            AnnotationNode at = annotation(all(mixin.visibleAnnotations, mixin.invisibleAnnotations), MIXIN + "Mixin;");
            // A @Pseudo mixin may name a target that is absent, so a missing target is reported
            // only without it.
            boolean pseudo = annotation(all(mixin.visibleAnnotations, mixin.invisibleAnnotations), MIXIN + "Pseudo;") != null;
            List<String> targets = new ArrayList<>();
            // ASM gives class literals in "value" as Type objects, while "targets" holds dotted
            // class names; both end up as internal names with slashes.
            for (Object t : values(at, "value")) targets.add(((Type) t).getInternalName());
            for (Object t : values(at, "targets")) targets.add(((String) t).replace('.', '/'));
            for (String target : targets) {
                ClassNode node = read(target);
                // read() answers null when the target's class file is not on the test class path.
                if (node == null) {
                    if (!pseudo) missing.add(name + ": no target " + target);
                    continue;
                }
                // Only @Shadow fields must exist in the target; other fields belong to the mixin
                // itself.
                for (FieldNode f : mixin.fields) {
                    if (annotation(all(f.visibleAnnotations, f.invisibleAnnotations), MIXIN + "Shadow;") != null && !hasField(node, f.name, f.desc)) {
                        missing.add(name + ": no field " + f.name + " " + f.desc + " in " + target);
                    }
                }
                for (MethodNode m : mixin.methods) {
                    check(name, node, m, missing);
                }
            }
        }
        assertEquals(List.of(), missing);
    }

    /**
     * Checks one mixin method against one target and appends a line to missing for each annotation
     * that names a member the target and its superclasses lack.
     */
    private static void check(String name, ClassNode target, MethodNode m, List<String> missing) {
        List<AnnotationNode> annotations = all(m.visibleAnnotations, m.invisibleAnnotations);
        for (AnnotationNode a : annotations) {
            // The kind is the simple annotation name, whatever its package:
            // "Lorg/spongepowered/asm/mixin/gen/Accessor;" gives "Accessor".
            String kind = a.desc.substring(a.desc.lastIndexOf('/') + 1, a.desc.length() - 1);
            switch (kind) {
                case "Shadow", "Overwrite" -> {
                    if (!hasMethod(target, m.name, m.desc)) missing.add(name + ": no method " + m.name + m.desc);
                }
                case "Accessor" -> {
                    // The field name is taken from the annotation's explicit value, so each
                    // accessor here names its field.
                    String field = (String) values(a, "value").get(0);
                    // A getter such as "()I" returns the field's type, and a setter such as "(I)V"
                    // takes it as its first argument; either way the type is I.
                    Type type = Type.getReturnType(m.desc).getSort() == Type.VOID ? Type.getArgumentTypes(m.desc)[0] : Type.getReturnType(m.desc);
                    if (!hasField(target, field, type.getDescriptor())) missing.add(name + ": no field " + field + " " + type);
                }
                case "Inject", "Redirect", "ModifyVariable", "ModifyArg" -> {
                    boolean found = false;
                    // One matching selector is enough, and only @Inject may fall back on the
                    // handler's signature.
                    for (Object selector : values(a, "method")) {
                        found |= hasInjectionPoint(target, (String) selector, m, kind.equals("Inject"));
                    }
                    // require = 0 lets a hook of another mod's class go unapplied; the default (1) stops the game.
                    if (!found && !value(a, "require", 1).equals(0)) {
                        missing.add(name + ": no method for " + values(a, "method") + " (" + m.name + ")");
                    }
                }
                default -> { }
            }
        }
    }

    /**
     * The selectors name the game's methods by their readable names, the stand-ins mostly by intermediary names.
     * A selector is found under its own name, else (for an injection) by the handler's arguments and returned
     * value, which must be the target method's (a handler taking no arguments: a method of the target itself).
     */
    private static boolean hasInjectionPoint(ClassNode target, String selector, MethodNode handler, boolean inject) {
        // A selector's descriptor is dropped, so "tick()V" is looked up as "tick".
        String simple = selector.contains("(") ? selector.substring(0, selector.indexOf('(')) : selector;
        for (ClassNode c = target; c != null; c = read(c.superName)) {
            for (MethodNode t : c.methods) {
                // Because && binds tighter than ||, a trailing '*' matches by prefix, and the
                // handler comparison runs only for @Inject.
                if (t.name.equals(simple) || simple.endsWith("*") && t.name.startsWith(simple.substring(0, simple.length() - 1)) || inject && matchesHandler(t, handler, c == target)) return true;
            }
        }
        return false;
    }

    /**
     * The arguments before the first org/spongepowered/ argument (the callback) must be the
     * target's arguments, and the callback's type gives the return type.
     */
    private static boolean matchesHandler(MethodNode target, MethodNode handler, boolean declared) {
        Type[] args = Type.getArgumentTypes(handler.desc);
        int callback = 0;
        while (callback < args.length && !args[callback].getInternalName().startsWith("org/spongepowered/")) callback++;
        // A handler without a callback argument cannot be matched, and constructors and static
        // initialisers ("<init>", "<clinit>") are never matched.
        if (callback == args.length || target.name.startsWith("<")) return false;
        String returned = "V";
        // The descriptor erases CallbackInfoReturnable's type argument, so it is read from the
        // generic signature. For "...CallbackInfoReturnable<Ljava/lang/Integer;>;" the 23
        // characters of "CallbackInfoReturnable<" are skipped, which leaves "Ljava/lang/Integer;".
        // A handler without a signature matches nothing.
        if (args[callback].getInternalName().endsWith("CallbackInfoReturnable")) {
            String sig = handler.signature == null ? "" : handler.signature;
            int open = sig.indexOf("CallbackInfoReturnable<");
            if (open < 0) return false;
            returned = sig.substring(open + 23, sig.indexOf(">;", open));
            returned = boxed(returned);
        }
        Type[] targetArgs = Type.getArgumentTypes(target.desc);
        // Boxing the target's return type lets "()I" match CallbackInfoReturnable<Integer>; a void
        // target stays "V" and matches a plain callback.
        String targetReturn = boxed(Type.getReturnType(target.desc).getDescriptor());
        if (!targetReturn.equals(returned)) return false;
        // A handler taking only the callback matches a method declared in the target itself, one
        // that takes no arguments and returns a value, such as "()I".
        if (callback == 0) return declared && !returned.equals("V") && targetArgs.length == 0;
        if (targetArgs.length != callback) return false;
        for (int i = 0; i < callback; i++) {
            // An Object parameter in the handler accepts any argument type at that position.
            if (!targetArgs[i].equals(args[i]) && !args[i].getDescriptor().equals("Ljava/lang/Object;")) return false;
        }
        return true;
    }

    /**
     * Maps the five primitive descriptors handled here to their wrapper descriptors; any other
     * descriptor is returned unchanged.
     */
    private static String boxed(String desc) {
        return switch (desc) {
            case "Z" -> "Ljava/lang/Boolean;";
            case "F" -> "Ljava/lang/Float;";
            case "I" -> "Ljava/lang/Integer;";
            case "D" -> "Ljava/lang/Double;";
            case "J" -> "Ljava/lang/Long;";
            default -> desc;
        };
    }

    /**
     * Both name and descriptor must match, and inherited fields count because the search climbs
     * superclasses until read() gives null.
     */
    private static boolean hasField(ClassNode target, String name, String desc) {
        for (ClassNode c = target; c != null; c = read(c.superName)) {
            for (FieldNode f : c.fields) if (f.name.equals(name) && f.desc.equals(desc)) return true;
        }
        return false;
    }

    /**
     * Same superclass walk as hasField, for methods matched by name and descriptor.
     */
    private static boolean hasMethod(ClassNode target, String name, String desc) {
        for (ClassNode c = target; c != null; c = read(c.superName)) {
            for (MethodNode m : c.methods) if (m.name.equals(name) && m.desc.equals(desc)) return true;
        }
        return false;
    }

    /**
     * Reads the names in the config's "client" array; they are relative to net.velneza.mixin and
     * are read again on every call.
     */
    private static List<String> listedMixins() throws IOException {
        try (InputStream in = MixinTargetsTest.class.getResourceAsStream("/velneza.mixins.json")) {
            List<String> names = new ArrayList<>();
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("client")) {
                names.add(e.getAsString());
            }
            return names;
        }
    }

    /**
     * Loads a class's structure without method bodies (SKIP_CODE), since only members, signatures
     * and annotations are compared. Null and java/ names answer null, so superclass walks end at
     * JDK classes.
     */
    private static ClassNode read(String internalName) {
        if (internalName == null || internalName.startsWith("java/")) return null;
        try (InputStream in = MixinTargetsTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Merges both annotation lists so that a lookup finds an annotation whatever its retention;
     * ASM leaves a list null when it is empty.
     */
    private static List<AnnotationNode> all(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    private static AnnotationNode annotation(List<AnnotationNode> list, String desc) {
        if (list != null) for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        return null;
    }

    /**
     * ASM stores an array value as a List and a single value as the object itself, and this helper
     * turns either into a list; an absent key gives an empty list.
     */
    private static List<Object> values(AnnotationNode a, String key) {
        Object v = value(a, key, null);
        if (v == null) return List.of();
        return v instanceof List<?> l ? new ArrayList<>(l) : List.of(v);
    }

    /**
     * ASM's values list alternates name and value, and only explicitly written values appear, so
     * an omitted attribute yields the fallback instead of its declared default.
     */
    private static Object value(AnnotationNode a, String key, Object fallback) {
        if (a != null && a.values != null) {
            for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        }
        return fallback;
    }
}
