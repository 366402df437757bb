/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.TickScheduler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** A connected player; what the plug-in shows them is printed as one line per message. */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private boolean online = true;
    private boolean sneaking;
    private Inventory openInventory;

    public Player(UUID id, String name, Location location) {
        this.name = name;
        setUniqueId(id);
        setType(EntityType.PLAYER);
        teleport(location);
    }

    /** Prints what the player is shown; the host may override it to capture the output. */
    public void show(String kind, String text) {
        System.out.println("[" + name + "] " + kind + ": " + text);
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public boolean hasPermission(String permission) {
        // A "*" entry grants every permission here, unlike Bukkit; defaults and operator status
        // are never consulted.
        return permissions.contains("*") || permissions.contains(permission);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        for (String p : permissions) out.add(new PermissionAttachmentInfo(p, true));
        return out;
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", plain(message));
    }

    public void sendActionBar(Component message) {
        show("actionbar", plain(message));
    }

    public void showTitle(Title title) {
        show("title", plain(title.title()) + " | " + plain(title.subtitle()));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound name is printed.
        show("sound", sound.name());
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        show("particle", particle + " " + location.getX() + " " + location.getY() + " " + location.getZ() + " " + data);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getOpenInventory() {
        // Null when nothing is open, whereas a real player always has a view, its own inventory by
        // default.
        return openInventory;
    }

    public void openInventory(Inventory inv) {
        openInventory = inv;
        show("inventory", plain(inv.getTitle()) + " " + inv.describe());
    }

    public void closeInventory() {
        openInventory = null;
        show("inventory", "closed");
    }

    private io.papermc.paper.dialog.Dialog shownDialog;

    public void showDialog(io.papermc.paper.dialog.Dialog dialog) {
        shownDialog = dialog;
        show("dialog", plain(dialog.base().title()));
    }

    public io.papermc.paper.dialog.Dialog getShownDialog() {
        return shownDialog;
    }

    public TickScheduler getScheduler() {
        // Gives the server-wide scheduler rather than one bound to this player, as Paper does.
        return Bukkit.getServer().getScheduler();
    }
}
