// Stand-in for SpongePowered Mixin's transformer: weaves this mod's mixins into the compiled classes at build time.
package org.spongepowered.asm.mixin.transformer;

import static org.objectweb.asm.Opcodes.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Applies the mixin configs named in {@code fabric.mod.json} to the class files of a classes directory,
 * rewriting each target class in place. Supports {@code @Shadow}, {@code @Unique} members, field
 * initializers, added interfaces, {@code @Accessor} getters and {@code @Inject} at HEAD, TAIL and RETURN.
 * A mixin whose members the target already has is skipped, so weaving twice changes nothing.
 */
public final class MixinWeaver {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/";

    private final Path dir;

    private MixinWeaver(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        MixinWeaver weaver = new MixinWeaver(Path.of(args[0]));
        for (JsonElement entry : weaver.json("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonElement config = entry.isJsonObject() ? entry.getAsJsonObject().get("config") : entry;
            JsonObject json = weaver.json(config.getAsString());
            String pkg = json.get("package").getAsString().replace('.', '/');
            for (String side : List.of("mixins", "client", "server")) {
                if (json.has(side)) {
                    for (JsonElement name : json.getAsJsonArray(side)) {
                        weaver.apply(pkg + "/" + name.getAsString().replace('.', '/'));
                    }
                }
            }
        }
    }

    private JsonObject json(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject();
    }

    private void apply(String mixinName) throws IOException {
        ClassNode mixin = read(mixinName);
        AnnotationNode annotation = annotation(mixin.visibleAnnotations, mixin.invisibleAnnotations, MIXIN);
        String targetName = ((Type) ((List<?>) value(annotation, "value")).get(0)).getInternalName();
        ClassNode target = read(targetName);
        String label = "Mixin: " + mixinName.substring(mixinName.lastIndexOf('/') + 1) + " -> " + targetName;

        List<FieldNode> fields = new ArrayList<>();
        List<MethodNode> methods = new ArrayList<>();
        boolean isInterface = (mixin.access & ACC_INTERFACE) != 0;
        if (isInterface) {
            // Accessor interface: the target implements it, each @Accessor becomes a getter of its field.
            for (MethodNode method : mixin.methods) {
                methods.add(accessor(target, method));
            }
        } else {
            mixin = remap(mixinName, targetName);
            for (FieldNode field : mixin.fields) {
                if (annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW) == null) {
                    fields.add(field);
                }
            }
            for (MethodNode method : mixin.methods) {
                if (!method.name.equals("<init>") && (method.access & ACC_ABSTRACT) == 0
                        && annotation(method.visibleAnnotations, method.invisibleAnnotations, SHADOW) == null) {
                    methods.add(method);
                }
            }
        }

        boolean applied = fields.stream()
                .anyMatch(f -> target.fields.stream().anyMatch(t -> t.name.equals(f.name) && t.desc.equals(f.desc)))
                || methods.stream().anyMatch(m -> findMethod(target, m.name, m.desc) != null);
        if (applied) {
            System.out.println(label + " (already applied)");
            return;
        }

        List<String> interfaces = isInterface ? List.of(mixinName) : mixin.interfaces;
        for (String name : interfaces) {
            if (!target.interfaces.contains(name)) {
                target.interfaces.add(name);
            }
        }
        target.fields.addAll(fields);
        target.methods.addAll(methods);
        if (!isInterface) {
            addInitializers(target, findMethod(mixin, "<init>", "()V"));
            for (MethodNode handler : methods) {
                AnnotationNode inject = annotation(handler.visibleAnnotations, handler.invisibleAnnotations, INJECT);
                if (inject != null) {
                    inject(target, handler, inject);
                }
            }
        }
        write(target);
        System.out.println(label);
    }

    /** Reads the mixin with every reference to itself renamed to the target. */
    private ClassNode remap(String mixinName, String targetName) throws IOException {
        ClassNode node = new ClassNode();
        ClassRemapper remapper = new ClassRemapper(node, new SimpleRemapper(ASM9, mixinName, targetName));
        new ClassReader(bytes(mixinName)).accept(remapper, ClassReader.SKIP_FRAMES);
        return node;
    }

