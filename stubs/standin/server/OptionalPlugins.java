/*
 * Part of the stand-in server (not rebuilt): makes the optional plug-ins' stand-ins present, so the
 * hooks find them, and turns typed lines into their input (chat, dialog and form answers) or prints
 * what they hold (placeholders, map markers, packets sent).
 */
package standin.server;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import de.bluecolored.bluemap.api.BlueMapAPI;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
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
import org.bukkit.plugin.PluginDescriptionFile;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;
import vn.ixsalin.crosslocator.CrossLocator;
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
        // Each listed name becomes a bare plug-in entry with no jar or main class behind it, so a
        // lookup by name finds it, but it is never an instance of that plug-in's real main class.
        for (String name : names.split(",")) if (!name.isBlank()) server.pluginManager.addPlugin(new Present(name.trim()));
        if (has("packetevents")) {
            PacketEvents.setAPI(new PacketEventsAPI<>(server));
            PacketEvents.getAPI().init();
        }
        if (has("squaremap")) {
            squaremapWorld = new MapWorld(server.world);
            SquaremapProvider.register(() -> List.of(squaremapWorld));
        }
        CrossLocator.setInstance(has("crosslocator") ? new CrossLocator() : null);
        if (has("bluemap")) {
            blueMap = new BlueMapAPI();
            blueMap.addWorld(server.world, "world", "surface");
        }
    }

    /** BlueMap comes up after the plug-ins it serves, as on a real server. */
    void afterEnable() {
        if (blueMap != null) BlueMapAPI.registerInstance(blueMap);
    }

    void stop() {
        if (blueMap != null) BlueMapAPI.unregisterInstance();
    }

    boolean has(String name) {
        return present.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    void markBedrock(Player p) {
        FloodgateApi.getInstance().addBedrockPlayer(p.getUniqueId());
    }

    Entity spawn(EntityType type, Location at) {
        Entity e = switch (type) {
            // Several animal types share one generic Animals object, and zombies and creepers
            // share one generic LivingEntity, so a check for a more specific entity interface
            // fails here; a real server spawns the interface that matches each type.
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
            case "chat" -> {
                Player p = server.player(a[1]);
                String text = line.trim().split("\\s+", 3)[2];
                AsyncChatEvent event = server.fire(new AsyncChatEvent(p, Component.text(text)));
                if (!event.isCancelled()) System.out.println("[chat] " + p.getName() + ": " + text);
            }
            case "dialog" -> dialog(server.player(a[1]), a);
            case "form" -> form(server.player(a[1]), a);
            default -> System.out.println("[server] unknown input: " + line);
        }
    }

    /** `dialog NAME` prints the shown dialog's text and lists its buttons; `dialog NAME N [key=value ...]` presses button N. */
    private void dialog(Player p, String[] a) {
        Dialog dialog = p.getShownDialog();
        if (dialog == null) {
            System.out.println("[server] no dialog shown to " + p.getName());
            return;
        }
        List<ActionButton> buttons = new ArrayList<>();
        if (dialog.type() instanceof ConfirmationType c) buttons.addAll(List.of(c.yesButton(), c.noButton()));
        if (dialog.type() instanceof MultiActionType m) {
            buttons.addAll(m.actions());
            if (m.exitAction() != null) buttons.add(m.exitAction());
        }
        if (a.length < 3) {
            dialog.base().body().forEach(b -> System.out.println("[dialog] "
                    + (b instanceof PlainMessageDialogBody m ? Player.plain(m.contents()) : b)));
            for (int i = 0; i < buttons.size(); i++) System.out.println("[dialog] " + i + ": " + Player.plain(buttons.get(i).label()));
            dialog.base().inputs().forEach(in -> System.out.println("[dialog] input " + in.key() + ": " + Player.plain(in.label())));
            return;
        }
        Map<String, Object> values = new HashMap<>();
        for (DialogInput in : dialog.base().inputs()) {
            Object initial = null;
            if (in instanceof TextDialogInput t) initial = t.initial();
            if (in instanceof BooleanDialogInput b) initial = b.initial();
            if (in instanceof NumberRangeDialogInput n) initial = n.initial() != null ? n.initial() : n.start();
            if (in instanceof SingleOptionDialogInput o) initial = o.entries().stream()
                    .filter(SingleOptionDialogInput.OptionEntry::initial).findFirst().orElse(o.entries().get(0)).id();
            values.put(in.key(), initial);
        }
        for (int i = 3; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            Object old = values.get(kv[0]);
            boolean text = dialog.base().inputs().stream().anyMatch(in -> in.key().equals(kv[0]) && in instanceof TextDialogInput);
            values.put(kv[0], old instanceof Boolean ? (Object) Boolean.parseBoolean(kv[1])
                    : old instanceof Float ? (Object) Float.parseFloat(kv[1]) : text ? kv[1].replace('_', ' ') : kv[1]);
        }
        ActionButton button = buttons.get(Integer.parseInt(a[2]));
        if (button.action() instanceof DialogAction.CustomClickAction click && !click.click(values, p)) {
            System.out.println("[server] dialog button expired");
        }
    }

    /** `form NAME ANSWER...`: answers the last form sent to the player (button index, yes/no, or one value per field). */
    private void form(Player p, String[] a) {
        List<FloodgateApi.SentForm> sent = FloodgateApi.getInstance().getSentForms();
        Form form = null;
        for (FloodgateApi.SentForm f : sent) if (f.player().equals(p.getUniqueId())) form = f.form();
        if (form == null) System.out.println("[server] no form sent to " + p.getName());
        else if (form instanceof SimpleForm f) f.respond(Integer.parseInt(a[2]));
        else if (form instanceof ModalForm f) f.respond(a[2].equalsIgnoreCase("yes") || a[2].equals("0"));
        else if (form instanceof CustomForm f) {
            Object[] values = new Object[f.content().size()];
            for (int i = 0; i < values.length && i + 2 < a.length; i++) {
                String v = a[i + 2];
                values[i] = v.equals("-") ? null : switch (f.content().get(i).type()) {
                    case "dropdown" -> Integer.parseInt(v);
                    case "slider" -> Float.parseFloat(v);
                    case "toggle" -> Boolean.parseBoolean(v);
                    default -> v.replace('_', ' ');
                };
            }
            f.respond(values);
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
            // This is always true, because nothing here ever disables these entries; a real
            // plug-in reports false once it is disabled.
            return true;
        }

        @Override
        public PluginDescriptionFile getDescription() {
            return new PluginDescriptionFile(getName, "stand-in");
        }
    }
}
