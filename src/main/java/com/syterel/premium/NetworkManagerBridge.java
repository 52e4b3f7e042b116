package com.syterel.premium;

import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.injector.temporary.TemporaryPlayer;
import com.syterel.SyteRel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

/**
 * Reflection into the running server's network objects for PremiumPacketListener. Member names
 * differ between versions and mappings (obfuscated, Spigot, Mojang), so fields and methods are
 * found by their type, and server or authlib types that are not on our classpath by class name.
 * Every method returns null/false on failure instead of throwing; the caller checks the result
 * and logs {@link #diagnosePipeline(Channel)} or disconnects.
 */
public final class NetworkManagerBridge {

    /** The name vanilla gives the Connection handler in every channel pipeline. */
    private static final String CONNECTION_HANDLER = "packet_handler";
    private static final String GAME_PROFILE_CLASS = "com.mojang.authlib.GameProfile";

    private NetworkManagerBridge() {}

    /**
     * During login ProtocolLib hands out a temporary player whose injector holds the channel in a
     * Channel-typed field. For any other player the objects reachable from it are searched a few
     * levels deep. The injector is read straight from TemporaryPlayer, as ProtocolLib's factory
     * does, because loading that factory class builds a new proxy type.
     */
    public static Channel getChannel(PacketEvent event) {
        // Throwable rather than Exception, so linkage errors from the ProtocolLib types also end
        // as null.
        try {
            Player player = event.getPlayer();
            Object root = player instanceof TemporaryPlayer temporary ? temporary.getInjector() : player;
            // With depth 3, fields are read on the root and on objects up to three references away
            // from it.
            return (Channel) findValue(root, Channel.class, 3);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Turns on AES/CFB8 for both directions, as the server does after its own key exchange. Paper
     * exposes a method taking the SecretKey (its native cipher path); vanilla one taking the
     * (decrypt, encrypt) ciphers, keyed and IV'd with the shared secret. The caller ignores the
     * result, so a failure is logged here: without encryption the client cannot be understood.
     */
    public static boolean enableEncryption(Channel channel, SecretKey key) {
        try {
            Object connection = getConnection(channel);
            if (connection != null) {
                // The SecretKey form is searched over all methods before the cipher pair is tried,
                // so on a connection offering both, the key form is used.
                for (Method m : instanceMethods(connection.getClass())) {
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 1 && p[0] == SecretKey.class) {
                        m.invoke(connection, key);
                        return true;
                    }
                }
                for (Method m : instanceMethods(connection.getClass())) {
                    Class<?>[] p = m.getParameterTypes();
                    if (p.length == 2 && p[0] == Cipher.class && p[1] == Cipher.class) {
                        // The parameter order is (decrypt, encrypt); swapped, both directions
                        // would be garbled. Each direction gets its own Cipher because CFB8 keeps
                        // running state.
                        m.invoke(connection, cipher(Cipher.DECRYPT_MODE, key), cipher(Cipher.ENCRYPT_MODE, key));
                        return true;
                    }
                }
            }
            // Reached when there is no connection handler or neither method signature exists.
            SyteRel.getInstance().getLogger().warning("[Premium] No encryption method found on the connection");
        } catch (Throwable t) {
            // The server's own CryptException arrives wrapped by the reflective call.
            Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            SyteRel.getInstance().getLogger().warning("[Premium] Could not enable encryption: " + cause);
        }
        return false;
    }

    /** The server's Connection object, which sits in the pipeline as its packet handler. */
    public static Object getConnection(Channel channel) {
        try {
            // Netty returns null when no handler has that name.
            return channel == null ? null : channel.pipeline().get(CONNECTION_HANDLER);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The connection's current packet listener while it is the login one. Fields are typed as the
     * generic PacketListener, so the value's class is checked: a "Login" class that implements a
     * PacketListener (ServerLoginPacketListenerImpl, or LoginListener under Spigot names).
     */
    public static Object getLoginListener(Object connection) {
        if (connection == null) return null;
        try {
            // Fields come subclass first, then superclass, and the first match in that order wins.
            for (Field f : instanceFields(connection.getClass())) {
                Object value = f.get(connection);
                if (value != null && value.getClass().getSimpleName().contains("Login")
                        && hasInterfaceEndingWith(value.getClass(), "PacketListener")) {
                    return value;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Puts a new GameProfile (premium UUID, name) into every GameProfile field of the listener,
     * which is the profile the server finishes the login with. No skin properties are copied.
     */
    public static boolean setVerifiedProfile(Object loginListener, UUID uuid, String name) {
        if (loginListener == null) return false;
        try {
            boolean set = false;
            for (Field f : instanceFields(loginListener.getClass())) {
                // Compared by name because GameProfile is loaded by the server, not by this
                // plugin.
                if (f.getType().getName().equals(GAME_PROFILE_CLASS)) {
                    // If a later field throws, fields already replaced stay replaced and the
                    // result is still false.
                    Object profile = f.getType().getConstructor(UUID.class, String.class).newInstance(uuid, name);
                    f.set(loginListener, profile);
                    set = true;
                }
            }
            // False when the listener has no GameProfile field at all.
            return set;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Moves the login state machine past authentication, where the server's own key handling
     * would have left it; the listener's next tick then checks and accepts the player. Our
     * intercept skipped the vanilla Hello/Key handling, so the state is still the first one.
     */
    public static boolean advanceToReadyToAccept(Object loginListener) {
        if (loginListener == null) return false;
        try {
            for (Field f : instanceFields(loginListener.getClass())) {
                // Only enum fields are tried; the first one holding a READY or VERIFYING constant
                // is taken, and the others give null and are skipped.
                if (!f.getType().isEnum()) continue;
                Object target = stateAfterAuthentication(f.getType());
                if (target != null) {
                    f.set(loginListener, target);
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Handler names and classes of the pipeline, then the fields of the connection and listener. */
    public static String diagnosePipeline(Channel channel) {
        StringBuilder sb = new StringBuilder();
        try {
            if (channel == null) return "channel: null";
            sb.append("pipeline:\n");
            for (String name : channel.pipeline().names()) {
                ChannelHandler handler = channel.pipeline().get(name);
                sb.append("  ").append(name).append(" = ")
                        .append(handler == null ? "null" : handler.getClass().getName()).append('\n');
            }
            Object connection = getConnection(channel);
            appendFields(sb, "connection", connection);
            appendFields(sb, "login listener", getLoginListener(connection));
        } catch (Throwable t) {
            // What was collected before the failure is kept ahead of the error.
            sb.append("diagnostics failed: ").append(t);
        }
        return sb.toString();
    }

    /**
     * Pre-1.20.2 servers accept the login on the tick after READY_TO_ACCEPT; newer ones have no
     * such constant and run their login checks on the tick after VERIFYING. Enums with neither
     * constant are not the login state and give null.
     */
    private static Object stateAfterAuthentication(Class<?> enumType) {
        Object verifying = null;
        for (Object constant : enumType.getEnumConstants()) {
            String name = ((Enum<?>) constant).name();
            // A READY match returns at once, so it wins over VERIFYING whatever the constant
            // order.
            if (name.contains("READY")) return constant;
            if (name.equals("VERIFYING")) verifying = constant;
        }
        return verifying;
    }

    /**
     * Breadth-first search, at most {@code depth} references away from the root, for a field value
     * of the given type, so the nearest match wins. JDK types, arrays and enums are not entered.
     */
    private static Object findValue(Object root, Class<?> type, int depth) throws IllegalAccessException {
        // Identity-based, so objects with their own equals or hashCode are not merged, and cycles
        // stop here.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object> level = new ArrayList<>();
        if (root != null) level.add(root);
        for (int d = 0; d <= depth && !level.isEmpty(); d++) {
            List<Object> next = new ArrayList<>();
            for (Object obj : level) {
                // An object reached by two paths is scanned once.
                if (!seen.add(obj)) continue;
                for (Field f : instanceFields(obj.getClass())) {
                    if (f.getType().isPrimitive()) continue;
                    Object value = f.get(obj);
                    // isInstance is false for null, so empty fields never match.
                    if (type.isInstance(value)) return value;
                    if (value != null && !value.getClass().isArray() && !value.getClass().isEnum()
                            && !value.getClass().getModule().isNamed()) {
                        next.add(value);
                    }
                }
            }
            level = next;
        }
        return null;
    }

    /**
     * Declared instance fields of the class and its superclasses that can be made accessible;
     * trySetAccessible skips JDK internals the module system keeps closed instead of throwing.
     */
    private static List<Field> instanceFields(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // trySetAccessible returns false rather than throwing InaccessibleObjectException.
                if (!Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) fields.add(f);
            }
        }
        return fields;
    }

    /**
     * Same walk as instanceFields, so a method overridden in a subclass appears before its
     * superclass version.
     */
    private static List<Method> instanceMethods(Class<?> c) {
        List<Method> methods = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers()) && m.trySetAccessible()) methods.add(m);
            }
        }
        return methods;
    }

    /**
     * Walks the superclass chain and recurses into superinterfaces, so an indirectly inherited
     * listener interface also counts.
     */
    private static boolean hasInterfaceEndingWith(Class<?> c, String suffix) {
        for (; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getSimpleName().endsWith(suffix) || hasInterfaceEndingWith(i, suffix)) return true;
            }
        }
        return false;
    }

    /** Minecraft's stream cipher: AES/CFB8 with the shared secret as both key and IV. */
    private static Cipher cipher(int mode, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        // The key's raw bytes are the IV: 16 bytes for AES-128, one AES block.
        cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
        return cipher;
    }

    private static void appendFields(StringBuilder sb, String label, Object obj) throws IllegalAccessException {
        if (obj == null) {
            sb.append(label).append(": null\n");
            return;
        }
        sb.append(label).append(" (").append(obj.getClass().getName()).append("):\n");
        for (Field f : instanceFields(obj.getClass())) {
            Object value = f.get(obj);
            // Simple values are shown as they are; objects only by class, to keep the dump short.
            String shown = value == null || value instanceof Enum || value instanceof Number
                    || value instanceof Boolean || value instanceof String
                    ? String.valueOf(value) : value.getClass().getName();
            sb.append("  ").append(f.getName()).append(" : ").append(f.getType().getSimpleName())
                    .append(" = ").append(shown).append('\n');
        }
    }
}
