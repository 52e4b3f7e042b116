/*
 * Runs a click captcha for each player: a random three-digit code of distinct digits 1 to 9 is
 * shown in the inventory title, and the player must click the dye items for those digits, in
 * order, in a 54-slot chest whose slots are shuffled on every build. startCaptcha creates the
 * state, opens the GUI two ticks later and schedules a timeout kick. handleClick rebuilds the
 * layout after each correct click, starts a new code after each wrong one, kicks on the fifth
 * wrong click and, on the third correct digit, tells the auth manager through onCaptchaComplete.
 * All per-player state lives in UUID-keyed maps that cleanup clears together, while switchingGui
 * marks the few ticks in which this class closes or swaps the inventory itself, so that
 * reopenCaptcha does not reopen it at those times.
 */
package com.syterel.managers;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class CaptchaManager {

    private final SyteRel plugin;
    private final Random random = new Random();

    /**
     * The three digits of the current round; a wrong click replaces them with a new code.
     */
    private final Map<UUID, int[]> captchaCodes = new ConcurrentHashMap<>();
    /**
     * Index into the code of the next expected digit, from 0 to 2; each new round resets it to 0.
     */
    private final Map<UUID, Integer> captchaProgress = new ConcurrentHashMap<>();
    /**
     * The GUI most recently built for the player; isCaptchaInventory searches these values to tell
     * a captcha window from any other.
     */
    private final Map<UUID, Inventory> captchaInventories = new ConcurrentHashMap<>();
    /**
     * Maps a slot index to its digit for the current GUI; only the nine dye slots are keys, so
     * filler slots look up as null.
     */
    private final Map<UUID, Map<Integer, Integer>> slotToNumber = new ConcurrentHashMap<>();
    /**
     * The pending timeout kick, which cleanup cancels.
     */
    private final Map<UUID, BukkitTask> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Counts wrong clicks across all rounds of one captcha; startCaptcha sets it to 0 and new
     * rounds leave it unchanged.
     */
    private final Map<UUID, Integer> failCount = new ConcurrentHashMap<>();
    /**
     * Callers remove a player here before cleanup, so that scheduled tasks which check this set
     * see the captcha as ended.
     */
    private final Set<UUID> activeCaptchas = ConcurrentHashMap.newKeySet();
    // Players whose captcha GUI is currently being closed or swapped; reopening is suppressed meanwhile
    private final Set<UUID> switchingGui = ConcurrentHashMap.newKeySet();

    /**
     * Matches the start of every title that buildGuiTitle produces.
     */
    public static final String CAPTCHA_GUI_ID = "§8✦ §6§lCaptcha";

    /**
     * The index is the digit minus one, and the stack amount is the digit as well, so digit 3 is a
     * yellow dye stack of three.
     */
    private static final Material[] NUMBER_MATERIALS = {
        Material.RED_DYE, Material.ORANGE_DYE, Material.YELLOW_DYE,
        Material.LIME_DYE, Material.GREEN_DYE, Material.CYAN_DYE,
        Material.BLUE_DYE, Material.PURPLE_DYE, Material.PINK_DYE
    };

    private static final Material[] FILLER_MATERIALS = {
        Material.GRAY_STAINED_GLASS_PANE,
        Material.BLACK_STAINED_GLASS_PANE,
        Material.WHITE_STAINED_GLASS_PANE,
        Material.LIGHT_GRAY_STAINED_GLASS_PANE
    };

    public CaptchaManager(SyteRel plugin) {
        this.plugin = plugin;
    }

    /**
     * The GUI is built at once but opened two ticks later, and that task checks again that the
     * player is online and still in the captcha.
     */
    public void startCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        activeCaptchas.add(uuid);
        failCount.put(uuid, 0);

        generateNewRound(player);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && activeCaptchas.contains(uuid)) {
                Inventory gui = captchaInventories.get(uuid);
                if (gui != null) {
                    player.openInventory(gui);
                }
            }
        }, 2L);

        // The timeout is in seconds and the scheduler counts ticks, so a value of 60 gives a kick
        // after 1200 ticks unless cleanup cancels the task first.
        int timeout = plugin.getConfigManager().getCaptchaTimeout();
        BukkitTask timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (activeCaptchas.contains(uuid) && player.isOnline()) {
                activeCaptchas.remove(uuid);
                // The flag is set before closeInventory so that reopenCaptcha returns early while
                // the kick takes place; it clears three ticks later.
                switchingGui.add(uuid);
                cleanup(uuid);
                player.closeInventory();
                Bukkit.getScheduler().runTaskLater(plugin, () -> switchingGui.remove(uuid), 3L);
                player.kickPlayer(ConfigManager.colorize(
                    plugin.getConfigManager().getRawMessage("captcha-timeout")));
            }
        }, timeout * 20L);
        timeoutTasks.put(uuid, timeoutTask);
    }

    /**
     * Digits before progress are struck through in green, the current one is underlined in yellow
     * and later ones are white; for code {4,7,2} at progress 1 this gives struck 4, underlined 7,
     * plain 2.
     */
    private String buildGuiTitle(int[] code, int progress) {
        StringBuilder title = new StringBuilder();
        title.append("§8✦ §6§lCaptcha §8» §r");
        for (int i = 0; i < 3; i++) {
            if (i > 0) title.append(" §8- ");
            if (i < progress) {
                title.append("§a§l§m").append(code[i]);
            } else if (i == progress) {
                title.append("§e§l§n").append(code[i]);
            } else {
                title.append("§f§l").append(code[i]);
            }
        }
        return title.toString();
    }

    private void generateNewRound(Player player) {
        UUID uuid = player.getUniqueId();
        int[] code = new int[3];
        Set<Integer> used = new HashSet<>();
        // A drawn digit that is already used is drawn again, so the three digits are distinct,
        // because each digit exists as only one item in the GUI.
        for (int i = 0; i < 3; i++) {
            int digit;
            do {
                digit = random.nextInt(9) + 1;
            } while (used.contains(digit));
            code[i] = digit;
            used.add(digit);
        }
        captchaCodes.put(uuid, code);
        captchaProgress.put(uuid, 0);
        buildAndSetGUI(player, code, 0);
    }

    /**
     * Each call creates a new inventory, because the title carries the progress and is fixed when
     * the inventory is created.
     */
    private void buildAndSetGUI(Player player, int[] code, int progress) {
        UUID uuid = player.getUniqueId();

        String title = buildGuiTitle(code, progress);
        Inventory gui = Bukkit.createInventory(null, 54, title);

        for (int i = 0; i < 54; i++) {
            Material fillerMat = FILLER_MATERIALS[random.nextInt(FILLER_MATERIALS.length)];
            ItemStack filler = new ItemStack(fillerMat);
            ItemMeta meta = filler.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ConfigManager.colorize("&8███"));
                filler.setItemMeta(meta);
            }
            gui.setItem(i, filler);
        }

        Map<Integer, Integer> slotMap = new HashMap<>();
        List<Integer> availableSlots = new ArrayList<>();
        for (int i = 0; i < 54; i++) {
            availableSlots.add(i);
        }
        // The first nine shuffled slots hold digits 1 to 9 and overwrite the filler there; if the
        // list starts 17, 3, then digit 1 goes to slot 17 and digit 2 to slot 3.
        Collections.shuffle(availableSlots, random);

        for (int digit = 1; digit <= 9; digit++) {
            int slot = availableSlots.get(digit - 1);
            Material mat = NUMBER_MATERIALS[digit - 1];
            ItemStack item = new ItemStack(mat, digit);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ConfigManager.colorize("&f&l[ &e&l" + digit + " &f&l]"));
                List<String> lore = new ArrayList<>();
                lore.add(ConfigManager.colorize("&7Digit &e&l" + digit));
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            gui.setItem(slot, item);
            slotMap.put(slot, digit);
        }

        // Both maps are stored before switchToNewGUI runs, so its delayed open reads this new
        // inventory.
        slotToNumber.put(uuid, slotMap);
        captchaInventories.put(uuid, gui);
    }

    /**
     * Closes the current view at once and opens the stored GUI two ticks later; the flag is
     * cleared inside that task, just before the open.
     */
    private void switchToNewGUI(Player player) {
        UUID uuid = player.getUniqueId();
        switchingGui.add(uuid);
        player.closeInventory();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            switchingGui.remove(uuid);
            if (player.isOnline() && activeCaptchas.contains(uuid)) {
                Inventory gui = captchaInventories.get(uuid);
                if (gui != null) {
                    player.openInventory(gui);
                }
            }
        }, 2L);
    }

    /**
     * Returns true only when this click completes the captcha. Clicks on filler slots, or clicks
     * made without stored state, return false and do not count as a fail.
     */
    public boolean handleClick(Player player, int slot) {
        UUID uuid = player.getUniqueId();
        if (!activeCaptchas.contains(uuid)) return false;

        int[] code = captchaCodes.get(uuid);
        Integer progress = captchaProgress.get(uuid);
        Map<Integer, Integer> slots = slotToNumber.get(uuid);

        if (code == null || progress == null || slots == null) return false;

        Integer clickedDigit = slots.get(slot);
        if (clickedDigit == null) return false;

        // progress is always 0 to 2 here, since reaching 3 completes the captcha and clears the
        // state instead of storing 3.
        int expectedDigit = code[progress];

        // clickedDigit unboxes against the int, so this compares values.
        if (clickedDigit == expectedDigit) {
            int newProgress = progress + 1;

            if (newProgress >= 3) {
                completeCaptcha(player);
                return true;
            }

            // A correct digit that is not the last keeps the code but reshuffles the layout.
            captchaProgress.put(uuid, newProgress);
            buildAndSetGUI(player, code, newProgress);
            switchToNewGUI(player);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.5f);
            return false;

        } else {
            // For example, the fourth wrong click shows "(4/5)" and a new code, and the fifth one
            // kicks.
            int fails = failCount.getOrDefault(uuid, 0) + 1;
            failCount.put(uuid, fails);

            if (fails >= 5) {
                activeCaptchas.remove(uuid);
                switchingGui.add(uuid);
                cleanup(uuid);
                player.closeInventory();
                Bukkit.getScheduler().runTaskLater(plugin, () -> switchingGui.remove(uuid), 3L);
                player.kickPlayer(ConfigManager.colorize(
                        "&c&lCaptcha failed!\n\n&7Too many wrong attempts. Please reconnect."));
                return false;
            }

            player.sendMessage(ConfigManager.colorize(
                    plugin.getConfigManager().getPrefix() + "&cWrong number! New code generated. &7(" + fails + "/5)"));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);

            // A wrong click throws away all progress: there is a new code and progress goes back
            // to 0.
            generateNewRound(player);
            switchToNewGUI(player);
            return false;
        }
    }

    /**
     * State is cleared first, and the close waits one tick; switchingGui stays set until three
     * ticks after that close, and only then is the auth manager notified.
     */
    private void completeCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        activeCaptchas.remove(uuid);
        switchingGui.add(uuid);
        cleanup(uuid);
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.closeInventory();
            Bukkit.getScheduler().runTaskLater(plugin, () -> switchingGui.remove(uuid), 3L);
        });
        player.sendMessage(plugin.getConfigManager().getMessage("captcha-success"));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
        plugin.getAuthManager().onCaptchaComplete(player);
    }

    /**
     * Ends the captcha without closing the inventory or kicking the player; the flag stays set for
     * three ticks.
     */
    public void cancelCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        activeCaptchas.remove(uuid);
        switchingGui.add(uuid);
        cleanup(uuid);
        Bukkit.getScheduler().runTaskLater(plugin, () -> switchingGui.remove(uuid), 3L);
    }

    /**
     * Leaves activeCaptchas and switchingGui to its callers; cancelling the timeout here stops the
     * kick for a player who has already finished.
     */
    private void cleanup(UUID uuid) {
        captchaCodes.remove(uuid);
        captchaProgress.remove(uuid);
        captchaInventories.remove(uuid);
        slotToNumber.remove(uuid);
        failCount.remove(uuid);
        BukkitTask timeout = timeoutTasks.remove(uuid);
        if (timeout != null) timeout.cancel();
    }

    /**
     * Both conditions are checked now and again one tick later, because the state can change in
     * between.
     */
    public void reopenCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        if (!activeCaptchas.contains(uuid)) return;
        if (switchingGui.contains(uuid)) return;
        Inventory gui = captchaInventories.get(uuid);
        if (gui == null) return;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Not while the captcha is still open (as after /register): opening it again would
            // close it first, and that close would reopen it on every tick.
            if (player.isOnline() && activeCaptchas.contains(uuid)
                    && !switchingGui.contains(uuid)
                    && !gui.equals(player.getOpenInventory().getTopInventory())) {
                player.openInventory(gui);
            }
        }, 1L);
    }

    public boolean isSwitchingGui(Player player) {
        return switchingGui.contains(player.getUniqueId());
    }

    public boolean isInCaptcha(Player player) {
        return activeCaptchas.contains(player.getUniqueId());
    }

    /**
     * Compares against the stored GUI of every player, so the search grows with the number of
     * players in a captcha.
     */
    public boolean isCaptchaInventory(Inventory inventory) {
        if (inventory == null) return false;
        return captchaInventories.containsValue(inventory);
    }

    public Inventory getCaptchaInventory(Player player) {
        return captchaInventories.get(player.getUniqueId());
    }
}
