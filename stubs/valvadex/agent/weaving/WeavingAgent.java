// Stand-in for the APM agent (the host), which cannot be had here: its weaving, done while the
// application loads classes. A class marked @SkipLoad is replaced by the application's own class of
// that name; a class marked @Weaving has its methods put into the application's own class of that
// name, each OriginMethod.call() in them running the library's renamed body.
package valvadex.agent.weaving;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class WeavingAgent implements ClassFileTransformer {

    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String SKIP_LOAD = "Lvalvadex/agent/api/weaving/SkipLoad;";
    private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";

    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new WeavingAgent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (loader == null || className == null || !marked(classfileBuffer)) {
            return null;
        }
        try {
            byte[] own = applicationClass(loader, className);
            if (own == null) {
                return null;
            }
            return contains(classfileBuffer, WEAVING) ? weave(read(classfileBuffer), read(own)) : own;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean marked(byte[] bytes) {
        return contains(bytes, WEAVING) || contains(bytes, SKIP_LOAD);
    }

    private static boolean contains(byte[] bytes, String text) {
        return new String(bytes, StandardCharsets.ISO_8859_1).contains(text);
    }

    /** The other class file of that name that the loader sees: the application's own. */
    private static byte[] applicationClass(ClassLoader loader, String className) throws IOException {
        Enumeration<URL> urls = loader.getResources(className + ".class");
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream()) {
                byte[] bytes = in.readAllBytes();
                if (!marked(bytes)) {
                    return bytes;
                }
            }
        }
        return null;
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    private static byte[] weave(ClassNode weave, ClassNode own) {
        // The weave's other methods (its lambdas) get names that the library's cannot have.
        Map<String, String> renamed = new HashMap<>();
        for (MethodNode method : weave.methods) {
            if (!method.name.startsWith("<") && findMethod(own, method.name, method.desc) == null) {
                renamed.put(method.name + method.desc, "weave$" + method.name);
            }
        }
        for (MethodNode method : weave.methods) {
            if (method.name.startsWith("<")) {
                continue;
            }
            MethodNode origin = findMethod(own, method.name, method.desc);
            if (origin != null) {
                origin.name += "$origin";
                origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                callOrigin(own.name, method, origin);
            } else {
                method.name = renamed.get(method.name + method.desc);
            }
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(own.name) && renamed.containsKey(call.name + call.desc)) {
                    call.name = renamed.get(call.name + call.desc);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    for (int i = 0; i < indy.bsmArgs.length; i++) {
                        if (indy.bsmArgs[i] instanceof Handle h && h.getOwner().equals(own.name) && renamed.containsKey(h.getName() + h.getDesc())) {
                            indy.bsmArgs[i] = new Handle(h.getTag(), h.getOwner(), renamed.get(h.getName() + h.getDesc()), h.getDesc(), h.isInterface());
                        }
                    }
                }
            }
            own.methods.add(method);
        }
        own.version = Math.max(own.version, weave.version);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        own.accept(writer);
        return writer.toByteArray();
    }

    private static MethodNode findMethod(ClassNode node, String name, String desc) {
        for (MethodNode method : node.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) {
                return method;
            }
        }
        return null;
    }

    /** Replaces each OriginMethod.call() by a call of the origin with this and the parameter slots. */
    private static void callOrigin(String owner, MethodNode method, MethodNode origin) {
        boolean isStatic = (origin.access & Opcodes.ACC_STATIC) != 0;
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (insn instanceof MethodInsnNode call && call.owner.equals(ORIGIN_METHOD)) {
                InsnList load = new InsnList();
                int slot = 0;
                if (!isStatic) {
                    load.add(new VarInsnNode(Opcodes.ALOAD, slot++));
                }
                for (Type arg : Type.getArgumentTypes(origin.desc)) {
                    load.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                    slot += arg.getSize();
                }
                load.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
                method.instructions.insert(call, load);
                method.instructions.remove(call);
            }
        }
    }
}
