// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_329 stands in for InGameHud: prints the titles and action bar messages it is given and
// holds the chat, player list and boss bar HUDs.
package net.minecraft;

public class class_329 {
    private final class_338 chatHud;
    private final class_355 playerListHud = new class_355();
    private final class_337 bossBarHud = new class_337();
    private int fadeInTicks = 10;
    private int stayTicks = 70;
    private int fadeOutTicks = 20;
    private int ticks;

    public class_329(class_310 client) {
        this.chatHud = new class_338(client);
    }

    /** Counts a client tick, as the HUD does on each tick. */
    public void standinTick() {
        ticks++;
    }

    public int method_1738() {
        return ticks;
    }

    public class_338 method_1743() {
        return chatHud;
    }

    public class_355 method_1750() {
        return playerListHud;
    }

    public class_337 method_1740() {
        return bossBarHud;
    }

    public void method_34004(class_2561 title) {
        System.out.println("[title] " + title.getString());
    }

    public void method_34002(class_2561 subtitle) {
        System.out.println("[subtitle] " + subtitle.getString());
    }

    public void method_34001(int fadeInTicks, int stayTicks, int fadeOutTicks) {
        this.fadeInTicks = fadeInTicks;
        this.stayTicks = stayTicks;
        this.fadeOutTicks = fadeOutTicks;
    }

    /**
     * The tinted flag is ignored and the message is printed at once; the game shows it on the HUD
     * for a while instead.
     */
    public void method_1758(class_2561 message, boolean tinted) {
        System.out.println("[action bar] " + message.getString());
    }
}