    private static MethodNode accessor(ClassNode target, MethodNode method) {
        AnnotationNode annotation = annotation(method.visibleAnnotations, method.invisibleAnnotations, ACCESSOR);
        // Mixin infers the field name from the accessor method's name (getFoo gives foo) when
        // value is empty. This stub instead throws for any @Accessor that does not name its field.
        String fieldName = (String) value(annotation, "value");
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalStateException("Only @Accessor methods naming their field are supported: " + method.name);
        }
        FieldNode field = target.fields.stream().filter(f -> f.name.equals(fieldName)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No field " + fieldName + " in " + target.name));
        Type type = Type.getType(field.desc);
        // Mixin treats a void @Accessor taking one argument as a setter. This stub always builds a
        // getter that loads the named field and returns it, whatever the interface method's
        // descriptor says.
        MethodNode getter = new MethodNode(ACC_PUBLIC, method.name, method.desc, null, null);
        getter.instructions.add(new VarInsnNode(ALOAD, 0));
        getter.instructions.add(new FieldInsnNode(GETFIELD, target.name, field.name, field.desc));
        getter.instructions.add(new InsnNode(type.getOpcode(IRETURN)));
        return getter;
    }

    /** Copies the mixin's field initializers into each target constructor, right after its super(...) call. */
    private static void addInitializers(ClassNode target, MethodNode mixinInit) {
        AbstractInsnNode superCall = constructorCall(mixinInit);
        List<AbstractInsnNode> body = new ArrayList<>();
        for (AbstractInsnNode insn = superCall.getNext(); insn != null; insn = insn.getNext()) {
            if (!(insn instanceof LineNumberNode) && !(insn instanceof FrameNode)) {
                body.add(insn);
            }
            if (insn instanceof VarInsnNode var && var.var != 0) {
                throw new IllegalStateException("Mixin field initializers using locals are not supported");
            }
        }
        body.remove(body.stream().filter(i -> i.getOpcode() == RETURN).reduce((a, b) -> b).orElseThrow());
        if (body.stream().noneMatch(i -> i.getOpcode() >= 0)) {
            return;
        }
        for (MethodNode ctor : target.methods) {
            AbstractInsnNode call = ctor.name.equals("<init>") ? constructorCall(ctor) : null;
            if (call != null && ((MethodInsnNode) call).owner.equals(target.superName)) {
                Map<LabelNode, LabelNode> labels = new HashMap<>();
                for (AbstractInsnNode insn : body) {
                    if (insn instanceof LabelNode label) {
                        labels.put(label, new LabelNode());
                    }
                }
                InsnList copy = new InsnList();
                body.forEach(insn -> copy.add(insn.clone(labels)));
                ctor.instructions.insert(call, copy);
            }
        }
    }

    /** The constructor's own super(...) or this(...) call: the first INVOKESPECIAL <init> not matching a NEW. */
    private static AbstractInsnNode constructorCall(MethodNode ctor) {
        int pending = 0;
        for (AbstractInsnNode insn : ctor.instructions) {
            if (insn.getOpcode() == NEW) {
                pending++;
            } else if (insn.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>")) {
                if (pending == 0) {
                    return insn;
                }
                pending--;
            }
        }
        throw new IllegalStateException("No super constructor call in " + ctor.name + ctor.desc);
    }

