/*
 * Draws every picture the game shows: the splash with its loading bar, the panel behind menus and
 * texts, the level intro, the arena seen through a camera, and the closing message. The splash is
 * painted once into cachedImage by the constructor, and each splash frame copies it and adds the
 * bar. The arena is a fixed 384×232 image: init creates it, update paints the stands and the wall,
 * and load then paints the sand over the middle. render copies that image, shifted by the camera,
 * and draws items, hero, bulls and the status bar over it. Every draw method paints through
 * graphics, so that field must hold a target before any of them runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen {
    static final int SPLASH_MS = 3000;

    GameCanvas canvas;
    int width;
    int height;

    Graphics graphics;
    Image buffer;
    Image cachedImage;
    Image arena;
    boolean initialized = false;

    Screen(GameCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        buffer = Image.createImage(width, 10);

        // Splash picture: the ring, a bull and the title
        cachedImage = Image.createImage(width, height);
        Graphics g = cachedImage.getGraphics();
        g.setColor(0x602010);
        g.fillRect(0, 0, width, height);
        g.setColor(0xE0C080);
        g.fillArc(-40, 100, width + 80, 140, 0, 360);
        g.setColor(0x201008);
        g.fillArc(width / 2 - 20, 120, 60, 36, 0, 360);
        g.fillArc(width / 2 - 44, 114, 28, 24, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawLine(width / 2 - 42, 116, width / 2 - 48, 106);
        g.drawLine(width / 2 - 22, 116, width / 2 - 16, 106);
        g.setColor(0xF0D000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(Texts.title, width / 2, 40, Graphics.TOP | Graphics.HCENTER);
    }

    // Splash with the loading bar; opens the main menu when it is full
    void drawLoading(int ms) {
        graphics.drawImage(cachedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xF0D000);
        // The multiply comes before the divide so that integer division keeps precision. With
        // width 176 and ms 1500 the bar is 136 * 1500 / 3000 = 68 pixels wide, half of its full
        // 136.
        graphics.fillRect(20, 180, (width - 40) * Math.min(ms, SPLASH_MS) / SPLASH_MS, 6);
        // The test is strictly greater, so the bar is drawn full for at least one frame before the
        // menu replaces it.
        if (ms > SPLASH_MS)
            canvas.state = GameCanvas.STATE_MENU;
    }

    // Panel behind menus and texts
    void draw() {
        graphics.setColor(0x802010);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xF0D000);
        graphics.drawString(Texts.title, width / 2, 20, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xF0E0B0);
        graphics.fillRect(12, 50, width - 24, 110);
        graphics.setColor(0);
    }

    // Level intro
    void reset() {
        draw();
        // The parentheses make the level number an int sum before it joins the string. Level index
        // 0 shows 1, where string joining alone would show "01".
        graphics.drawString(Texts.level + (canvas.levelNumber + 1), width / 2, 95, Graphics.TOP | Graphics.HCENTER);
    }

    void init() {
        // This must run before update, load and render, which all draw into or from this image.
        arena = Image.createImage(384, 232);
        initialized = true;
    }

    // Stands and wall of the arena
    void update() {
        Graphics g = arena.getGraphics();
        g.setColor(0x602010);
        g.fillRect(0, 0, 384, 232);
        g.setColor(0xA02020);
        // This outer ellipse stays visible as the wall, because load paints a smaller one inside
        // it.
        g.fillArc(3, 31, 376, 200, 0, 360);
    }

    // Sand of the level: darker as the afternoon goes on
    void load(int level) {
        Graphics g = arena.getGraphics();
        // The subtraction darkens red, green and blue by 8 each time level grows by 1, while no
        // channel drops below zero, which holds up to level 15. Level 13 gives 0x806010.
        g.setColor(0xE8C878 - level * 0x080808);
        // This ellipse is inset 4 pixels on every side of the one from update, leaving a 4-pixel
        // ring of wall.
        g.fillArc(7, 35, 368, 192, 0, 360);
    }

    void render() {
        GameCanvas c = canvas;
        graphics.drawImage(arena, -c.cameraX, -c.cameraY, Graphics.TOP | Graphics.LEFT);

        // Items not yet taken
        graphics.setColor(0xD02020);
        // Coordinates are stored in pairs, x at 2i and y at 2i+1. An x of zero or less hides the
        // item, which marks it as taken.
        for (int i = 0; i < c.pointCount; i++)
            if (c.pointCoords[i << 1] > 0)
                graphics.fillArc(c.pointCoords[i << 1] + 3 - c.cameraX, c.pointCoords[(i << 1) + 1] - c.cameraY, 10, 10, 0, 360);

        // Hero, head toward where he runs, or down
        int x = c.playerX - c.cameraX;
        int y = c.playerY - c.cameraY;
        graphics.setColor(0xF0D000);
        // In phase 2 the hero is drawn as a flat bar lying on the ground. In any other phase the
        // head is shifted by the velocity, so it leans the way he runs.
        if (c.gamePhase == 2) {
            graphics.fillRect(x - 2, y + 12, 20, 8);
        } else {
            graphics.fillRect(x + 3, y + 6, 10, 14);
            graphics.setColor(0xF0B090);
            graphics.fillArc(x + 4 + c.velocityX, y + c.velocityY, 8, 8, 0, 360);
        }

        // Bulls, head toward their direction
        for (int i = 0; i < c.enemyCount; i++) {
            Sprite e = c.enemies[i];
            graphics.setColor(0x402010);
            graphics.fillArc(e.x + 4 - c.cameraX, e.y + 6 - c.cameraY, 24, 20, 0, 360);
            graphics.setColor(0x100804);
            // The head sits 3 pixels along the heading, read from the bull's cosine and sine
            // tables.
            graphics.fillArc(e.x + 11 + e.cosTable[e.heading] * 3 - c.cameraX, e.y + 11 + e.sinTable[e.heading] * 3 - c.cameraY, 10, 10, 0, 360);
        }

        // Damage, items taken and time
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 14);
        graphics.setColor(0xD02020);
        // Each hit adds 2 pixels to the red bar inside the 55-pixel frame drawn after it.
        graphics.fillRect(2, 4, c.hitCount * 2, 6);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(2, 4, 55, 6);
        graphics.drawString(c.collectedCount + "/" + GameCanvas.ITEM_COUNT, width / 2, 1, Graphics.TOP | Graphics.HCENTER);
        long s = c.elapsedSeconds % 60;
        // Seconds are padded to two digits, so 65 seconds reads "1:05".
        graphics.drawString(c.elapsedSeconds / 60 + (s < 10 ? ":0" : ":") + s, width - 2, 1, Graphics.TOP | Graphics.RIGHT);
    }

    // End of the game, rising as timer grows
    void drawMessage(int timer) {
        draw();
        // The text starts at y 130 and rises one pixel for every 3 units of timer, so timer 90
        // puts it at y 100.
        graphics.drawString(Texts.gameComplete, width / 2, 130 - timer / 3, Graphics.TOP | Graphics.HCENTER);
    }
}
