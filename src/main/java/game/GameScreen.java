/*
 * Runs a tile-based platform game on a full-screen canvas as two linked state machines: runFrame
 * advances the logic for the value in state and ends by repainting and servicing the repaint, so
 * paint, switched on paintState, draws the frame on the same tick. Almost all data sits in static
 * fields that both of them read and write, and paint also changes game state: it steps the screen
 * bars, starts and ends the level exit and handles the pause key. The map is two parallel byte
 * arrays drawn into an oversized back buffer that follows a camera kept in thousandths of a pixel,
 * and moving objects are rows of an int sprite table whose behaviour code picks their logic in
 * updateSprites. High scores and one save record live in two record stores, and all on-screen
 * wording is read by index from a bundled text file.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameScreen extends FullCanvas {

    /**
     * Tile layer for the current camera tile, 16 px wider and taller than the screen so a whole
     * extra column and row exist while scrolling; it is copied into screenBuffer shifted by
     * cameraOffsetX and cameraOffsetY.
     */
    static Image backBuffer;
    static Graphics backBufferGraphics;
    DirectGraphics backBufferDirect;
    /**
     * Composed frame: the tile layer is copied here, paint draws the sprites into it through
     * screenDirect, then copies the whole image to the display before adding any text.
     */
    static Image screenBuffer;
    static Graphics screenGraphics;
    DirectGraphics screenDirect;
    /**
     * Image slots addressed by the image index stored in each sprite row; fixed slots are filled
     * by loadGraphics and the others are loaded and nulled per screen or stage, so a sprite must
     * not point at a slot that is currently null.
     */
    static Image[] images;
    /**
     * Last pressed key and its game action, cleared on any release; many states also zero them to
     * consume a press so it acts for one tick only.
     */
    static int keyCode;
    static int gameAction;
    /**
     * Fixed screen size in pixels; both buffers are sized from these when first created.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static main midlet;
    /**
     * Grey level for the splash fades, stepped by 25 per tick; fadeRed doubles as the loop test
     * for states 70 and 71.
     */
    static int fadeRed;
    static int fadeGreen;
    static int fadeBlue;
    /**
     * Scratch index shared by spawnSprite, drawSprites, drawText, loadTexts, resetLevel and
     * others; each sets it before use, so a loop driven by it must not call another method that
     * also drives it.
     */
    static int counter;
    /**
     * Logic state read by runFrame, while paintState selects what paint draws. They usually change
     * together but can differ: state 801 paints 802, state 2 keeps painting 1, and state 11 paints
     * nothing while the bars close.
     */
    static int state = 0;
    static int paintState = 0;
    /**
     * General countdown reused per state: splash durations, the three-tick key delay in the menus,
     * the blinking title prompt and the pause after each story page turn.
     */
    static int stateTimer = 0;
    static RecordStore scoreStore;
    static java.util.Timer gameTimer;
    /**
     * Timer period in milliseconds between scheduled frame tasks.
     */
    static int tickPeriod = 45;
    /**
     * Name being entered; state 803 reads exactly seven characters from it, so it must stay seven
     * long. loadScores leaves it as seven dots, which drawText shows with its dot glyph.
     */
    static String playerName = "       ";
    static int score = 0;
    /**
     * Sound switches held as the literals "YES" and "NO" and compared by reference, so any new
     * assignment must use those same literals.
     */
    static String sfxEnabled = "YES";
    static String musicEnabled = "YES";
    /**
     * One-based menu row: 1 to 5 in the options menu, 1 to 2 in the continue menu; paint draws the
     * highlight at y 29 + 15 * menuCursor, which is 44 for row 1.
     */
    static int menuCursor = 1;
    static int nameEntered = 0;
    /**
     * High-score table in descending order, six entries mirrored in records 1 to 6 of the Scores
     * store.
     */
    static String[] names;
    static int[] scores;
    /**
     * Cursor into the seven name characters, kept within 0 to 6.
     */
    static int nameIndex = 0;
    static char[] nameChars;
    static int lives = 3;
    /**
     * Sprite table, one row of 11 ints per sprite: [0] state (-1 free, 0 hidden, 1 shown, -99
     * updated but not drawn), [1] image slot, [2] and [3] position, [4] anchor, [5] DirectGraphics
     * transform, [6] nonzero for screen coordinates, [7] behaviour code, [8] to [10] behaviour
     * parameters.
     */
    static int[][] sprites;
    static int maxSprites = 75;
    /**
     * Set by spawnSprite to one past the slot it filled; drawSprites only walks slots 0 to
     * spriteCount, so a sprite above the most recently filled slot is not drawn.
     */
    static int spriteCount = 0;
    /**
     * Tileset strip of 16 px cells, with tileCols its width in cells; backgroundTile is the
     * repeating backdrop drawn under every map cell.
     */
    static Image tileImage;
    static Image backgroundTile;
    static int tileCols = 0;
    /**
     * Bitmap font: one row of 8x8 glyphs that drawText places with a 7 px advance (charWidth - 1).
     */
    static Image fontImage;
    static int charWidth = 8;
    static int charHeight = 8;
    /**
     * Player position in thousandths of a pixel: divide by 1000 for pixels and by 16000 for tiles.
     * playerX is the sprite's horizontal centre, since the player sprite uses a top and
     * horizontal-centre anchor.
     */
    static int playerX = 0;
    static int playerY = 0;
    /**
     * Row ids returned by spawnSprite; loadStage assigns these anew for each level.
     */
    static int playerSprite = 0;
    static int armSprite = 0;
    /**
     * Set by movePlayer: 1 after moving left, 0 after moving right; copied into hookDir when a
     * barrel is thrown.
     */
    static int facing = 0;
    /**
     * Direction last given to movePlayer; a change restarts the walk animation timer.
     */
    static int lastKey = -1;
    /**
     * Calls left before the next walk frame, reloaded with 2, so each frame lasts three moving
     * ticks.
     */
    static int moveDelay = 0;
    /**
     * bannerSprite and logoSprite take slots 0 and 1 in loadGraphics, which resetLevel and the
     * game-over cleanup keep; the other ids are per level.
     */
    static int logoSprite;
    static int bannerSprite;
    static int barrelSprite;
    static int bubbleSprite;
    static int itemSprite;
    static int costumeSprite;
    /**
     * Per-cell map data, row-major with index row * mapWidth + col: tileIds picks the picture
     * drawn and tileTypes holds the code the game logic tests. Both are rewritten during play when
     * items are taken or blocks open.
     */
    static byte[] tileIds;
    static byte[] tileTypes;
    static int mapWidth = 0;
    static int mapHeight = 0;
    /**
     * Camera position in whole tiles (camera / 16000); the last values record the tile already
     * drawn in backBuffer, so scrollCamera can redraw only a new edge row or column.
     */
    static int cameraTileX = 0;
    static int cameraTileY = 0;
    static int lastCameraTileX = -1;
    static int lastCameraTileY = -1;
    /**
     * Per level: [0] packs tileset * 100 + map file number, and [1] selects the backdrop image and
     * enemy theme.
     */
    static int[][] stageTable;
    /**
     * Zero-based level index, 0 to 9; 10 marks a finished game.
     */
    static int level = 0;
    /**
     * Tile type codes tested by the logic. tileDoorway and tileSpawn share the value 84, and
     * getTileAt also reports types 124 to 126 as tileBlockB.
     */
    static byte tileDoorway = 84;
    static byte tileBlockA = 82;
    static byte tileBlockB = 81;
    static byte tileSpawn = 84;
    static byte tileBarrel = 85;
    static byte tileCoin = 86;
    static byte tileCandle = 87;
    static byte tileDeadly = 83;
    /**
     * Screen bars: mode 1 closes them by 8 px per paint until transitionProgress reaches 112, mode
     * 2 opens them back to 0, and mode 0 draws none. Many states wait for 112, which means the
     * screen is fully covered, since two 112 px bars exceed the 208 px height.
     */
    static int transitionMode = 0;
    static int transitionProgress = 0;
    static int transitioning = 0;
    static long frameStartTime;
    /**
     * Direction of the title-screen demo scroll: 0 right, 1 left.
     */
    static int scrollRight = 0;
    /**
     * Title screen cycle counter: the score table shows while it is between 1 and 99 and the logo
     * from 110 to 289; it is reloaded with 300 after the table.
     */
    static int introTimer = 0;
    /**
     * Camera top-left in thousandths of a pixel, clamped to the map. cameraOffsetX and
     * cameraOffsetY are the negated pixel remainders inside the current tile, used when copying
     * backBuffer to the screen.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    static int cameraOffsetX = 0;
    static int cameraOffsetY = 0;
    /**
     * Vertical speed in thousandths of a pixel per tick, negative upward; it is only applied while
     * jumping is 1.
     */
    static int verticalSpeed = 0;
    static int jumping = 0;
    static int loadedStage = -1;
    static int spareIndexA = -1;
    static int spareIndexB = -1;
    /**
     * Set when a jump starts and cleared only when no key is pressed on the ground, so holding up
     * does not chain jumps.
     */
    static int jumpKeyUsed = 0;
    /**
     * 1 while updateFall is moving the player down.
     */
    static int falling = 0;
    /**
     * Extra pixels added to the player's drawn x; resetLevel sets it to 0.
     */
    static int pushOffset = 0;
    /**
     * Countdown from 5 for the bubble animation, which runs images 3, 4, 5, 4, 3; at 3 a kind 1
     * bubble releases the item sprite.
     */
    static int bubbleTimer = 0;
    /**
     * Item sprite motion: itemY is in thousandths of a pixel, and updateItemFall adds itemVelocity
     * to it each tick.
     */
    static int itemFalling = 0;
    static int itemVelocity = 0;
    static int itemY = 0;
    static int deathTimer = 0;
    static int respawnCounter = 0;
    /**
     * Hit points shown on the HUD; killPlayer spends one while more than one remains, and the last
     * one costs a life and refills to 3.
     */
    static int coins = 3;
    /**
     * Ticks of blinking after a hit, during which no enemy sprite kills the player; deadly tiles
     * still do.
     */
    static int invulnTimer = 0;
    /**
     * Death sequence length: 50 on death, counting down to 1 while the player spins; at 10 the
     * bars start closing, and it rests at 1 until they have closed.
     */
    static int deadTimer = 0;
    /**
     * Spin step 0 to 3, each 90 degrees, advanced every third tick through animTick.
     */
    static int animFrame = 0;
    static int animTick = 0;
    /**
     * Checkpoint: where the player and camera return after a lost life; saveCheckpoint refreshes
     * it.
     */
    static int savedX = 0;
    static int savedY = 0;
    static int savedCameraX = 0;
    static int savedCameraY = 0;
    static int bubbleKind = 0;
    static int bossPhase = 0;
    /**
     * Id of the platform sprite carrying the player, or -1; while it is set, updateJump and
     * updateFall leave the player's height to the platform.
     */
    static int ridingPlatform = -1;
    static int spareState = 0;
    /**
     * Negative values count up while the level caption shows at the start of a level; 90 starts
     * the level-exit sequence, which counts down in paint.
     */
    static int levelIntroTimer = 0;
    /**
     * Horizontal speed in thousandths of a pixel per tick, built up by 500 per move to at most
     * 5000 either way.
     */
    static int walkSpeed = 0;
    /**
     * Idle ticks before walkSpeed is zeroed, reloaded with 5.
     */
    static int stopDelay = 5;
    static Sound[] sounds;
    /**
     * Barrel handling: 0 none, 1 carried, 2 thrown and flying, 3 burst and waiting for its bubble
     * to finish.
     */
    static int hookState = 0;
    /**
     * Downward speed of a thrown barrel in thousandths of a pixel, growing by 400 per tick.
     */
    static int barrelFallSpeed = 0;
    static int pausedFlag = 0;
    /**
     * Floating score text: popupTimer counts the paints left, popupAmount is the number shown, and
     * popupX and popupY are its screen position in thousandths of a pixel.
     */
    static int popupTimer = 0;
    static int popupAmount = 0;
    static int popupX = 0;
    static int popupY = 0;
    static int spareValue = 0;
    static int spareFlag = 0;
    /**
     * Info box drawn over play, which freezes the play logic: 1 to 4 for messages raised by the
     * game, 11 to 16 from marker tiles, 0 for none.
     */
    static int infoPage = 0;
    /**
     * Costume protection: while above 0, killPlayer does nothing and the enemies do not start
     * chasing, dropping or leaping at the player.
     */
    static int costumeState = 0;
    static int unusedFlag = 0;
    /**
     * Toggled every fourth paint.
     */
    static int blinkTick = 0;
    static int blinkPhase = 0;
    /**
     * Theme name set by loadStage.
     */
    static String levelTitle = " ";
    /**
     * Upward jump strength in thousandths of a pixel, starting at 2000 and raised by 1000 per tick
     * while up is held, up to 8000.
     */
    static int jumpCharge = 0;
    /**
     * Cleared when all keys are released mid-air, so only an unbroken hold of up adds jump
     * strength.
     */
    static int inputLatch = 0;
    /**
     * Keys collected; opening a closed door spends one.
     */
    static int keyCount = 0;
    /**
     * Traps in hand; the * key places one.
     */
    static int traps = 0;
    /**
     * Sprite id of the door the player used, matched after the bars close to find where to
     * teleport.
     */
    static int enteredDoor = 0;
    /**
     * Costume duration in ticks: steady above 100, blinking below, ending at 0.
     */
    static int costumeTimer = 0;
    /**
     * Ticks left to show the locked-door message.
     */
    static int blockedTimer = 0;
    /**
     * Count of type 90 tiles still to trigger; the exit tile only works at 0.
     */
    static int exitCount = 0;
    /**
     * Recomputed per enemy kind each tick from the level, so later levels notice the player from
     * farther away.
     */
    static int chaseRange = 0;
    /**
     * Story page 0 to 2; zzzRise animates the rising image on page 0.
     */
    static int storyPage = 0;
    static int zzzRise = 0;
    /**
     * Set when each tip page is shown, so collectItem does not raise it again during the level.
     */
    static int tipShown1 = 0;
    static int tipShown2 = 0;
    static int tipShown3 = 0;
    /**
     * Ticks left for the trap and switch messages.
     */
    static int trapMessageTimer = 0;
    static int trapSprite;
    static int switchMessageTimer = 0;
    /**
     * Ghosts caught by the current trap; the third catch hides the trap.
     */
    static int trappedGhosts = 0;
    /**
     * Set after a door teleport, so the arrival door is drawn opening while the bars open.
     */
    static int arrivingByDoor = 0;
    static int hookDir = 0;
    /**
     * Coin tiles collected since the last bonus hit point; ten of them add one.
     */
    static int coinCount = 0;
    static InputStream textStream;
    /**
     * The 92 lines of /LAN.TXT; every visible message is taken from here by index.
     */
    static String[] texts;
    static RecordStore saveStore;
    /**
     * 1 when a save record was read or written, which enables the continue menu.
     */
    static int hasSave = 0;

    /**
     * Builds everything before starting the timer: graphics and the two fixed sprites, the saved
     * game, the stage table, the scores, the sounds and the texts. The timer is created last, so
     * no scheduled task runs against half-built tables.
     */
    public GameScreen(main owner) {
        midlet = owner;
        loadGraphics();
        loadSave();
        // Levels 0 to 4 use tileset 2 with backdrop and theme 1, and levels 5 to 9 use tileset 1
        // with theme 2; for example 203 loads icons2.png and level3.NOK.
        stageTable = new int[10][2];
        stageTable[0][0] = 201;
        stageTable[0][1] = 1;
        stageTable[1][0] = 202;
        stageTable[1][1] = 1;
        stageTable[2][0] = 203;
        stageTable[2][1] = 1;
        stageTable[3][0] = 204;
        stageTable[3][1] = 1;
        stageTable[4][0] = 205;
        stageTable[4][1] = 1;
        stageTable[5][0] = 106;
        stageTable[5][1] = 2;
        stageTable[6][0] = 107;
        stageTable[6][1] = 2;
        stageTable[7][0] = 108;
        stageTable[7][1] = 2;
        stageTable[8][0] = 109;
        stageTable[8][1] = 2;
        stageTable[9][0] = 110;
        stageTable[9][1] = 2;
        // These arrays must exist before loadScores fills them.
        names = new String[6];
        scores = new int[6];
        // Seven characters, matching the fixed length of playerName.
        nameChars = new char[7];
        loadScores();
        // Tone-format sounds built from hex strings: 0 and 1 play under the music switch, 2, 3 and
        // 5 under the effects switch. A failed decode leaves that slot and the later ones unset.
        sounds = new Sound[6];
        try {
            sounds[0] = new Sound(hexToBytes("024a3a4004012b1e82b13314918a0bc4dc524e283314918958a0da12562662a23149789b8a89c52662a2312b149b4156918976918996918956918926a0d45251a83514966a0d45249a83514936a0dc5255a83714936a0dc5245a837138d3114926a0c45251a83113883114928a0c4524a283114928a0cc524e283314938a0cc524e283514948a0d45252283514948a0cc524e283314938a0cc524e282cd3514926918a0c34e45251a4e2450a2285914000"), Sound.FORMAT_TONE);
            sounds[1] = new Sound(hexToBytes("024a3a400400891a55a5a25da61062255a46259a52249a839134d3112cd2914956968976984188956918a0b34d45249a462830d3914946938956968976984188956918966948926a0e44d34c44b34a44b34d45249a462830d3914946938914184288a000"), Sound.FORMAT_TONE);
            sounds[2] = new Sound(hexToBytes("024a3a4004000b2082d449388000"), Sound.FORMAT_TONE);
            sounds[3] = new Sound(hexToBytes("024a3a4004002932a22c49861c61741b61661a615619618614613617616612620e1000"), Sound.FORMAT_TONE);
            sounds[4] = new Sound(hexToBytes("024a3a40040027128354498a28ad12628a2b4314593a1aa18a15a1ca15a000"), Sound.FORMAT_TONE);
            sounds[5] = new Sound(hexToBytes("024a3a400400152056882d4493a1ca16a288d000"), Sound.FORMAT_TONE);
        } catch (Exception e) {
        }
        // Sized for the 92 lines that loadTexts reads.
        texts = new String[92];
        loadTexts();
        gameTimer = new java.util.Timer();
        // The first run has no delay, then one runs every tickPeriod ms.
        gameTimer.schedule(new FrameTask(this, midlet), 0L, tickPeriod);
    }

    /**
     * Only one key is tracked, so a new press replaces the previous one.
     */
    protected void keyPressed(int key) {
        gameAction = getGameAction(key);
        keyCode = key;
    }

    /**
     * Any release clears the key, even while another key is still held.
     */
    protected void keyReleased(int key) {
        gameAction = 0;
        keyCode = 0;
    }

    /**
     * One tick of game logic for the current state, ending with a repaint. States: 0 to 2 splash
     * images, 70 to 72 fades and demo setup, 10 title, 300 story, 11 level load, 20 play, 12 after
     * a death, 13 game over, 14 ending, 800 to 804 menus and name entry, 900 exit.
     */
    public void runFrame() {
        frameStartTime = System.currentTimeMillis();
        switch (state) {
            // Loads the first splash image and shows it for 20 ticks.
            case 0:
                stateTimer = 20;
                state = 1;
                paintState = 1;
                fadeRed = 250;
                fadeGreen = 250;
                fadeBlue = 250;
                try {
                    images[1] = Image.createImage("/mig1.png");
                } catch (Exception e) {
                }
                break;
            case 1:
                if (stateTimer > 0) {
                    stateTimer--;
                } else {
                    // Drops the first image before loading the second, so both are not held at
                    // once.
                    state = 2;
                    paintState = 1;
                    images[1] = null;
                    System.gc();
                    try {
                        images[1] = Image.createImage("/mig2.png");
                    } catch (Exception e) {
                    }
                    stateTimer = 50;
                }
                break;
            case 2:
                if (stateTimer > 0) {
                    stateTimer--;
                } else {
                    // After 50 more ticks the fade of state 70 begins.
                    state = 70;
                    paintState = 71;
                    images[1] = null;
                    System.gc();
                }
                break;
            case 10:
                // Key -6 goes to the continue menu when a save exists; otherwise it starts a new
                // game, with the story screen behind closing bars.
                if (keyCode == -6) {
                    if (hasSave == 1) {
                        hideSprite(logoSprite);
                        paintState = 804;
                        state = 804;
                        keyCode = 0;
                        gameAction = 0;
                        menuCursor = 1;
                    } else {
                        transitionMode = 1;
                        transitionProgress = 0;
                        state = 300;
                        paintState = 300;
                        level = 0;
                        lives = 3;
                        score = 0;
                        hideSprite(logoSprite);
                    }
                }
                // Key -7 opens the options menu.
                if (keyCode == -7) {
                    state = 800;
                    paintState = 800;
                    hideSprite(logoSprite);
                }
                // Slides the logo down 2 px per tick until y reaches 20.
                if (getY(logoSprite) < 20) {
                    setPosition(logoSprite, getX(logoSprite), getY(logoSprite) + 2);
                }
                // The demo level keeps scrolling behind the title.
                updateCamera();
                break;
            case 11:
                // Waits until the bars have fully closed, so the level swap is hidden.
                if (transitionProgress == 112) {
                    hideSprite(logoSprite);
                    // Frees the title and story images before the stage's images are loaded.
                    images[0] = null;
                    images[28] = null;
                    images[29] = null;
                    images[30] = null;
                    images[31] = null;
                    System.gc();
                    // resetLevel sets loadedStage to -1, so loadStage reloads the map and any
                    // tiles changed in play are restored.
                    resetLevel();
                    transitionMode = 2;
                    // -40 shows the level caption for 40 paints.
                    levelIntroTimer = -40;
                    state = 20;
                    paintState = 20;
                    loadStage(level);
                    redrawBackground(0);
                }
                break;
            case 12:
                // A progress of 104 counts as closed.
                if (transitionProgress == 104) {
                    transitionProgress = 112;
                }
                // Out of lives, or the bars not closed: the game ends.
                if (transitionProgress != 112 || lives <= 0) {
                    state = 13;
                    paintState = 13;
                    // Frees the stage images and map data before the game-over screen.
                    images[20] = null;
                    images[21] = null;
                    images[23] = null;
                    images[24] = null;
                    images[25] = null;
                    images[26] = null;
                    images[27] = null;
                    images[28] = null;
                    tileImage = null;
                    tileIds = null;
                    tileTypes = null;
                    backgroundTile = null;
                    System.gc();
                    if (musicEnabled == "YES") {
                        playSound(1);
                    }
                    counter = 2;
                    // Frees every sprite slot from 2 up, keeping the banner and logo in slots 0
                    // and 1.
                    while (counter < maxSprites) {
                        resetSprite(counter);
                        counter++;
                    }
                    spriteCount = 2;
                    transitionMode = 2;
                    // saveGame writes the current values; saveSettings then rewrites the same
                    // record with lives set to 3, so a later continue starts at the reached level
                    // with full lives.
                    saveGame();
                    saveSettings();
                    hasSave = 1;
                } else {
                    // Lives remain: the checkpoint is restored, the background rebuilt and play
                    // resumes while the bars open.
                    playerX = savedX;
                    playerY = savedY;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    // With amount 0, scrollCamera only recomputes the camera tile and offset from
                    // the restored camera; redrawBackground(0) then repaints every cell.
                    scrollCamera(4, 0);
                    redrawBackground(0);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(backBuffer, cameraOffsetX, cameraOffsetY, 20);
                    deathTimer = 0;
                    deadTimer = 0;
                    transitionMode = 2;
                    state = 20;
                    paintState = 20;
                }
                break;
            case 13:
                // Any key: a score above the sixth entry leads to name entry; otherwise the game
                // returns to the title through state 71 with the bars opening.
                if (keyCode != 0) {
                    keyCode = 0;
                    gameAction = 0;
                    if (scores[5] < score) {
                        state = 803;
                        paintState = 803;
                    } else {
                        paintState = 0;
                        state = 71;
                        transitionProgress = 112;
                        transitionMode = 2;
                        // 255 is past the 250 limit, so state 71 skips its fade and loads the
                        // title at once.
                        fadeRed = 255;
                    }
                }
                break;
            case 14:
                // Ending screen: any key leads to the game-over summary.
                if (keyCode != 0) {
                    state = 13;
                    paintState = 13;
                }
                break;
            case 20:
                // Play logic is frozen while paused or while an info box is up; paint still draws,
                // and fire or 5 closes the box.
                if (pausedFlag == 0 && infoPage == 0) {
                    if (bubbleTimer > 0) {
                        bubbleTimer--;
                        // Bubble frames by remaining time: 5 to 1 show images 3, 4, 5, 4, 3.
                        if (bubbleTimer == 5) {
                            setImage(bubbleSprite, 3);
                        }
                        if (bubbleTimer == 4) {
                            setImage(bubbleSprite, 4);
                        }
                        if (bubbleTimer == 3) {
                            setImage(bubbleSprite, 5);
                            // The bubble from a burst barrel ends hookState 3, so another barrel
                            // can be picked up.
                            if (hookState == 3) {
                                hookState = 0;
                            }
                            // Kind 1 launches the item upward from 10 px above the bubble; itemY
                            // keeps thousandths, so a bubble at y 100 gives itemY 90000, and the
                            // sprite is first placed 10 px higher, at 80.
                            if (bubbleKind == 1) {
                                itemFalling = 1;
                                itemVelocity = -4000;
                                itemY = (getY(bubbleSprite) - 10) * 1000;
                                setPosition(itemSprite, getX(bubbleSprite) - 5, itemY / 1000 - 10);
                                showSprite(itemSprite);
                            }
                        }
                        if (bubbleTimer == 2) {
                            setImage(bubbleSprite, 4);
                        }
                        if (bubbleTimer == 1) {
                            setImage(bubbleSprite, 3);
                        }
                    } else {
                        hideSprite(bubbleSprite);
                    }
                    // While blinking, each tick flips the player's shown state, and the carried
                    // arm follows it.
                    if (invulnTimer > 0 && deadTimer == 0) {
                        invulnTimer--;
                        if (getState(playerSprite) == 0) {
                            showSprite(playerSprite);
                            if (hookState == 1) {
                                showSprite(armSprite);
                            }
                        } else {
                            hideSprite(playerSprite);
                            hideSprite(armSprite);
                        }
                    }
                    // Death spin: image 6 rotated in 90 degree steps, one step per three ticks,
                    // while deadTimer falls from 50.
                    if (deadTimer > 1) {
                        deadTimer--;
                        setImage(playerSprite, 6);
                        showSprite(playerSprite);
                        if (animTick > 0) {
                            animTick--;
                        } else {
                            animTick = 2;
                            if (animFrame == 3) {
                                animFrame = 0;
                            } else {
                                animFrame++;
                            }
                        }
                        setTransform(playerSprite, 90 * animFrame);
                        // At 10 the bars start closing; they take 14 paints to reach 112.
                        if (deadTimer == 10) {
                            transitionMode = 1;
                            transitionProgress = 0;
                        }
                    }
                    // deadTimer stops at 1, so this waits for the bars to close before the death
                    // is handled in state 12.
                    if (transitionProgress == 112 && deadTimer == 1) {
                        state = 12;
                        setTransform(playerSprite, 0);
                    }
                    updateItemFall();
                    // Probes the map at the player's centre, 10 px below its top. Setting coins to
                    // 1 first makes a deadly tile cost a life at once, unless the costume is on.
                    if (getTileAt(playerX / 1000, (playerY / 1000) + 10) == tileDeadly && deadTimer == 0) {
                        coins = 1;
                        killPlayer();
                    }
                    // Landing on type 123 during a jump: the type at the player's top plus 23
                    // names the cells to clear, so a type 101 there removes every type 124 cell,
                    // which getTileAt reports as tileBlockB. The whole map is scanned, then fully
                    // redrawn.
                    if (getTileAt(playerX / 1000, (playerY / 1000) + 10) == 123 && deadTimer == 0 && verticalSpeed > 0 && jumping == 1) {
                        int keyTile = getTileAt(playerX / 1000, playerY / 1000) + 23;
                        setTileAt(playerX / 1000, (playerY / 1000) + 10, (byte) 0, (byte) 80);
                        showBubble(0, playerX / 1000, (playerY / 1000) + 10);
                        if (sfxEnabled == "YES") {
                            playSound(5);
                        }
                        for (int row = 0; row < mapHeight; row++) {
                            for (int col = 0; col < mapWidth; col++) {
                                if (tileTypes[(row * mapWidth) + col] == keyTile) {
                                    tileTypes[(row * mapWidth) + col] = 80;
                                    tileIds[(row * mapWidth) + col] = 0;
                                }
                            }
                        }
                        redrawBackground(0);
                    }
                    // Type 116 opens info page (type at the player's top) - 90, so types 101 to
                    // 106 give pages 11 to 16 and other types open none. The tile is used up, and
                    // only that one backBuffer cell is redrawn.
                    if (getTileAt(playerX / 1000, (playerY / 1000) + 10) == 116 && deadTimer == 0) {
                        infoPage = getTileAt(playerX / 1000, playerY / 1000) - 100 + 10;
                        if (infoPage >= 11 && infoPage <= 16) {
                            setTileAt(playerX / 1000, (playerY / 1000) + 10, (byte) 0, (byte) 80);
                            drawVisibleTiles((playerX / 16000) - cameraTileX, ((playerX / 16000) - cameraTileX) + 1, (((playerY + 10000) / 16000) - cameraTileY), (((playerY + 10000) / 16000) - cameraTileY) + 1);
                        } else {
                            infoPage = 0;
                        }
                    }
                    // Coin tile: 75 points, a rising popup, and every tenth coin adds a hit point.
                    if (getTileAt(playerX / 1000, (playerY / 1000) + 10) == tileCoin && deadTimer == 0) {
                        setTileAt(playerX / 1000, (playerY / 1000) + 10, (byte) 0, (byte) 80);
                        score += 75;
                        popupAmount = 75;
                        popupTimer = 50;
                        // Popup position is in screen pixels times 1000, measured from the camera
                        // tile origin; paint raises it by 0.5 px per paint.
                        popupX = (getX(playerSprite) - (cameraTileX * 16) - 10) * 1000;
                        popupY = (getY(playerSprite) - (cameraTileY * 16) - 15) * 1000;
                        if (sfxEnabled == "YES") {
                            playSound(2);
                        }
                        coinCount++;
                        if (coinCount == 10) {
                            coins++;
                            coinCount = 0;
                        }
                        drawVisibleTiles((playerX / 16000) - cameraTileX, ((playerX / 16000) - cameraTileX) + 1, (((playerY + 10000) / 16000) - cameraTileY), (((playerY + 10000) / 16000) - cameraTileY) + 1);
                    }
                    // Fire or key 5 on a type 90 tile triggers it once: 50 points, the cell
                    // becomes picture 3 and type 80, and exitCount drops; at 0, info page 4 opens
                    // and the key is consumed.
                    if ((gameAction == 8 && getTileAt(playerX / 1000, (playerY / 1000) + 10) == 90) || (keyCode == 53 && getTileAt(playerX / 1000, (playerY / 1000) + 10) == 90)) {
                        score += 50;
                        popupAmount = 50;
                        popupTimer = 50;
                        popupX = (getX(playerSprite) - (cameraTileX * 16) - 10) * 1000;
                        popupY = (getY(playerSprite) - (cameraTileY * 16) - 15) * 1000;
                        setTileAt(playerX / 1000, (playerY / 1000) + 10, (byte) 3, (byte) 80);
                        exitCount--;
                        drawVisibleTiles((playerX / 16000) - cameraTileX, ((playerX / 16000) - cameraTileX) + 1, (((playerY + 10000) / 16000) - cameraTileY), (((playerY + 10000) / 16000) - cameraTileY) + 1);
                        if (sfxEnabled == "YES") {
                            playSound(2);
                        }
                        if (exitCount == 0) {
                            infoPage = 4;
                            keyCode = 0;
                            gameAction = 0;
                        }
                        switchMessageTimer = 20;
                    }
                    // Types 91 and 111 give 25 points and are removed; 111 also adds a hit point
                    // while the player is alive.
                    int tileHere = getTileAt(playerX / 1000, (playerY / 1000) + 10);
                    if (tileHere == 111 && deadTimer == 0) {
                        coins++;
                    }
                    if (tileHere == 91 || tileHere == 111) {
                        if (sfxEnabled == "YES") {
                            playSound(2);
                        }
                        setTileAt(playerX / 1000, (playerY / 1000) + 10, (byte) 0, (byte) 80);
                        score += 25;
                        popupAmount = 25;
                        popupTimer = 50;
                        popupX = (getX(playerSprite) - (cameraTileX * 16) - 10) * 1000;
                        popupY = (getY(playerSprite) - (cameraTileY * 16) - 15) * 1000;
                        drawVisibleTiles((playerX / 16000) - cameraTileX, ((playerX / 16000) - cameraTileX) + 1, (((playerY + 10000) / 16000) - cameraTileY), (((playerY + 10000) / 16000) - cameraTileY) + 1);
                    }
                    if (deadTimer == 0) {
                        // Right (game action 5) moves unless the cell 10 px ahead is a block or
                        // type 112, or the player is within 32 px of the map's right edge; left
                        // mirrors this, with a 32 px margin at the left edge.
                        if (gameAction == 5 && getTileAt((playerX / 1000) + 10, (playerY / 1000) + 10) != tileBlockB
                                && getTileAt((playerX / 1000) + 10, (playerY / 1000) + 10) != tileBlockA
                                && getTileAt((playerX / 1000) + 10, (playerY / 1000) + 10) != 112
                                && playerX / 1000 < (mapWidth * 16) - 32) {
                            movePlayer(6);
                        }
                        if (gameAction == 2 && getTileAt((playerX / 1000) - 10, (playerY / 1000) + 10) != tileBlockB
                                && getTileAt((playerX / 1000) - 10, (playerY / 1000) + 10) != tileBlockA
                                && getTileAt((playerX / 1000) - 10, (playerY / 1000) + 10) != 112
                                && playerX / 1000 > 32) {
                            movePlayer(4);
                        }
                        // Holding up during a jump raises its strength by 1000 per tick; from a
                        // fresh jump at 2000, the hold reaches the 8000 cap after six more ticks,
                        // and each tick updateJump then adds 500 of gravity.
                        if (gameAction == 1 && jumping == 1 && jumpCharge < 8000 && inputLatch == 1) {
                            jumpCharge += 1000;
                            verticalSpeed = jumpCharge * -1;
                            inputLatch = 1;
                        }
                        // A new jump needs up pressed on the ground, with the jump key released
                        // since the last one.
                        if (gameAction == 1 && jumping != 1 && jumpKeyUsed == 0 && costumeState != 2) {
                            jumpKeyUsed = 1;
                            inputLatch = 1;
                            walkSpeed = 0;
                            jumpCharge = 2000;
                            movePlayer(2);
                        }
                        // Fire or key 5 while carrying throws the barrel in the facing direction
                        // with a small starting drop speed.
                        if ((gameAction == 8 && hookState == 1) || (keyCode == 53 && hookState == 1)) {
                            hookState = 2;
                            barrelFallSpeed = 500;
                            hookDir = facing;
                            hideSprite(armSprite);
                        }
                        // Key * places a trap 20 px below the player's sprite, unless riding a
                        // platform or out of traps, and resets the catch count.
                        if (keyCode == 42 && traps > 0 && ridingPlatform == -1) {
                            setPosition(trapSprite, getX(playerSprite), getY(playerSprite) + 20);
                            traps--;
                            showSprite(trapSprite);
                            trappedGhosts = 0;
                            trapMessageTimer = 20;
                            if (sfxEnabled == "YES") {
                                playSound(2);
                            }
                        }
                    }
                    // Thrown barrel: 6 px sideways per tick and a drop of barrelFallSpeed / 1000
                    // px; from 500 with 400 added each tick, it drops 0, 1, 1, 2, 2, 2, 3 px over
                    // its first ticks.
                    if (hookState == 2) {
                        barrelFallSpeed += 400;
                        int offset;
                        if (hookDir == 0) {
                            offset = 10;
                        } else {
                            offset = -10;
                        }
                        // It keeps flying until the cell 10 px ahead is a block or it leaves the
                        // map.
                        if (getTileAt(getX(barrelSprite) + offset, getY(barrelSprite)) != tileBlockA && getTileAt(getX(barrelSprite) + offset, getY(barrelSprite)) != tileBlockB && getX(barrelSprite) > 0 && getX(barrelSprite) < (mapWidth * 16) && getY(barrelSprite) < (mapHeight * 16)) {
                            if (hookDir == 0) {
                                setPosition(barrelSprite, getX(barrelSprite) + 6, getY(barrelSprite) + (barrelFallSpeed / 1000));
                            }
                            if (hookDir == 1) {
                                setPosition(barrelSprite, getX(barrelSprite) - 6, getY(barrelSprite) + (barrelFallSpeed / 1000));
                            }
                        } else {
                            // Burst: a kind 1 bubble, 100 points, and the hidden item takes the
                            // picture chosen by the barrel's parameter, 0 image 13, 1 image 17, 2
                            // image 18, 3 image 19, which collectItem turns into its effect.
                            if (sfxEnabled == "YES") {
                                playSound(5);
                            }
                            hookState = 3;
                            hideSprite(barrelSprite);
                            showBubble(1, getX(barrelSprite) + 8, getY(barrelSprite) - 15);
                            score += 100;
                            popupAmount = 100;
                            popupTimer = 50;
                            popupX = (getX(barrelSprite) - (cameraTileX * 16) - 15) * 1000;
                            popupY = (getY(barrelSprite) - (cameraTileY * 16) - 15) * 1000;
                            if (sprites[barrelSprite][8] == 0) {
                                setImage(itemSprite, 13);
                            }
                            if (sprites[barrelSprite][8] == 1) {
                                setImage(itemSprite, 17);
                            }
                            if (sprites[barrelSprite][8] == 2) {
                                setImage(itemSprite, 18);
                            }
                            if (sprites[barrelSprite][8] == 3) {
                                setImage(itemSprite, 19);
                            }
                        }
                    }
                    // The pickup test needs the player to be shown, so while blinking it only
                    // succeeds on visible ticks.
                    if (collides(itemSprite, playerSprite, 10, 10) == 1) {
                        hideSprite(itemSprite);
                        score += 50;
                        popupAmount = 50;
                        popupTimer = 50;
                        popupX = (getX(itemSprite) - (cameraTileX * 16) - 10) * 1000;
                        popupY = (getY(itemSprite) - (cameraTileY * 16) - 15) * 1000;
                        if (sfxEnabled == "YES") {
                            playSound(2);
                        }
                        collectItem();
                    }
                    // updateJump runs before updateFall, so after a landing this tick updateFall
                    // checks the ground on the same tick.
                    updateJump();
                    updateFall();
                    // Idle on the ground: standing image 8, the jump key is re-armed, and on the
                    // sixth idle tick the kept walking speed is zeroed.
                    if (gameAction == 0 && keyCode == 0 && jumping == 0 && falling == 0 && deadTimer == 0) {
                        jumpKeyUsed = 0;
                        bossPhase = 0;
                        lastKey = 0;
                        setImage(playerSprite, 8);
                        if (stopDelay > 0) {
                            stopDelay--;
                        } else {
                            stopDelay = 5;
                            walkSpeed = 0;
                        }
                        if (facing == 6) {
                            setTransform(playerSprite, 0);
                        }
                        if (facing == 4) {
                            setTransform(playerSprite, 8192);
                        }
                    }
                    // Releasing every key mid-air drops the latch, which ends the hold that raises
                    // the jump.
                    if (gameAction == 0 && keyCode == 0 && jumping == 1) {
                        inputLatch = 0;
                    }
                    // The drawn sprite follows the physics position in whole pixels.
                    setPosition(playerSprite, (playerX / 1000) + pushOffset, playerY / 1000);
                    if (invulnTimer == 0) {
                        showSprite(playerSprite);
                    }
                    // The costume overlay copies the player's flip and sits at an offset that
                    // depends on the walk frame, 2 px further left when flipped.
                    if (costumeState > 0) {
                        setTransform(costumeSprite, getTransform(playerSprite));
                        int shift = 0;
                        if (costumeState == 1) {
                            if (getTransform(playerSprite) != 0) {
                                shift = 2;
                            }
                            setImage(costumeSprite, 18);
                            if (getImage(playerSprite) == 6) {
                                setPosition(costumeSprite, (getX(playerSprite) - 12) + 3 - shift, getY(playerSprite) - 4);
                            }
                            if (getImage(playerSprite) == 7) {
                                setPosition(costumeSprite, (getX(playerSprite) - 12) + 4 - shift, getY(playerSprite) - 5);
                            }
                            if (getImage(playerSprite) == 8) {
                                setPosition(costumeSprite, (getX(playerSprite) - 12) + 3 - shift, getY(playerSprite) - 3);
                            }
                            // From 1000 the costume stays solid for 900 ticks, then blinks every
                            // tick for the last 100 before costumeState returns to 0.
                            if (costumeTimer > 100) {
                                costumeTimer--;
                                showSprite(costumeSprite);
                            } else {
                                costumeTimer--;
                                if (costumeTimer <= 0 || costumeTimer >= 100) {
                                    costumeState = 0;
                                } else if (getState(costumeSprite) == 0) {
                                    showSprite(costumeSprite);
                                } else {
                                    hideSprite(costumeSprite);
                                }
                            }
                        }
                    }
                    // A carried barrel and the arm are pinned beside the player, 1 px higher on
                    // images 7 and 8.
                    if (hookState == 1) {
                        int lift;
                        if (getImage(playerSprite) != 7 && getImage(playerSprite) != 8) {
                            lift = 0;
                        } else {
                            lift = 1;
                        }
                        if (facing == 0) {
                            setPosition(armSprite, (playerX / 1000) - 4, ((playerY / 1000) - lift) + 1);
                            setPosition(barrelSprite, (playerX / 1000) - 10, ((playerY / 1000) + 4) - lift);
                        } else {
                            setPosition(armSprite, (playerX / 1000) + 4, ((playerY / 1000) - lift) + 1);
                            setPosition(barrelSprite, (playerX / 1000) - 8, ((playerY / 1000) + 4) - lift);
                        }
                        showSprite(armSprite);
                        showSprite(barrelSprite);
                    }
                    // Copies the tile layer into the frame at the sub-tile offset before the
                    // sprites are updated; paint then draws the sprites over it.
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(backBuffer, cameraOffsetX, cameraOffsetY, 20);
                    updateSprites();
                }
                break;
            case 70:
                // Fades the screen from grey 250 to 0 in 10 ticks, then shows the banner sprite.
                if (fadeRed > 0) {
                    fadeRed -= 25;
                    fadeGreen -= 25;
                    fadeBlue -= 25;
                    screenGraphics.setColor(fadeRed, fadeGreen, fadeBlue);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    state = 71;
                    paintState = 71;
                    setPosition(bannerSprite, 45, 95);
                    showSprite(bannerSprite);
                }
                break;
            case 71:
                // Brightens only the banner rectangle back up to 250.
                if (fadeRed < 250) {
                    fadeRed += 25;
                    fadeGreen += 25;
                    fadeBlue += 25;
                    screenGraphics.setColor(fadeRed, fadeGreen, fadeBlue);
                    screenGraphics.fillRect(45, 95, 85, 16);
                    stateTimer = 30;
                } else {
                    // Once bright, the title image replaces the banner, and state 72 follows on
                    // the same tick.
                    stateTimer--;
                    if (stateTimer < -30) {
                        state = 72;
                    }
                    hideSprite(bannerSprite);
                    images[0] = null;
                    System.gc();
                    try {
                        images[0] = Image.createImage("/titel.png");
                    } catch (Exception e) {
                    }
                    state = 72;
                    paintState = 72;
                }
                break;
            case 72:
                // Sets up the demo map behind the title with tileset icons2, map level4 and
                // backdrop 1, then starts the logo above the screen at y -70.
                hideSprite(logoSprite);
                images[0] = null;
                System.gc();
                resetLevel();
                loadTileset("icons2.png");
                loadLevelData("level4.NOK");
                loadBackground(1);
                redrawBackground(0);
                try {
                    images[0] = Image.createImage("/logo.png");
                } catch (Exception e) {
                }
                state = 10;
                paintState = 10;
                setPosition(logoSprite, 15, -70);
                showSprite(logoSprite);
                stateTimer = 10;
                introTimer = 200;
                if (musicEnabled == "YES") {
                    playSound(0);
                }
                break;
            case 300:
                // After the bars close, loads the story images and opens the bars on page 0.
                if (transitionProgress == 112) {
                    state = 301;
                    paintState = 301;
                    images[0] = null;
                    images[28] = null;
                    images[29] = null;
                    images[30] = null;
                    images[31] = null;
                    System.gc();
                    try {
                        images[28] = Image.createImage("/bett.png");
                        images[29] = Image.createImage("/sleep.png");
                        images[30] = Image.createImage("/zzz.png");
                        images[31] = Image.createImage("/sandy.png");
                    } catch (Exception e) {
                    }
                    storyPage = 0;
                    zzzRise = 0;
                    transitionMode = 2;
                }
                break;
            case 800:
                // Menu input waits three ticks after each move or choice, so a held key acts about
                // every fourth tick.
                if (stateTimer > 0) {
                    stateTimer--;
                } else {
                    // Down and up move the cursor over five rows, wrapping at both ends.
                    if (gameAction == 6) {
                        stateTimer = 3;
                        if (menuCursor == 5) {
                            menuCursor = 1;
                        } else {
                            menuCursor++;
                        }
                    }
                    if (gameAction == 1) {
                        stateTimer = 3;
                        if (menuCursor == 1) {
                            menuCursor = 5;
                        } else {
                            menuCursor--;
                        }
                    }
                    // Key -6 or fire acts on the row: 1 effects switch, 2 music switch (stopping
                    // or restarting sound 0), 3 info screen, 4 save and quit, 5 back to play or to
                    // the title.
                    if (keyCode == -6 || gameAction == 8) {
                        stateTimer = 3;
                        if (menuCursor == 1) {
                            if (sfxEnabled == "YES") {
                                sfxEnabled = "NO";
                            } else {
                                sfxEnabled = "YES";
                            }
                        }
                        if (menuCursor == 2) {
                            stateTimer = 3;
                            if (musicEnabled == "YES") {
                                musicEnabled = "NO";
                                sounds[0].stop();
                            } else {
                                musicEnabled = "YES";
                                playSound(0);
                            }
                        }
                        if (menuCursor == 3) {
                            stateTimer = 3;
                            paintState = 802;
                            state = 801;
                        }
                        if (menuCursor == 4) {
                            stateTimer = 3;
                            saveGame();
                            paintState = 0;
                            state = 900;
                        }
                        if (menuCursor == 5) {
                            if (pausedFlag == 1) {
                                state = 20;
                                paintState = 20;
                                pausedFlag = 0;
                            } else {
                                // Brings the logo back only inside the window where the title
                                // shows it.
                                if (introTimer > 100
                                        && introTimer < 290) {
                                    showSprite(logoSprite);
                                }
                                paintState = 10;
                                state = 10;
                                keyCode = 0;
                                gameAction = 0;
                            }

                        }
                        gameAction = 0;
                        keyCode = 0;
                    }
                }
                // The demo keeps scrolling unless the game is paused.
                updateCamera();
                break;
            case 801:
                // Any key returns from the info screen to the options menu.
                if (keyCode != 0) {
                    paintState = 800;
                    state = 800;
                    gameAction = 0;
                    keyCode = 0;
                }
                updateCamera();
                break;
            case 803:
                // Copies the name into editable characters each tick and rebuilds playerName at
                // the end, so paint shows every change.
                nameChars[0] = playerName.charAt(0);
                nameChars[1] = playerName.charAt(1);
                nameChars[2] = playerName.charAt(2);
                nameChars[3] = playerName.charAt(3);
                nameChars[4] = playerName.charAt(4);
                nameChars[5] = playerName.charAt(5);
                nameChars[6] = playerName.charAt(6);
                // Left and right move the cursor within 0 to 6. This state has no delay, so a held
                // key repeats every tick.
                int ch = nameChars[nameIndex];
                if (gameAction == 2 && nameIndex != 0) {
                    nameIndex--;
                }
                if (gameAction == 5 && nameIndex != 6) {
                    nameIndex++;
                }
                // cycle through 0-9 and A-Z
                if (gameAction == 6) {
                    // Down steps forward: after 57 ('9') it jumps to 65 ('A'), and after 90 ('Z')
                    // it wraps to 48 ('0').
                    if (ch == 57) {
                        ch = 64;
                    }
                    if (ch < 90) {
                        ch++;
                    } else {
                        ch = 48;
                    }
                    nameChars[nameIndex] = (char) ch;
                }
                if (gameAction == 1) {
                    // Up steps back: from 65 ('A') to 57 ('9'), and from 48 ('0') or below to 90
                    // ('Z'), so a starting dot becomes 'Z'.
                    if (ch == 65) {
                        ch = 58;
                    }
                    if (ch > 48) {
                        ch--;
                    } else {
                        ch = 90;
                    }
                    nameChars[nameIndex] = (char) ch;
                }
                // Key -6 stores the name in the table, reloads the table and returns to the title
                // through state 71.
                if (keyCode == -6) {
                    saveScores();
                    nameEntered = 0;
                    readScores();
                    paintState = 0;
                    state = 71;
                    transitionProgress = 112;
                    transitionMode = 2;
                    keyCode = 0;
                    gameAction = 0;
                    fadeRed = 255;
                }
                playerName = "";
                playerName = new StringBuffer().append("").append(nameChars[0]).append(nameChars[1]).append(nameChars[2]).append(nameChars[3]).append(nameChars[4]).append(nameChars[5]).append(nameChars[6]).toString();
                break;
            case 804:
                if (stateTimer > 0) {
                    stateTimer--;
                } else {
                    // The same delayed cursor as the options menu, over two rows.
                    if (gameAction == 6) {
                        stateTimer = 3;
                        if (menuCursor == 2) {
                            menuCursor = 1;
                        } else {
                            menuCursor++;
                        }
                    }
                    if (gameAction == 1) {
                        stateTimer = 3;
                        if (menuCursor == 1) {
                            menuCursor = 2;
                        } else {
                            menuCursor--;
                        }
                    }
                    if (keyCode == -6 || gameAction == 8) {
                        // Row 1 starts a new game from level 0 with the story.
                        if (menuCursor == 1) {
                            level = 0;
                            lives = 3;
                            score = 0;
                            coins = 3;
                            transitionMode = 1;
                            transitionProgress = 0;
                            state = 300;
                            paintState = 300;
                        }
                        // Row 2 continues from the loaded level, restarting at 0 when the save
                        // marks a finished game with level 10, and goes straight to the level load
                        // while the bars close over the still-painted menu.
                        if (menuCursor == 2) {
                            System.out.println(new StringBuffer().append("optioncur 2 level=").append(level).toString());
                            System.out.println(new StringBuffer().append("lives=").append(lives).toString());
                            System.out.println(new StringBuffer().append("score=").append(score).toString());
                            if (level == 10) {
                                level = 0;
                                lives = 3;
                                score = 0;
                            }
                            transitionMode = 1;
                            transitionProgress = 0;
                            state = 11;
                        }
                        gameAction = 0;
                        keyCode = 0;
                    }
                }
                updateCamera();
                break;
            case 900:
                // Hands control to the MIDlet to exit.
                midlet.exitGame();
                break;
            default:
                break;
        }
        // serviceRepaints runs the pending paint before returning, so the frame is drawn before
        // the tick ends.
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the sprites into screenBuffer, copies it to the display, then adds text, boxes and
     * bars straight onto the display graphics, so none of these carry into the next frame's
     * buffer. It also drives logic: it steps the bars, starts and finishes the level exit, handles
     * the pause key and turns story pages.
     */
    public void paint(Graphics graphics) {
        drawSprites(screenDirect);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(screenBuffer, 0, 0, 20);
        // Toggles blinkPhase every fourth paint.
        if (blinkTick > 0) {
            blinkTick--;
        } else {
            blinkTick = 3;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
        }
        switch (paintState) {
            case 10:
                // Centred bitmap text; drawText shows 'c' with glyph 37.
                drawText(graphics, "c ACME", (screenWidth / 2), 170, 3);
                // Blinking prompt: visible for five paints while stateTimer runs 10 to 6, hidden
                // for the next six, then reloaded.
                if (stateTimer > 5) {
                    stateTimer--;
                    drawOutlinedText(graphics, texts[0].substring(1, 3), 2, 193, 16777215, 0);
                } else if (stateTimer > 0) {
                    stateTimer--;
                } else {
                    stateTimer = 10;
                }
                drawOutlinedText(graphics, texts[1], 149, 193, 16777215, 0);
                // Counts introTimer down; while it is 1 to 99 and the bars are open, the six-row
                // score table is drawn, and reaching 0 there reloads 300.
                if (introTimer <= 0 || introTimer >= 100 || transitionProgress != 0) {
                    introTimer--;
                } else {
                    introTimer--;
                    drawOutlinedText(graphics, texts[2], 88, 40, 16777215, 17);
                    for (int rank = 0; rank < 6; rank++) {
                        // Rows 15 px apart from y 60: the rank label and name on the left, the
                        // score right-aligned so its last digit starts at x 150.
                        drawText(graphics, new StringBuffer().append(" 0").append(rank + 1).append(" ").append(names[rank]).toString(), 10, 60 + (rank * 15), 0);
                        drawText(graphics, new StringBuffer().append("").append(scores[rank]).toString(), 150, 60 + (rank * 15), 1);
                        if (introTimer == 0) {
                            introTimer = 300;
                        }
                    }
                }
                // The logo is hidden below 110 and shown from 110 to 289.
                if (introTimer < 110) {
                    hideSprite(logoSprite);
                } else if (introTimer < 290) {
                    showSprite(logoSprite);
                }
                break;
            case 13:
                // Game-over summary; the headline differs when the game ended on the last level.
                graphics.setColor(9113176);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (level != 9) {
                    drawOutlinedText(graphics, texts[3], (screenWidth / 2), 40, 16777215, 17);
                } else {
                    drawOutlinedText(graphics, texts[4], (screenWidth / 2), 40, 16777215, 17);
                }
                if (score > 0) {
                    drawOutlinedText(graphics, texts[5], (screenWidth / 2), 60, 16777215, 17);
                    drawText(graphics, new StringBuffer().append("").append(score).toString(), 88, 80, 3);
                }
                // The new-record line uses the same test as state 13 does for name entry.
                if (scores[5] < score) {
                    drawOutlinedText(graphics, texts[6], (screenWidth / 2), 95, 16777215, 17);
                }
                drawOutlinedText(graphics, texts[7], (screenWidth / 2), 120, 16777215, 17);
                break;
            case 14:
                graphics.setColor(9113176);
                // Ending screen: a filled rounded box with a border and five centred lines.
                graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                graphics.setColor(12729739);
                graphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                drawOutlinedText(graphics, texts[32], (screenWidth / 2), 20, 16777215, 17);
                drawOutlinedText(graphics, texts[33], (screenWidth / 2), 40, 16777215, 17);
                drawOutlinedText(graphics, texts[34], (screenWidth / 2), 55, 16777215, 17);
                drawOutlinedText(graphics, texts[35], (screenWidth / 2), 70, 16777215, 17);
                drawOutlinedText(graphics, texts[36], (screenWidth / 2), 85, 16777215, 17);
                break;
            case 20:
                if (pausedFlag == 0) {
                    // Reaching type 120, 10 px ahead of the player, with switches left shows a
                    // message; with none left it starts the exit by setting levelIntroTimer to 90
                    // and closing the bars.
                    if (getTileAt((playerX / 1000) + 10, (playerY / 1000) + 10) == 120 && deadTimer == 0 && levelIntroTimer == 0) {
                        if (exitCount != 0) {
                            drawOutlinedText(graphics, texts[37], (screenWidth / 2), 80, 16777215, 17);
                            drawOutlinedText(graphics, texts[38], (screenWidth / 2), 95, 16777215, 17);
                        } else {
                            levelIntroTimer = 90;
                            transitionProgress = 0;
                            transitionMode = 1;
                        }
                    }
                    if (blockedTimer > 0) {
                        blockedTimer--;
                        drawOutlinedText(graphics, texts[39], (screenWidth / 2), 80, 16777215, 17);
                    }
                    // Level caption while levelIntroTimer climbs back to 0 from -40, built from
                    // characters 0 and 4 of texts[9] around the one-based level number.
                    if (levelIntroTimer < 0) {
                        levelIntroTimer++;
                        drawOutlinedText(graphics, new StringBuffer().append(texts[9].charAt(0)).append(" ").append(level + 1).append(" ").append(texts[9].charAt(4)).toString(), (screenWidth / 2), 85, 16777215, 17);
                    }
                    if (trapMessageTimer > 0) {
                        drawOutlinedText(graphics, texts[40], (screenWidth / 2), 45, 16777215, 17);
                        trapMessageTimer--;
                    }
                    if (switchMessageTimer > 0) {
                        drawOutlinedText(graphics, texts[41], (screenWidth / 2), 45, 16777215, 17);
                        switchMessageTimer--;
                    }
                    // Shown only while * is held with no traps left.
                    if (keyCode == 42 && traps == 0) {
                        drawOutlinedText(graphics, texts[42], (screenWidth / 2), 45, 16777215, 17);
                    }
                    // HUD: score right-aligned at the top right, lives beside image 12 at the top
                    // left, hit points beside image 17 at the bottom.
                    drawText(graphics, new StringBuffer().append("").append(score).toString(), 165, 3, 1);
                    graphics.drawImage(images[12], 1, 2, 20);
                    drawText(graphics, new StringBuffer().append("").append(lives).toString(), 20, 3, 0);
                    graphics.drawImage(images[17], screenWidth - 30, 192, 20);
                    drawText(graphics, new StringBuffer().append("").append(coins).toString(), 165, 192, 1);
                    // The popup rises 0.5 px per paint over its 50 paints, 25 px in all.
                    if (popupTimer > 0 && popupAmount > 0) {
                        popupTimer--;
                        popupY -= 500;
                        drawText(graphics, new StringBuffer().append("").append(popupAmount).toString(), popupX / 1000, popupY / 1000, 0);
                    }
                    // Info box over the play field; pages 1 to 3 mark their tip as shown.
                    if (infoPage > 0) {
                        graphics.setColor(9113176);
                        graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                        graphics.setColor(12729739);
                        graphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
                        switch (infoPage) {
                            case 1:
                                drawOutlinedText(graphics, texts[43], (screenWidth / 2), 20, 16777215, 17);
                                drawOutlinedText(graphics, texts[44], (screenWidth / 2), 35, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 55, 16777215, 17);
                                tipShown1 = 1;
                                break;
                            case 2:
                                drawOutlinedText(graphics, texts[45], (screenWidth / 2), 20, 16777215, 17);
                                drawOutlinedText(graphics, texts[46], (screenWidth / 2), 35, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 55, 16777215, 17);
                                tipShown2 = 1;
                                break;
                            case 3:
                                drawOutlinedText(graphics, texts[47], (screenWidth / 2), 15, 16777215, 17);
                                drawOutlinedText(graphics, texts[48], (screenWidth / 2), 30, 16777215, 17);
                                drawOutlinedText(graphics, texts[49], (screenWidth / 2), 45, 16777215, 17);
                                drawOutlinedText(graphics, texts[50], (screenWidth / 2), 60, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 75, 16777215, 17);
                                tipShown3 = 1;
                                break;
                            case 4:
                                drawOutlinedText(graphics, texts[51], (screenWidth / 2), 15, 16777215, 17);
                                drawOutlinedText(graphics, texts[52], (screenWidth / 2), 30, 16777215, 17);
                                drawOutlinedText(graphics, texts[53], (screenWidth / 2), 45, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 60, 16777215, 17);
                                break;
                            case 11:
                                drawOutlinedText(graphics, texts[54], (screenWidth / 2), 15, 16777215, 17);
                                drawOutlinedText(graphics, texts[55], (screenWidth / 2), 30, 16777215, 17);
                                drawOutlinedText(graphics, texts[56], (screenWidth / 2), 45, 16777215, 17);
                                drawOutlinedText(graphics, texts[57], (screenWidth / 2), 60, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 75, 16777215, 17);
                                break;
                            case 12:
                                drawOutlinedText(graphics, texts[58], (screenWidth / 2), 15, 16777215, 17);
                                drawOutlinedText(graphics, texts[59], (screenWidth / 2), 30, 16777215, 17);
                                drawOutlinedText(graphics, texts[60], (screenWidth / 2), 45, 16777215, 17);
                                drawOutlinedText(graphics, texts[61], (screenWidth / 2), 60, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 75, 16777215, 17);
                                break;
                            case 13:
                                drawOutlinedText(graphics, texts[62], (screenWidth / 2), 15, 16777215, 17);
                                drawOutlinedText(graphics, texts[63], (screenWidth / 2), 30, 16777215, 17);
                                drawOutlinedText(graphics, texts[64], (screenWidth / 2), 45, 16777215, 17);
                                drawOutlinedText(graphics, texts[65], (screenWidth / 2), 60, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 75, 16777215, 17);
                                break;
                            case 14:
                                drawOutlinedText(graphics, texts[28], (screenWidth / 2), 15, 16777215, 17);
                                drawOutlinedText(graphics, texts[29], (screenWidth / 2), 30, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 45, 16777215, 17);
                                break;
                            case 15:
                                drawOutlinedText(graphics, texts[66], (screenWidth / 2), 15, 16777215, 17);
                                drawOutlinedText(graphics, texts[67], (screenWidth / 2), 30, 16777215, 17);
                                drawOutlinedText(graphics, texts[68], (screenWidth / 2), 45, 16777215, 17);
                                drawOutlinedText(graphics, texts[69], (screenWidth / 2), 60, 16777215, 17);
                                drawOutlinedText(graphics, texts[10], (screenWidth / 2), 75, 16777215, 17);
                                break;
                            default:
                                break;
                        }
                        // Fire or 5 closes the box, and runFrame resumes the play logic on the
                        // next tick.
                        if ((gameAction == 8 && infoPage < 100) || (keyCode == 53 && infoPage < 100)) {
                            infoPage = 0;
                        }
                    }
                }
                break;
            case 301:
                // Story screen: black, then the current page after the 10-paint pause that follows
                // each page turn.
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (stateTimer > 0) {
                    stateTimer--;
                } else {
                    switch (storyPage) {
                        case 0:
                            graphics.setColor(8257685);
                            graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            graphics.setColor(13128925);
                            graphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            graphics.drawImage(images[28], 5, 140, 36);
                            graphics.drawImage(images[29], 10, 133, 36);
                            graphics.drawImage(images[31], 160, 46, 40);
                            // The rising image climbs 0.5 px per paint and restarts after 20 px.
                            if (zzzRise < 20000) {
                                zzzRise += 500;
                            } else {
                                zzzRise = 0;
                            }
                            graphics.drawImage(images[30], 20, 125 - (zzzRise / 1000), 40);
                            drawOutlinedText(graphics, texts[70], (screenWidth / 2), 30, 16777215, 17);
                            drawOutlinedText(graphics, texts[71], (screenWidth / 2), 45, 16777215, 17);
                            drawOutlinedText(graphics, texts[72], (screenWidth / 2), 60, 16777215, 17);
                            // Any key turns the page; keyCode is cleared at the end of this case,
                            // so one press turns one page.
                            if (keyCode != 0) {
                                storyPage++;
                                stateTimer = 10;
                            }
                            break;
                        case 1:
                            graphics.setColor(2783087);
                            graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            graphics.setColor(5685686);
                            graphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            graphics.drawImage(images[28], 5, 140, 36);
                            graphics.drawImage(images[8], 10, 133, 36);
                            graphics.drawImage(images[31], 160, 46, 40);
                            drawOutlinedText(graphics, texts[73], (screenWidth / 2), 60, 16777215, 17);
                            drawOutlinedText(graphics, texts[74], (screenWidth / 2), 75, 16777215, 17);
                            if (keyCode != 0) {
                                storyPage++;
                                stateTimer = 10;
                            }
                            break;
                        case 2:
                            graphics.setColor(9113176);
                            graphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            graphics.setColor(12729739);
                            graphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 40, 10, 10);
                            graphics.drawImage(images[28], 5, 140, 36);
                            graphics.drawImage(images[7], 50, 120, 36);
                            graphics.drawImage(images[31], 160, 46, 40);
                            drawOutlinedText(graphics, texts[45], (screenWidth / 2), 60, 16777215, 17);
                            drawOutlinedText(graphics, texts[46], (screenWidth / 2), 75, 16777215, 17);
                            // The last page hands over to the level load behind closing bars.
                            if (keyCode != 0) {
                                state = 11;
                                paintState = 0;
                                transitionMode = 1;
                                transitionProgress = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                keyCode = 0;
                break;
            case 800:
                graphics.setColor(13304013);
                // Highlight bar under the selected row; the rows sit 15 px apart from y 45.
                graphics.fillRect(27, 29 + (menuCursor * 15), 122, 14);
                drawOutlinedText(graphics, texts[14], (screenWidth / 2), 25, 16777215, 17);
                String sfxLabel = "";
                // The on and off labels come from texts[76] and texts[77].
                if (sfxEnabled == "YES") {
                    sfxLabel = texts[76];
                } else {
                    sfxLabel = texts[77];
                }
                drawOutlinedText(graphics, new StringBuffer().append(texts[15]).append(": ").append(sfxLabel).toString(), (screenWidth / 2), 45, 16777215, 17);
                String musicLabel = "";
                if (musicEnabled == "YES") {
                    musicLabel = texts[76];
                } else {
                    musicLabel = texts[77];
                }
                drawOutlinedText(graphics, new StringBuffer().append(texts[16]).append(": ").append(musicLabel).toString(), (screenWidth / 2), 60, 16777215, 17);
                drawOutlinedText(graphics, texts[17], (screenWidth / 2), 75, 16777215, 17);
                drawOutlinedText(graphics, texts[18], (screenWidth / 2), 90, 16777215, 17);
                // The wording of the last row depends on whether the menu was opened from play.
                if (pausedFlag == 1) {
                    drawOutlinedText(graphics, texts[27], (screenWidth / 2), 105, 16777215, 17);
                } else {
                    drawOutlinedText(graphics, texts[19], (screenWidth / 2), 105, 16777215, 17);
                }
                break;
            case 802:
                // Info screen: fixed lines of texts spaced 15 px apart, with a last line near the
                // bottom.
                drawOutlinedText(graphics, texts[78], (screenWidth / 2), 10, 16777215, 17);
                drawOutlinedText(graphics, texts[79], (screenWidth / 2), 25, 16777215, 17);
                drawOutlinedText(graphics, texts[80], (screenWidth / 2), 40, 16777215, 17);
                drawOutlinedText(graphics, texts[85], (screenWidth / 2), 55, 16777215, 17);
                drawOutlinedText(graphics, texts[86], (screenWidth / 2), 70, 16777215, 17);
                drawOutlinedText(graphics, texts[89], (screenWidth / 2), 85, 16777215, 17);
                drawOutlinedText(graphics, texts[90], (screenWidth / 2), 100, 16777215, 17);
                drawOutlinedText(graphics, texts[91], (screenWidth / 2), 115, 16777215, 17);
                drawOutlinedText(graphics, texts[84], (screenWidth / 2), 150, 16777215, 17);
                break;
            case 803:
                graphics.setColor(9113176);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawOutlinedText(graphics, texts[20], (screenWidth / 2), 40, 16777215, 17);
                drawOutlinedText(graphics, texts[21], (screenWidth / 2), 55, 16777215, 17);
                drawOutlinedText(graphics, new StringBuffer().append("").append(score).toString(), (screenWidth / 2), 70, 16777215, 17);
                drawOutlinedText(graphics, texts[22], (screenWidth / 2), 85, 16777215, 17);
                // Bottom-left hint, anchored top-left at x 3.
                drawOutlinedText(graphics, texts[23], 3, 195, 16777215, 20);
                graphics.setColor(255, 255, 255);
                // Box around the selected character; the characters sit 8 px apart from x 64.
                graphics.drawRect(63 + (nameIndex * 8), 99, 9, 9);
                drawText(graphics, new StringBuffer().append("").append(playerName.charAt(0)).toString(), 64, 100, 0);
                drawText(graphics, new StringBuffer().append("").append(playerName.charAt(1)).toString(), 72, 100, 0);
                drawText(graphics, new StringBuffer().append("").append(playerName.charAt(2)).toString(), 80, 100, 0);
                drawText(graphics, new StringBuffer().append("").append(playerName.charAt(3)).toString(), 88, 100, 0);
                drawText(graphics, new StringBuffer().append("").append(playerName.charAt(4)).toString(), 96, 100, 0);
                drawText(graphics, new StringBuffer().append("").append(playerName.charAt(5)).toString(), 104, 100, 0);
                drawText(graphics, new StringBuffer().append("").append(playerName.charAt(6)).toString(), 112, 100, 0);
                break;
            case 804:
                graphics.setColor(13304013);
                graphics.fillRect(27, 29 + (menuCursor * 15), 122, 14);
                drawOutlinedText(graphics, texts[87], (screenWidth / 2), 45, 16777215, 17);
                // The second row is drawn only when a save exists.
                if (hasSave == 1) {
                    drawOutlinedText(graphics, texts[88], (screenWidth / 2), 60, 16777215, 17);
                }
                break;
            default:
                break;
        }
        // Closing bars: a top bar of height transitionProgress and a bottom bar rising from the
        // bottom edge; at 112 they overlap across all 208 px, and the mode drops to 0.
        if (transitionMode == 1) {
            if (transitionProgress < 112) {
                transitionProgress += 8;
                transitioning = 1;
            } else {
                transitioning = 0;
                transitionMode = 0;
            }
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, transitionProgress);
            graphics.fillRect(0, screenHeight - transitionProgress, screenWidth, screenHeight);
        }
        // Opening bars shrink by 8 per paint; at 0 the mode drops to 0.
        if (transitionMode == 2) {
            if (transitionProgress > 0) {
                transitionProgress -= 8;
                transitioning = 1;
            } else {
                transitioning = 0;
                transitionMode = 0;
            }
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, transitionProgress);
            graphics.fillRect(0, screenHeight - transitionProgress, screenWidth, screenHeight);
        }
        // Level exit: music at its start, the bonus text and score while the bars close, then the
        // next level, or after level 9 the ending screen, with level set to 10 and all stage data
        // freed.
        if (levelIntroTimer > 0) {
            if (levelIntroTimer == 90) {
                if (musicEnabled == "YES") {
                    if (level < 19) {
                        playSound(0);
                    } else {
                        playSound(1);
                    }
                }
            }
            levelIntroTimer--;
            if (transitionProgress < 112) {
                drawOutlinedText(graphics, texts[24], screenWidth / 2, 70, 16777215, 17);
                drawOutlinedText(graphics, texts[25], screenWidth / 2, 85, 16777215, 17);
                drawText(graphics, new StringBuffer().append("").append(score).toString(), screenWidth / 2, 100, 3);
            }
            // Waits for the bars to close fully before switching, so state 11 finds progress 112
            // on the next tick.
            if (transitionProgress == 112) {
                if (level < 9) {
                    state = 11;
                    paintState = 0;
                    level++;
                } else {
                    resetLevel();
                    images[20] = null;
                    images[21] = null;
                    images[23] = null;
                    images[24] = null;
                    images[25] = null;
                    images[26] = null;
                    images[27] = null;
                    images[28] = null;
                    tileImage = null;
                    tileIds = null;
                    tileTypes = null;
                    backgroundTile = null;
                    System.gc();
                    state = 14;
                    paintState = 14;
                    level = 10;
                    transitionMode = 2;
                    levelIntroTimer = 0;
                }
            }
        }
        // Key -6 during play with the bars still and lives left: if pausedFlag is set, the press
        // only clears it; otherwise it opens the options menu with pausedFlag 1, which that menu's
        // last row uses to resume. The first test clears keyCode, so one press cannot do both.
        if (keyCode == -6 && state == 20 && pausedFlag != 0 && lives != 0 && transitionMode != 1 && transitionMode != 2) {
            pausedFlag = 0;
            keyCode = 0;
        }
        if (keyCode == -6 && state == 20 && lives != 0 && transitionMode != 1 && transitionMode != 2) {
            pausedFlag = 1;
            keyCode = 0;
            state = 800;
            paintState = 800;
            menuCursor = 1;
        }
        // Splash image centred while paintState is 1.
        if (paintState == 1 && images[1] != null) {
            graphics.setColor(16777215);
            graphics.drawImage(images[1], screenWidth / 2, screenHeight / 2, 3);
        }
        // Title image: the black fill goes into screenBuffer for the next frame, and the image
        // goes onto the display.
        if (paintState != 72 || images[0] == null) {
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[0], screenWidth / 2, screenHeight / 2, 3);
    }

    /**
     * Frees every sprite slot, loads the fixed image slots and creates the two buffers when
     * missing, then spawns the banner and logo into slots 0 and 1. The fixed images share one try,
     * so a failed load skips every slot after it.
     */
    public void loadGraphics() {
        sprites = new int[maxSprites][11];
        counter = 0;
        while (counter < maxSprites) {
            sprites[counter][0] = -1;
            counter++;
        }
        // 32 slots: 6 to 8 are the player's three frames, 16 is built by makeTileSprite, and 20 to
        // 31 are filled per screen or stage.
        images = new Image[32];
        try {
            images[0] = Image.createImage("/iecom.png");
            images[3] = Image.createImage("/explo1.png");
            images[4] = Image.createImage("/explo2.png");
            images[5] = Image.createImage("/explo3.png");
            images[6] = Image.createImage("/f1.png");
            images[7] = Image.createImage("/f2.png");
            images[8] = Image.createImage("/f3.png");
            images[9] = Image.createImage("/arm.png");
            images[10] = Image.createImage("/barrel.png");
            images[11] = Image.createImage("/door.png");
            images[12] = Image.createImage("/lives.png");
            images[13] = Image.createImage("/key.png");
            images[14] = Image.createImage("/candle1.png");
            images[15] = Image.createImage("/candle2.png");
            images[17] = Image.createImage("/carot.png");
            images[18] = Image.createImage("/costum.png");
            images[19] = Image.createImage("/trap.png");
        } catch (IOException err) {
            System.err.println(new StringBuffer().append("ERROR: GFX LOADING ").append(err).toString());
        }
        try {
            fontImage = Image.createImage("/font.png");
        } catch (Exception e) {
        }
        // The buffers are static, so they are only created when missing.
        if (screenGraphics == null) {
            screenBuffer = Image.createImage(screenWidth, screenHeight);
            screenGraphics = screenBuffer.getGraphics();
            screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
        }
        if (backBufferGraphics == null) {
            // 16 px larger each way, so a full extra row and column of tiles fit.
            backBuffer = Image.createImage(screenWidth + 16, screenHeight + 16);
            backBufferGraphics = backBuffer.getGraphics();
            backBufferDirect = DirectUtils.getDirectGraphics(backBufferGraphics);
            backBufferGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
        }
        // Screen-fixed (column 6 is 1), so both are drawn at their stored screen coordinates.
        bannerSprite = spawnSprite(0, 0, 0, 20, 0, 1, 0, 0, 0, 0);
        logoSprite = spawnSprite(0, 0, 0, 20, 0, 1, 0, 0, 0, 0);
    }

    /**
     * Opens or creates the Scores store; on first use it seeds six default entries as records 1 to
     * 6 in descending order, then reads them into names and scores. A failure leaves the arrays as
     * they are. It ends by setting the entry name to seven dots.
     */
    public void loadScores() {
        try {
            scoreStore = RecordStore.openRecordStore("Scores", true);
            if (scoreStore.getNumRecords() == 0) {
                playerName = "ALPHA";
                appendScore(5000);
                playerName = "BRAVO";
                appendScore(4000);
                playerName = "CHARLIE";
                appendScore(3000);
                playerName = "DELTA";
                appendScore(2000);
                playerName = "ECHO";
                appendScore(1000);
                playerName = "FOXTROT";
                appendScore(500);
                playerName = "       ";
                readScores();
            } else {
                readScores();
            }
        } catch (Exception e) {
        }
        playerName = ".......";
    }

    /**
     * Inserts score at the first rank it strictly beats, shifting lower entries down and dropping
     * the sixth; zeroing score stops later ranks from matching too. Example: 5000, 4000, 3000,
     * 2000, 1000, 500 with a score of 2500 becomes 5000, 4000, 3000, 2500, 2000, 1000. All six
     * records are then rewritten, and a failing record is skipped.
     */
    public void saveScores() {
        int rank = 0;
        while (rank < 6) {
            if (score > scores[rank]) {
                int slot = 5;
                while (slot > rank) {
                    scores[slot] = scores[slot - 1];
                    names[slot] = names[slot - 1];
                    slot--;
                }
                scores[rank] = score;
                names[rank] = playerName;
                score = 0;
            }
            rank++;
        }
        // Record ids are rank + 1, matching readScores.
        for (rank = 1; rank < 7; rank++) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeUTF(names[rank - 1]);
                out.writeInt(scores[rank - 1]);
                out.close();
                byte data[] = buffer.toByteArray();
                scoreStore.setRecord(rank, data, 0, data.length);
                buffer.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads records 1 to 6, each a UTF name followed by an int score; a failing record keeps its
     * old entry.
     */
    public void readScores() {
        for (int rank = 1; rank < 7; rank++) {
            try {
                byte data[] = scoreStore.getRecord(rank);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                names[rank - 1] = in.readUTF();
                scores[rank - 1] = in.readInt();
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds one record with playerName and value in the same layout; loadScores uses it to seed the
     * store.
     */
    public void appendScore(int value) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(playerName);
            out.writeInt(value);
            out.close();
            byte data[] = buffer.toByteArray();
            scoreStore.addRecord(data, 0, data.length);
            buffer.close();
        } catch (Exception e) {
        }
    }

    /**
     * Claims the first free row (state -1), fills all its columns and leaves it hidden (state 0)
     * for the caller to show. Returns the row id, or -1 with a console message when all 75 rows
     * are taken. spriteCount ends as the filled row + 1, or 75 when none was free.
     */
    public int spawnSprite(int imageIndex, int posX, int posY, int anchor, int transform, int screenFixed, int behaviour, int param1, int param2, int param3) {
        int id = -1;
        spriteCount = 0;
        counter = 0;
        while (counter < maxSprites) {
            if (sprites[counter][0] == -1) {
                sprites[counter][0] = 0;
                sprites[counter][1] = imageIndex;
                sprites[counter][2] = posX;
                sprites[counter][3] = posY;
                sprites[counter][4] = anchor;
                sprites[counter][5] = transform;
                sprites[counter][6] = screenFixed;
                sprites[counter][7] = behaviour;
                sprites[counter][8] = param1;
                sprites[counter][9] = param2;
                sprites[counter][10] = param3;
                id = counter;
                // Pushes the loop to its end after the first match.
                counter = maxSprites;
            }
            spriteCount++;
            counter++;
        }
        if (id == -1) {
            System.out.println(new StringBuffer().append("E! NO MORE SPRITES // spritecount=").append(spriteCount).toString());
        }
        return id;
    }

    /**
     * Runs each active sprite's logic, chosen by column 7: 2001 blink, 1100 candle, 1000 barrel,
     * 1200 door, 1300 to 1309 dropper, 20 to 29 platform, 150 to 159 walker, 400 to 409 ghost, 310
     * to 319 jumper. Besides moving sprites, it changes player and camera state through barrel
     * pickup, door teleports and kills.
     */
    public void updateSprites() {
        for (int index = 0; index < maxSprites; index++) {
            // Shown or -99 sprites whose x lies from one screen width left of the camera tile
            // origin to two widths right of it; for cameraTileX 10 that is x -16 to 512. Platforms
            // (20 to 29) are updated wherever they are.
            if ((sprites[index][0] == 1 || sprites[index][0] == -99)
                    && ((sprites[index][2] > (cameraTileX * 16) - screenWidth
                    && sprites[index][2] < (cameraTileX * 16) + screenWidth
                    + screenWidth) || (sprites[index][7] >= 20 && sprites[index][7] < 30))) {
                // Blink: every 11 ticks it toggles between shown and -99, which keeps it updated
                // but undrawn.
                if (sprites[index][7] == 2001) {
                    if (sprites[index][8] > 0) {
                        sprites[index][8]--;
                    } else if (getState(index) == -99) {
                        showSprite(index);
                        sprites[index][8] = 10;
                    } else {
                        sprites[index][0] = -99;
                        sprites[index][8] = 10;
                    }
                }
                // Candle: alternates images 14 and 15 every tick.
                if (sprites[index][7] == 1100) {
                    if (sprites[index][1] == 14) {
                        setImage(index, 15);
                    } else {
                        setImage(index, 14);
                    }
                }
                // Barrel: the 14 px test box sits 15 px above the stored position, checked by
                // shifting the sprite up and back. Pressing down inside it with empty hands picks
                // this barrel up.
                if (sprites[index][7] == 1000) {
                    setPosition(index, getX(index), getY(index) - 15);
                    if (getX(playerSprite) > getX(index)
                            && getX(playerSprite) < getX(index) + 14
                            && getY(playerSprite) + 10 > getY(index)
                            && getY(playerSprite) + 10 < getY(index) + 14
                            && hookState == 0 && gameAction == 6) {
                        hookState = 1;
                        barrelSprite = index;
                    }
                    setPosition(index, getX(index), getY(index) + 15);
                }
                // Door: loadStage spawns its right half in the next sprite slot, so index + 1 is
                // the partner half; the index++ steps move the work onto that half and make the
                // loop skip it.
                if (sprites[index][7] == 1200) {
                    // Arrival: when the player comes out of a teleport beside this closed door
                    // while the bars open, both halves swing 8 px apart and the door is marked
                    // open ([10] = 1).
                    if (arrivingByDoor == 1
                            && transitionProgress > 0
                            && sprites[index][10] != 1
                            && getX(playerSprite) > getX(index)
                            && getX(playerSprite) < getX(index + 1) + 8
                            && getY(playerSprite) + 10 > getY(index) - 27
                            && getY(playerSprite) + 10 < getY(index)) {
                        arrivingByDoor = 0;
                        setTransform(index, 8192);
                        setPosition(index, getX(index) - 8, getY(index));
                        sprites[index][10] = 1;
                        index++;
                        setTransform(index, 0);
                        setPosition(index, getX(index) + 8, getY(index));
                    }
                    // Fire or 5 inside the doorway: a closed door needs a key, which it spends to
                    // open both halves and start closing the bars; without a key only the locked
                    // message shows. An open door just starts the bars.
                    if ((getX(playerSprite) > getX(index)
                            && getX(playerSprite) < getX(index + 1) + 8
                            && getY(playerSprite) + 10 > getY(index) - 27
                            && getY(playerSprite) + 10 < getY(index)
                            && gameAction == 8)
                            || (getX(playerSprite) > getX(index)
                            && getX(playerSprite) < getX(index + 1) + 8
                            && getY(playerSprite) + 10 > getY(index) - 27
                            && getY(playerSprite) + 10 < getY(index)
                            && keyCode == 53)) {
                        if (sprites[index][10] == 0) {
                            if (keyCount != 0) {
                                setTransform(index, 8192);
                                setPosition(index, getX(index) - 8, getY(index));
                                sprites[index][10] = 1;
                                enteredDoor = index;
                                index++;
                                setTransform(index, 0);
                                setPosition(index, getX(index) + 8, getY(index));

                                if (sfxEnabled == "YES") {
                                    playSound(5);
                                }

                                keyCount--;
                                transitionMode = 1;
                                transitionProgress = 0;
                            } else {
                                blockedTimer = 20;
                            }
                        } else {
                            transitionMode = 1;
                            transitionProgress = 0;
                            enteredDoor = index;
                            index++;
                        }
                    } else if (transitionProgress == 112
                            && sprites[index][10] == 1
                            && enteredDoor == index) {
                        // Once the bars have closed and this was the entered door, the player is
                        // moved one tile right of the partner's cell stored in [8] and [9], 4 px
                        // up; the camera is centred on it, the background rebuilt and the bars
                        // opened.
                        arrivingByDoor = 1;
                        playerX = (sprites[index][8] * 16000) + 16000;
                        playerY = sprites[index][9] * 16000;
                        playerY -= 4000;
                        cameraX = playerX - (screenWidth / 2 * 1000);
                        cameraY = playerY - (screenHeight / 2 * 1000);
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        // Clamping at the far edge leaves the camera 10 px inside the limit.
                        if (cameraX > (mapWidth * 16000) - (screenWidth * 1000)) {
                            cameraX = ((mapWidth * 16) - screenWidth - 10) * 1000;
                        }
                        if (cameraY > (mapHeight * 16000) - (screenHeight * 1000)) {
                            cameraY = ((mapHeight * 16) - screenHeight - 10) * 1000;
                        }
                        // Both scrollCamera calls only derive the camera tile and offset;
                        // redrawBackground(0) then repaints every cell.
                        scrollCamera(0, 0);
                        scrollCamera(4, 0);
                        redrawBackground(0);
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.drawImage(backBuffer, cameraOffsetX, cameraOffsetY, 20);
                        transitionMode = 2;
                    }
                }
                // Dropper: once the unprotected player is below it and within 8 px sideways, it
                // drops 4 px per tick until the cell 8 px below is tileBlockA, then climbs 1 px
                // per tick back to its type 89 home cell; it flips every 9 ticks.
                if (sprites[index][7] >= 1300 && sprites[index][7] < 1310) {
                    if (getX(playerSprite) > getX(index) - 8
                            && getX(playerSprite) < getX(index) + 8
                            && getY(playerSprite) > getY(index) && costumeState == 0 && invulnTimer == 0) {
                        sprites[index][7] = 1301;
                    }
                    if (sprites[index][8] > 0) {
                        sprites[index][8]--;
                    } else {
                        if (getTransform(index) == 0) {
                            setTransform(index, 8192);
                        } else {
                            setTransform(index, 0);
                        }
                        sprites[index][8] = 8;
                    }
                    if (sprites[index][7] == 1301) {
                        if (getTileAt(sprites[index][2], (sprites[index][3]) + 8) != tileBlockA) {
                            setPosition(index, getX(index), getY(index) + 4);
                        } else {
                            sprites[index][7] = 1302;
                        }
                    } else if (getTileAt(sprites[index][2], (sprites[index][3]) + 8) != 89) {
                        setPosition(index, getX(index), getY(index) - 1);
                    } else {
                        sprites[index][7] = 1300;
                    }
                    // collides treats positions as top-left corners, so the centred sprite is
                    // shifted by 8 px for the test and put back after.
                    setPosition(index, getX(index) - 8, getY(index) - 8);
                    // A hit stores the current spot as the checkpoint before killPlayer, so a lost
                    // life restarts here.
                    if (collides(playerSprite, index, 9, 8) == 1 && deadTimer == 0 && invulnTimer == 0) {
                        if (jumping == 0 && ridingPlatform == -1 && falling == 0) {
                            savedX = playerX;
                            savedY = playerY;
                            savedCameraX = cameraX;
                            savedCameraY = cameraY;
                        }
                        saveCheckpoint();
                        killPlayer();
                    }
                    setPosition(index, getX(index) + 8, getY(index) + 8);
                }
                // Platform: the player stands on it when centred within -12 to +8 px of it, with
                // feet between its top edge (centre - 8) and 6 px below that, and not pressing up;
                // the first contact snaps the feet onto the top edge.
                if (sprites[index][7] >= 20 && sprites[index][7] < 30) {
                    if (getX(playerSprite) > getX(index) - 12
                            && getX(playerSprite) < getX(index) + 8
                            && getY(playerSprite) + getSpriteHeight(playerSprite) >= getY(index) - 8
                            && getY(playerSprite) + getSpriteHeight(playerSprite) <= getY(index) - 2
                            && gameAction != 1) {
                        if (ridingPlatform != index && costumeState != 2) {
                            playerY = (getY(index) - 8 - getSpriteHeight(playerSprite)) * 1000;
                            ridingPlatform = index;
                        }
                    } else if (ridingPlatform == index) {
                        ridingPlatform = -1;
                    }
                    // 20 to 23 move it 1 px right, left, up or down per tick, carrying a rider and
                    // the camera along.
                    if (sprites[index][7] == 20) {
                        setPosition(index, getX(index) + 1, getY(index));
                        if (ridingPlatform == index) {
                            playerX += 1000;
                            setPosition(playerSprite, getX(playerSprite), playerY / 1000);
                            scrollCamera(6, 1000);
                        }
                    }
                    if (sprites[index][7] == 21) {
                        setPosition(index, getX(index) - 1, getY(index));
                        if (ridingPlatform == index) {
                            playerX -= 1000;
                            setPosition(playerSprite, getX(playerSprite), playerY / 1000);
                            scrollCamera(4, 1000);
                        }
                    }
                    if (sprites[index][7] == 22) {
                        setPosition(index, getX(index), getY(index) - 1);
                        if (ridingPlatform == index) {
                            playerY -= 1000;
                            setPosition(playerSprite, getX(playerSprite), playerY / 1000);
                            scrollCamera(2, 1000);
                        }
                    }
                    if (sprites[index][7] == 23) {
                        setPosition(index, getX(index), getY(index) + 1);
                        if (ridingPlatform == index) {
                            playerY += 1000;
                            setPosition(playerSprite, getX(playerSprite), playerY / 1000);
                            scrollCamera(8, 1000);
                        }
                    }
                    // direction tiles turn the platform
                    int tile = getTileAt(getX(index) - 8, getY(index) - 8);
                    // Tested at the top-left of its 16 px image: 92 down, 93 left, 94 up, 95
                    // right.
                    if (tile == 92) {
                        sprites[index][7] = 23;
                    }
                    if (tile == 93) {
                        sprites[index][7] = 21;
                    }
                    if (tile == 94) {
                        sprites[index][7] = 22;
                    }
                    if (tile == 95) {
                        sprites[index][7] = 20;
                    }
                }

                // Walker: 150 walks right and 151 left at 1 px per tick, swapping images 20 and 21
                // every 5 ticks unless it is the hopping kind.
                if (sprites[index][7] >= 150 && sprites[index][7] < 160) {
                    if (sprites[index][9] != 2) {
                        if (sprites[index][8] > 0) {
                            sprites[index][8]--;
                        } else {
                            sprites[index][8] = 4;
                            if (sprites[index][1] == 21) {
                                setImage(index, 20);
                            } else {
                                setImage(index, 21);
                            }
                        }
                    }
                    if (sprites[index][7] == 150) {
                        setPosition(index, getX(index) + 1, getY(index));
                    } else {
                        setPosition(index, getX(index) - 1, getY(index));
                    }

                    // Touching it kills: the player's centre is within 5 px and the player's y +
                    // 10 lies inside its height above the bottom anchor.
                    if (getX(playerSprite) > getX(index) - 5
                            && getX(playerSprite) < getX(index) + 5
                            && getY(playerSprite) + 10 > getY(index) - getSpriteHeight(index)
                            && getY(playerSprite) + 10 < getY(index)
                            && deadTimer == 0 && invulnTimer == 0) {
                        saveCheckpoint();
                        killPlayer();
                    }
                    // Kind 2 hops: [8] runs from -4750 to 4750 in steps of 250 and moves it by [8]
                    // / 1000 px; the 39 moves are symmetric, so each hop ends at its start height,
                    // and [8] is then reset to -5000.
                    if (sprites[index][9] == 2) {
                        if (sprites[index][8] != 4750) {
                            sprites[index][8] = sprites[index][8] + 250;
                            setPosition(index, getX(index), getY(index) + (sprites[index][8] / 1000));
                            setImage(index, 23);
                        } else {
                            sprites[index][8] = -5000;
                            setImage(index, 22);
                        }
                    }
                    // Chasers ([10] > 0) turn toward a grounded, unprotected player within 100 px
                    // sideways and within chaseRange vertically, which is 40 px on level 0 and 67
                    // on level 9.
                    chaseRange = 40 + (level * 3);
                    if (sprites[index][10] > 0
                            && invulnTimer == 0
                            && deadTimer == 0
                            && jumping == 0
                            && costumeState == 0
                            && (sprites[index][3]) + chaseRange > playerY / 1000 && sprites[index][3] - chaseRange < playerY / 1000) {
                        if (sprites[index][2] - 100 < playerX / 1000 && sprites[index][2] > playerX / 1000) {
                            setTransform(index, 8192);
                            sprites[index][7] = 151;
                        }
                        if (sprites[index][2] + 100 > playerX / 1000 && sprites[index][2] < playerX / 1000) {
                            setTransform(index, 0);
                            sprites[index][7] = 150;
                        }
                    }
                    // Turn markers 16 px above the anchor override this: 93 turns it left, 95
                    // right.
                    if (getTileAt(getX(index) - 8, getY(index) - 16) == 93) {
                        setTransform(index, 8192);
                        sprites[index][7] = 151;
                    }
                    if (getTileAt(getX(index) - 8, getY(index) - 16) == 95) {
                        setTransform(index, 0);
                        sprites[index][7] = 150;
                    }
                }
                // Ghost: while the trap is shown within 150 px on both axes, it moves 4 px per
                // axis toward a point 20 px above the trap and is caught inside a 16 by 40 px area
                // above it.
                if (sprites[index][7] >= 400 && sprites[index][7] < 410) {
                    if (getState(trapSprite) != 0
                            && getX(index) > getX(trapSprite) - 150
                            && getX(index) < getX(trapSprite) + 150
                            && getY(index) > getY(trapSprite) - 150
                            && getY(index) < getY(trapSprite) + 150) {
                        if (getX(index) > getX(trapSprite)) {
                            setPosition(index, getX(index) - 4, getY(index));
                            setTransform(index, 0);
                        }
                        if (getX(index) < getX(trapSprite)) {
                            setPosition(index, getX(index) + 4, getY(index));
                            setTransform(index, 8192);
                        }
                        if (getY(index) > getY(trapSprite) - 20) {
                            setPosition(index, getX(index), getY(index) - 4);
                        }
                        if (getY(index) < getY(trapSprite) - 20) {
                            setPosition(index, getX(index), getY(index) + 4);
                        }

                        // A catch hides the ghost, which also stops its updates, and the third
                        // catch removes the trap.
                        if (getX(index) > getX(trapSprite) - 8
                                && getX(index) < getX(trapSprite) + 8
                                && getY(index) > getY(trapSprite) - 40
                                && getY(index) < getY(trapSprite)) {
                            hideSprite(index);

                            if (sfxEnabled == "YES") {
                                playSound(5);
                            }

                            trappedGhosts++;
                            if (trappedGhosts == 3) {
                                hideSprite(trapSprite);
                            }
                            showBubble(0, getX(trapSprite), getY(trapSprite) - 10);
                        }
                    } else {
                        // Without a trap: 400 to 403 patrol 1 px right, left, up or down; 406
                        // returns to the home point in [8] and [9], then restores the behaviour
                        // saved in [10]; 405 chases the player's y + 10 at 2 px per axis.
                        if (sprites[index][7] == 400) {
                            setPosition(index, getX(index) + 1, getY(index));
                            setTransform(index, 0);
                        }

                        if (sprites[index][7] == 401) {
                            setPosition(index, getX(index) - 1, getY(index));
                            setTransform(index, 8192);
                        }

                        if (sprites[index][7] == 402) {
                            setPosition(index, getX(index), getY(index) - 1);
                        }

                        if (sprites[index][7] == 403) {
                            setPosition(index, getX(index), getY(index) + 1);
                        }

                        // walk back to the remembered position, then resume the old behaviour
                        if (sprites[index][7] == 406) {
                            int steps = 0;
                            if (getX(index) > sprites[index][8]) {
                                setPosition(index, getX(index) - 1, getY(index));
                                setTransform(index, 8192);
                                steps++;
                            }
                            if (getX(index) < sprites[index][8]) {
                                setPosition(index, getX(index) + 1, getY(index));
                                setTransform(index, 0);
                                steps++;
                            }
                            if (getY(index) > sprites[index][9]) {
                                setPosition(index, getX(index), getY(index) - 1);
                                steps++;
                            }
                            if (getY(index) < sprites[index][9]) {
                                setPosition(index, getX(index), getY(index) + 1);
                                steps++;
                            }
                            if (steps == 0) {
                                sprites[index][7] = sprites[index][10];
                                sprites[index][10] = 0;
                            }
                        }
                        if (sprites[index][7] == 405) {
                            if (getX(index) > getX(playerSprite)) {
                                setPosition(index, getX(index) - 2, getY(index));
                                setTransform(index, 8192);
                            }
                            if (getX(index) < getX(playerSprite)) {
                                setPosition(index, getX(index) + 2, getY(index));
                                setTransform(index, 0);
                            }
                            if (getY(index) > getY(playerSprite) + 10) {
                                setPosition(index, getX(index), getY(index) - 2);
                            }
                            if (getY(index) < getY(playerSprite) + 10) {
                                setPosition(index, getX(index), getY(index) + 2);
                            }
                        }

                        // Turn markers under its centre set the patrol direction: 92 down, 93
                        // left, 94 up, 95 right.
                        int tile = getTileAt(getX(index), getY(index));
                        if (tile == 92) {
                            sprites[index][7] = 403;
                        }
                        if (tile == 93) {
                            sprites[index][7] = 401;
                        }
                        if (tile == 94) {
                            sprites[index][7] = 402;
                        }
                        if (tile == 95) {
                            sprites[index][7] = 400;
                        }
                        // An unprotected player within chaseRange (30 px plus 3 per level) on both
                        // axes starts a chase, saving the behaviour and home point; a [10] of 1000
                        // or more, set by loadStage from a type 101 above, blocks chasing. Leaving
                        // the range sends a chaser home.
                        chaseRange = 30 + (level * 3);
                        if (getX(playerSprite) > getX(index) - chaseRange
                                && getX(playerSprite) < getX(index) + chaseRange
                                && getY(playerSprite) + 10 > getY(index) - chaseRange
                                && getY(playerSprite) + 10 < getY(index) + chaseRange
                                && costumeState == 0 && invulnTimer == 0
                                && sprites[index][10] < 1000) {
                            if (sprites[index][7] != 405) {
                                sprites[index][10] = sprites[index][10] + sprites[index][7];
                                sprites[index][7] = 405;
                                sprites[index][8] = getX(index);
                                sprites[index][9] = getY(index);
                            }
                        } else if (sprites[index][7] == 405) {
                            sprites[index][7] = 406;
                        }
                        // Kills when its centre lies within the player's width and its y - 5 lies
                        // inside the player's height.
                        if (getX(index) > getX(playerSprite) - (getSpriteWidth(playerSprite) / 2)
                                && getX(index) < getX(playerSprite) + (getSpriteWidth(playerSprite) / 2)
                                && getY(index) - 5 > getY(playerSprite)
                                && getY(index) - 5 < getY(playerSprite) + getSpriteHeight(playerSprite)
                                && deadTimer == 0 && invulnTimer == 0) {
                            saveCheckpoint();
                            killPlayer();
                        }
                    }
                }
                // Jumper: resting in 310, it leaps toward an unprotected player within 50 px
                // sideways and 100 px vertically at an upward 4 px per tick; the next sprite slot
                // is its companion, whose picture changes and turns to face the leap.
                if (sprites[index][7] >= 310 && sprites[index][7] < 320) {
                    if (sprites[index][7] == 311 || sprites[index][7] == 312) {
                        // 311 moves 2 px left per tick and 312 moves 2 px right, while [9] gains
                        // 250 of gravity each tick.
                        counter = sprites[index][7] - 311;
                        if (counter == 0) {
                            counter = -2;
                        } else {
                            counter = 2;
                        }
                        // On reaching a block, type 112 or a deadly tile it returns to its start
                        // as -99, which keeps it watching without being drawn.
                        if (getTileAt(getX(index) - 8, getY(index) - 8) == tileBlockA
                                || getTileAt(getX(index) - 8, getY(index) - 8) == tileBlockB
                                || getTileAt(getX(index) - 8, getY(index) - 8) == 112
                                || getTileAt(getX(index) - 8, getY(index) - 8) == tileDeadly) {
                            sprites[index][7] = 310;
                            hideSprite(index);
                            setImage(index + 1, 26);
                            // the start position is packed as x * 1000 + y
                            counter = sprites[index][8] / 1000;
                            // For a start at x 88 and y 56 the packed value is 88056, giving x
                            // 88056 / 1000 = 88 and y 88056 - 88000 = 56.
                            setPosition(index, counter, getY(index));
                            counter = sprites[index][8] - (getX(index) * 1000);
                            setPosition(index, getX(index), counter);
                            sprites[index][0] = -99;
                        } else {
                            sprites[index][9] = sprites[index][9] + 250;
                            setPosition(index, getX(index) + counter, getY(index) + (sprites[index][9] / 1000));
                            if (getImage(index) == 3) {
                                setImage(index, 4);
                            } else {
                                setImage(index, 3);
                            }
                            showSprite(index);
                        }
                    } else if (sprites[index][2] - 50 < playerX / 1000
                            && sprites[index][2] + 50 > playerX / 1000
                            && sprites[index][7] == 310
                            && (getY(playerSprite) > getY(index) - 100)
                            && (getY(playerSprite) < getY(index) + 100)
                            && costumeState == 0) {
                        if (playerX / 1000 < sprites[index][2]) {
                            sprites[index][7] = 311;
                            setTransform(index + 1, 8192);
                            setImage(index + 1, 27);
                        } else {
                            sprites[index][7] = 312;
                            setTransform(index + 1, 0);
                            setImage(index + 1, 27);
                        }
                        sprites[index][9] = -4000;
                        if (sfxEnabled == "YES") {
                            playSound(5);
                        }
                    }
                    // The collision test shifts it 10 px up and back, with 5 px side insets.
                    setPosition(index, getX(index), getY(index) - 10);
                    if (collides(index, playerSprite, 5, 0) == 1 && deadTimer == 0 && invulnTimer == 0) {
                        saveCheckpoint();
                        killPlayer();
                    }
                    setPosition(index, getX(index), getY(index) + 10);
                }
            }
        }

    }

    /**
     * Draws every shown sprite in slots 0 to spriteCount through the given DirectGraphics, clipped
     * 1 px inside the frame. World sprites are shifted by the camera: with cameraX 37500 the tile
     * is 2 and the offset -5, so x 100 draws at 100 - 32 - 5 = 63. Screen-fixed sprites are drawn
     * as stored.
     */
    public void drawSprites(DirectGraphics directGraphics) {
        try {
            screenGraphics.setClip(1, 1, screenWidth - 2, screenHeight - 2);
            counter = 0;
            while (counter < spriteCount + 1) {
                if (sprites[counter][0] == 1) {
                    if (sprites[counter][6] == 0) {
                        int drawX = sprites[counter][2] - (cameraTileX * 16) + cameraOffsetX;
                        int drawY = sprites[counter][3] - (cameraTileY * 16) + cameraOffsetY;
                        // A world sprite is drawn only when its anchor point is at least -32 on
                        // both axes and the anchor plus image size stays within 208 across and 240
                        // down.
                        if (drawX >= -32 && drawX + getSpriteWidth(counter) <= 208 && drawY >= -32 && drawY + getSpriteHeight(counter) <= 240) {
                            directGraphics.drawImage(images[sprites[counter][1]], drawX, drawY, sprites[counter][4], sprites[counter][5]);
                        }
                    } else {
                        directGraphics.drawImage(images[sprites[counter][1]], sprites[counter][2], sprites[counter][3], sprites[counter][4], sprites[counter][5]);
                    }
                }
                counter++;
            }

            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
            // Reports the failing slot and its image slot.
            System.out.println(new StringBuffer().append("drawsprite error i=").append(counter).append(" GFX=").append(sprites[counter][1]).toString());
        }
    }

    /**
     * Keeps the slot claimed but stops both drawing and updates, since updateSprites only runs
     * shown and -99 sprites.
     */
    public void hideSprite(int id) {
        sprites[id][0] = 0;
    }

    public void showSprite(int id) {
        sprites[id][0] = 1;
    }

    /**
     * Returns the slot to free (-1) with every column cleared, ready for spawnSprite.
     */
    public void resetSprite(int id) {
        sprites[id][0] = -1;
        sprites[id][1] = 0;
        sprites[id][2] = 0;
        sprites[id][3] = 0;
        sprites[id][4] = 0;
        sprites[id][5] = 0;
        sprites[id][6] = 0;
        sprites[id][7] = 0;
        sprites[id][8] = 0;
        sprites[id][9] = 0;
        sprites[id][10] = 0;
    }

    public void setPosition(int id, int x, int y) {
        sprites[id][2] = x;
        sprites[id][3] = y;
    }

    public void setTransform(int id, int transform) {
        sprites[id][5] = transform;
    }

    public int getTransform(int id) {
        return sprites[id][5];
    }

    public int getX(int id) {
        return sprites[id][2];
    }

    public int getY(int id) {
        return sprites[id][3];
    }

    public void setImage(int id, int imageIndex) {
        sprites[id][1] = imageIndex;
    }

    public int getImage(int id) {
        return sprites[id][1];
    }

    /**
     * Size of the sprite's current image; that image slot must be loaded.
     */
    public int getSpriteHeight(int id) {
        return images[getImage(id)].getHeight();
    }


    public int getSpriteWidth(int id) {
        return images[getImage(id)].getWidth();
    }


    /**
     * -1 free, 0 hidden, 1 shown, -99 updated but not drawn.
     */
    public int getState(int id) {
        return sprites[id][0];
    }

    /**
     * Loads /back<number>.png as the repeating backdrop, dropping the old one first so both are
     * not held at once; on failure it stays null.
     */
    public void loadBackground(int number) {
        try {
            backgroundTile = null;
            System.gc();
            backgroundTile = Image.createImage(new StringBuffer().append("/back").append(number).append(".png").toString());
        } catch (Exception e) {
        }
    }

    /**
     * Loads the named tileset and derives tileCols from its width in 16 px cells, so a 320 px
     * strip gives 20.
     */
    public void loadTileset(String name) {
        tileImage = null;
        System.gc();
        try {
            tileImage = Image.createImage(new StringBuffer().append("/").append(name).toString());
            tileCols = tileImage.getWidth() / 16;
        } catch (Exception e) {
        }
    }

    /**
     * Draws system-font text over a black copy offset 1 px down and right, then restores the
     * caller's colour; it uses the small, plain, proportional font.
     */
    public void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int anchor) {
        int oldColor = graphics.getColor();
        graphics.setColor(0);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(oldColor);
    }

    /**
     * Draws bitmap text by clipping to one 8x8 cell and drawing the whole strip shifted so the
     * wanted glyph lands in it: '0' to '9' are glyphs 0 to 9, 'A' to 'Z' glyphs 10 to 35, '.'
     * glyph 36 and 'c' glyph 37. Other characters draw nothing but still take a 7 px place. align
     * 0 starts at x, 1 starts the last glyph at x, and 3 centres on x; the clip is restored after.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int align) {
        try {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            // Centring moves x left by half the run: a 6-character string spans 42 px, so x 88
            // becomes 67.
            if (align == 3) {
                x -= (text.length() * (charWidth - 1)) / 2;
                align = 0;
            }
            if (align == 0) {
                counter = 0;
                while (counter < text.length()) {
                    char ch = text.charAt(counter);
                    // '.' is mapped to '$' (36) and drawn here; '$' falls outside the ranges
                    // below, so it is drawn once.
                    if (ch == '.') {
                        ch = '$';
                        graphics.setClip(x + (counter * (charWidth - 1)), y, charWidth, charHeight);
                        graphics.drawImage(fontImage, (x + (counter * (charWidth - 1))) - (charWidth * ch), y, 20);
                    }
                    if (ch == 'c') {
                        ch = '%';
                        graphics.setClip(x + (counter * (charWidth - 1)), y, charWidth, charHeight);
                        graphics.drawImage(fontImage, (x + (counter * (charWidth - 1))) - (charWidth * ch), y, 20);
                    }
                    if (ch > '/' && ch < ':') {
                        int glyph = ch - 48;
                        graphics.setClip(x + (counter * (charWidth - 1)), y, charWidth, charHeight);
                        // Example: '7' is glyph 7, so the strip is drawn 56 px left of the cell.
                        graphics.drawImage(fontImage, (x + (counter * (charWidth - 1))) - (charWidth * glyph), y, 20);
                    } else if (ch > '@' && ch < '[') {
                        // 'A' (65) becomes glyph 10.
                        int glyph = ch - 55;
                        graphics.setClip(x + (counter * (charWidth - 1)), y, charWidth, charHeight);
                        graphics.drawImage(fontImage, (x + (counter * (charWidth - 1))) - (charWidth * glyph), y, 20);
                    }
                    counter++;
                }
            }
            if (align == 1) {
                // Right alignment walks back from the last character, placing each one 7 px
                // further left.
                int pos = 0;
                counter = text.length() - 1;
                while (counter > -1) {
                    char ch = text.charAt(counter);
                    if (ch == '.') {
                        ch = '$';
                        graphics.setClip(x - (pos * (charWidth - 1)), y, charWidth, charHeight);
                        graphics.drawImage(fontImage, (x - (pos * (charWidth - 1))) - (charWidth * ch), y, 20);
                    }
                    if (ch == 'c') {
                        ch = '%';
                        graphics.setClip(x - (pos * (charWidth - 1)), y, charWidth, charHeight);
                        graphics.drawImage(fontImage, (x - (pos * (charWidth - 1))) - (charWidth * ch), y, 20);
                    }
                    if (ch > '/' && ch < ':') {
                        int glyph = ch - 48;
                        graphics.setClip(x - (pos * (charWidth - 1)), y, charWidth, charHeight);
                        graphics.drawImage(fontImage, (x - (pos * (charWidth - 1))) - (charWidth * glyph), y, 20);
                    } else if (ch > '@' && ch < '[') {
                        int glyph = ch - 55;
                        graphics.setClip(x - (pos * (charWidth - 1)), y, charWidth, charHeight);
                        graphics.drawImage(fontImage, (x - (pos * (charWidth - 1))) - (charWidth * glyph), y, 20);
                    }
                    pos++;
                    counter--;
                }

            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Reads /<name>: one byte of width, one of height, then width * height picture ids followed by
     * as many type codes. A read failure leaves the arrays null or partly filled, and the
     * dimensions come from whatever header bytes were read. Resets the camera tile to 0.
     */
    public void loadLevelData(String name) {
        tileIds = null;
        tileTypes = null;
        System.gc();
        byte widthByte[] = new byte[1];
        byte heightByte[] = new byte[1];
        try {
            DataInputStream inputstream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            inputstream.read(widthByte, 0, 1);
            inputstream.read(heightByte, 0, 1);
            // The header bytes are signed, so each dimension reads as at most 127.
            int size = widthByte[0] * heightByte[0];
            tileIds = new byte[size];
            tileTypes = new byte[size];
            inputstream.readFully(tileIds, 0, size);
            inputstream.readFully(tileTypes, 0, size);
            inputstream.close();
        } catch (Exception e) {
        }
        mapWidth = widthByte[0];
        mapHeight = heightByte[0];
        cameraTileX = 0;
        cameraTileY = 0;
        System.gc();
    }

    /**
     * Updates backBuffer after the camera crosses a tile: 0 redraws all 12 by 14 cells (192 by 224
     * px), and the others shift the existing picture 16 px and draw only the newly exposed edge: 2
     * the top row, 8 the bottom row, 4 the left column, 6 the right column.
     */
    public void redrawBackground(int direction) {
        backBufferGraphics.setColor(7719423);
        int fromCol = 0;
        int toCol = 0;
        int fromRow = 0;
        int toRow = 0;
        if (direction == 0) {
            fromCol = 0;
            toCol = 12;
            fromRow = 0;
            toRow = 14;
            // A full redraw records the camera tile it was drawn for.
            lastCameraTileX = cameraTileX;
            lastCameraTileY = cameraTileY;
        }
        if (direction == 2) {
            fromCol = 0;
            toCol = 12;
            fromRow = 0;
            toRow = 1;
            // Shifting down onto itself goes strip by strip from the bottom, so each 16 px strip
            // is copied from the strip above before that one is overwritten.
            counter = 208;
            while (counter > 0) {
                backBufferGraphics.setClip(0, counter, 192, 16);
                backBufferGraphics.drawImage(backBuffer, 0, 16, 20);
                counter -= 16;
            }
        }
        if (direction == 8) {
            fromCol = 0;
            toCol = 12;
            fromRow = 13;
            toRow = 14;
            backBufferGraphics.drawImage(backBuffer, 0, -16, 20);
        }
        if (direction == 4) {
            fromCol = 0;
            toCol = 1;
            fromRow = 0;
            toRow = 14;
            // Shifting right works the same way, copying columns from the right edge inward.
            counter = 176;
            while (counter > 0) {
                backBufferGraphics.setClip(counter, 0, 16, 224);
                backBufferGraphics.drawImage(backBuffer, 16, 0, 20);
                counter -= 16;
            }

        }
        if (direction == 6) {
            fromCol = 11;
            toCol = 12;
            fromRow = 0;
            toRow = 14;
            backBufferGraphics.drawImage(backBuffer, -16, 0, 20);
        }
        drawVisibleTiles(fromCol, toCol, fromRow, toRow);
        backBufferGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
    }

    /**
     * Draws the backdrop into screen cell (col, row), picking the source cell by map position
     * modulo the backdrop's size so it repeats across the map; with a 4-cell-wide backdrop, camera
     * tile 6 and col 3 use source column 1.
     */
    public void drawBackgroundTile(int col, int row) {
        int cols = backgroundTile.getWidth() / 16;
        int rows = backgroundTile.getHeight() / 16;
        int srcCol = (cameraTileX + col) % cols;
        int srcRow = (cameraTileY + row) % rows;
        backBufferGraphics.setClip(col * 16, row * 16, 16, 16);
        backBufferGraphics.drawImage(backgroundTile, (col * 16) - (srcCol * 16), (row * 16) - (srcRow * 16), 20);
        backBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Builds image 16, used by platform sprites, from the tileset's first 16 px cell on a
     * transparent 16x16 image, then clears the picture id of the map's first cell.
     */
    public void makeTileSprite() {
        images[16] = null;
        System.gc();
        images[16] = DirectUtils.createImage(16, 16, 0);
        images[16].getGraphics().drawImage(tileImage, 0, 0, 20);
        tileIds[0] = 0;
    }

    /**
     * Paints screen cells from fromCol up to toCol and fromRow up to toRow, both ends exclusive:
     * the backdrop first, then the map picture for that cell, offset by the camera tile. Id 0 is
     * empty, and id n > 0 uses column n - 1 of the tileset's top row; negative ids use its second
     * row.
     */
    public void drawVisibleTiles(int fromCol, int toCol, int fromRow, int toRow) {
        int baseCol = cameraTileX;
        int baseRow = cameraTileY;
        for (int row = fromRow; row < toRow; row++) {
            for (int col = fromCol; col < toCol; col++) {
                drawBackgroundTile(col, row);
                backBufferGraphics.setClip(col * 16, row * 16, 16, 16);
                // Rows above the map show only the backdrop.
                if (row + baseRow < 0) {
                    backBufferGraphics.drawImage(backgroundTile, col * 16, row * 16, 20);
                } else {
                    byte tileId = tileIds[((row + baseRow) * mapWidth) + col + baseCol];
                    if (tileId != 0) {
                        if (tileId < 0) {
                            // negative ids are taken from the second row of the tileset
                            int tile = tileCols - ((tileId + 256) - 128);
                            backBufferGraphics.drawImage(tileImage, (col * 16) - (tile * 16), (row * 16) - 16, 20);
                        } else {
                            int tile = tileId - 1;
                            backBufferGraphics.drawImage(tileImage, (col * 16) - (tile * 16), row * 16, 20);
                        }
                    }
                }
            }
        }
        backBufferGraphics.setClip(0, 0, screenWidth + 16, screenHeight + 16);
    }

    /**
     * Moves the camera by amount (thousandths of a pixel): 2 up, 4 left, 6 right or 8 down, only
     * when the player is past the screen middle that way and the map edge allows; 40 and 60 move
     * left or right unconditionally. It then derives the camera tile and offset and redraws one
     * new edge if the tile changed, so a move of more than one tile would leave cells in between
     * undrawn. Direction 0 only derives.
     */
    public void scrollCamera(int direction, int amount) {
        switch (direction) {
            case 2:
                // The middle is (208 + 16) / 2 = 112 px from the camera tile's top, less half the
                // player image height.
                if ((playerY / 1000) - (cameraTileY * 16) < (screenHeight + 16) / 2 - (getSpriteHeight(playerSprite) / 2) && cameraY - amount > 0) {
                    cameraY -= amount;
                }
                break;

            case 4:
                if ((playerX / 1000) - (cameraTileX * 16) < (screenWidth + 16) / 2 - (getSpriteWidth(playerSprite) / 2) && cameraX - amount > 0) {
                    cameraX -= amount;
                }
                break;

            case 6:
                if ((playerX / 1000) - (cameraTileX * 16) > (screenWidth + 16) / 2 - (getSpriteWidth(playerSprite) / 2) && (cameraX + amount) + (screenWidth * 1000) < mapWidth * 16000) {
                    cameraX += amount;
                }
                break;

            case 8:
                if ((playerY / 1000) - (cameraTileY * 16) > (screenHeight + 16) / 2 - (getSpriteHeight(playerSprite) / 2) && (cameraY + amount) + (screenHeight * 1000) < mapHeight * 16000) {
                    cameraY += amount;
                }
                break;

            case 40:
                cameraX -= amount;
                direction = 4;
                break;

            case 60:
                cameraX += amount;
                direction = 6;
                break;

            default:
                break;
        }
        // With cameraX 37500: tile 2 and offset -(37 - 32) = -5.
        cameraTileX = cameraX / 16000;
        cameraTileY = cameraY / 16000;
        cameraOffsetX = (cameraX / 1000 - cameraTileX * 16) * -1;
        cameraOffsetY = (cameraY / 1000 - cameraTileY * 16) * -1;

        if (cameraTileX != lastCameraTileX && direction == 6) {
            redrawBackground(6);
        }
        if (cameraTileX != lastCameraTileX && direction == 4) {
            redrawBackground(4);
        }
        if (cameraTileY != lastCameraTileY && direction == 8) {
            redrawBackground(8);
        }
        if (cameraTileY != lastCameraTileY && direction == 2) {
            redrawBackground(2);
        }


        lastCameraTileX = cameraTileX;
        lastCameraTileY = cameraTileY;


    }

    /**
     * Type code at a pixel position, from cell (y / 16, x / 16). Zero or negative coordinates and
     * out-of-range indices give 0, and types 124 to 126 are reported as tileBlockB. Example: (40,
     * 35) reads row 2, column 2.
     */
    public int getTileAt(int x, int y) {
        try {
            if (y <= 0 || x <= 0) {
                return 0;
            }

            byte tile = tileTypes[(y / 16) * mapWidth + x / 16];

            if (tile >= 124 && tile <= 126) {
                tile = tileBlockB;
            }

            return tile;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Writes a cell's picture id and/or type at a pixel position; -1 leaves that part unchanged,
     * and errors are ignored.
     */
    public void setTileAt(int x, int y, byte tileId, byte tileType) {
        try {
            if (tileId != -1) {
                tileIds[(y / 16) * mapWidth + (x / 16)] = tileId;
            }
            if (tileType != -1) {
                tileTypes[(y / 16) * mapWidth + (x / 16)] = tileType;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns 1 when first's box, shrunk by insetX on each side and insetY at top and bottom, lies
     * strictly inside second's box and second is shown. Positions are taken as top-left corners
     * whatever the anchor. Example: first at x 100, width 16 and inset 5 needs second's x below
     * 105 and its right edge above 111.
     */
    public int collides(int first, int second, int insetX, int insetY) {
        int result = 0;

        if (getState(second) == 1) {
            if (getX(first) + insetX > getX(second)) {
                if (getX(first) + getSpriteWidth(first) - insetX < getX(second) + getSpriteWidth(second)) {
                    if (getY(first) + insetY > getY(second)) {
                        if (getY(first) + getSpriteHeight(first) - insetY < getY(second) + getSpriteHeight(second)) {
                            result = 1;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Prepares a level: reloads tileset and map when the level's packed id differs from
     * loadedStage, loads the backdrop and theme images, scans the type codes to place the player
     * and spawn marker sprites, then spawns the fixed per-level sprites and centres the camera.
     * State 11 runs resetLevel first, so the fixed sprites fill the highest slots and spriteCount
     * covers every row.
     */
    public void loadStage(int stageIndex) {
        if (stageTable[stageIndex][0] != loadedStage) {
            loadedStage = stageTable[stageIndex][0];

            // Example: 106 gives tileset 1 and map 6, loading icons1.png and level6.NOK.
            int tileSet = loadedStage / 100;
            int levelNum = loadedStage - (tileSet * 100);

            loadTileset(new StringBuffer().append("icons").append(tileSet).append(".png").toString());
            loadLevelData(new StringBuffer().append("level").append(levelNum).append(".NOK").toString());
            makeTileSprite();
        }

        // Frees the per-stage image slots before loading the new theme.
        images[20] = null;
        images[21] = null;
        images[22] = null;
        images[23] = null;
        images[24] = null;
        images[25] = null;
        images[26] = null;
        images[27] = null;
        images[31] = null;
        images[30] = null;

        System.gc();
        loadBackground(stageTable[stageIndex][1]);

        switch (stageTable[stageIndex][1]) {
            case 1:
                levelTitle = "THE SECRET PARK";
                try {
                    // Theme 1 picks the walker pictures by level: zombi1 and zombi2 for levels 0
                    // to 2, vamp1 and vamp2 for 3 and 4.
                    if (level >= 0 && level <= 2) {
                        images[20] = Image.createImage("/zombi1.png");
                        images[21] = Image.createImage("/zombi2.png");
                    }

                    if (level > 2 && level <= 4) {
                        images[20] = Image.createImage("/vamp1.png");
                        images[21] = Image.createImage("/vamp2.png");
                    }

                    images[22] = Image.createImage("/head1.png");
                    images[23] = Image.createImage("/head2.png");
                    images[24] = Image.createImage("/ghost.png");
                    images[25] = Image.createImage("/spider.png");
                    images[26] = Image.createImage("/pfl1.png");
                    images[27] = Image.createImage("/pfl2.png");
                } catch (Exception exception) {
                }
                break;
            case 2:
                levelTitle = "THE MANSION";
                try {
                    if (level > 4 && level <= 6) {
                        images[20] = Image.createImage("/skel1.png");
                        images[21] = Image.createImage("/skel2.png");
                    }

                    if (level > 6 && level <= 9) {
                        images[20] = Image.createImage("/vamp1.png");
                        images[21] = Image.createImage("/vamp2.png");
                    }

                    images[22] = Image.createImage("/pump1.png");
                    images[23] = Image.createImage("/pump2.png");
                    images[24] = Image.createImage("/auge.png");
                    images[25] = Image.createImage("/spider.png");
                    images[26] = Image.createImage("/devil1.png");
                    images[27] = Image.createImage("/devil2.png");

                    // Level 9 also fills slots 30 and 31.
                    if (level == 9) {
                        images[30] = Image.createImage("/help.png");
                        images[31] = Image.createImage("/sandy.png");
                    }
                } catch (Exception exception) {
                }
                break;
            default:
                break;
        }

        // place the player and spawn the sprites marked in the level data
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Spawn marker: the player starts at the cell's x, 4 px above its top.
                if (tileTypes[row * mapWidth + col] == tileSpawn) {
                    playerX = col * 16000;
                    playerY = row * 16000;
                    playerY -= 4000;
                }
                // Type 91 cells get two sprites: image 31 with behaviour 2000, and image 30
                // blinking through 2001.
                if (tileTypes[row * mapWidth + col] == 91) {
                    showSprite(spawnSprite(31, col * 16 - 10, row * 16 + 32, 36, 0, 0, 2000, 0, 0, 0));
                    showSprite(spawnSprite(30, col * 16 - 10, row * 16 + 16, 36, 0, 0, 2001, 10, 0, 0));
                }
                // The barrel's parameter is the type above it minus 101, which chooses the item it
                // releases.
                if (tileTypes[row * mapWidth + col] == tileBarrel) {
                    showSprite(spawnSprite(10, col * 16 - 10, row * 16 + 16, 36, 0, 0, 1000, tileTypes[(row - 1) * mapWidth + col] - 101, 0, 0));
                }
                if (tileTypes[row * mapWidth + col] == tileCandle) {
                    showSprite(spawnSprite(14, col * 16 + 8, row * 16, 33, 0, 0, 1100, 0, 0, 0));
                }
                if (tileTypes[row * mapWidth + col] == 88) {
                    // find the matching door with the same marker above it
                    int pairId = tileTypes[(row - 1) * mapWidth + col];
                    for (int otherRow = 0; otherRow < mapHeight; otherRow++) {
                        for (int otherCol = 0; otherCol < mapWidth; otherCol++) {
                            if (tileTypes[otherRow * mapWidth + otherCol] == 88 && tileTypes[(otherRow - 1) * mapWidth + otherCol] == pairId && (otherCol != col || otherRow != row)) {
                                pairId -= 101;
                                showSprite(spawnSprite(11, col * 16 + 8, row * 16 + 16, 36, 0, 0, 1200, otherCol, otherRow, 0));
                                showSprite(spawnSprite(11, col * 16 + 16, row * 16 + 16, 36, 8192, 0, 1201, 0, 0, 0));
                                otherCol = mapWidth;
                                otherRow = mapHeight;
                            }
                        }
                    }
                }
                // Type 89: dropper at the cell centre; the same cell stops its climb back.
                if (tileTypes[row * mapWidth + col] == 89) {
                    showSprite(spawnSprite(25, col * 16 + 8, row * 16 + 8, 3, 0, 0, 1300, 0, 0, 0));
                }
                // Type 99: platform at the cell centre, first moving right.
                if (tileTypes[row * mapWidth + col] == 99) {
                    showSprite(spawnSprite(16, col * 16 + 8, row * 16 + 8, 3, 0, 0, 20, 0, 0, 0));
                }
                // Type 100: walker; the type above minus 100 is its kind (2 hops, starting at
                // -5000), and the type to the right minus 100 enables chasing when above 0.
                if (tileTypes[row * mapWidth + col] == 100) {
                    int kind = tileTypes[(row - 1) * mapWidth + col] - 100;
                    int fallSpeed;
                    if (kind == 2) {
                        fallSpeed = -5000;
                    } else {
                        fallSpeed = 0;
                    }
                    showSprite(spawnSprite(20, col * 16 + 8, row * 16 + 16, 33, 0, 0, 150, fallSpeed, kind, tileTypes[row * mapWidth + col + 1] - 100));
                }
                // Type 115: ghost; a type 101 above sets [10] to 1000, which blocks chasing.
                if (tileTypes[row * mapWidth + col] == 115) {
                    int chase;
                    if (tileTypes[(row - 1) * mapWidth + col] - 100 == 1) {
                        chase = 1000;
                    } else {
                        chase = 0;
                    }
                    showSprite(spawnSprite(24, col * 16 + 8, row * 16 + 8, 3, 0, 0, 400, 0, 0, chase));
                }
                // Type 114: jumper with its start packed as x * 1000 + y, plus its companion in
                // the next sprite slot.
                if (tileTypes[row * mapWidth + col] == 114) {
                    counter = (col * 16 + 8) * 1000 + (row * 16 + 8);
                    showSprite(spawnSprite(3, col * 16 + 8, row * 16 + 8, 3, 0, 0, 310, counter, 0, 0));
                    showSprite(spawnSprite(26, col * 16 + 8, row * 16 + 16, 33, 0, 0, 0, 0, 0, 0));
                }
                // Type 90 counts the switches needed before the exit opens.
                if (tileTypes[row * mapWidth + col] == 90) {
                    exitCount++;
                }
            }
        }
        // Fixed per-level sprites, spawned after the markers.
        trapSprite = spawnSprite(19, 0, 0, 33, 0, 0, 0, 0, 0, 0);
        playerSprite = spawnSprite(6, 0, 0, 17, 0, 0, 0, 0, 0, 0);
        itemSprite = spawnSprite(13, 0, 0, 3, 0, 0, 0, 0, 0, 0);
        bubbleSprite = spawnSprite(3, 0, 0, 3, 0, 0, 0, 0, 0, 0);
        armSprite = spawnSprite(9, 0, 0, 17, 0, 0, 0, 0, 0, 0);
        costumeSprite = spawnSprite(18, 0, 0, 20, 0, 0, 0, 0, 0, 0);
        // Centres the camera on the player (88 px and 104 px back) and clamps it to the map,
        // leaving a 10 px margin at the far edges.
        cameraX = playerX - (screenWidth / 2 * 1000);
        cameraY = playerY - (screenHeight / 2 * 1000);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > (mapWidth * 16000) - (screenWidth * 1000)) {
            cameraX = ((mapWidth * 16) - screenWidth - 10) * 1000;
        }
        if (cameraY > (mapHeight * 16000) - (screenHeight * 1000)) {
            cameraY = ((mapHeight * 16) - screenHeight - 10) * 1000;
        }
        scrollCamera(0, 0);
    }

    /**
     * Applies one movement input: 2 starts a jump with the current jumpCharge; 4 and 6 accelerate
     * left or right by 500 up to 5000, scroll the camera by the speed, move the player and step
     * the walk frames 6, 7, 8, 6 once every three calls.
     */
    public void movePlayer(int direction) {
        if (direction != lastKey) {
            moveDelay = 0;
        }

        switch (direction) {
            case 2:
                if (jumping != 1) {
                    jumping = 1;
                    verticalSpeed = jumpCharge * -1;
                    ridingPlatform = -1;
                }
                break;
            case 4:
                facing = 1;

                if (walkSpeed > -5000) {
                    walkSpeed -= 500;
                }

                // Moving left: when the cell 10 px right of the player is tileBlockB or type 112
                // and the speed is not yet -5000, the speed is set to -2000.
                if ((getTileAt((playerX + 10000) / 1000, (playerY / 1000) + 10) == tileBlockB && walkSpeed > -5000)
                        || (getTileAt((playerX + 10000) / 1000, (playerY / 1000) + 10) == 112 && walkSpeed > -5000)) {
                    walkSpeed = -2000;
                }

                if (walkSpeed < 0) {
                    scrollCamera(4, walkSpeed * -1);
                } else {
                    scrollCamera(4, walkSpeed);
                }

                playerX += walkSpeed;

                if (moveDelay > 0) {
                    moveDelay--;
                } else {
                    moveDelay = 2;
                    setTransform(playerSprite, 8192);

                    if (getImage(playerSprite) == 8) {
                        setImage(playerSprite, 6);
                    } else {
                        setImage(playerSprite, getImage(playerSprite) + 1);
                    }
                }
                break;
            case 6:
                facing = 0;

                if (walkSpeed < 5000) {
                    walkSpeed += 500;
                }

                // Moving right: the same test at the player's own x sets the speed to 2000.
                if ((getTileAt((playerX + 10000) / 1000 - 10, (playerY / 1000) + 10) == tileBlockB && walkSpeed < 5000)
                        || (getTileAt((playerX + 10000) / 1000 - 10, (playerY / 1000) + 10) == 112 && walkSpeed < 5000)) {
                    walkSpeed = 2000;
                }

                if (walkSpeed < 0) {
                    scrollCamera(6, walkSpeed * -1);
                } else {
                    scrollCamera(6, walkSpeed);
                }

                playerX += walkSpeed;
                if (moveDelay > 0) {
                    moveDelay--;
                } else {
                    moveDelay = 2;
                    setTransform(playerSprite, 0);

                    if (getImage(playerSprite) == 8) {
                        setImage(playerSprite, 6);
                    } else {
                        setImage(playerSprite, getImage(playerSprite) + 1);
                    }
                }
                break;
            default:
                break;
        }

        lastKey = direction;
    }

    /**
     * Applies a jump for one tick: gravity adds 500 up to 5000, then the player moves 1 px at a
     * time so it can stop at the first solid cell, probing 10 px below the top going up and 22 px
     * going down; for example a speed of -3500 moves 3 px. Hitting solid ends the jump, and the
     * camera scrolls by the full speed. A jump on a platform is simply cleared.
     */
    public void updateJump() {
        if (jumping == 1 && ridingPlatform == -1) {
            if (verticalSpeed < 5000) {
                verticalSpeed += 500;
            }

            if (verticalSpeed < 0) {
                for (int step = 0; step < (verticalSpeed * -1) / 1000; step++) {
                    playerY -= 1000;
                    if (deadTimer == 0 && (getTileAt(playerX / 1000, (playerY / 1000) + 10) == tileBlockA
                            || verticalSpeed < 0 && getTileAt(playerX / 1000, (playerY / 1000) + 10) == 112
                            || getTileAt(playerX / 1000, (playerY / 1000) + 10) == tileBlockB)) {
                        jumping = 0;
                        // Setting step to the limit ends the loop after this pixel.
                        step = (verticalSpeed * -1) / 1000;
                    }
                }

            } else {
                for (int step = 0; step < verticalSpeed / 1000; step++) {
                    playerY += 1000;
                    if (deadTimer == 0 && (getTileAt(playerX / 1000, (playerY / 1000) + 22) == tileBlockA
                            || verticalSpeed > 0 && getTileAt(playerX / 1000, (playerY / 1000) + 22) == 112
                            || getTileAt(playerX / 1000, (playerY / 1000) + 22) == tileBlockB)) {
                        jumping = 0;
                        step = verticalSpeed / 1000;
                    }
                }

            }
            if (verticalSpeed < 0) {
                scrollCamera(2, verticalSpeed * -1);
            } else {
                scrollCamera(8, verticalSpeed);
            }
            // Jump image 7, flipped when facing left.
            if (deadTimer == 0) {
                setImage(playerSprite, 7);
                if (facing == 1) {
                    setTransform(playerSprite, 8192);
                } else {
                    setTransform(playerSprite, 0);
                }

            }
        } else {
            jumping = 0;
        }
    }

    /**
     * When not jumping, dead or riding, drops the player up to 4 px per tick while the cell 21 px
     * below the top is not solid, scrolling the camera along. On ground it records a checkpoint
     * unless the cell 10 px right and 10 px down is deadly, so respawns return to the last ground
     * stood on.
     */
    public void updateFall() {
        if (jumping == 0 && deadTimer == 0 && ridingPlatform == -1) {
            falling = 1;
            for (int step = 0; step < 4; step++) {
                if (getTileAt(playerX / 1000, (playerY / 1000) + 21) != tileBlockA && getTileAt(playerX / 1000, (playerY / 1000) + 21) != 112 && getTileAt(playerX / 1000, (playerY / 1000) + 21) != tileBlockB) {
                    playerY += 1000;
                    scrollCamera(8, 1000);
                    setImage(playerSprite, 6);
                    if (facing == 1) {
                        setTransform(playerSprite, 8192);
                    } else {
                        setTransform(playerSprite, 0);
                    }
                } else {
                    step = 4;
                    if (ridingPlatform == -1 && getTileAt(playerX / 1000 + 10, (playerY / 1000) + 10) != tileDeadly) {
                        saveCheckpoint();
                    }
                    falling = 0;
                }
            }
        } else {
            falling = 0;
        }
    }

    /**
     * Title demo scroll: moves the camera 1 px per tick right until it reaches the map width minus
     * 192 px, then left back to 0, then redraws the frame from backBuffer; while paused it only
     * redraws. The turn tests use equality, which 1000 steps from 0 reach; a 40-tile map turns at
     * 448000.
     */
    public void updateCamera() {
        if (pausedFlag != 1) {
            if (cameraX == mapWidth * 16000 - 192000) {
                scrollRight = 1;
            }

            if (cameraX == 0) {
                scrollRight = 0;
            }

            if (scrollRight == 0) {
                scrollCamera(60, 1000);
            } else {
                scrollCamera(40, 1000);
            }

        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(backBuffer, cameraOffsetX, cameraOffsetY, 20);
    }

    /**
     * Plays the sound once.
     */
    public void playSound(int index) {
        sounds[index].play(1);
    }

    /**
     * Turns pairs of hex digits into bytes, so "ff" becomes -1 after the narrowing cast. An odd
     * length, a pair starting with '-' (which parseInt would read as a sign) or a non-hex pair
     * throws.
     */
    private static byte[] hexToBytes(String data) throws Exception {
        if (data.length() % 2 != 0) {
            throw new Exception("E");
        }
        byte[] bytes = new byte[data.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            String temp = data.substring(i * 2, i * 2 + 2);

            if (temp.charAt(0) == '-') {
                throw new Exception("E");
            }

            int value;
            try {
                value = Integer.parseInt(temp, 16);
            } catch (NumberFormatException nfe) {
                throw new Exception(new StringBuffer().append("E").append(temp).toString());
            }
            bytes[i] = (byte) value;
        }

        return bytes;
    }

    /**
     * Handles a hit unless the costume is on: with more than one hit point left it costs one and
     * gives 100 blinking ticks; otherwise it costs a life, refills hit points to 3, starts the
     * 50-tick death spin with an upward launch of 3150, and hides any carried barrel and the
     * costume.
     */
    public void killPlayer() {
        if (costumeState == 0) {
            if (coins > 1) {
                coins--;
                if (sfxEnabled == "YES") {
                    playSound(2);
                }
                showBubble(0, playerX / 1000, (playerY / 1000) + 15);
                invulnTimer = 100;

            } else {

                if (sfxEnabled == "YES") {
                    playSound(3);
                }

                showBubble(0, playerX / 1000, (playerY / 1000) + 15);

                coins = 3;
                deadTimer = 50;
                deathTimer = 5;
                respawnCounter = 3;
                animFrame = 0;
                animTick = 0;
                lives--;
                invulnTimer = 100;
                jumping = 1;
                walkSpeed = 0;
                verticalSpeed = -3150;

                hideSprite(armSprite);
                hideSprite(barrelSprite);
                hideSprite(costumeSprite);
            }
        }
    }

    /**
     * Moves the released item each tick, raising its speed by 250 until it reaches 4500, after
     * which the item stops. From -4000 that is 34 moves totalling +12750, so itemY ends 12 px
     * below where it started.
     */
    public void updateItemFall() {
        if (itemFalling == 1 && itemVelocity < 4500) {
            itemVelocity += 250;
            itemY += itemVelocity;
            setPosition(itemSprite, getX(itemSprite), itemY / 1000);
        }
    }

    /**
     * Clears the per-level state, frees sprite slots 2 to 74 and sets spriteCount to 2, keeping
     * the banner and logo. Setting loadedStage to -1 forces the next loadStage to reload the map,
     * which restores tiles changed in play. Score, lives, hit points and level are left alone.
     */
    public void resetLevel() {
        cameraX = 0;
        cameraY = 0;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        verticalSpeed = 0;
        jumping = 0;
        loadedStage = -1;
        spareIndexA = -1;
        jumpKeyUsed = 0;
        falling = 0;
        pushOffset = 0;
        bubbleTimer = 0;
        itemFalling = 0;
        itemVelocity = 0;
        itemY = 0;
        hookState = 0;

        hideSprite(armSprite);
        hideSprite(barrelSprite);
        hideSprite(costumeSprite);

        deathTimer = 0;
        respawnCounter = 0;
        invulnTimer = 0;
        deadTimer = 0;
        animFrame = 0;
        animTick = 0;
        savedX = 0;
        savedY = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        bubbleKind = 0;
        bossPhase = 0;
        ridingPlatform = -1;
        spareState = 0;
        levelIntroTimer = 0;
        exitCount = 0;
        trapMessageTimer = 0;
        switchMessageTimer = 0;
        trappedGhosts = 0;
        arrivingByDoor = 0;
        hookDir = 0;
        spareFlag = 0;
        infoPage = 0;
        costumeState = 0;
        unusedFlag = 0;
        keyCount = 0;
        traps = 0;
        enteredDoor = 0;
        costumeTimer = 0;
        blockedTimer = 0;
        chaseRange = 0;
        storyPage = 0;
        zzzRise = 0;
        tipShown1 = 0;
        tipShown2 = 0;
        tipShown3 = 0;
        coinCount = 0;
        counter = 2;
        while (counter < maxSprites) {
            resetSprite(counter);
            counter++;
        }
        spriteCount = 2;
    }

    /**
     * Applies the item by its picture: 13 a key, 17 a hit point, 18 the costume for 1000 ticks, 19
     * a trap; the first key or trap on level 0 and the first costume on level 1 open a tip. The
     * item is then moved to x -100 and hidden, so it cannot be picked up again.
     */
    public void collectItem() {
        switch (getImage(itemSprite)) {
            case 13:
                keyCount++;
                if (tipShown1 == 0 && level == 0) {
                    infoPage = 1;
                }
                break;
            case 17:
                coins++;
                break;
            case 18:
                costumeState = 1;
                costumeTimer = 1000;
                if (tipShown2 == 0 && level == 1) {
                    infoPage = 2;
                }
                break;
            case 19:
                traps++;
                if (tipShown3 == 0 && level == 0) {
                    infoPage = 3;
                }
                break;
            default:
                break;
        }

        setPosition(itemSprite, -100, 0);
        hideSprite(itemSprite);
    }

    /**
     * Starts the 5-tick bubble at (x, y); kind 1 releases the item on its middle frame.
     */
    public void showBubble(int kind, int x, int y) {
        bubbleTimer = 5;
        bubbleKind = kind;
        setPosition(bubbleSprite, x, y);
        showSprite(bubbleSprite);
    }

    /**
     * Records the player and camera so state 12 can put both back after a lost life.
     */
    public void saveCheckpoint() {
        savedX = playerX;
        savedY = playerY;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    /**
     * Reads the first 92 lines of /LAN.TXT into texts; lines past the end are null, and a failure
     * leaves the later entries unset.
     */
    public void loadTexts() {
        try {
            textStream = getClass().getResourceAsStream("/LAN.TXT");

            counter = 0;
            while (counter < 92) {
                texts[counter] = readLine(textStream);
                counter++;
            }

            textStream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Reads one line up to LF, dropping CR, and decodes it with decodeUtf. An empty line gives "",
     * the end of the stream with nothing read gives null, and an I/O error gives "x".
     */
    public String readLine(InputStream stream) throws IOException {
        String result;

        try {
            ByteArrayOutputStream temp = new ByteArrayOutputStream();

            int ch;
            while ((ch = stream.read()) != -1 && ch != 10) {
                if (ch != 13) {
                    temp.write(ch);
                }
            }

            temp.close();

            byte[] lineBytes = temp.toByteArray();

            if (lineBytes.length > 0) {
                result = decodeUtf(lineBytes);
            } else if (ch != -1) {
                result = "";
            } else {
                result = null;
            }
        } catch (Exception exception) {
            return "x";
        }

        return result;
    }

    public static String decodeUtf(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // prefix the length so readUTF can decode the raw bytes
            int n = data.length;
            // Builds the two-byte big-endian length prefix that readUTF expects, so 5 bytes get
            // the prefix 0 and 5; invalid modified UTF-8 makes the method return null.
            byte[] buffer = new byte[n + 2];
            buffer[0] = (byte) (n >>> 8);
            buffer[1] = (byte) n;
            System.arraycopy(data, 0, buffer, 2, n);

            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            return dis.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads record 1 of the savegame store as six ints: level, lives, score, hit points, effects
     * flag and music flag (1 for on). hasSave becomes 1 only when all six are read.
     */
    public void loadSave() {
        try {
            saveStore = RecordStore.openRecordStore("savegame", true);

            if (saveStore.getNumRecords() != 0) {

                try {
                    byte[] bytes = saveStore.getRecord(1);
                    DataInputStream temp = new DataInputStream(new ByteArrayInputStream(bytes));

                    level = temp.readInt();
                    lives = temp.readInt();
                    score = temp.readInt();
                    coins = temp.readInt();

                    int soundFlag = temp.readInt();
                    if (soundFlag == 1) {
                        sfxEnabled = "YES";
                    } else {
                        sfxEnabled = "NO";
                    }

                    int musicFlag = temp.readInt();
                    if (musicFlag == 1) {
                        musicEnabled = "YES";
                    } else {
                        musicEnabled = "NO";
                    }

                    temp.close();

                    hasSave = 1;
                } catch (Exception exception) {
                }
            }
            saveStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Writes the same six-int layout to record 1, adding it when the store is empty, but first
     * sets lives to 3, both in the field and in the record.
     */
    public void saveSettings() {
        System.out.println(new StringBuffer().append("level= ").append(level).toString());
        System.out.println(new StringBuffer().append("lives= ").append(lives).toString());
        System.out.println(new StringBuffer().append("score= ").append(score).toString());

        try {
            saveStore = RecordStore.openRecordStore("savegame", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            lives = 3;
            dos.writeInt(level);
            dos.writeInt(lives);
            dos.writeInt(score);
            dos.writeInt(coins);

            if (sfxEnabled == "YES") {
                dos.writeInt(1);
            } else {
                dos.writeInt(0);
            }
            if (musicEnabled == "YES") {
                dos.writeInt(1);
            } else {
                dos.writeInt(0);
            }
            dos.close();

            byte[] temp = baos.toByteArray();

            if ((saveStore.getNumRecords()) == 0) {
                saveStore.addRecord(temp, 0, temp.length);
            } else {
                saveStore.setRecord(1, temp, 0, temp.length);
            }
            baos.close();

            saveStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Writes the current level, lives, score, hit points and sound flags to record 1 in the layout
     * loadSave reads, adding the record when the store is empty.
     */
    public void saveGame() {
        try {
            saveStore = RecordStore.openRecordStore("savegame", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(level);
            dos.writeInt(lives);
            dos.writeInt(score);
            dos.writeInt(coins);

            if (sfxEnabled == "YES") {
                dos.writeInt(1);
            } else {
                dos.writeInt(0);
            }
            if (musicEnabled == "YES") {
                dos.writeInt(1);
            } else {
                dos.writeInt(0);
            }
            dos.close();
            byte[] temp = baos.toByteArray();
            if ((saveStore.getNumRecords()) == 0) {
                saveStore.addRecord(temp, 0, temp.length);
            } else {
                saveStore.setRecord(1, temp, 0, temp.length);
            }
            baos.close();
            saveStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

}
