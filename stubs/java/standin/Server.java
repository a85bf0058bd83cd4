// Stand-in for the Bukkit/Paper server (a host program that is not rebuilt): a plain stand-in
// that loads one plugin and lets it run, with worlds in memory, a ticking main thread, one
// player and a console on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server, its scheduler and its plugin manager. Usage: standin.Server <server folder> <plugin jar> */
public final class Server implements org.bukkit.Server, BukkitScheduler, PluginManager {
    private static final Pattern STATE = Pattern.compile(
            "(?:minecraft:)?([a-z0-9_]+)(?:\\[([a-z0-9_]+=[a-z0-9_]+(?:,[a-z0-9_]+=[a-z0-9_]+)*)?\\])?");
    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final Map<String, Flat> worlds = new ConcurrentHashMap<>();
    private final Alex player;
    private final Console console = new Console();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private PluginDescriptionFile description;
    private JavaPlugin plugin;
    private boolean enabled;
    private volatile boolean stopped;
    private volatile long now;
    /** The tick from which console lines are read again, after a wait. */
    private long resume;

    private Server(File folder) {
        this.folder = folder;
        player = new Alex(getWorld("world"));
    }

    /** Starts a server in the folder and enables the plugin whose plugin.yml the loader holds. */
    public static Server start(File folder, ClassLoader loader) throws ReflectiveOperationException {
        Server s = new Server(folder);
        Bukkit.setServer(s);
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            private final SimpleFormatter f = new SimpleFormatter();

            @Override public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + f.formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        s.description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        Constructor<?> c = Class.forName(s.description.getMain(), true, loader).getDeclaredConstructor();
        c.setAccessible(true);
        s.plugin = (JavaPlugin) c.newInstance();
        s.plugin.init(s.description, new File(folder, "plugins/" + s.description.getName()));
        try {
            // Only onEnable is called; Bukkit calls onLoad on each plugin before enabling it, and
            // this stub never does.
            s.plugin.onEnable();
            s.enabled = true;
        } catch (RuntimeException | Error e) {
            LOG.log(Level.SEVERE, "Error enabling " + s.description.getName(), e);
        }
        return s;
    }

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[1]).toURI().toURL()}, Server.class.getClassLoader());
        Server s = start(new File(args[0]), loader);
        System.out.println("Done; type /blocktown ... or stop");
        Thread in = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(s.lines::add);
            s.lines.add("stop");
        });
        in.setDaemon(true);
        in.start();
        while (!s.stopped) {
            long t = System.currentTimeMillis();
            s.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - t)));
        }
    }

    // ---- for tests

    public Alex player() { return player; }
    public JavaPlugin plugin() { return plugin; }

    /** One tick on the caller's thread: console lines waiting, then the tasks that are due. */
    public void tick() {
        now++;
        for (String l; !stopped && now >= resume && (l = lines.poll()) != null; ) line(l);
        List<Task> due;
        synchronized (tasks) { due = new ArrayList<>(tasks); }
        for (Task t : due) {
            if (t.cancelled || t.due > now) continue;
            if (t.period > 0) t.due += t.period;
            else t.cancelled = true;
            t.run();
        }
        synchronized (tasks) { tasks.removeIf(t -> t.cancelled); }
    }

    /** Ticks until done, sleeping about 2 ms between ticks so asynchronous work can finish. */
    public void runUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == maxTicks) throw new IllegalStateException("not done after " + maxTicks + " ticks");
            tick();
            LockSupport.parkNanos(2_000_000);
        }
    }

    /** Handles one console line now: "/..." is typed by the player, anything else by the console. */
    public void line(String text) {
        String t = text.trim();
        if (t.isEmpty()) return;
        try {
            if (t.startsWith("/")) { command(player, t.substring(1).trim().split("\\s+")); return; }
            String[] w = t.split("\\s+", t.startsWith("setblock ") ? 6 : 0);
            Flat world = (Flat) player.getWorld();
            switch (w[0]) {
                case "tp":
                    player.at = new Location(w.length > 4 ? getWorld(w[4]) : world,
                            Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                    break;
                case "perm":
                    if (w[2].equals("on")) player.perms.add(w[1]);
                    else player.perms.remove(w[1]);
                    break;
                case "spawn":
                    CreatureSpawnEvent e = new CreatureSpawnEvent(new Location(world, Double.parseDouble(w[1]), -60,
                            Double.parseDouble(w[2])), CreatureSpawnEvent.SpawnReason.NATURAL);
                    callEvent(e);
                    System.out.println("spawn at " + w[1] + " " + w[2] + ": " + (e.isCancelled() ? "cancelled" : "allowed"));
                    break;
                case "setblock":
                    world.set(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                            createBlockData(w[4]), w.length > 5 ? new String[]{w[5]} : null);
                    break;
                case "wait":
                    resume = now + Math.round(Double.parseDouble(w[1]) * 20);
                    break;
                case "stop":
                    stop();
                    break;
                default:
                    command(console, w);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Could not run " + t, e);
        }
    }

    private void command(CommandSender who, String[] w) {
        if (enabled) for (Map.Entry<String, Object> c : description.getCommands().entrySet()) {
            Object aliases = c.getValue() instanceof Map ? ((Map<?, ?>) c.getValue()).get("aliases") : null;
            // Labels match case-sensitively here, while Bukkit lowercases the typed label first;
            // the command's permission from plugin.yml is not tested either.
            if (c.getKey().equals(w[0]) || (aliases instanceof List ? ((List<?>) aliases).contains(w[0]) : w[0].equals(aliases))) {
                PluginCommand pc = plugin.getCommand(c.getKey());
                // The executor's return value is ignored; Bukkit sends the command's usage message
                // when it returns false.
                pc.getExecutor().onCommand(who, pc, w[0], Arrays.copyOfRange(w, 1, w.length));
                return;
            }
        }
        System.out.println("Unknown command");
    }

    /** Disables the plugin, saves every world as text and ends the asynchronous pool. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        if (enabled) try {
            plugin.onDisable();
        } catch (RuntimeException | Error e) {
            LOG.log(Level.SEVERE, "Error disabling " + description.getName(), e);
        }
        synchronized (tasks) { tasks.clear(); }
        for (Flat w : worlds.values()) try {
            w.save(folder.toPath());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not save " + w.getName(), e);
        }
        pool.shutdown();
    }

    // ---- the server

    @Override public BlockData createBlockData(String text) {
        Matcher m = STATE.matcher(text);
        // Any lowercase name passes this pattern, so unknown block names are accepted here,
        // whereas Bukkit throws IllegalArgumentException for them.
        if (!m.matches()) throw new IllegalArgumentException("Could not parse data: " + text);
        String s = "minecraft:" + m.group(1);
        if (m.group(2) != null) {
            String[] kv = m.group(2).split(",");
            Arrays.sort(kv, Comparator.comparing(p -> p.substring(0, p.indexOf('='))));
            s += "[" + String.join(",", kv) + "]";
        }
        return new Flat.Data(s);
    }

    /**
     * An unknown name creates a new empty world here; Bukkit returns null for a world that is not
     * loaded.
     */
    @Override public org.bukkit.World getWorld(String name) { return worlds.computeIfAbsent(name, Flat::new); }
    @Override public Collection<Alex> getOnlinePlayers() { return List.of(player); }
    public Console getConsoleSender() { return console; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }

    // ---- the scheduler

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return later(r, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return later(r, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) {
        return later(r, delay, Math.max(1, period));
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        Task t = new Task(r, 0, 0);
        pool.execute(() -> { if (!t.cancelled) t.run(); });
        return t;
    }

    private Task later(Runnable r, long delay, long period) {
        Task t = new Task(r, now + Math.max(1, delay), period);
        synchronized (tasks) { tasks.add(t); }
        return t;
    }

    private static final class Task implements BukkitTask {
        final Runnable r;
        long due;
        final long period;
        volatile boolean cancelled;

        Task(Runnable r, long due, long period) { this.r = r; this.due = due; this.period = period; }

        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                LOG.log(Level.WARNING, "A task threw", e);
            }
        }
    }

    // ---- the plugin manager

    @Override public void registerEvents(Listener l, Plugin p) {
        // Priority and ignoreCancelled on @EventHandler are not read, so priorities do not order
        // the calls and every handler also gets cancelled events, unlike Bukkit; the plugin
        // argument is ignored as well.
        for (Method m : l.getClass().getDeclaredMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(Map.entry(l, m));
            }
    }

    /** Hands the event to every registered method that takes it. */
    public void callEvent(Event e) {
        // No thread check is made: Bukkit throws IllegalStateException when a synchronous event is
        // called off the main thread, or an asynchronous one from it.
        for (Map.Entry<Listener, Method> h : handlers)
            if (h.getValue().getParameterTypes()[0].isInstance(e)) try {
                h.getValue().invoke(h.getKey(), e);
            } catch (ReflectiveOperationException x) {
                LOG.log(Level.SEVERE, "Could not pass " + e.getClass().getSimpleName(), x);
            }
    }

    /** The console: every permission; what it is told is printed and kept. */
    public static final class Console implements ConsoleCommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();

        public List<String> messages() { return messages; }

        @Override public boolean hasPermission(String name) { return true; }

        @Override public void sendMessage(String message) {
            System.out.println("[console] " + message);
            messages.add(message);
        }
    }
}
