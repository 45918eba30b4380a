// Stand-in for the host platform: the kinds of a form's controls, which the host reads from the form's metadata. That
// metadata is not here; instead the plug-in's own class files tell: where the code casts getControl("key") to a
// control class, that key is that kind of control.
package kd.bos.stub.runner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public final class ControlTypes {
    private ControlTypes() {
    }

    /**
     * The control kinds that a plug-in class, its superclasses and their interfaces (outside the host) cast getControl
     * results to: key to control class. Looks for the bytes "load constant text; call getControl; cast" in the class
     * files.
     */
    public static Map<String, Class<? extends Control>> of(Class<?> plugin) {
        return CACHE.computeIfAbsent(plugin, ControlTypes::scan);
    }

    private static final Map<Class<?>, Map<String, Class<? extends Control>>> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static Map<String, String> controlNames;

    /**
     * A control class by its full name, or by its simple name among the stand-in's control classes (in whatever package
     * of the host it stands).
     */
    @SuppressWarnings("unchecked")
    public static synchronized Class<? extends Control> named(String name) {
        try {
            return (Class<? extends Control>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // a simple name
        }
        if (controlNames == null) {
            controlNames = new java.util.HashMap<>();
            try {
                java.net.URI where = Control.class.getProtectionDomain().getCodeSource().getLocation().toURI();
                java.nio.file.Path root = java.nio.file.Paths.get(where);
                java.nio.file.FileSystem jar = java.nio.file.Files.isDirectory(root) ? null
                        : java.nio.file.FileSystems.newFileSystem(root, (ClassLoader) null);
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(jar == null ? root : jar.getPath("/"))) {
                    java.nio.file.Path base = jar == null ? root : jar.getPath("/");
                    files.map(f -> base.relativize(f).toString().replace('\\', '/'))
                            .filter(f -> f.startsWith("kd/bos/") && f.endsWith(".class") && !f.contains("$"))
                            .map(f -> f.substring(0, f.length() - 6).replace('/', '.')).filter(ControlTypes::isControl)
                            .forEach(cls -> controlNames.putIfAbsent(cls.substring(cls.lastIndexOf('.') + 1), cls));
                } finally {
                    if (jar != null) {
                        jar.close();
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("cannot list the control classes", e);
            }
        }
        String found = controlNames.get(name);
        if (found == null) {
            throw new IllegalArgumentException("no control class " + name);
        }
        try {
            return (Class<? extends Control>) Class.forName(found);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no control class " + name, e);
        }
    }

    private static boolean isControl(String className) {
        try {
            return Control.class.isAssignableFrom(Class.forName(className, false, Control.class.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static Map<String, Class<? extends Control>> scan(Class<?> plugin) {
        Map<String, Class<? extends Control>> found = new LinkedHashMap<>();
        for (Class<?> c = plugin; c != null && !c.getName().startsWith("kd.bos.") && c != Object.class; c = c.getSuperclass()) {
            scanWithInterfaces(c, found);
        }
        return found;
    }

    /** A class and the interfaces outside the host whose default methods it runs. */
    private static void scanWithInterfaces(Class<?> c, Map<String, Class<? extends Control>> found) {
        try {
            scan(c, found);
        } catch (IOException | RuntimeException e) {
            // a class file that cannot be read tells nothing
        }
        for (Class<?> i : c.getInterfaces()) {
            if (!i.getName().startsWith("kd.bos.")) {
                scanWithInterfaces(i, found);
            }
        }
    }

    private static void scan(Class<?> c, Map<String, Class<? extends Control>> found) throws IOException {
        byte[] bytes = read(c);
        if (bytes == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        in.readInt();
        in.readUnsignedShort();
        in.readUnsignedShort();
        int count = in.readUnsignedShort();
        Object[] pool = new Object[count];
        int[] tags = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            tags[i] = tag;
            switch (tag) {
                case 1:
                    pool[i] = in.readUTF();
                    break;
                case 3:
                case 4:
                    in.readInt();
                    break;
                case 5:
                case 6:
                    in.readLong();
                    i++;
                    break;
                case 7:
                case 8:
                case 16:
                case 19:
                case 20:
                    pool[i] = in.readUnsignedShort();
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                    pool[i] = new int[] {in.readUnsignedShort(), in.readUnsignedShort()};
                    break;
                case 15:
                    in.readUnsignedByte();
                    in.readUnsignedShort();
                    break;
                default:
                    return;
            }
        }
        ClassLoader loader = c.getClassLoader();
        for (int p = 0; p + 8 < bytes.length; p++) {
            int op = bytes[p] & 0xff;
            int stringRef;
            int next;
            if (op == 0x12) {
                stringRef = bytes[p + 1] & 0xff;
                next = p + 2;
            } else if (op == 0x13) {
                stringRef = u2(bytes, p + 1);
                next = p + 3;
            } else {
                continue;
            }
            if (stringRef <= 0 || stringRef >= count || tags[stringRef] != 8) {
                continue;
            }
            int call = bytes[next] & 0xff;
            int len = call == 0xb9 ? 5 : 3;
            if ((call != 0xb6 && call != 0xb7 && call != 0xb9) || next + len + 2 >= bytes.length) {
                continue;
            }
            int ref = u2(bytes, next + 1);
            if (ref <= 0 || ref >= count || (tags[ref] != 10 && tags[ref] != 11)
                    || !"getControl".equals(memberName(pool, tags, ref))) {
                continue;
            }
            int cast = next + len;
            if ((bytes[cast] & 0xff) != 0xc0) {
                continue;
            }
            int cls = u2(bytes, cast + 1);
            if (cls <= 0 || cls >= count || tags[cls] != 7) {
                continue;
            }
            String key = (String) pool[(Integer) pool[stringRef]];
            String name = ((String) pool[(Integer) pool[cls]]).replace('/', '.');
            try {
                Class<?> type = Class.forName(name, false, loader);
                if (Control.class.isAssignableFrom(type)) {
                    put(found, key, type.asSubclass(Control.class));
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not a control class here
            }
        }
    }

    /** Keeps the most specific kind when a key is cast to several. */
    private static void put(Map<String, Class<? extends Control>> found, String key, Class<? extends Control> type) {
        Class<? extends Control> old = found.get(key);
        if (old == null || old.isAssignableFrom(type)) {
            found.put(key, type);
        }
    }

    private static String memberName(Object[] pool, int[] tags, int ref) {
        int nameAndType = ((int[]) pool[ref])[1];
        if (tags[nameAndType] != 12) {
            return null;
        }
        return (String) pool[((int[]) pool[nameAndType])[0]];
    }

    private static int u2(byte[] b, int p) {
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }

    private static byte[] read(Class<?> c) throws IOException {
        String res = c.getName().replace('.', '/') + ".class";
        ClassLoader loader = c.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : c.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(res)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
