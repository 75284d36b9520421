/*
 * Draws every screen of a 208×208 game and manages the images and bitmap fonts those screens need.
 * Assets are loaded and released by numeric id through loadAsset and unloadAsset; each call
 * advances loadStep and forces an immediate repaint, so the loading screen's dots change while
 * assets arrive. A 208×208 off-screen buffer holds the slow-changing parts: playfield slab,
 * borders, top bar, lives, progress bar and score. paintGame redraws the dirty parts of that
 * buffer, copies it to the screen, then paints the moving parts over it. Sprite sheets are drawn
 * by clipping to one cell and shifting the whole sheet so only that cell falls inside the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a reference to the game for all state it reads (positions, times, texts, flags) and writes
 * back only maxScroll. Most draw methods assume the assets they use are already loaded.
 */
public final class ScreenRenderer {
    
    // Anclajes
    private static final int ANCHOR_LT = Graphics.TOP | Graphics.LEFT;
    /**
     * Each anchor pairs one horizontal and one vertical flag, since the MIDP drawImage and
     * drawString calls need both.
     */
    private static final int ANCHOR_CT = Graphics.HCENTER | Graphics.TOP;
    private static final int ANCHOR_CB = Graphics.HCENTER | Graphics.BOTTOM;
    private static final int ANCHOR_RT = Graphics.RIGHT | Graphics.TOP;
    private static final int ANCHOR_RB = Graphics.RIGHT | Graphics.BOTTOM;
    private static final int ANCHOR_MC = Graphics.HCENTER | Graphics.VCENTER;
    
    // References
    private GameCanvas game;
    
    // Images
    private Image[] bgImages = null;
    /**
     * The off-screen image created by asset 3; it and bufferGraphics exist only between loading
     * and unloading id 3.
     */
    private Image buffer = null;
    private Image playerImage = null;
    /**
     * The slab image lives only for the span of drawPlayfield, which loads it, copies it into the
     * buffer and releases it.
     */
    private Image losaImage = null;
    private Image tilesLosaImage = null;
    private Image monjeImage = null;
    private Image monjeDeadImage = null;
    private Image shieldImage = null;
    private Image barraTileImage = null;
    private Image logoImage = null;
    private Image coverImage = null;
    private Image iconsImage = null;
    private Image icons2Image = null;
    private Image mapImage = null;
    private Image lifeImage = null;
    private Image angelImage = null;
    private Image deadImage = null;
    private Image itemsImage = null;
    private Image barImage = null;
    private Image alphaImage = null;

    
    // Graphics
    private Graphics bufferGraphics = null;
    
    // Fonts
    public BitmapFont fontMenu = null;
    /**
     * Fonts stay null until asset 9 (numbers) or asset 10 (menu and text) is loaded; most screens
     * need fontMenu.
     */
    public BitmapFont fontNum = null;
    public BitmapFont fontText = null;
    
    // Flags
    public boolean messageVisible = false;
    /**
     * Set by the game when the top bar must be repainted into the buffer; drawTopBar clears it.
     */
    public boolean topBarDirty = false;
    /**
     * Only drawLives clears this, so the lives, progress bar and score drawn in the same block of
     * paintGame run once per setting.
     */
    public boolean statusDirty = false;
    /**
     * Counts every load and unload call; drawLoading uses it modulo 4 to choose the dot pattern.
     */
    private int loadStep = 0;
    
    
    /**
     * When true, the cover screen shows the first text string under the artwork.
     */
    public boolean textVisible = false;
	public ResourceLoader loader;
    
    
    public ScreenRenderer(GameCanvas game) {
        this.game = game;
        
        // Three background slots, indexed the same as asset ids 0 to 2.
        bgImages = new Image[3];
        
		loader = new ResourceLoader();
    }
    
