/*
 * Stand-in for the Paper server (not rebuilt): it does the host's part and no more. It reads
 * plugin.yml from the plug-in jar, creates the main class with its data folder, enables it, keeps one
 * world and its players in memory, registers the optional plug-ins' stand-ins, runs the scheduler on
 * a 50 ms tick loop, turns typed lines into the events and commands a real server would produce,
 * and disables the plug-in on `stop`. What the plug-in shows players is printed by Player.show.
 */
package standin.server;

import io.papermc.paper.threadedregions.scheduler.TickScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.InMemoryEconomy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    /** The optional plug-ins whose stand-ins are present unless -Dstandin.plugins names fewer. */
    static final String ALL_PLUGINS = "Vault,PlaceholderAPI,packetevents,floodgate,BlueMap,squaremap,CrossLocator";

    final World world = new World("world", UUID.nameUUIDFromBytes("world".getBytes(StandardCharsets.UTF_8)));
    final Map<UUID, Player> players = new ConcurrentHashMap<>();
    final Map<String, Entity> entities = new ConcurrentHashMap<>();
    final Map<Block, Inventory.BlockHolder> containers = new ConcurrentHashMap<>();
    final PluginManager pluginManager = new PluginManager();
    final ServicesManager servicesManager = new ServicesManager();
    final TickScheduler scheduler = new TickScheduler();
    final InMemoryEconomy economy = new InMemoryEconomy();
    final File pluginsFolder;
    final CommandSender console = new Console();
    JavaPlugin plugin;
    OptionalPlugins optional;

    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "target/CrossClaim.jar");
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "run/plugins"));
        server.start(jar);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        // All pending input lines run before each scheduler tick, and the 50 ms sleep comes on top
        // of that, so ticks are never faster and often slower than a real server's 20 per second.
        while (true) {
            String line;
            while ((line = lines.poll()) != null) {
                if (!server.handle(line)) {
                    server.stop();
                    return;
                }
            }
            server.scheduler.tick();
            Thread.sleep(50);
        }
    }

    /** Loads the plug-in from its jar (or a classes folder) and enables it, as the server does at start-up. */
    public void start(File jar) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        if (jar.isDirectory()) {
            try (InputStream in = new java.io.FileInputStream(new File(jar, "plugin.yml"))) {
                description = new Yaml().load(in);
            }
        } else {
            try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                description = new Yaml().load(in);
            }
        }
        String name = String.valueOf(description.get("name"));
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Object commands = description.get("commands");
        plugin.init(name, String.valueOf(description.get("version")), new File(pluginsFolder, name),
                commands instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).toList() : List.of());
        optional = new OptionalPlugins(this, System.getProperty("standin.plugins", ALL_PLUGINS));
        servicesManager.register(Economy.class, economy, plugin, ServicePriority.Normal);
        pluginManager.addPlugin(plugin);
        System.out.println("[server] enabling " + name);
        plugin.setEnabled(true);
        optional.afterEnable();
        System.out.println("[server] " + name + (plugin.isEnabled() ? " enabled" : " failed to enable"));
    }

    public void stop() {
        System.out.println("[server] disabling " + plugin.getName());
        for (Player p : List.copyOf(players.values())) quit(p);
        pluginManager.disablePlugin(plugin);
        optional.stop();
        System.out.println("[server] stopped");
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    static boolean cancelled(Event event) {
        return event instanceof Cancellable c && c.isCancelled();
    }

    Player player(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        throw new IllegalArgumentException("no player " + name);
    }

    Block block(String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    Entity entity(String name) {
        Entity e = entities.get(name.toLowerCase(Locale.ROOT));
        return e != null ? e : player(name);
    }

    public Player join(String name, boolean bedrock, boolean op) {
        Player p = new Player(UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)), name,
                world.getSpawnLocation());
        if (op) p.getPermissions().add("*");
        else p.getPermissions().add("crossclaim.use");
        if (bedrock) optional.markBedrock(p);
        players.put(p.getUniqueId(), p);
        fire(new PlayerJoinEvent(p));
        return p;
    }

    void quit(Player p) {
        fire(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
        p.setOnline(false);
    }

    void move(Player p, Location to) {
        PlayerMoveEvent event = fire(new PlayerMoveEvent(p, p.getLocation(), to));
        if (cancelled(event)) p.show("server", "move cancelled");
        else p.teleport(event.getTo());
    }

    void report(String what, Event event) {
        System.out.println("[server] " + what + (cancelled(event) ? " denied" : " allowed"));
    }

    /** Clicks a block with the item in slot 0 (the held item); an allowed right-click on a container opens it. */
    void interact(Player p, Block b, Action action) {
        // The held item is always read from slot 0, whereas a real player holds whichever hotbar
        // slot is selected.
        PlayerInteractEvent event = fire(new PlayerInteractEvent(p, action, p.getInventory().getItem(0), b, BlockFace.UP, EquipmentSlot.HAND));
        report("interact " + b.getType(), event);
        if (cancelled(event) || action != Action.RIGHT_CLICK_BLOCK || !isContainer(b.getType())) return;
        // Every container opens as a 27-slot inventory kept per block, even hoppers, furnaces and
        // dispensers, which have fewer slots on a real server.
        Inventory inv = containers.computeIfAbsent(b, k -> Inventory.BlockHolder.of(k, 27)).getInventory();
        InventoryOpenEvent open = fire(new InventoryOpenEvent(new InventoryView(inv, p)));
        report("open " + b.getType(), open);
        if (!cancelled(open)) p.openInventory(inv);
    }

    static boolean isContainer(Material m) {
        return m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL || m == Material.HOPPER
                || m == Material.FURNACE || m == Material.DISPENSER || m == Material.DROPPER;
    }

    void click(Player p, int slot, ClickType type) {
        Inventory top = p.getOpenInventory();
        if (top == null) {
            p.show("server", "no inventory open");
            return;
        }
        // Firing the event is all a click does here: no item moves whether or not a listener
        // cancels it, unlike on a real server.
        fire(new InventoryClickEvent(new InventoryView(top, p), top, slot, type));
    }

    void close(Player p) {
        Inventory top = p.getOpenInventory();
        if (top == null) return;
        fire(new InventoryCloseEvent(new InventoryView(top, p)));
        p.closeInventory();
    }

    void command(CommandSender sender, String line, boolean tab) {
        String[] parts = (tab ? line.stripLeading() : line.trim()).split("\\s+", -1);
        PluginCommand command = plugin.getCommand(parts[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (command == null) System.out.println("[server] unknown command " + parts[0]);
        else if (tab) System.out.println("[server] tab: " + command.tabComplete(sender, parts[0], args));
        else command.execute(sender, parts[0], args);
    }

    /** Runs one typed line; false on `stop`. */
    public boolean handle(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(a[1], line.contains(" bedrock"), line.contains(" op"));
                case "quit" -> quit(player(a[1]));
                case "perm" -> player(a[1]).getPermissions().add(a[2]);
                case "move" -> move(player(a[1]), new Location(world, Double.parseDouble(a[2]),
                        Double.parseDouble(a[3]), Double.parseDouble(a[4])));
                case "set" -> world.setTypeAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
                case "break" -> {
                    Block b = block(a, 2);
                    BlockBreakEvent event = fire(new BlockBreakEvent(b, player(a[1])));
                    report("break " + b.getType(), event);
                    if (!cancelled(event)) b.setType(Material.AIR);
                }
                case "place" -> {
                    Block b = block(a, 2);
                    Material before = b.getType();
                    b.setType(Material.valueOf(a[5].toUpperCase(Locale.ROOT)));
                    BlockPlaceEvent event = fire(new BlockPlaceEvent(b, player(a[1])));
                    report("place " + b.getType(), event);
                    if (cancelled(event)) b.setType(before);
                }
                case "interact" -> interact(player(a[1]), block(a, 2),
                        a.length > 5 && a[5].equalsIgnoreCase("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK);
                case "spawn" -> {
                    Entity e = optional.spawn(EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)),
                            new Location(world, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5])));
                    entities.put(a[2].toLowerCase(Locale.ROOT), e);
                }
                case "damage" -> report("damage " + a[2], fire(new EntityDamageByEntityEvent(player(a[1]), entity(a[2]))));
                case "piston" -> {
                    Block piston = block(a, 1);
                    BlockFace face = BlockFace.valueOf(a[4].toUpperCase(Locale.ROOT));
                    Block pushed = piston.getRelative(face);
                    // Only the one block in front of the piston is listed as pushed, while a real
                    // server lists the whole row of blocks the piston moves.
                    report("piston", fire(new BlockPistonExtendEvent(piston, new ArrayList<>(List.of(pushed)), face)));
                }
                case "flow" -> {
                    Block from = block(a, 1);
                    report("flow", fire(new BlockFromToEvent(from, from.getRelative(BlockFace.valueOf(a[4].toUpperCase(Locale.ROOT))))));
                }
                case "explode" -> {
                    Block center = block(a, 1);
                    List<Block> blocks = new ArrayList<>();
                    // The affected blocks are simply the centre's neighbour for each BlockFace
                    // value, not the blocks a real blast reaches based on its power and the
                    // blocks' resistance.
                    for (BlockFace f : BlockFace.values()) blocks.add(center.getRelative(f));
                    Entity tnt = optional.spawn(EntityType.TNT, center.getLocation());
                    EntityExplodeEvent event = fire(new EntityExplodeEvent(tnt, blocks, org.bukkit.ExplosionResult.DESTROY));
                    System.out.println("[server] explosion destroys " + event.blockList().size() + " of 6 blocks");
                }
                case "cmd" -> command(a[1].equalsIgnoreCase("console") ? console : player(a[1]),
                        line.trim().split("\\s+", 3)[2], false);
                case "tab" -> command(player(a[1]), line.stripLeading().split("\\s+", 3)[2], true);
                case "click" -> click(player(a[1]), Integer.parseInt(a[2]),
                        a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "close" -> close(player(a[1]));
                case "put" -> player(a[1]).getOpenInventory().setItem(Integer.parseInt(a[2]),
                        new ItemStack(Material.valueOf(a[3].toUpperCase(Locale.ROOT)), a.length > 4 ? Integer.parseInt(a[4]) : 1));
                case "give" -> player(a[1]).getInventory().addItem(
                        new ItemStack(Material.valueOf(a[2].toUpperCase(Locale.ROOT)), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                case "money" -> {
                    Player p = player(a[1]);
                    economy.depositPlayer(p, Double.parseDouble(a[2]));
                    System.out.println("[server] balance of " + p.getName() + ": " + economy.getBalance(p));
                }
                case "chat", "dialog", "form", "placeholder", "markers", "packets" -> optional.handle(a, line);
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "stop" -> {
                    return false;
                }
                default -> System.out.println("[server] unknown input: " + line);
            }
        } catch (RuntimeException ex) {
            System.out.println("[server] could not run '" + line + "': " + ex);
        }
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a snapshot copy, while Bukkit returns a view that follows players as they
        // join and leave.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = players.get(id);
        // For an id that is not online, this gives an object whose name is always null and which
        // stays offline with no Player even if that player joins later, unlike Bukkit's offline
        // players.
        return p != null ? p : new Offline(id);
    }

    @Override
    public World getWorld(UUID id) {
        // Only the one world exists here; a real server looks the id up among all loaded worlds.
        return world.getUID().equals(id) ? world : null;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public TickScheduler getScheduler() {
        return scheduler;
    }

    Plugin plugin() {
        return plugin;
    }

    /** A player who is not online: only the id is known. */
    record Offline(UUID getUniqueId) implements OfflinePlayer {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public Player getPlayer() {
            return null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** The server console: may run every command. */
    static final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[console] " + Player.plain(message));
        }
    }
}