    private static void inject(ClassNode target, MethodNode handler, AnnotationNode inject) {
        boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        // Mixin lets a handler leave out the target's parameters and take only the callback info.
        // Here the handler's parameters, minus the last, must equal the target's exactly. The
        // method entries are compared as plain names, so a selector with a descriptor such as
        // name(I)V matches nothing and throws.
        Type[] targetArgs = Arrays.copyOf(handlerArgs, handlerArgs.length - 1);
        for (Object methodName : (List<?>) value(inject, "method")) {
            MethodNode method = target.methods.stream()
                    .filter(m -> m.name.equals(methodName) && Arrays.equals(Type.getArgumentTypes(m.desc), targetArgs))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No target method " + methodName + " for " + handler.name));
            if ((method.access & ACC_STATIC) != (handler.access & ACC_STATIC)) {
                throw new IllegalStateException(handler.name + " must be static exactly when " + methodName + " is");
            }
            List<AbstractInsnNode> returns = new ArrayList<>();
            for (AbstractInsnNode insn : method.instructions) {
                if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
                    returns.add(insn);
                }
            }
            int slot = method.maxLocals;
            for (Object at : (List<?>) value(inject, "at")) {
                String point = (String) value((AnnotationNode) at, "value");
                switch (point) {
                    // Mixin places a HEAD injection in a constructor after the super call. Here
                    // HEAD always goes before the first instruction of the method, constructors
                    // included.
                    case "HEAD" -> method.instructions.insert(callback(target, method, handler, cancellable, false, slot));
                    case "TAIL" -> method.instructions.insertBefore(returns.getLast(),
                            callback(target, method, handler, cancellable, false, slot));
                    case "RETURN" -> returns.forEach(r ->
                            method.instructions.insertBefore(r, callback(target, method, handler, cancellable, true, slot)));
                    // Mixin also supports injection points such as INVOKE, FIELD and NEW. This
                    // stub throws for every point other than HEAD, TAIL and RETURN, and it ignores
                    // shift, ordinal and slice settings on @At.
                    default -> throw new IllegalStateException("Unsupported injection point " + point);
                }
            }
            method.maxLocals = slot + 3; // the return value (up to two slots) and the callback info
        }
    }

    /**
     * Code calling the handler with a fresh CallbackInfo (kept in new locals from {@code freeSlot} on)
     * and returning early when it was cancelled.
     */
    private static InsnList callback(ClassNode target, MethodNode method, MethodNode handler,
            boolean cancellable, boolean atReturn, int freeSlot) {
        Type returnType = Type.getReturnType(method.desc);
        boolean isVoid = returnType.getSort() == Type.VOID;
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        String info = CALLBACK + (isVoid ? "CallbackInfo" : "CallbackInfoReturnable");
        boolean passValue = atReturn && !isVoid;
        int valueSlot = freeSlot;
        int infoSlot = freeSlot + 2;

        InsnList code = new InsnList();
        if (passValue) {
            code.add(new VarInsnNode(returnType.getOpcode(ISTORE), valueSlot));
        }
        code.add(new TypeInsnNode(NEW, info));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode(method.name));
        code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
        if (passValue) {
            code.add(new VarInsnNode(returnType.getOpcode(ILOAD), valueSlot));
            box(code, returnType);
        }
        String init = passValue ? "(Ljava/lang/String;ZLjava/lang/Object;)V" : "(Ljava/lang/String;Z)V";
        code.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>", init));
        code.add(new VarInsnNode(ASTORE, infoSlot));

        int slot = 0;
        if (!isStatic) {
            code.add(new VarInsnNode(ALOAD, slot++));
        }
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
            slot += arg.getSize();
        }
        code.add(new VarInsnNode(ALOAD, infoSlot));
        int invoke = isStatic ? INVOKESTATIC : (handler.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        code.add(new MethodInsnNode(invoke, target.name, handler.name, handler.desc));

        if (cancellable) {
            LabelNode proceed = new LabelNode();
            code.add(new VarInsnNode(ALOAD, infoSlot));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, info, "isCancelled", "()Z"));
            code.add(new JumpInsnNode(IFEQ, proceed));
            if (!isVoid) {
                code.add(new VarInsnNode(ALOAD, infoSlot));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, info, "getReturnValue", "()Ljava/lang/Object;"));
                unbox(code, returnType);
            }
            code.add(new InsnNode(returnType.getOpcode(IRETURN)));
            code.add(proceed);
        }
        if (passValue) {
            code.add(new VarInsnNode(returnType.getOpcode(ILOAD), valueSlot));
        }
        return code;
    }

    private static void box(InsnList code, Type type) {
        String box = boxName(type);
        if (box != null) {
            code.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + type.getDescriptor() + ")L" + box + ";"));
        }
    }

    private static void unbox(InsnList code, Type type) {
        String box = boxName(type);
        code.add(new TypeInsnNode(CHECKCAST, box != null ? box : type.getInternalName()));
        if (box != null) {
            code.add(new MethodInsnNode(INVOKEVIRTUAL, box, type.getClassName() + "Value", "()" + type.getDescriptor()));
        }
    }

    private static String boxName(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }

    private static MethodNode findMethod(ClassNode owner, String name, String desc) {
        return owner.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst().orElse(null);
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) {
            all.addAll(visible);
        }
        if (invisible != null) {
            all.addAll(invisible);
        }
        return all.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation != null && annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(key)) {
                    return annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    private ClassNode read(String name) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name)).accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    private void write(ClassNode node) throws IOException {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String a, String b) {
                List<String> supers = new ArrayList<>();
                for (String name = a; name != null; name = superName(name)) {
                    supers.add(name);
                }
                for (String name = b; name != null; name = superName(name)) {
                    if (supers.contains(name)) {
                        return name;
                    }
                }
                return "java/lang/Object";
            }
        };
        node.accept(writer);
        Files.write(dir.resolve(node.name + ".class"), writer.toByteArray());
    }

    /** The superclass of a class in the classes directory or on the weaver's class path (Object if unknown). */
    private String superName(String name) {
        if (name.equals("java/lang/Object")) {
            return null;
        }
        try {
            return new ClassReader(bytes(name)).getSuperName();
        } catch (IOException e) {
            return "java/lang/Object";
        }
    }

    private byte[] bytes(String name) throws IOException {
        Path file = dir.resolve(name + ".class");
        if (Files.exists(file)) {
            return Files.readAllBytes(file);
        }
        try (InputStream in = MixinWeaver.class.getClassLoader().getResourceAsStream(name + ".class")) {
            if (in == null) {
                throw new IOException("Class not found: " + name);
            }
            return in.readAllBytes();
        }
    }
}