    /**
     * Maps an id to one resource and stores it in its field; ids with no case load nothing but
     * still count a step and repaint. serviceRepaints makes the paint finish before the next load
     * starts, so each step shows on the loading screen.
     */
    public final void loadAsset(int assetId) {
        
        switch (assetId) {
            case 0: // bg0.png
                bgImages[0] = loader.loadImage("bg0.png");
                break;
            case 1: // bg1.png
                bgImages[1] = loader.loadImage("bg1.png");
                break;
            case 2: // bg2.png
                bgImages[2] = loader.loadImage("bg2.png");
                break;                
            case 3: // buffer
                // The buffer is the full screen size, and its Graphics is fetched once and reused
                // by every buffered draw.
                buffer = Image.createImage(208, 208);
                bufferGraphics = buffer.getGraphics();
                break;
            case 4: // player.png
                playerImage = loader.loadImage("player.png");
                break;
            case 5: // losa.png
                losaImage = loader.loadImage("losa.png");
                break;
            case 6: // monje.png
                monjeImage = loader.loadImage("monje.png");
                // The dead-enemy sheet is loaded with the live one, so one id covers both enemy
                // looks.
                monjeDeadImage = loader.loadImage("monjeMuerto.png");
                break;
            case 7: // escudo.png
                shieldImage = loader.loadImage("escudo.png");
                break;
            case 8: // barra_tile.png
                barraTileImage = loader.loadImage("barra_tile.png");
                break;
            case 9:
                // Fonts are built from raw data files, not images.
                fontNum = new BitmapFont(loader.loadData("fontNum.ssf"));
                break;
            case 10:
                fontMenu = new BitmapFont(loader.loadData("fontMenu.ssf"));
                fontText = new BitmapFont(loader.loadData("fontText.ssf"));
                break;
            case 11: // logo.png
                logoImage = loader.loadImage("logo.png");
                break;
            case 12: // cover.png
                coverImage = loader.loadImage("cover.png");
                break;
            case 13: // icons.png
                iconsImage = loader.loadImage("icons.png");
                break;
            case 14: // camera.png (se carga pero no se guarda)
                loader.loadImage("camera.png");
                break;
            case 15: // imagen de la opción seleccionada
                // The file name comes from the currently selected option, so selectedOption must
                // be set before id 15 is loaded; loading again after a new choice replaces the
                // image.
                mapImage = loader.loadImage(game.optionImageNames[game.selectedOption]);
                break;
            case 16: // vida.png
                lifeImage = loader.loadImage("vida.png");
                break;
            case 17: // tiles_losa.png
                tilesLosaImage = loader.loadImage("tiles_losa.png");
                break;
            case 18: // muerto.png
                deadImage = loader.loadImage("muerto.png");
                break;
            case 19: // angel.png
                angelImage = loader.loadImage("angel.png");
                break;
            case 20: // items.png
                itemsImage = loader.loadImage("items.png");
                break;
            case 21: // barra.png
                barImage = loader.loadImage("barra.png");
                break;
            case 22: // icons2.png
                icons2Image = loader.loadImage("icons2.png");
                break;
            case 23: // alpha.png
                alphaImage = loader.loadImage("alpha.png");
                break;
        }
        
        // Counted and repainted even for unknown ids, so the dot animation advances on every call.
        loadStep++;
        game.repaint();
        game.serviceRepaints();
    }
    
    /**
     * Drops the field's reference so the image can be reclaimed; ids with no case keep their field
     * unchanged but still count a step and repaint.
     */
    public final void unloadAsset(int assetId) {
        
        switch (assetId) {
            case 0: // bg0.png
                bgImages[0] = null;
                break;
            case 1: // bg1.png
                bgImages[1] = null;
                break;
            case 2: // bg2.png
                bgImages[2] = null;
                break;  
            case 3: // buffer
                buffer = null;
                // The Graphics goes with the image, so any buffered drawing needs id 3 loaded
                // again first.
                bufferGraphics = null;
                break;
            case 4: // player.png
                playerImage = null;
                break;
            case 5: // losa.png
                losaImage = null;
                break;
            case 6: // monje.png
                monjeImage = null;
                monjeDeadImage = null;
                break;
            case 8: // barra_tile.png
                barraTileImage = null;
                break;
            case 9:
                fontNum = null;
                break;
            case 10:
                fontMenu = null;
                fontText = null;
                break;
            case 11: // logo.png
                logoImage = null;
                break;
            case 12: // cover.png
                coverImage = null;
                break;
            case 13: // icons.png
                iconsImage = null;
                break;
            case 15: // imagen de la opción seleccionada
                mapImage = null;
                break;
            case 16: // vida.png
                lifeImage = null;
                break;
            case 17: // tiles_losa.png
                tilesLosaImage = null;
                break;
            case 18: // muerto.png
                deadImage = null;
                break;
            case 19: // angel.png
                angelImage = null;
                break;
            case 20: // items.png
                itemsImage = null;
                break;
            case 21: // barra.png
                barImage = null;
                break;
            case 22: // icons2.png
                icons2Image = null;
                break;
            case 23: // alpha.png
                alphaImage = null;
                break;
        }
        
        // Recolecta la basura
        System.gc();
        
        // Unloads advance the same counter as loads, so a screen change that releases and loads
        // assets animates through both.
        loadStep++;
        game.repaint();
        game.serviceRepaints();
    }
    
    /**
     * Builds the static playfield in the buffer once: the slab at (9,30), then the border tiles.
     * Buffer (id 3) and border tiles (id 17) must already be loaded. After this only the buffer
     * copy is drawn each frame.
     */
    public final void drawPlayfield() {
        
        // Cargar losa.png
        loadAsset(5);
        
        // Earlier buffered draws leave a narrow clip, so the whole buffer is opened again before
        // the slab is drawn.
        bufferGraphics.setClip(0, 0, 208, 208);
        bufferGraphics.drawImage(losaImage, 9, 30, ANCHOR_LT);
        
        // Dibuja los bordes
        drawBorders(bufferGraphics);
        
        // Descargar losa.png
        unloadAsset(5);
    }

