/*
 * Runs a territory-claiming game. A thread started by the midlet calls run, which loads the fonts
 * and then, every 50 ms, calls tick and repaints. Key events only record the last action and the
 * held direction, and tick consumes them. tick switches screens through change, which swaps asset
 * sets by bitmask, and on the game screen it advances the level clock and calls play. The
 * unclaimed area is a polygon with only horizontal and vertical edges, stored in borderX/borderY.
 * When the player's trail leaves the outline and meets it again, cut splits that polygon, claims
 * one piece and keeps the other as the new outline.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the state of the game and runs it: one tick every 50 ms turns the keys into actions,
 * plays the level and repaints the current screen through the renderer.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Pantallas; STORY to CONFIRM follow the order of the menu options
    static final int FLASH = 0, COVER = 1, MENU = 2, STORY = 3, OPTIONS = 4, HELP = 5, INFO = 6,
            CONFIRM = 7, GAME = 8, DIALOG = 9, RESULTS = 10, LEVELMENU = 11, END = 12, STATS = 13;
    /**
     * These are raw key codes, not game actions. keyPressed passes them through unchanged, and
     * because they are negative they stay apart from the Canvas game-action constants tested in
     * tick.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // Ids que necesita cada pantalla, one bit each; the fonts (10) are always loaded
    private static final int PLAY_ASSETS = 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 6 | 1 << 7
            | 1 << 8 | 1 << 9 | 1 << 14 | 0xFF << 16;
    /**
     * This table is indexed by screen number, so its order must follow the constants FLASH to
     * STATS. Each entry is a bitmask of asset ids from 0 to 23, the only ids that change scans.
     */
    private static final int[] ASSETS = {1 << 11, 1 << 12, 1 << 0 | 1 << 13 | 1 << 22,
            1 << 1 | 1 << 22, 1 << 2 | 1 << 22, 1 << 2 | 1 << 22, 1 << 2 | 1 << 15 | 1 << 22,
            1 << 2 | 1 << 22, PLAY_ASSETS, PLAY_ASSETS, PLAY_ASSETS, PLAY_ASSETS,
            PLAY_ASSETS, PLAY_ASSETS};
    // Iconos de los botones por pantalla: 3 accept, 4 back, 10 up/down
    private static final int[] LEFT_ICONS = {-1, -1, 3, 3, -1, -1, -1, 3, -1, 3, 3, 3, 3, 3};
    /**
     * Like LEFT_ICONS, these tables have one entry per screen constant, and change copies the
     * entry into the matching softkey icon field.
     */
    private static final int[] RIGHT_ICONS = {-1, -1, -1, 4, 4, 4, 4, 4, 4, 4, -1, -1, -1, -1};
    private static final int[] CENTER_ICONS = {-1, -1, 10, -1, 10, 10, -1, -1, -1, -1, -1, 10, -1, -1};

    // Direcciones: up, down, left, right (rows of player.png, states of the monks)
    private static final int[] DX = {0, 0, -1, 1};
    /**
     * The tables are indexed by direction 0 to 3, shared by move (playerDirection) and by
     * Enemy.state.
     */
    private static final int[] DY = {-1, 1, 0, 0};

    private final GameMidlet midlet;
    final ScreenRenderer renderer;
    private final Random random = new Random();
    /**
     * Cleared by GameMidlet.destroyApp. The loop checks it once per pass, so the thread ends after
     * the current tick, paint and sleep.
     */
    boolean running = true;

    /**
     * Until run calls change(FLASH), paint falls to its default case and draws nothing.
     */
    int screen = -1;
    /**
     * Set by change and cleared only at the end of tick, so the change made in run keeps the
     * loading screen up until the first tick ends.
     */
    boolean loading = false;
    private int loadedAssets = 0;
    /**
     * Holds the animationStep at which the current screen was entered. FLASH compares against it
     * to last 40 ticks, about two seconds.
     */
    private int screenStep;
    /**
     * Holds the last action pressed since the previous tick. A second press within one tick
     * overwrites the first.
     */
    private int pressedKey = 0;
    /**
     * Holds the direction still held down. play prefers it to pressedKey, so the player keeps
     * moving for as long as the key is held.
     */
    private int heldKey = 0;

    // Textos y menú
    public String[] texts;
    public String title = "";
    /**
     * The option arrays are sized from this value. The menu maps option i to screen STORY + i, so
     * five options reach STORY through CONFIRM.
     */
    public int optionCount = 5;
    public int selectedOption = 0;
    public String[] optionLabels = new String[optionCount];
    public String[] optionDescriptions = new String[optionCount];
    public String[] optionImageNames = {null, null, null, "mapa.png", null};
    public int animationStep = 0;
    /**
     * Holds the line table from BitmapFont.wrap as start/end index pairs into the current text.
     */
    public short[][] textLines = new short[0][];
    /**
     * tick keeps this offset between 0 and maxScroll on the scrolling screens.
     */
    public int scrollOffset = 0;
    public int maxScroll = 0;
    /**
     * A value of 13 means the menu's quit question: CONFIRM then exits on accept and returns to
     * MENU on back. Any other value (tick sets 14) means leaving the level, and change then keeps
     * the game assets loaded for CONFIRM.
     */
    public int pendingAction = 0;
    public int leftSoftkeyIcon = -1;
    public int rightSoftkeyIcon = -1;
    public int centerSoftkeyIcon = -1;

    // Partida
    public int level;
    public int score;
    public int bonus;
    public int otherPoints;
    /**
     * Reset at each level start and used by endLevel to work out the time bonus.
     */
    public long elapsedTime;
    /** The clock of the level: it only runs while the level is played. */
    public long currentTime = 0;
    public int lives;
    /**
     * Measured in square pixels. tick ends the level once it reaches 80 percent of totalArea.
     */
    public int claimedArea;
    /**
     * This is the starting rectangle that startLevel builds, from (9,29) to (199,199): 190 by 170,
     * which is 32300.
     */
    public int totalArea = 190 * 170;
    public int borderPointCount;
    /**
     * Corners of the unclaimed polygon in order around it. cut replaces them with the kept piece.
     */
    public int[] borderX = new int[512];
    public int[] borderY = new int[512];
    public int trailPointCount;
    /**
     * Corners of the trail. Entry 0 is where the trail left the outline, and the last segment runs
     * to the player without being stored.
     */
    public int[] trailX = new int[512];
    public int[] trailY = new int[512];
    /**
     * True while the player stands on the outline with no trail. trailNear then finds nothing.
     */
    public boolean trailHidden = true;
    /**
     * Direction of the trail segment being drawn. A turn stores the player's position as a new
     * corner.
     */
    private int trailDirection;
    public int playerX;
    public int playerY;
    public int playerDirection;
    public boolean playerMoving;
    public boolean shieldActive;
    private long shieldEnd;
    /**
     * 0 means playing. Values 1 to 3 are the death phases, which play times from deathTime.
     */
    public int characterState;
    public long deathTime;
    public int enemyCount;
    /**
     * A pool of Enemy objects reused every level. enemyCount = 2 + level, so level 3 uses 5 of the
     * 8.
     */
    public Enemy[] enemies = new Enemy[8];
    public boolean itemVisible;
    public int itemX;
    public int itemY;
    public int itemType;
    private long nextItemTime;
    public String messageText = "";
    public int messageX;
    public int messageY;
    private long messageEnd;

    /**
     * Reads texts.txt as UTF-8 and splits it at each '\n' into texts. The menu labels and all
     * screen texts are then looked up by index.
     */
    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        renderer = new ScreenRenderer(this);
        try {
            String all = new String(renderer.loader.loadData("texts.txt"), "UTF-8");
            int n = 1;
            // One entry per newline plus one. For example, "a\nb" gives 2, and a trailing newline
            // gives an empty last entry.
            for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) n++;
            texts = new String[n];
            for (int i = 0, start = 0; i < n; i++) {
                int end = all.indexOf('\n', start);
                if (end < 0) end = all.length();
                texts[i] = all.substring(start, end);
                start = end + 1;
            }
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchecked so the constructor needs no throws clause.
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < optionCount; i++) optionLabels[i] = texts[88 + i];
        optionDescriptions[3] = texts[93];
        // These objects are created once. startLevel only resets their fields.
        for (int i = 0; i < enemies.length; i++) enemies[i] = new Enemy();
    }

    /** Games always begin at level 1, so no level lies before them. */
    public int getLevelOffset() {
        return 0;
    }

    public void run() {
        // Las fuentes primero: drawLoading needs them
        renderer.loadAsset(10);
        loadedAssets = 1 << 10;
        change(FLASH);
        long last = System.currentTimeMillis();
        while (running) {
            // dt spans the whole previous pass, including paint and the 50 ms sleep, so the level
            // clock follows real time.
            tick(System.currentTimeMillis() - last);
            last = System.currentTimeMillis();
            repaint();
            // Waits until the pending paint is done, so each tick's state is drawn before the next
            // tick changes it.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Releases the assets that the next screen does not need and loads the ones it lacks. The
     * loading screen shows until the end of the tick.
     */
    void change(int next) {
        loading = true;
        // CONFIRM reached from DIALOG (pendingAction 14) takes the GAME asset set, so the level
        // can resume without reloading. The fonts bit is always added.
        int need = ASSETS[(next == CONFIRM && pendingAction != 13) ? GAME : next] | 1 << 10;
        // Assets are unloaded before any are loaded, so memory is freed before the new screen's
        // assets come in.
        for (int id = 0; id < 24; id++) {
            if ((loadedAssets & ~need & (1 << id)) != 0) renderer.unloadAsset(id);
        }
        for (int id = 0; id < 24; id++) {
            if ((~loadedAssets & need & (1 << id)) != 0) renderer.loadAsset(id);
        }
        loadedAssets = need;
        screen = next;
        screenStep = animationStep;
        leftSoftkeyIcon = LEFT_ICONS[next];
        rightSoftkeyIcon = RIGHT_ICONS[next];
        centerSoftkeyIcon = CENTER_ICONS[next];
    }

    void tick(long dt) {
        int key = pressedKey;
        pressedKey = 0;
        // FIRE and the left soft key both count as accept on every screen.
        boolean accept = key == FIRE || key == SOFT_LEFT;
        animationStep++;
        switch (screen) {
            case FLASH:
                if (animationStep - screenStep >= 40) change(COVER);
                break;
            case COVER:
                // Flips every 5 ticks.
                renderer.textVisible = (animationStep / 5) % 2 == 0;
                if (key != 0) change(MENU);
                break;
            case MENU:
                if (key == UP && selectedOption > 0) selectedOption--;
                if (key == DOWN && selectedOption < optionCount - 1) selectedOption++;
                if (accept) {
                    title = optionLabels[selectedOption];
                    pendingAction = 13;
                    scrollOffset = 0;
                    // Wraps the option's text to 168 pixels. Option 2 uses text 80, and the others
                    // use 34 + option.
                    textLines = renderer.fontText.wrap(
                            texts[(selectedOption == 2) ? 80 : 34 + selectedOption].toCharArray(), 168);
                    // Option 0 goes to STORY, 1 to OPTIONS, 2 to HELP, 3 to INFO and 4 to CONFIRM,
                    // which pendingAction 13 makes the quit question.
                    change(STORY + selectedOption);
                }
                break;
            case STORY:
                if (accept) {
                    // A new game. Lives and score then carry over through the levels that
                    // LEVELMENU starts.
                    lives = 3;
                    score = 0;
                    startLevel(1);
                } else if (key == SOFT_RIGHT) {
                    change(MENU);
                }
                break;
            case OPTIONS:
            case HELP:
            case INFO:
            case LEVELMENU:
                if (key == UP && scrollOffset > 0) scrollOffset--;
                if (key == DOWN && scrollOffset < maxScroll) scrollOffset++;
                if (screen == LEVELMENU) {
                    if (accept) startLevel(level + 1);
                } else if (key == SOFT_RIGHT) {
                    change(MENU);
                }
                break;
            case CONFIRM:
                // With pendingAction 13, accept exits and back returns to MENU. With 14, accept
                // leaves the level for MENU and back returns to the paused game.
                if (accept && pendingAction == 13) midlet.exit();
                else if (accept || (key == SOFT_RIGHT && pendingAction == 13)) change(MENU);
                else if (key == SOFT_RIGHT) change(DIALOG);
                break;
            case GAME:
                if (key == SOFT_RIGHT) {
                    change(DIALOG);
                } else if (claimedArea * 100 / totalArea >= 80 || lives == 0) {
                    // One tick after the claim or the life lost, so that the status bar is painted
                    endLevel();
                } else {
                    // The clock only advances here, so message, shield, item and death timers
                    // freeze on DIALOG and CONFIRM.
                    currentTime += dt;
                    elapsedTime += dt;
                    play(key);
                }
                break;
            case DIALOG:
                if (accept) {
                    change(GAME);
                } else if (key == SOFT_RIGHT) {
                    // Any action but 13 asks whether to leave the level
                    pendingAction = 14;
                    change(CONFIRM);
                }
                break;
            case RESULTS:
                // Levels 1 and 2 lead to LEVELMENU for the next level, and level 3 leads to END.
                if (accept && level < 3) {
                    scrollOffset = 0;
                    textLines = renderer.fontText.wrap(texts[79].toCharArray(), 168);
                    change(LEVELMENU);
                } else if (accept) {
                    change(END);
                }
                break;
            case END:
            case STATS:
                if (accept) change(MENU);
                break;
        }
        loading = false;
    }

    protected void paint(Graphics g) {
        // While a change is under way, only the loading screen is drawn, so no screen is painted
        // with assets it lacks.
        if (loading) {
            renderer.drawLoading(g);
            return;
        }
        switch (screen) {
            case FLASH: renderer.drawFlashScreen(g); break;
            case COVER: renderer.drawCover(g); break;
            case MENU: renderer.drawMenu(g); break;
            case STORY: renderer.drawStory(g); break;
            case OPTIONS: renderer.drawOptionsList(g); break;
            case HELP: renderer.drawHelp(g); break;
            case INFO: renderer.drawInfoPanel(g); break;
            case CONFIRM: renderer.drawConfirm(g); break;
            // The game, results, end and stats screens return before drawHud, while the menu
            // screens and DIALOG fall through to it.
            case GAME: renderer.paintGame(g); return;
            case DIALOG: renderer.paintGame(g); renderer.drawDialog(g); break;
            case RESULTS: renderer.drawResults(g); return;
            case LEVELMENU: renderer.drawLevelMenu(g); break;
            case END: renderer.drawEndScreen(g); return;
            case STATS: renderer.drawStats(g); return;
            default: return;
        }
        renderer.drawHud(g);
    }

    protected void keyPressed(int keyCode) {
        // The soft keys keep their raw codes. Every other key is mapped to a game action.
        int action = (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) ? keyCode : getGameAction(keyCode);
        pressedKey = action;
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) heldKey = action;
    }

    protected void keyReleased(int keyCode) {
        // Only releasing the held direction stops the move, so letting go of some other key keeps
        // the player going.
        if (getGameAction(keyCode) == heldKey) heldKey = 0;
    }

    // Perder la pantalla pausa la partida
    protected void hideNotify() {
        // Queues a back press, so the next tick on GAME opens DIALOG. pauseApp also calls this.
        if (screen == GAME) pressedKey = SOFT_RIGHT;
    }

    // ------------------------------------------------------------------ Nivel

    private void startLevel(int n) {
        level = n;
        // Called first, so the game assets are loaded before the renderer draws the playfield.
        change(GAME);
        renderer.drawPlayfield();
        renderer.topBarDirty = true;
        renderer.statusDirty = true;
        borderPointCount = 4;
        // The outline starts as the full rectangle, with its corners in clockwise order.
        borderX[0] = 9;   borderY[0] = 29;
        borderX[1] = 199; borderY[1] = 29;
        borderX[2] = 199; borderY[2] = 199;
        borderX[3] = 9;   borderY[3] = 199;
        claimedArea = 0;
        trailHidden = true;
        trailPointCount = 0;
        // The player starts midway along the bottom edge, where (9 + 199) / 2 = 104.
        playerX = 104;
        playerY = 199;
        playerMoving = false;
        characterState = 0;
        shieldActive = false;
        itemVisible = false;
        // The first item is due 3 s into the level's clock.
        nextItemTime = currentTime + 3000;
        bonus = 0;
        otherPoints = 0;
        elapsedTime = 0;
        enemyCount = 2 + level;
        for (int i = 0; i < enemyCount; i++) {
            Enemy e = enemies[i];
            // Monks are placed at x 20 to 187 and y 40 to 187, inside the rectangle and off its
            // edges.
            e.x = 20 + random.nextInt(168);
            e.y = 40 + random.nextInt(148);
            e.state = random.nextInt(4);
            e.type = 0;
            e.dead = false;
        }
        showMessage(texts[70] + " " + level);
    }

    private void showMessage(String text) {
        messageText = text;
        // Centres the message across 208 pixels.
        messageX = (208 - renderer.fontMenu.stringWidth(text.toCharArray())) / 2;
        messageY = 100;
        messageEnd = currentTime + 1500;
        renderer.messageVisible = true;
    }

    private void play(int key) {
        if (currentTime >= messageEnd) renderer.messageVisible = false;
        if (currentTime >= shieldEnd) shieldActive = false;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].type == 2 && currentTime >= enemies[i].deathTime) enemies[i].dead = true;
        }

        if (characterState == 0) {
            // FIRE or no key gives dir -1, which stops the player.
            int action = (heldKey != 0) ? heldKey : key;
            int dir = (action == UP) ? 0 : (action == DOWN) ? 1 : (action == LEFT) ? 2 : (action == RIGHT) ? 3 : -1;
            playerMoving = dir >= 0;
            if (playerMoving) move(dir);
        } else {
            // Muerto 1.2 s, el ángel sube 1 s y se va 0.4 s
            long t = currentTime - deathTime;
            if (characterState == 1 && t >= 1200) characterState = 2;
            // The angel rises one pixel per tick.
            if (characterState == 2) playerY--;
            if (characterState == 2 && t >= 2200) characterState = 3;
            if (characterState == 3 && t >= 2600) loseLife();
        }

        // Monjes
        for (int i = 0; i < enemyCount; i++) {
            Enemy e = enemies[i];
            if (e.dead || e.type == 2) continue;
            int nx = e.x + DX[e.state];
            int ny = e.y + DY[e.state];
            // A blocked monk stays put this tick and picks a random direction, which may be the
            // same one again.
            if (free(nx, ny)) {
                e.x = nx;
                e.y = ny;
            } else {
                e.state = random.nextInt(4);
            }
            // Touching the trail within 4 pixels, including the live segment to the player, starts
            // the death unless the shield is on. Monks can never reach the outline because free
            // excludes it.
            if (characterState == 0 && !shieldActive && trailNear(e.x, e.y, 4)) {
                characterState = 1;
                deathTime = currentTime;
                playerMoving = false;
            }
        }

        // Objeto
        if (!itemVisible && currentTime >= nextItemTime) {
            // A spot is drawn at random each tick until it lands in free unclaimed space.
            int x = 10 + random.nextInt(189);
            int y = 30 + random.nextInt(169);
            if (free(x, y)) {
                itemX = x;
                itemY = y;
                itemType = random.nextInt(3);
                itemVisible = true;
            }
        }
        // Pickup needs the player within 7 pixels of the item on both axes.
        if (itemVisible && characterState == 0 && Math.abs(itemX - playerX) < 8 && Math.abs(itemY - playerY) < 8) {
            takeItem();
        }
    }

    private void takeItem() {
        itemVisible = false;
        // The next item is due 5 s after this one is taken.
        nextItemTime = currentTime + 5000;
        if (itemType == 0) {
            shieldActive = true;
            shieldEnd = currentTime + 5000;
        } else if (itemType == 1) {
            lives++;
        } else {
            otherPoints += 50;
            score += 50;
        }
        renderer.statusDirty = true;
        renderer.topBarDirty = true;
        showMessage(texts[94 + itemType]);
    }

    private void loseLife() {
        lives--;
        renderer.statusDirty = true;
        renderer.topBarDirty = true;
        // The player goes back to where the trail left the outline, and the trail is dropped.
        playerX = trailX[0];
        playerY = trailY[0];
        trailHidden = true;
        trailPointCount = 0;
        characterState = 0;
    }

    /**
     * Moves the player two pixels, one at a time: along the outline, or off it leaving a trail
     * that cuts the unclaimed part when it meets the outline again.
     */
    private void move(int dir) {
        playerDirection = dir;
        for (int s = 0; s < 2; s++) {
            int nx = playerX + DX[dir];
            int ny = playerY + DY[dir];
            // The player may never step onto their own trail, not even its live segment.
            if (trailNear(nx, ny, 0)) return;
            boolean onOutline = edgeAt(nx, ny) >= 0;
            if (trailHidden) {
                // While the player is on the outline, a step must stay on it or enter the
                // unclaimed interior. inside is false for claimed ground.
                if (!onOutline && !inside(borderX, borderY, borderPointCount, nx, ny)) return;
                if (!onOutline) {
                    // Leaving the outline starts the trail at the last point on it.
                    trailX[0] = playerX;
                    trailY[0] = playerY;
                    trailPointCount = 1;
                    trailDirection = dir;
                    trailHidden = false;
                }
            } else if (dir != trailDirection) {
                trailX[trailPointCount] = playerX;
                trailY[trailPointCount] = playerY;
                trailPointCount++;
                trailDirection = dir;
            }
            playerX = nx;
            playerY = ny;
            if (!trailHidden && onOutline) {
                // The trail start and the player each lie on an outline edge, and these give the
                // edge indices a and b.
                cut(edgeAt(trailX[0], trailY[0]), edgeAt(nx, ny));
                return;
            }
        }
    }

    /**
     * Cuts the unclaimed polygon along the trail, from its start on edge a to the player on edge
     * b, claims the piece without living monks (if both hold monks, the smaller) and keeps the
     * other as the outline.
     */
    private void cut(int a, int b) {
        int n = borderPointCount;
        // count1 is the number of corners walked forward from b+1 to a. For the first cut of the
        // rectangle, with a=0 (top) and b=2 (bottom), count1 = (0-2+4)%4 = 2, giving corners 3 and
        // 0. count2 = 2 gives corners 1 and 2 for the reversed trail.
        int count1 = (a - b + n) % n;
        int count2 = (b - a + n) % n;
        // When both ends lie on one edge, both counts are 0. The piece that starts from the end
        // farther from corner a goes around the whole outline and takes all n corners, and the
        // other piece is the trail closed along that edge.
        if (a == b) {
            // Mismo lado: the piece whose outline runs from the start to the player gets no corner
            boolean ahead = Math.abs(playerX - borderX[a]) + Math.abs(playerY - borderY[a])
                    > Math.abs(trailX[0] - borderX[a]) + Math.abs(trailY[0] - borderY[a]);
            if (ahead) count1 = n;
            else count2 = n;
        }
        // Each array has room for the trail corners, the player and up to n outline corners.
        int[] x1 = new int[trailPointCount + n + 1];
        int[] y1 = new int[x1.length];
        int[] x2 = new int[x1.length];
        int[] y2 = new int[x1.length];
        int n1 = piece(x1, y1, false, b + 1, count1);
        int n2 = piece(x2, y2, true, a + 1, count2);
        int area1 = area(x1, y1, n1);
        // This relies on the outline enclosing exactly totalArea minus claimedArea, so the two
        // pieces share that remainder.
        int area2 = totalArea - claimedArea - area1;
        int monks1 = 0, monks2 = 0;
        for (int i = 0; i < enemyCount; i++) {
            Enemy e = enemies[i];
            if (e.dead || e.type == 2) continue;
            if (inside(x1, y1, n1, e.x, e.y)) monks1++;
            else monks2++;
        }
        // If exactly one piece holds monks, the empty one is claimed. Otherwise the smaller is
        // claimed, with ties going to piece 1. A monk not strictly inside piece 1 counts for piece
        // 2.
        boolean first = ((monks1 == 0) != (monks2 == 0)) ? monks1 == 0 : area1 <= area2;
        int[] cx = first ? x1 : x2, cy = first ? y1 : y2, keepX = first ? x2 : x1, keepY = first ? y2 : y1;
        int cn = first ? n1 : n2;

        claimedArea += first ? area1 : area2;
        // Claiming 3400 pixels, for example, adds 340 points.
        score += (first ? area1 : area2) / 10;
        uncover(cx, cy, cn);
        for (int i = 0; i < enemyCount; i++) {
            Enemy e = enemies[i];
            if (!e.dead && e.type != 2 && inside(cx, cy, cn, e.x, e.y)) {
                e.type = 2;
                // Monks caught in the claimed piece die after 750 ms and are worth 20 points each.
                e.deathTime = currentTime + 750;
                otherPoints += 20;
                score += 20;
            }
        }
        if (itemVisible && inside(cx, cy, cn, itemX, itemY)) takeItem();
        // The kept piece becomes the outline, and it must fit the 512-entry arrays.
        borderPointCount = first ? n2 : n1;
        System.arraycopy(keepX, 0, borderX, 0, borderPointCount);
        System.arraycopy(keepY, 0, borderY, 0, borderPointCount);
        trailHidden = true;
        trailPointCount = 0;
        renderer.statusDirty = true;
        renderer.topBarDirty = true;
    }

    // Nivel ganado o sin vidas: the game is stamped into the buffer and darkened under the results
    private void endLevel() {
        if (lives > 0) {
            // The bonus is 10 points per second under 180 s. For example, 100 s gives 800, and 180
            // s or more gives 0.
            bonus = Math.max(0, 180 - (int) (elapsedTime / 1000)) * 10;
            score += bonus;
        }
        renderer.redrawCharacter();
        renderer.drawTileGrid();
        change((lives > 0) ? RESULTS : STATS);
    }

    // Trail (reversed or not, with the player at its end) followed by count corners of the outline
    private int piece(int[] x, int[] y, boolean reverse, int from, int count) {
        int n = 0;
        // i runs up to trailPointCount inclusive, so the player's position is appended after the
        // stored corners.
        for (int i = 0; i <= trailPointCount; i++) {
            int k = reverse ? trailPointCount - i : i;
            x[n] = (k < trailPointCount) ? trailX[k] : playerX;
            y[n] = (k < trailPointCount) ? trailY[k] : playerY;
            n++;
        }
        for (int i = 0; i < count; i++) {
            x[n] = borderX[(from + i) % borderPointCount];
            y[n] = borderY[(from + i) % borderPointCount];
            n++;
        }
        // Quita los puntos repetidos y los que quedan en medio de un lado
        for (int i = 0; i < n && n > 2; ) {
            int p = (i + n - 1) % n, q = (i + 1) % n;
            if ((x[p] == x[i] && x[i] == x[q]) || (y[p] == y[i] && y[i] == y[q])) {
                System.arraycopy(x, i + 1, x, i, n - i - 1);
                System.arraycopy(y, i + 1, y, i, n - i - 1);
                n--;
                i = 0;
            } else {
                i++;
            }
        }
        return n;
    }

    /**
     * Uncovers the hidden picture inside the polygon: each band between two corner heights is cut
     * where the vertical edges cross it.
     */
    private void uncover(int[] x, int[] y, int n) {
        // Each band between consecutive distinct corner heights is filled by pairing, left to
        // right, the vertical edges that span the band's top.
        int[] ys = new int[n];
        System.arraycopy(y, 0, ys, 0, n);
        sort(ys, n);
        // There are at most n bands with at most n crossings each, so n*n rectangles always fit.
        int[] rx = new int[n * n], ry = new int[n * n], rw = new int[n * n], rh = new int[n * n];
        int[] xs = new int[n];
        int count = 0;
        for (int k = 0; k + 1 < n; k++) {
            if (ys[k] == ys[k + 1]) continue;
            int m = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // The half-open test [min, max) counts an edge that ends at the band's top only
                // once.
                if (x[i] == x[j] && Math.min(y[i], y[j]) <= ys[k] && ys[k] < Math.max(y[i], y[j])) xs[m++] = x[i];
            }
            sort(xs, m);
            for (int i = 0; i + 1 < m; i += 2) {
                rx[count] = xs[i];
                ry[count] = ys[k];
                rw[count] = xs[i + 1] - xs[i];
                rh[count] = ys[k + 1] - ys[k];
                count++;
            }
        }
        renderer.drawRects(rx, ry, rw, rh, count);
    }

    /**
     * Insertion sort of the first n values, in place.
     */
    private static void sort(int[] a, int n) {
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && a[j - 1] > a[j]; j--) {
                int t = a[j];
                a[j] = a[j - 1];
                a[j - 1] = t;
            }
        }
    }

    /**
     * Shoelace formula. For example, the starting rectangle gives 190 * 170 = 32300.
     */
    private static int area(int[] x, int[] y, int n) {
        int a = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += x[i] * y[j] - x[j] * y[i];
        }
        return Math.abs(a) / 2;
    }

    // Within r pixels of the segment (the segments are horizontal or vertical)
    private static boolean near(int x, int y, int x0, int y0, int x1, int y1, int r) {
        // With r = 0 the point must lie exactly on the segment, its ends included.
        return x >= Math.min(x0, x1) - r && x <= Math.max(x0, x1) + r
                && y >= Math.min(y0, y1) - r && y <= Math.max(y0, y1) + r;
    }

    // Lado del contorno en el que está el punto, o -1
    private int edgeAt(int x, int y) {
        // A corner matches two edges, and the loop returns the first one checked: edge 0 for
        // corner 0, and edge k-1 for corner k.
        for (int i = 0; i < borderPointCount; i++) {
            int j = (i + 1) % borderPointCount;
            if (near(x, y, borderX[i], borderY[i], borderX[j], borderY[j], 0)) return i;
        }
        return -1;
    }

    // Dentro de la parte sin reclamar, not on its outline
    private boolean free(int x, int y) {
        // Monks and item spots are kept to the open interior, off the outline.
        return edgeAt(x, y) < 0 && inside(borderX, borderY, borderPointCount, x, y);
    }

    // Cerca de la senda, contando el tramo que llega al jugador
    private boolean trailNear(int x, int y, int r) {
        if (trailHidden) return false;
        for (int i = 0; i < trailPointCount; i++) {
            boolean last = i + 1 == trailPointCount;
            // The segment from the last stored corner runs to the player's current position.
            if (near(x, y, trailX[i], trailY[i], last ? playerX : trailX[i + 1], last ? playerY : trailY[i + 1], r)) {
                return true;
            }
        }
        return false;
    }

    // Strictly inside the polygon, for a point that is not on its outline
    private static boolean inside(int[] x, int[] y, int n, int px, int py) {
        boolean in = false;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Casts a ray toward +x and counts only the vertical edges it crosses. The half-open y
            // test keeps a corner from counting twice.
            if (x[i] == x[j] && x[i] > px && (y[i] > py) != (y[j] > py)) in = !in;
        }
        return in;
    }
}
