// Stand-in for the Paper server API, for running SyteRel without a server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * The server behind Bukkit: loads the plug-in from plugin.yml, runs commands, events and a
 * 20 tick/s scheduler on one main thread, and keeps the online players. All output goes through
 * print, which strips colour codes.
 */
public final class StandInServer implements PluginManager, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Pattern COLOUR = Pattern.compile("(?i)§[0-9a-fk-orx]");

    private final PrintStream out;
    private final File pluginsFolder;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, OfflinePlayer> joined = new ConcurrentHashMap<>();
    private final File joinedFile;
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    final List<Bar> bars = new CopyOnWriteArrayList<>();
    final CommandSender console = new ConsoleSender();
    private PluginDescriptionFile loading;

    private final Queue<Task> pending = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
    private final AtomicInteger taskIds = new AtomicInteger();
    final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Craft Scheduler Thread"));
    private final LinkedBlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final Thread mainThread = daemon(this::loop, "Server thread");
    private volatile long currentTick;
    private volatile long doneTick;
    private volatile boolean running = true;

    /** Starts the main thread, then loads and enables the plug-in on it. */
    public StandInServer(File serverDir, PrintStream out) {
        this.out = out;
        this.pluginsFolder = new File(serverDir, "plugins");
        this.joinedFile = new File(serverDir, "players.txt");
        readJoined();
        Bukkit.setServer(this);
        // Handler lists are static: a server started before in this JVM may have left listeners.
        HandlerList.unregisterAll();
        setUpLog4j(out);
        mainThread.start();
        onMain(this::loadPlugins);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * No log4j2.xml here: root level INFO and one appender printing "[LEVEL] message" to this
     * server's stream, in place of any earlier one (log4j outlives a server in the JVM).
     */
    private static void setUpLog4j(PrintStream out) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        LoggerConfig root = ctx.getConfiguration().getRootLogger();
        List.copyOf(root.getAppenders().keySet()).forEach(root::removeAppender);
        root.setLevel(org.apache.logging.log4j.Level.INFO);
        Appender appender = OutputStreamAppender.newBuilder().setName("StandIn").setTarget(out).setLayout(
                PatternLayout.newBuilder().withPattern("[%level] %msg%n").withCharset(StandardCharsets.UTF_8).build()).build();
        appender.start();
        root.addAppender(appender, null, null);
        ctx.updateLoggers();
    }

    // ==================== OUTPUT ====================

    public void print(String text) {
        synchronized (out) {
            out.println(COLOUR.matcher(text).replaceAll(""));
        }
    }

    /** "[Steve] text", each line of the text prefixed. */
    void tell(String who, String text) {
        for (String line : text.split("\n", -1)) print("[" + who + "] " + line);
    }

    void log(Level level, String message, Throwable thrown) {
        print("[" + (level == Level.WARNING ? "WARN" : level.getName()) + "] " + message);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            print(trace.toString().stripTrailing());
        }
    }

    /** Prints "[INFO] [SyteRel] msg", the prefix as Bukkit's PluginLogger adds it. */
    public Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                log(r.getLevel(), "[" + name + "] " + new SimpleFormatter().formatMessage(r), r.getThrown());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    // ==================== PLUG-INS ====================

    public File getPluginsFolder() { return pluginsFolder; }

    /** The description of the plug-in whose main class is being made. */
    public PluginDescriptionFile loadingDescription() { return loading; }

    /** The PlaceholderAPI stand-in first, then the plug-in plugin.yml names, with its commands. */
    @SuppressWarnings("unchecked")
    private void loadPlugins() {
        loading = new PluginDescriptionFile("PlaceholderAPI", "2.11.6", Papi.class.getName());
        Papi papi = new Papi();
        plugins.put(papi.getName(), papi);
        papi.setEnabled(true);
        JavaPlugin plugin;
        Map<String, Object> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
            loading = new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version")),
                    (String) yml.get("main"));
            plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            log(Level.SEVERE, "Could not load the plug-in of plugin.yml", t);
            return;
        }
        plugins.put(plugin.getName(), plugin);
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, spec) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = spec == null ? null : spec.get("aliases");
            Stream.concat(Stream.of(name), aliases instanceof List<?> l ? l.stream() : Stream.ofNullable(aliases))
                    .map(a -> a.toString().toLowerCase(Locale.ROOT))
                    .forEach(label -> {
                        commands.putIfAbsent(label, command);
                        commands.putIfAbsent(prefix + label, command);
                    });
        });
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((perm, spec) ->
                permissionDefaults.put(perm, spec == null ? "op" : String.valueOf(spec.getOrDefault("default", "op"))));
        if (!setEnabled(plugin, true)) disablePlugin(plugin);
    }

    /** Logs "Enabling/Disabling name v1.0.0", and an exception of onEnable or onDisable; false on one. */
    private boolean setEnabled(JavaPlugin plugin, boolean enabled) {
        String name = plugin.getDescription().getFullName();
        plugin.getLogger().info((enabled ? "Enabling " : "Disabling ") + name);
        try {
            plugin.setEnabled(enabled);
            return true;
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + name, t);
            return false;
        }
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) { return plugins.containsKey(name) && plugins.get(name).isEnabled(); }

    /** onDisable, then its tasks are cancelled and its listeners dropped, as in Bukkit. */
    @Override
    public void disablePlugin(Plugin plugin) {
        onMain(() -> {
            if (!plugin.isEnabled()) return;
            setEnabled((JavaPlugin) plugin, false);
            Stream.concat(pending.stream(), queue.stream()).filter(t -> t.plugin == plugin).forEach(Task::cancel);
            HandlerList.unregisterAll(plugin);
        });
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** A permission's plugin.yml default applies (op when undeclared, as in Bukkit). */
    boolean permits(Player player, String permission) {
        String def = permissionDefaults.getOrDefault(permission, "op");
        // Bukkit knows the defaults true, false, op and notop; here any value other than true or
        // false, notop included, requires op, while in Bukkit notop grants the permission to
        // non-operators only.
        return def.equals("true") || !def.equals("false") && player.isOp();
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    void op(String name) {
        // Ops live only in this in-memory set, so they are gone when this server stops, whereas a
        // real server keeps them in ops.json.
        ops.add(name.toLowerCase(Locale.ROOT));
        console.sendMessage("Made " + name + " a server operator");
    }

    // ==================== EVENTS ====================

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which throws IllegalPluginAccessException when a plug-in that is not
        // enabled registers listeners, this stub registers them for a disabled plug-in too;
        // callEvent then skips them for as long as the plug-in stays disabled.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlerList(method.getParameterTypes()[0])
                    .register(new RegisteredListener(listener, method, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    /** The static getHandlerList of the event class or of the nearest superclass declaring one. */
    private static HandlerList handlerList(Class<?> type) {
        try {
            return (HandlerList) type.getDeclaredMethod("getHandlerList").invoke(null);
        } catch (NoSuchMethodException e) {
            if (type.getSuperclass() != Event.class && Event.class.isAssignableFrom(type.getSuperclass())) {
                return handlerList(type.getSuperclass());
            }
            throw new IllegalStateException("Unable to find handler list for event " + type.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A handler's exception is logged and the next handler still runs. */
    @Override
    public void callEvent(Event event) {
        // Bukkit refuses a synchronous event fired off the main thread with an
        // IllegalStateException; this stub has no thread check, so the handlers run on whichever
        // thread calls it.
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + l.getPlugin().getDescription().getFullName(), t);
            }
        }
    }

    // ==================== COMMANDS ====================

    /** A command line without its '/', split and looked up as Bukkit's command map does. */
    void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        String label = words.length == 0 ? "" : words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String owner = command.getPlugin().getDescription().getFullName();
        try {
            if (!command.getPlugin().isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner + " - plugin is disabled.");
            }
            // The executor is called directly, unlike PluginCommand.execute in Bukkit: the
            // command's plugin.yml permission is not tested, and a false return does not send the
            // usage message to the sender.
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner, t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Logged through log4j first, so filters on the root logger see it, then preprocessed. */
    void playerCommand(StandInPlayer player, String line) {
        LogManager.getLogger("Server").info(player.getName() + " issued server command: /" + line);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        callEvent(event);
        if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
    }

    /** "label args..."; without a completer, or when it answers null, the matching online names. */
    List<String> tabComplete(CommandSender sender, String partial) {
        String[] words = partial.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length == 1) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> result = command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return result != null ? result : online.stream().map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    // ==================== PLAYERS ====================

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The server folder's players.txt: a "uuid name" line a join, the last line of a name counting. */
    private void readJoined() {
        if (!joinedFile.exists()) return;
        try {
            for (String line : Files.readAllLines(joinedFile.toPath())) {
                String[] f = line.split(" ", 2);
                joined.put(f[1].toLowerCase(Locale.ROOT), new Offline(UUID.fromString(f[0]), true));
            }
        } catch (IOException e) {
            log(Level.WARNING, "Could not read " + joinedFile, e);
        }
    }

    void addPlayer(StandInPlayer player) {
        online.add(player);
        Offline known = new Offline(player.getUniqueId(), true);
        if (!known.equals(joined.put(player.getName().toLowerCase(Locale.ROOT), known))) {
            try {
                Files.writeString(joinedFile.toPath(), player.getUniqueId() + " " + player.getName() + "\n",
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                log(Level.WARNING, "Could not write " + joinedFile, e);
            }
        }
        print("[INFO] " + player.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    /** As on a disconnect: the open menu is closed, then the quit event. */
    void removePlayer(StandInPlayer player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.online = false;
        print("[INFO] " + player.getName() + " left the game");
    }

    StandInPlayer getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The exact name in any case, else the shortest online name starting with it, as Bukkit. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : online.stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Names that ever joined this server folder keep their UUID and have played before. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        OfflinePlayer known = joined.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : known != null ? known : new Offline(offlineUuid(name), false);
    }

    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Menu(owner, InventoryType.CHEST, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The style and flags are dropped in this stub, while a Bukkit boss bar keeps them for
        // getStyle and hasFlag.
        Bar bar = new Bar(title, color);
        bars.add(bar);
        return bar;
    }

    // ==================== SCHEDULER ====================

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    /** As in Bukkit, every task (an async one too) starts at the next tick at the earliest. */
    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        Task task = new Task(taskIds.incrementAndGet(), plugin, body, sync, period);
        task.nextRun = currentTick + Math.max(0, delay);
        pending.add(task);
        return task;
    }

    /** Runs console jobs as they come and a tick every 50 ms. */
    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            Runnable job = null;
            try {
                long left = next - System.nanoTime();
                if (left > 0) job = inbox.poll(left, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (job != null) {
                job.run();
            } else if (System.nanoTime() >= next) {
                tick();
                next = Math.max(next + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
            }
        }
    }

    private void tick() {
        long now = ++currentTick;
        for (Task t; (t = pending.poll()) != null; ) queue.add(t);
        while (!queue.isEmpty() && queue.peek().nextRun <= now) {
            Task task = queue.poll();
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else async.execute(task::run);
            if (task.period > 0) {
                task.nextRun = now + task.period;
                queue.add(task);
            }
        }
        synchronized (this) {
            doneTick = now;
            notifyAll();
        }
    }

    /** Runs the job on the main thread and returns when it has run. */
    public void onMain(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(job, null);
        inbox.add(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns once the main thread has finished that many more ticks. */
    public synchronized void waitTicks(long ticks) throws InterruptedException {
        long target = currentTick + ticks;
        while (doneTick < target && running) wait(1000);
    }

    public boolean isRunning() { return running; }

    /** Disables the plug-ins (last loaded first), then ends the main thread and the async pool. */
    public void stop() {
        onMain(() -> {
            List<Plugin> all = new ArrayList<>(plugins.values());
            Collections.reverse(all);
            all.forEach(this::disablePlugin);
            online.forEach(p -> p.online = false);
            online.clear();
            running = false;
        });
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable body, boolean sync, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName()
                        + " generated an exception", t);
            }
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    /** Holds every permission; its messages print as "[Console] text". */
    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) { tell("Console", message); }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    }

    /** A player known by name, without a connection. */
    record Offline(UUID getUniqueId, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override
        public boolean isOnline() { return Bukkit.getPlayer(getUniqueId) != null; }
    }
}