    /**
     * Lays eight 33-pixel columns across the top strip (y 15) and bottom strip (y 199), each 14
     * tall. Shifting the sheet 45 pixels left shows its columns from 45: for i=2 the clip is x 66
     * to 98 and the sheet origin is 21, so sheet columns 45 to 77 appear. Column 7 reaches past
     * the 208-pixel edge and is cut by the surface.
     */
    private void drawBorderTiles(Graphics g) {
        for (int i = 0; i <= 7; i++) {
            int x = i * 33;

            g.setClip(x, 15, 33, 14);
            // At y 15 the sheet's first 14 rows show; the bottom strip below draws the sheet at
            // 185 so rows 14 to 27 show instead.
            g.drawImage(tilesLosaImage, x - 45, 15, ANCHOR_LT);

            g.setClip(x, 199, 33, 14);
            g.drawImage(tilesLosaImage, x - 45, 185, ANCHOR_LT);
        }
    }
    
    /**
     * Adds the side strips and corners after the top and bottom strips. Eight 28-pixel rows start
     * at y 29 on each side in 15-pixel columns, the left one starting off-screen at -6.
     */
    private void drawBorders(Graphics g) {   
        
        drawBorderTiles(g);

        for (int i = 0; i <= 7; i++) {
            int y = 29 + i * 28;

            g.setClip(-6, y, 15, 28);
            // With the clip starting at -6 and the sheet at -36, sheet columns 30 to 44 fill the
            // left strip; the right strip below uses columns 78 to 92.
            g.drawImage(tilesLosaImage, -36, y, ANCHOR_LT);

            g.setClip(199, y, 15, 28);
            g.drawImage(tilesLosaImage, 121, y, ANCHOR_LT);
        }

        // Corners are drawn last so they cover the ends of the top and bottom strips. Top-left
        // shows sheet columns 0 to 14 and rows 0 to 13; the right corners, drawn at 184, show
        // columns 15 to 29; the bottom ones, drawn at 185, show rows 14 to 27.
        g.setClip(-6, 15, 15, 14);
        g.drawImage(tilesLosaImage, -6, 15, ANCHOR_LT);
        g.setClip(199, 15, 15, 14);
        g.drawImage(tilesLosaImage, 184, 15, ANCHOR_LT);
        g.setClip(199, 199, 15, 14);
        g.drawImage(tilesLosaImage, 184, 185, ANCHOR_LT);
        g.setClip(-6, 199, 15, 14);
        g.drawImage(tilesLosaImage, -6, 185, ANCHOR_LT);
    }
    
    /**
     * Draws the cover art, and when textVisible is set the first text centered on x 104, half the
     * screen width.
     */
    public final void drawCover(Graphics g) {
        g.drawImage(coverImage, 0, 0, ANCHOR_LT);
        if (textVisible) {
            fontMenu.drawString(g, game.texts[0].toCharArray(), 104, 156, ANCHOR_CT);
        }
    }
    
    /**
     * Order matters: dirty parts are redrawn into the buffer before it is copied, then the moving
     * layers go on back to front, so the message and softkey icons end up above everything.
     */
    public final void paintGame(Graphics g) {
        
        // Buffer estático
        if (topBarDirty) drawTopBar(bufferGraphics);
        
        // Información de estado
        if (statusDirty) {
            // drawLives repaints the top and bottom border strips before the life icons, and
            // clears statusDirty for the whole block.
            drawLives(bufferGraphics);
            drawHealthBar(bufferGraphics);
            drawScore(bufferGraphics);            
        }
        
        // Buffer de formas
        drawBuffer(g);
        
        // Contorno y objeto
        drawPath(g);
        drawTarget(g);
        
        // Dibuja senda
        if (!game.trailHidden) drawTrail(g);        
        
        // Personaje
        drawCharacterByType(g);
        
        // Dibuja enemigos
        drawEnemies(g);        
        
        // Dibuja mensaje
        if (messageVisible) drawMessage(g);
        
        // Iconos de los botones
        drawHud(g);
    }
    
    /**
     * Level label and score are right-aligned at x 202; the label hangs from y 2 and the score's
     * bottom edge sits on y 27.
     */
    private void drawScore(Graphics g) {
        // Texto superior y puntuación
        String scoret = game.texts[70] + " " + String.valueOf(game.level);
        
        fontMenu.drawString(g, scoret.toCharArray(), 202, 2, ANCHOR_RT);
        fontMenu.drawString(g, String.valueOf(game.score).toCharArray(), 202, 27, ANCHOR_RB);
    }
        
    /**
     * The item is a 10×10 cell centered on (itemX, itemY); itemType picks the cell, so type 3
     * draws the sheet 30 pixels left and shows sheet columns 30 to 39.
     */
    private void drawTarget(Graphics g) {
        int tx = game.itemX - 5;
        int ty = game.itemY - 5;
        
        if (game.itemVisible) {
            g.setClip(tx, ty, 10, 10);
            g.drawImage(itemsImage, tx - (game.itemType * 10), ty, ANCHOR_LT);            
        }
    }
    
