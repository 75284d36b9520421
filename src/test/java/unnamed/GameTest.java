/*
 * Runs GameMidlet on a headless MicroEmulator device whose repaints are drawn into a 240x320
 * image. One test lets the game run on its own and polls it with waitFor. The others build a
 * GameCanvas with no thread, then drive it through press and hold, each key followed by tick(50)
 * calls. level(), dieOnTheTrail and win place the player, monks and items so that a single trail
 * or crossing decides the outcome. device() runs once before all tests, so every lcdui call has a
 * device behind it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class GameTest {

    /**
     * repaintRequest paints into this image, and startsAndReachesTheMenu reads a pixel of it.
     */
    static final BufferedImage screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);

    // El dispositivo, como lo monta org.microemu.app.Headless
    @BeforeClass
    public static void device() {
        // The display, fonts and input method live as fields of this context, and the display is
        // created with the context itself.
        EmulatorContext context = new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            InputMethod input = new J2SEInputMethod();
            // Lo que se pinta va a screen
            DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) { }
                public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
                public MutableImage getDisplayImage() { return null; }
                // The requested region is painted straight into screen with a fresh Graphics2D,
                // disposed afterwards. Listeners are ignored and getDisplayImage gives null.
                public void repaintRequest(int x, int y, int w, int h) {
                    Graphics2D g = screen.createGraphics();
                    ((J2SEDeviceDisplay) display).paintDisplayable(g, x, y, w, h);
                    g.dispose();
                }
            };
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // getClass() is this anonymous class, so names without a leading slash resolve against
            // the unnamed package.
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Starts the emulator with an empty argument list and the default device description.
        new Common(context).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    @Test
    public void startsAndReachesTheMenu() throws Exception {
        GameMidlet midlet = new GameMidlet();
        // The MIDlet is registered with the bridge before startApp is called.
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        // startApp is what fills midlet.canvas here.
        GameCanvas game = midlet.canvas;
        waitFor(game, GameCanvas.COVER);
        // -5 is FIRE, as in the constants below, and it moves from COVER to MENU.
        game.keyPressed(-5);
        waitFor(game, GameCanvas.MENU);
        game.keyPressed(-2);
        // One DOWN must leave option 1 selected; the sleep gives the game thread time to handle
        // the key and repaint.
        Thread.sleep(200);
        assertEquals(1, game.selectedOption);
        // getRGB includes alpha, so the mask keeps only the RGB part.
        assertEquals(0x1c3a5e, screen.getRGB(10, 10) & 0xFFFFFF);
        midlet.destroyApp(true);
    }

    /**
     * Polls up to 100 times every 50 ms, about 5 s, and the final assert reports the screen
     * actually reached. The parameter shadows the static field screen.
     */
    private static void waitFor(GameCanvas game, int screen) throws InterruptedException {
        for (int i = 0; i < 100 && game.screen != screen; i++) Thread.sleep(50);
        assertEquals(screen, game.screen);
    }

    // Sin hilo: each tick is driven by the test, 50 ms of game time
    private static GameCanvas menu() {
        GameMidlet midlet = new GameMidlet();
        // No startApp, so no game thread runs and time advances only through tick.
        midlet.canvas = new GameCanvas(midlet);
        midlet.canvas.change(GameCanvas.MENU);
        return midlet.canvas;
    }

    /**
     * The key is never released, so it acts once, as a single press.
     */
    private static void press(GameCanvas game, int keyCode) {
        game.keyPressed(keyCode);
        game.tick(50);
    }

    /**
     * The key stays down for ticks times 50 ms of game time; for example hold(UP, 20) is 1000 ms.
     */
    private static void hold(GameCanvas game, int keyCode, int ticks) {
        game.keyPressed(keyCode);
        for (int i = 0; i < ticks; i++) game.tick(50);
        game.keyReleased(keyCode);
    }

    private static int pixel(GameCanvas game, int x, int y) {
        // The whole canvas is painted into a fresh 208x208 image each call.
        Image img = Image.createImage(208, 208);
        game.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static GameCanvas level() {
        GameCanvas game = menu();
        // Two FIREs go from MENU through STORY to GAME.
        press(game, FIRE);
        press(game, FIRE);
        assertEquals(GameCanvas.GAME, game.screen);
        for (int i = 0; i < game.enemyCount; i++) {
            game.enemies[i].x = 150;
            game.enemies[i].y = 60;
            // Every monk is parked at (150, 60) with state 3, out of the tests' way.
            game.enemies[i].state = 3;
        }
        return game;
    }

    /**
     * Negative key codes as the emulated device reports them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Test
    public void menuScreens() {
        GameCanvas game = menu();
        press(game, FIRE);
        assertEquals(GameCanvas.STORY, game.screen);
        assertEquals("Play", game.title);
        press(game, SOFT_RIGHT);
        assertEquals(GameCanvas.MENU, game.screen);

        // Instrucciones: the scroll stops at both ends
        press(game, DOWN);
        press(game, FIRE);
        assertEquals(GameCanvas.OPTIONS, game.screen);
        // UP at the top leaves the offset at 0.
        press(game, UP);
        assertEquals(0, game.scrollOffset);
        // Called for its painting only; maxScroll is checked after it.
        pixel(game, 0, 0);
        assertTrue(game.maxScroll > 0);
        // Forty presses go past the end, so the offset stays at maxScroll.
        for (int i = 0; i < 40; i++) press(game, DOWN);
        assertEquals(game.maxScroll, game.scrollOffset);
        press(game, SOFT_RIGHT);

        // Ayuda
        press(game, DOWN);
        press(game, FIRE);
        assertEquals(GameCanvas.HELP, game.screen);
        // The help lines are texts[80] wrapped to width 168.
        assertEquals(game.renderer.fontText.wrap(game.texts[80].toCharArray(), 168).length, game.textLines.length);
        press(game, SOFT_RIGHT);

        // Acerca de: the image of the option in the middle
        press(game, DOWN);
        press(game, FIRE);
        assertEquals(GameCanvas.INFO, game.screen);
        // Pixel (104, 114) lies near the middle of the 208-pixel square.
        assertEquals(0x3a7ab0, pixel(game, 104, 114));
        press(game, SOFT_RIGHT);

        // Salir: no returns to the menu, yes ends the MIDlet
        press(game, DOWN);
        press(game, FIRE);
        assertEquals(GameCanvas.CONFIRM, game.screen);
        // The quit confirmation holds action 13; the pause dialog's holds another.
        assertEquals(13, game.pendingAction);
        press(game, SOFT_RIGHT);
        assertEquals(GameCanvas.MENU, game.screen);
        assertTrue(game.running);
        // The menu keeps the quit entry selected, so one FIRE reopens the confirmation and the
        // next ends the game.
        press(game, FIRE);
        press(game, FIRE);
        assertFalse(game.running);
    }

    @Test
    public void cuttingClaimsThePieceAndKillsItsMonk() {
        GameCanvas game = level();
        // This monk is placed inside the piece about to be cut off; the others stay parked at
        // (150, 60).
        Enemy monk = game.enemies[0];
        monk.x = 40;
        monk.y = 190;
        monk.state = 2;
        game.playerX = 60;
        // Going up from x = 60 draws a trail that is still shown.
        hold(game, UP, 20);
        assertFalse(game.trailHidden);
        // Going left reaches the border and closes the piece: 51 by 40, so 2040.
        hold(game, LEFT, 26);
        assertTrue(game.trailHidden);
        assertEquals(51 * 40, game.claimedArea);
        assertEquals(6, game.borderPointCount);
        assertEquals(2, monk.type);
        assertEquals(0, game.enemies[1].type);
        // Score is 2040 / 10 = 204 plus 20.
        assertEquals(51 * 40 / 10 + 20, game.score);
        // A point inside the cut piece and one outside it must have different colours.
        assertEquals(0x2e6b34, pixel(game, 50, 165));
        assertEquals(0x7a6a58, pixel(game, 150, 150));
    }

    // Un monje sobre la senda recién empezada; 3 s later the player stands again
    private static void dieOnTheTrail(GameCanvas game) {
        // Five ticks up start a trail, then monk 1 is put on it at (104, 193).
        hold(game, UP, 5);
        game.enemies[1].x = 104;
        game.enemies[1].y = 193;
        // 61 ticks are 3050 ms, enough for the player to stand again.
        for (int i = 0; i < 61; i++) game.tick(50);
    }

    @Test
    public void monkOnTheTrailCostsALife() {
        GameCanvas game = level();
        dieOnTheTrail(game);
        assertEquals(0, game.characterState);
        assertEquals(2, game.lives);
        // After the death the player is back at (104, 199) with the trail hidden.
        assertEquals(104, game.playerX);
        assertEquals(199, game.playerY);
        assertTrue(game.trailHidden);
    }

    @Test
    public void itemsTakeEffect() {
        GameCanvas game = level();
        // Each item type is placed at (104, 196), next to the player, and picked up in one tick,
        // showing texts[94 + type].
        for (int type = 0; type < 3; type++) {
            game.itemVisible = true;
            game.itemType = type;
            game.itemX = 104;
            game.itemY = 196;
            game.tick(50);
            assertFalse(game.itemVisible);
            assertEquals(game.texts[94 + type], game.messageText);
        }
        // Together the three types give the shield, the lives reaching 4 and 50 points.
        assertTrue(game.shieldActive);
        assertEquals(4, game.lives);
        assertEquals(50, game.otherPoints);
        assertEquals(50, game.score);
    }

    // Una línea de lado a lado deja 190x140 sin monjes (82%); the one monk walks left above it
    private static void win(GameCanvas game) {
        game.enemyCount = 1;
        game.enemies[0].x = 104;
        game.enemies[0].y = 35;
        game.enemies[0].state = 2;
        game.playerX = 9;
        game.playerY = 59;
        // 96 ticks of 50 ms carry the player across from x = 9.
        hold(game, RIGHT, 96);
    }

    @Test
    public void wonLevelShowsResultsAndLeadsOn() {
        GameCanvas game = level();
        game.itemVisible = true;
        game.itemType = 2;
        game.itemX = 104;
        game.itemY = 196;
        win(game);
        assertEquals(GameCanvas.RESULTS, game.screen);
        // Integer percentage of the level area claimed.
        assertEquals(82, game.claimedArea * 100 / game.totalArea);
        // 96 ticks were held, yet elapsed time counts 95 of them: 4750 ms.
        assertEquals(95 * 50, game.elapsedTime);
        assertTrue(game.bonus > 0);
        // 190 * 140 / 10 = 2660, plus the bonus, plus 50.
        assertEquals(190 * 140 / 10 + game.bonus + 50, game.score);
        press(game, FIRE);
        assertEquals(GameCanvas.LEVELMENU, game.screen);
        press(game, FIRE);
        assertEquals(GameCanvas.GAME, game.screen);
        // Level 2 starts with 4 monks.
        assertEquals(2, game.level);
        assertEquals(4, game.enemyCount);

        // Forced to 3, so the next win leads to END instead of LEVELMENU.
        game.level = 3;
        win(game);
        press(game, FIRE);
        assertEquals(GameCanvas.END, game.screen);
        press(game, FIRE);
        assertEquals(GameCanvas.MENU, game.screen);
    }

    @Test
    public void lastLifeShowsTheStats() {
        GameCanvas game = level();
        game.lives = 1;
        dieOnTheTrail(game);
        assertEquals(GameCanvas.STATS, game.screen);
        press(game, FIRE);
        assertEquals(GameCanvas.MENU, game.screen);
    }

    @Test
    public void pauseDialogResumesOrLeaves() {
        GameCanvas game = level();
        game.hideNotify();
        // After hideNotify the next tick opens the pause dialog.
        game.tick(50);
        assertEquals(GameCanvas.DIALOG, game.screen);
        long time = game.currentTime;
        // While paused, ticks leave currentTime unchanged.
        game.tick(50);
        assertEquals(time, game.currentTime);
        press(game, SOFT_LEFT);
        assertEquals(GameCanvas.GAME, game.screen);
        // From the game, the first SOFT_RIGHT opens the dialog and the second asks for
        // confirmation.
        press(game, SOFT_RIGHT);
        press(game, SOFT_RIGHT);
        assertEquals(GameCanvas.CONFIRM, game.screen);
        assertTrue(game.pendingAction != 13);
        // Declining returns to the dialog; SOFT_RIGHT and FIRE from there lead back to the menu.
        press(game, SOFT_RIGHT);
        assertEquals(GameCanvas.DIALOG, game.screen);
        press(game, SOFT_RIGHT);
        press(game, FIRE);
        assertEquals(GameCanvas.MENU, game.screen);
    }
}
