/*
 * Part of the stand-in server (not rebuilt): makes the optional plug-ins' stand-ins present, so the
 * hooks find them, and turns typed lines into their input (chat, dialog and form answers) or prints
 * what they hold (placeholders, map markers, packets sent).
 */
package standin.server;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import de.bluecolored.bluemap.api.BlueMapAPI;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.plugin.Plugin;
import org.geysermc.floodgate.api.FloodgateApi;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.SquaremapProvider;

final class OptionalPlugins {
    private final StandInServer server;
    private final Set<String> present;
    private BlueMapAPI blueMap;
    private MapWorld squaremapWorld;

    OptionalPlugins(StandInServer server, String names) {
        this.server = server;
        this.present = Set.of(names.toLowerCase(java.util.Locale.ROOT).split(","));
        for (String name : names.split(",")) if (!name.isBlank()) server.pluginManager.addPlugin(new Present(name.trim()));
        if (has("packetevents")) {
            PacketEvents.setAPI(new PacketEventsAPI<>(server));
            PacketEvents.getAPI().init();
        }
        if (has("squaremap")) {
            squaremapWorld = new MapWorld(server.world);
            SquaremapProvider.register(() -> List.of(squaremapWorld));
        }
        if (has("bluemap")) {
            blueMap = new BlueMapAPI();
            blueMap.addWorld(server.world, "world", "surface");
        }
    }

    /** BlueMap comes up after the plug-ins it serves, as on a real server. */
    void afterEnable() {
        if (blueMap != null) BlueMapAPI.registerInstance(blueMap);
    }

    boolean has(String name) {
        return present.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    void markBedrock(Player p) {
        FloodgateApi.getInstance().addBedrockPlayer(p.getUniqueId());
    }

    Entity spawn(EntityType type, Location at) {
        Entity e = switch (type) {
            case COW, SHEEP, PIG, WOLF, HORSE, SNIFFER, ARMADILLO -> new Animals();
            case VILLAGER -> new Villager();
            case ARMOR_STAND -> new ArmorStand();
            case ITEM_FRAME -> new ItemFrame();
            case PAINTING -> new Painting();
            case TNT -> new TNTPrimed();
            case MINECART -> new StorageMinecart();
            case ZOMBIE, CREEPER -> new LivingEntity();
            default -> new Entity();
        };
        e.setType(type);
        e.teleport(at);
        return e;
    }

    void handle(String[] a, String line) {
        switch (a[0]) {
            case "placeholder" -> System.out.println("[placeholder] "
                    + PlaceholderExpansion.setPlaceholders(server.player(a[1]), line.trim().split("\\s+", 3)[2]));
            case "markers" -> {
                if (blueMap != null) blueMap.getMaps().forEach(map -> map.getMarkerSets().forEach((id, set) ->
                        set.getMarkers().forEach((key, marker) -> System.out.println("[bluemap] " + id + "/" + key + " " + marker))));
                if (squaremapWorld != null) squaremapWorld.layerRegistry().entries().forEach((key, layer) ->
                        layer.getMarkers().forEach(marker -> System.out.println("[squaremap] " + key + " " + marker)));
            }
            case "packets" -> {
                PacketEvents.getAPI().getPlayerManager().getSentPackets().forEach(p -> System.out.println("[packet] " + p));
                PacketEvents.getAPI().getPlayerManager().getSentPackets().clear();
            }
            default -> System.out.println("[server] not handled yet: " + line);
        }
    }

    /** An optional plug-in that is present and enabled; its API is the stand-in in stubs/. */
    private record Present(String getName) implements Plugin {
        @Override
        public File getDataFolder() {
            return new File("plugins", getName);
        }

        @Override
        public Logger getLogger() {
            return Logger.getLogger(getName);
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