    /**
     * Shows claimed area as an integer percent, with a black outline, a bar image clipped to a
     * width and the percent text. totalArea must be nonzero or the division throws.
     */
    private void drawHealthBar(Graphics g) {
        // Porcentaje
        int porc = (game.claimedArea*100) / game.totalArea;
            
        // Dibuja cuadro
        g.setColor(0x000000);
        g.setClip(80, 16, 47, 8);
        g.drawRect(80, 16, 46, 7);

        // Tamaño del relleno
        g.setClip(80, 16, (47*porc)/80, 8);
        g.drawImage(barImage, 80, 16, ANCHOR_LT);

        // Imprime porcentaje
        String porct = String.valueOf(porc) + "%";
        // The text is centered in the 47-pixel box starting at x 80, inside a 29-pixel-tall area
        // from y 5.
        fontMenu.drawText(g, porct.toCharArray(), 80, 5, 47, 29, ANCHOR_CT);
    }
    
    /**
     * With fewer than five lives it draws one 12×11 icon per life, 13 pixels apart, so three lives
     * sit at x 9, 22 and 35 and zero lives draw none. Five or more show a single icon followed by
     * the count as text at x 26.
     */
    private void drawLives(Graphics g) {
        drawBorderTiles(g);

        if (game.lives < 5) {
            for (int i = 0; i < game.lives; i++) {
                g.setClip(9 + (13*i), 9, 12, 11);
                g.drawImage(lifeImage, 9 + (13*i), 9, ANCHOR_LT);
            }            
        } else {
            g.setClip(9, 9, 12, 11);
            g.drawImage(lifeImage, 9, 9, ANCHOR_LT);
            
            String vidat = "X " + String.valueOf(game.lives);
            fontMenu.drawString(g, vidat.toCharArray(), 26, 9, ANCHOR_LT);
        }

        statusDirty = false;
    }
    
    /**
     * Fourteen 16-pixel tiles span 224 pixels, covering the 208-wide, 16-tall clip.
     */
    private void drawTopBar(Graphics g) {
        g.setClip(0, 0, 208, 16);
        for (int i = 0; i <= 13; i++) {
            g.drawImage(barraTileImage, i*16, 0, ANCHOR_LT);
        }
        
        // Buffer estático ya dibujado
        topBarDirty = false;
    }
    
    /**
     * Walks the first enemyCount entries and skips dead ones. Each sprite box is 14×20 centered on
     * the enemy position, from x-7 to x+7 and y-10 to y+10.
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < game.enemyCount; i++) {
            
            // Ignora los enemigos muertos
            Enemy enemy = game.enemies[i];
            if (enemy.dead) {
                continue;
            }
            
            int ex = enemy.x - 7;
            int ey = enemy.y - 10;

            // Normal
            if (enemy.type != 2) {
                // The walk frame flips every 250 ms: time 730 gives 230/250 = 0, and 1300 gives
                // 300/250 = 1. Math.abs keeps the frame non-negative if the remainder is negative.
                int eframe = Math.abs((int) (game.currentTime % 500L)) / 250;
                // States 0 and 1 share sheet row 0; a larger state s uses row s-1, so state 3
                // draws from row 2, 40 pixels up.
                int estate = (enemy.state <= 1)? 0 : enemy.state-1;
                
                g.setClip(ex, ey, 14, 20);
                g.drawImage(monjeImage, ex - (eframe * 14), ey - (estate * 20), ANCHOR_LT);
            } else { // Muerto
                // Type 2 plays a dying animation that ends at deathTime: dt runs from 0 to 750
                // over the last 750 ms, one frame per 125 ms. Frames sit three per row in 19×20
                // cells, so frame 4 is column 1, row 1.
                long dt = 750L - (enemy.deathTime - game.currentTime);
                int eframe = (int) (dt / 125L);
                
                g.setClip(ex, ey, 19, 20);
                g.drawImage(monjeDeadImage, ex - ((eframe%3) * 19), ey - ((eframe/3) * 20), ANCHOR_LT);
            }
        }
    }
    
    /**
     * The message is drawn top-left at the game's chosen position, with whatever clip the previous
     * layer left.
     */
    private void drawMessage(Graphics g) {
        fontMenu.drawString(g, game.messageText.toCharArray(), game.messageX, game.messageY, ANCHOR_LT);
    }
    
    /**
     * Copies the static buffer over the whole screen, erasing last frame's moving layers.
     */
    private void drawBuffer(Graphics g) {
        g.drawImage(buffer, 0, 0, ANCHOR_LT);
    }
    
    /**
     * Restores rectangles of the buffer from background 1, drawn at (0,29), so each clipped
     * rectangle shows the matching part of that image. count must not exceed any array's length.
     */
    public final void drawRects(int[] x, int[] y, int[] w, int[] h, int count) {
        for (int r = 0; r < count; r++) {
            bufferGraphics.setClip(x[r], y[r], w[r], h[r]);
            bufferGraphics.drawImage(bgImages[1], 0, 29, ANCHOR_LT);
        }
    }
    
    /**
     * Paints the character into the buffer, so it stays part of the static image until that area
     * is redrawn.
     */
    public final void redrawCharacter() {
        // Vuelve a dibujar al personaje
        drawCharacterByType(bufferGraphics);
    }
    
