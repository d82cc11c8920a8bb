/*
 * Records calls made on proxy-built listeners and gives tests reflection and media helpers. The
 * handler in as adds one "name arg1 arg2" line to calls and the raw arguments to args, in that
 * order, so first can pair a name with its arguments by index. set and get reach private or static
 * fields through their declaring class and turn reflection failures into AssertionError. media
 * stores the silent WAV from wav as a file in the app's media folder.
 */
package com.bradavan.ar.rendering;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test listener for any of the SDK's listener interfaces: records each call as "name arg1 arg2". */
public class Recorder {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<Object[]> args = new CopyOnWriteArrayList<>();
    /** What isConnectionAvailable answers. */
    public boolean online = false;

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            // Object methods are answered without being recorded: equals and hashCode by identity,
            // toString as "Recorder".
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Recorder";
            if (method.getName().equals("isConnectionAvailable")) return online;
            StringBuilder line = new StringBuilder(method.getName());
            for (Object o : a == null ? new Object[0] : a) line.append(' ').append(o);
            calls.add(line.toString());
            args.add(a == null ? new Object[0] : a);
            // Each recorded method returns null, so it only suits methods returning void or an
            // object type; a primitive result would fail on unboxing.
            return null;
        });
    }

    /** Arguments of the first recorded call with that name, or null. */
    public Object[] first(String name) {
        // Matches the bare name of a call without arguments, or the name followed by a space, so
        // "get" does not match "getSceneInfo".
        for (int i = 0; i < calls.size(); i++)
            if (calls.get(i).equals(name) || calls.get(i).startsWith(name + " ")) return args.get(i);
        return null;
    }

    public static void set(Class<?> owner, Object target, String name, Object value) {
        try {
            // getDeclaredField only sees fields declared on owner itself, so owner may be a
            // superclass of target; target is null for a static field.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Class<?> owner, Object target, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a silent WAV of the given length as the app's media file of that name. */
    public static void media(android.content.Context context, String name, int millis) throws java.io.IOException {
        java.io.File dir = new java.io.File(com.bradavan.ar.recognition.RecognitionManager.getAppDataPath(context), "media");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, name).toPath(), wav(millis));
    }

    /** A silent mono 16-bit PCM WAV of the given length. */
    public static byte[] wav(int millis) {
        // Mono 16-bit audio at 8000 Hz takes 16000 bytes a second, so 20000 ms gives 320000 data
        // bytes and 100 ms gives 1600.
        int rate = 8000, data = rate * 2 * millis / 1000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF header: total size minus 8, a 16-byte fmt chunk for PCM, mono, rate, byte
        // rate and block align 2, then the data size. The buffer is zero-filled, so every sample
        // after the 44 header bytes is silent.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }
}