    /**
     * Tiles the buffer with a 7×7 grid of 32-pixel alpha images, 224 pixels each way, cut at 208
     * by the full clip.
     */
    public final void drawTileGrid() {
        setFullClip(bufferGraphics);
        for (int y = 0; y <= 6; y++) {
            for (int x = 0; x <= 6; x++) {
                bufferGraphics.drawImage(alphaImage, x*32, y*32, ANCHOR_LT);
            }
        }        
    }
    
    // Dibuja el contorno de la zona
    private void drawPath(Graphics g) {
        // lx and ly keep the last point visited, so after the loop they hold the final border
        // point for the closing segment.
        int lx = 0, ly = 0;
        
        // Area de juego
        g.setColor(0xFFFF00);
        // drawRect with width 190 and height 170 outlines x 9 to 199 and y 29 to 199, the playing
        // area.
        g.drawRect(9, 29, 190, 170);
        
        // Linea roja
        g.setColor(0xFF0000);
        for (int i = 0; i < game.borderPointCount-1; i++) {
            int fx = game.borderX[i];
            int fy = game.borderY[i];

            lx = game.borderX[i+1];
            ly = game.borderY[i+1];

            g.drawLine(fx, fy, lx, ly);
        }
        
        // Cierra el circuito
        g.drawLine(lx, ly, game.borderX[0], game.borderY[0]);
    }
    
    /**
     * Draws the trail as a blue polyline, then a live segment from its last point to the player.
     * The full clip comes first because drawTarget, painted just before, leaves a 10×10 clip.
     */
    private void drawTrail(Graphics g) {
        int lx = 0, ly = 0;
        
        setFullClip(g);
        
        // Dibuja las lineas de la senda
        g.setColor(0x0000FF);
        for (int i = 0; i < game.trailPointCount-1; i++) {
            int fx = game.trailX[i];
            int fy = game.trailY[i];
            
            lx = game.trailX[i+1];
            ly = game.trailY[i+1];
            
            g.drawLine(fx, fy, lx, ly);
        }
        
        // Con un solo punto la linea parte de él
        if (game.trailPointCount == 1) {
            // With one point the loop never runs, so the live segment must start from that point.
            lx = game.trailX[0];
            ly = game.trailY[0];
        }
        
        // Construyendo linea actual
        g.drawLine(lx, ly, game.playerX, game.playerY);
    }
    
    /**
     * The 14×20 sprite is centered on playerX with its bottom on playerY. It stands on frame 0,
     * alternates frames every 125 ms while moving, and playerDirection picks the sheet row.
     */
    private void drawPlayer(Graphics g) {
        int px = game.playerX - 7;
        int py = game.playerY - 20;
        int pframe;
        
        // Animación al moverse
        if (!game.playerMoving) {
            pframe = 0;
        } else {
            pframe = Math.abs((int) (game.currentTime % 250L)) / 125;
        }
        
        g.setClip(px, py, 14, 20);
        g.drawImage(playerImage, px - (pframe*14), py - (game.playerDirection*20), ANCHOR_LT);
        
        // Escudo
        if (game.shieldActive) {
            // The shield cell is 22×22, placed 4 pixels left of and 1 above the sprite. 498/166
            // gives three frames of 166 ms each: time 400 gives 400/166 = 2.
            int shx = px - 4;
            int shy = py - 1;
            int shframe = Math.abs((int) (game.currentTime % 498L)) / 166;
            
            g.setClip(shx, shy, 22, 22);
            g.drawImage(shieldImage, shx - (shframe * 22), shy, ANCHOR_LT);
        }
    }
    
    /**
     * A 20×14 sprite centered on playerX with its bottom on playerY; the time since deathTime
     * loops four 300-ms frames every 1200 ms.
     */
    private void drawDeadSprite(Graphics g) {
        int dx = game.playerX - 10;
        int dy = game.playerY - 14;
        int dframe = Math.abs((int) ((game.currentTime - game.deathTime) % 1200L)) / 300;
        
        g.setClip(dx, dy, 20, 14);
        g.drawImage(deadImage, dx - (dframe * 20), dy, ANCHOR_LT);
    }
    
    private void drawAngel(Graphics g) {
        int gx = game.playerX - 12;
        int gy = game.playerY - 25;
        // Multiplying before dividing keeps integer precision: an oscillate result of 5000 shifts
        // the angel 5 pixels. The clip moves with the sway so the cell stays whole.
        int sway = TextUtil.oscillate(game.animationStep)*10/10000;
        
        g.setClip(gx + sway, gy, 25, 25);
        g.drawImage(angelImage, gx + sway, gy, ANCHOR_LT);
    }
    
    /**
     * Same box as drawAngel but without sway, showing the second 25-pixel cell of the angel sheet.
     */
    private void drawAngelLeft(Graphics g) {
        int gx = game.playerX - 12;
        int gy = game.playerY - 25;
        
        g.setClip(gx, gy, 25, 25);
        g.drawImage(angelImage, gx - 25, gy, ANCHOR_LT);
    }

    /**
     * Picks the sprite from characterState; values outside 0 to 3 draw nothing.
     */
    private void drawCharacterByType(Graphics g) {
        switch (game.characterState) {
            case 0: // Jugador
                drawPlayer(g);
                break;
            case 1: // Muerto
                drawDeadSprite(g);
                break;
            case 2: // Ángel
                drawAngel(g);
                break;
            case 3: // Ángel, segundo fotograma
                drawAngelLeft(g);
                break;
        }
    }
    
    /**
     * Opens the clip to the whole 208×208 screen, undoing the narrow clips that cell drawing
     * leaves.
     */
    private static void setFullClip(Graphics g) {
        g.setClip(0, 0, 208, 208);
    }
    
    /**
     * Black screen with the end text centered in a 178-pixel square inset 15 pixels, then the
     * softkey icons.
     */
    public final void drawEndScreen(Graphics g) {
        setFullClip(g);

		// Fondo negro
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);
        
        // Texto centrado
        fontMenu.drawText(g, game.texts[86].toCharArray(), 15, 15, 178, 178, ANCHOR_MC);
        
        // Iconos de los botones
        drawHud(g);
    }
    
    /**
     * White screen with the logo at the top-left corner.
     */
    public final void drawFlashScreen(Graphics g) {
        setFullClip(g);
        // Fondo blanco
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 208, 208);
        
        // Logo
        g.drawImage(logoImage, 0, 0, ANCHOR_LT);
    }
    
    /**
     * Background 0 followed by one row per option.
     */
    public final void drawMenu(Graphics g) {
        
        // Background
        g.drawImage(bgImages[0], 0, 0, ANCHOR_LT);
        
        // Opciones
        drawMenuItems(g);            
    }

    /**
     * Rows are 21 pixels apart from y 42, each with a 16×16 icon at x 40 and a label at x 61.
     * Options 0 and 1 use icon cells 0 and 1, option 2 uses cell 5 (sheet drawn at -40, 80 pixels
     * left), and each later option i uses cell i-1, so option 3 draws the sheet at 8 and shows
     * cell 2.
     */
    private void drawMenuItems(Graphics g) {
        int y = 42;
        for (int i = 0; i < game.optionCount; i++) {

            // Dibuja icono
            if (i == 2) {
                g.setClip(40, y, 16, 16);
                g.drawImage(iconsImage, -40, y, ANCHOR_LT);	
            } else {
                if (i < 2) { // De 0 a 1
                    g.setClip(40, y, 16, 16);
                    g.drawImage(iconsImage, 40-(16*i), y, ANCHOR_LT);	
                } else { // De 3 a n (sin contar con el 2)
                    g.setClip(40, y, 16, 16);
                    g.drawImage(iconsImage, 40-(16*(i-1)), y, ANCHOR_LT);	
                }
            }

            // Opción (la seleccionada va animada)
            if (game.selectedOption == i) {
                // Only the selected label animates, driven by animationStep; its vertical offset
                // (16-height)/2 centers the text in the 16-pixel row like the plain labels.
                fontMenu.drawAnimatedString(g,
                    game.optionLabels[i].toCharArray(),
                    61, 
                    y + ((16-fontMenu.height) / 2), 
                    game.animationStep,
                    10,
                    ANCHOR_MC, 
                    ANCHOR_LT);
            } else {
                fontMenu.drawString(g, 
                    game.optionLabels[i].toCharArray(),                 
                    61, 
                    y + ((16-fontMenu.height) / 2), 
                    ANCHOR_LT);
            }

            y += 21;
        }     
    }
    
    /**
     * Background 1, the title centered at y 64, and below it the description for the selected
     * option, text index 4 plus selectedOption.
     */
    public final void drawStory(Graphics g) {
        setFullClip(g);
        
        // Background
        g.drawImage(bgImages[1], 0, 0, ANCHOR_LT);
        
        // Título
        fontMenu.drawString(g, game.title.toCharArray(), 104, 64, ANCHOR_CT);
        
        // Texto de descripción
        fontMenu.drawText(g, 
            game.texts[4+game.selectedOption].toCharArray(), 
            20, 79, 168, 208, ANCHOR_CT);
    }
    
    /**
     * Softkey icons sit on y 192; -1 hides a slot. The center slot code 11 draws cells 6 and 5 as
     * a pair at x 90 and 105, 10 draws cells 0 and 1, 9 draws cell 9 alone at x 97, and any other
     * code draws nothing.
     */
    public final void drawHud(Graphics g) {
        // Icono izquierdo
        if (game.leftSoftkeyIcon != -1) drawIcon(g, 3, 192, game.leftSoftkeyIcon);
        // Icono derecho
        if (game.rightSoftkeyIcon != -1) drawIcon(g, 191, 192, game.rightSoftkeyIcon);
        // Icono central
        if (game.centerSoftkeyIcon != -1) {
            if (game.centerSoftkeyIcon == 11) {
                drawIcon(g, 90, 192, 6);
                drawIcon(g, 105, 192, 5);
            } else {
                if (game.centerSoftkeyIcon == 10) {
                    drawIcon(g, 90, 192, 0);
                    drawIcon(g, 105, 192, 1);
                } else if (game.centerSoftkeyIcon == 9) {
                    drawIcon(g, 97, 192, 9);
                }
            }
        }
    }
    
    /**
     * Icons are 14×15 cells in one row of the sheet, so id n shifts the sheet 14n pixels left.
     */
    private void drawIcon(Graphics g, int ix, int iy, int id) {
        g.setClip(ix, iy, 14, 15);
        g.drawImage(icons2Image, ix-(14*id), iy, ANCHOR_LT);
    }
    
    /**
     * Four nested one-pixel outlines, each inset one more pixel with a lighter color, then a
     * filled interior inset 4. drawRect with width-1 and height-1 covers exactly width by height
     * pixels.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(0x530E01);
        g.drawRect(x, y, width-1, height-1);
        
        g.setColor(0x772205);
        g.drawRect(x+1, y+1, width-3, height-3);

        g.setColor(0x922E06);
        g.drawRect(x+2, y+2, width-5, height-5);
        
        g.setColor(0xB04808);
        g.drawRect(x+3, y+3, width-7, height-7);
        
        g.setColor(0xD2640C);
        g.fillRect(x+4, y+4, width-8, height-8);
    }
        
    /**
     * Step modulo 4 gives one, two or three dots on each side, then the bare text, so the pattern
     * cycles as loadStep grows.
     */
    private String getLoadingText(int step) {
    	switch(step%4) {
    		case 0:
    			return ". " + game.texts[69] + " .";
    		case 1:
    			return ".. " + game.texts[69] + " .."; 
    		case 2:
    			return "... " + game.texts[69] + " ...";
    		default:
    			return game.texts[69];
    	}
    }
    
    /**
     * The box is the font height plus 15 and centered vertically: a font height of 13 gives h = 28
     * and a top of (208-28)>>1 = 90. fontMenu must be loaded before this screen can show.
     */
    public final void drawLoading(Graphics g) {
        int h = 15 + fontMenu.height;
        
        g.setColor(0x000000);
        g.fillRect(0, 0, 208, 208);

        drawFrame(g, 0, (208-h)>>1, 208, h);

        fontMenu.drawText(g, getLoadingText(loadStep).toCharArray(),
			0, (208-h)>>1, 208, h, ANCHOR_MC);
    }
    
    /**
     * The description is wrapped from y 50, and the scrolling list starts 6 pixels below the
     * returned lines. The space down to 20 pixels above the bottom decides how many list lines
     * show, and maxScroll is what remains beyond them. For example, yinit 110 leaves 78 pixels,
     * which holds 6 lines of height 10 plus spacing 3.
     */
    public final void drawOptionsList(Graphics g) {
        
        // Background
        g.drawImage(bgImages[2], 0, 0, ANCHOR_LT);
        
        // Título
        fontMenu.drawString(g, game.title.toCharArray(), 104, 45, ANCHOR_CB);
        
        // Texto de descripción
        short[][] lines = fontMenu.drawText(g, game.texts[4+game.selectedOption].toCharArray(),
			20, 50, 168, 208, ANCHOR_CT);
        
        // Inicio de la lista de opciones
        int yinit = (50 + ((fontMenu.height + fontMenu.lineSpacing) * lines.length)) + 6;
        
        int freeSpace = 208 - yinit - 20;
        int linesToShow = (freeSpace / (fontText.height + fontText.lineSpacing));        
        game.maxScroll = game.textLines.length - linesToShow;
        
        fontText.drawScrollingText(g, game.texts[34+game.selectedOption].toCharArray(),
			game.textLines, 20, yinit, 168, ANCHOR_CT, game.scrollOffset, linesToShow);
    }
    
    /**
     * Needs mapImage (asset 15), centered at (104,114). The description box ends 10 pixels above
     * the image's top half-height mark, so taller images push the text up.
     */
    public final void drawInfoPanel(Graphics g) {
        
        // Background
        g.drawImage(bgImages[2], 0, 0, ANCHOR_LT);
        
        // Imagen
        g.drawImage(mapImage, 104, 114, ANCHOR_MC);

        // Descripción
        fontText.drawText(g, 
            game.optionDescriptions[game.selectedOption].toCharArray(), 
            10, 104-(mapImage.getHeight()/2)-10, 188, 50, ANCHOR_CT);
    }
    
    /**
     * Draws the results over the static buffer. Rows are 19 pixels apart from y 89, with labels at
     * x 10 and values right-aligned at 198: percent, level minus the level offset, score without
     * bonus and other points, then the bonus.
     */
    public final void drawResults(Graphics g) {
        
        // Background
        g.drawImage(buffer, 0, 0, ANCHOR_LT);

        fontMenu.drawString(g, (game.texts[70] + " " + String.valueOf(game.level)).toCharArray(), 
                104, 49, ANCHOR_CT);
        
        // Tiempo
        fontNum.drawString(g, TextUtil.formatTime(game.elapsedTime).toCharArray(),
                104, 69, ANCHOR_CT);

        // Porcentaje
        fontMenu.drawString(g, game.texts[71].toCharArray(),
                10, 89, ANCHOR_LT);
        fontNum.drawString(g, (String.valueOf((game.claimedArea*100)/game.totalArea) + "%").toCharArray(),
                198, 89, ANCHOR_RT);

        fontMenu.drawString(g, game.texts[72].toCharArray(),
                10, 108, ANCHOR_LT);
        fontNum.drawString(g, String.valueOf(game.level - game.getLevelOffset()).toCharArray(),
                198, 108, ANCHOR_RT);
                
        fontMenu.drawString(g, game.texts[73].toCharArray(),
                10, 127, ANCHOR_LT);
        fontNum.drawString(g, String.valueOf(game.score - game.bonus - game.otherPoints).toCharArray(),
                198, 127, ANCHOR_RT);
        
        // Bonus
        fontMenu.drawString(g, game.texts[74].toCharArray(),
                10, 146, ANCHOR_LT);
        fontNum.drawString(g, String.valueOf(game.bonus).toCharArray(),
                198, 146, ANCHOR_RT);
        
        // Total: texto y número centrados juntos
        int pos1 = fontMenu.stringWidth(game.texts[75].toCharArray());
        int pos2 = fontNum.stringWidth(String.valueOf(game.score).toCharArray());
        int startx = (208 - (pos1 + pos2 + 5))/2;
        
        fontMenu.drawString(g, game.texts[75].toCharArray(),
                startx, 165, ANCHOR_LT);
        fontNum.drawString(g, String.valueOf(game.score).toCharArray(),
                startx + pos1 + 5, 165, ANCHOR_LT);       
        
        // Iconos de los botones
        drawHud(g);
    }
    
    /**
     * Shows a title, the level line and the same centered total row as drawResults, over the
     * static buffer.
     */
    public final void drawStats(Graphics g) {
        
        // Background
        g.drawImage(buffer, 0, 0, ANCHOR_LT);

        // Titulo pantalla
        fontMenu.drawString(g, game.texts[76].toCharArray(), 104, 49, ANCHOR_CT);
        fontMenu.drawString(g, (game.texts[70] + " " + String.valueOf(game.level)).toCharArray(), 
                104, 89, ANCHOR_CT);
        
        // Total: texto y número centrados juntos
        int pos1 = fontMenu.stringWidth(game.texts[75].toCharArray());
        int pos2 = fontNum.stringWidth(String.valueOf(game.score).toCharArray());
        int startx = (208 - (pos1 + pos2 + 5))/2;
        
        fontMenu.drawString(g, game.texts[75].toCharArray(),
                startx, 165, ANCHOR_LT);
        fontNum.drawString(g, String.valueOf(game.score).toCharArray(),
                startx + pos1 + 5, 165, ANCHOR_LT);        
                
        // Iconos de los botones
        drawHud(g);
    }
    
    public final void drawLevelMenu(Graphics g) {
        setFullClip(g);

        // Background
        g.drawImage(bgImages[2], 0, 0, ANCHOR_LT);

        // Division binds tighter than subtraction, so maxScroll is the line count minus the lines
        // that fit in the 148-pixel window from y 35.
        game.maxScroll = game.textLines.length - 148 / (fontText.height + fontText.lineSpacing);
           fontText.drawScrollingText(g,
                game.texts[79].toCharArray(),
                game.textLines, 20, 35, 168, ANCHOR_CT, game.scrollOffset, 148/(fontText.height + fontText.lineSpacing)        
                );
    }

    public final void drawHelp(Graphics g) {
       setFullClip(g);

        // Background
        g.drawImage(bgImages[2], 0, 0, ANCHOR_LT);

        // Same 148-pixel scrolling window and maxScroll rule as drawLevelMenu, with text index 80.
        game.maxScroll = game.textLines.length - 148 / (fontText.height + fontText.lineSpacing);
        fontText.drawScrollingText(g,
                game.texts[80].toCharArray(),
                game.textLines, 20, 35, 168, ANCHOR_CT, game.scrollOffset, 148/(fontText.height + fontText.lineSpacing)        
                );

    }
    
    public final void drawConfirm(Graphics g) {
        setFullClip(g);
        
        // Background
        g.drawImage(bgImages[2], 0, 0, ANCHOR_LT);
        
        
        // pendingAction 13 picks text 81; any other action picks text 82.
        String text = (game.pendingAction == 13)? game.texts[81]:game.texts[82];
        
        fontText.drawText(g, text.toCharArray(),
                20, 35, 168, 148, ANCHOR_MC);        
    }
    
    /**
     * The 150×74 frame at x 29 is centered horizontally (29+150+29 = 208). The text sits inset 10
     * pixels, with icon cells 3 and 4 near the bottom-left and bottom-right corners at y 121.
     */
    public final void drawDialog(Graphics g) {
        setFullClip(g);
        
        drawFrame(g, 29, 67, 150, 74);
        
        fontMenu.drawText(g, game.texts[87].toCharArray(),
                39, 77, 130, 54, ANCHOR_CT);
        
        drawIcon(g, 34, 121, 3);
        drawIcon(g, 160, 121, 4);
    }
}
