/*
 * Keeps the game's shared state and helpers as static members: screen layout, key flags, sprites
 * and images, audio, particle effect ids and every piece of text the menus and missions show.
 * loadNextResource is called over and over and runs one numbered step per call. The steps load
 * images and sprites, register particle effects, then read UTF strings from a language file in a
 * fixed order into the menu and mission text tables, and switch state once the counter passes 100.
 * wrapText splits text into the shared wrappedLines array, which the wrap helpers return and
 * drawScrollingText draws. updateScroll eases the pan offsets toward their targets, and the
 * starfield helpers draw the animated background.
 */
package unnamed;

import com.melnobex.SpaceHulk.SpaceHulkMidlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Every member is static and nothing in this class creates an instance, so all the state below is
 * shared by every screen and module that touches it.
 */
public final class GameResources
{
    // HUD/ui layout constants shared across modules
    public static boolean mirrored = false;
    /**
     * The usable sizes are computed once, when the class initializes, from the starting screen
     * size: 240-40 gives 200 and 320-40 gives 280. Changing screenWidth or screenHeight later does
     * not update them.
     */
    public static int margin = 40;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int usableWidth = screenWidth - margin;
    public static int usableHeight = screenHeight - margin;

    // long-lived runtime services
    public static MenuScreen menuScreen = new MenuScreen();
    /**
     * These services are built during class initialization, so the first access to any
     * GameResources member constructs the menu screen, the state router and the particle system.
     */
    public static StateRouter screenManager = new StateRouter();
    public static ParticleSystem effects = new ParticleSystem();

    // particle effect ids registered during loading
    public static int effectBlast;
    /**
     * The effect ids are handed out by effects.addEffect in load step 17 and stay at their default
     * 0 until that step has run.
     */
    public static int effectSpark;
    public static int effectSmoke;
    public static int effectDebris;
    public static int effectTracer;

    // view scroll offsets
    public static int panX = 0;
    public static int panY = 0;

    // player and enemy sprite sets
    public static AnimatedSprite scoreFont;
    /**
     * Both three-slot arrays are filled by index in load steps 6 and 7: slot 0 from the MARINE or
     * STANDING image, slot 1 from SERGEANT or STANDING2, slot 2 from FLAMER or STANDING3.
     */
    public static AnimatedSprite[] marineSprites = new AnimatedSprite[3];
    public static AnimatedSprite[] standingSprites = new AnimatedSprite[3];
    public static AnimatedSprite genestealerSprite;
    public static AnimatedSprite genestealerStanding;
    public static AnimatedSprite blipSprite;
    public static AnimatedSprite catSprite;

    // shared HUD and tactical-menu icon strips
    public static AnimatedSprite iconsOn;
    public static AnimatedSprite iconsOff;
    public static AnimatedSprite capIcons;
    public static AnimatedSprite tsmBorder;
    public static AnimatedSprite gsBorder;
    public static AnimatedSprite apSprite;
    public static Image tacmapBackground;
    public static AnimatedSprite crosshairSprite;
    public static AnimatedSprite tacmapIcons;
    public static AnimatedSprite tacmapFlames;
    public static AnimatedSprite campaignIcons;
    public static AnimatedSprite campaignExtras;

    // splash and static UI art loaded during bootstrap
    public static Image splashTHQ;
    public static Image splash40K;
    public static Image spareImage;
    public static Image splashLogo;
    public static AnimatedSprite arrowSprite;
    public static AnimatedSprite tickCrossSprite;

    // key flags, set while a key is held
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyFire;
    public static boolean key0;
    public static boolean key1;
    public static boolean dragging;
    public static boolean key3;
    public static boolean timerExpired;
    public static boolean keyPound;
    public static boolean key7;

    // more key flags and shared state
    public static boolean introDone;
    public static boolean key9;
    public static boolean keyBack;
    public static boolean pressedLeft;
    public static boolean pressedRight;
    public static boolean keyStar;
    public static boolean paused;
    /**
     * wrapText assigns a freshly allocated array here on every call, so a reference kept by a
     * caller stays valid. drawScrollingText, however, always draws whichever text was wrapped
     * last.
     */
    public static String[] wrappedLines;

    // audio settings, random source and scroll animation state
    public static boolean sfxEnabled = true;
    /**
     * Each method below returns at once when musicEnabled is false. musicPlaying records whether
     * the last start attempt actually reached the STARTED state.
     */
    public static boolean musicEnabled = true;
    public static Player musicPlayer;
    public static boolean musicPlaying;
    /**
     * The seed is the current time with the bits of a fixed mask forced on, so each run draws a
     * different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis() | 0xFACE0FFL);
    /**
     * A target of -1 means no scroll is pending on that axis. updateScroll sets a target back to
     * -1 when the pan offset arrives. The step and distance fields are scratch values that
     * updateScroll refreshes on every call.
     */
    public static int scrollTargetX;
    public static int stepX;
    public static int distanceX;
    public static int scrollTargetY;
    public static int stepY;
    public static int distanceY;

    /**
     * The player is created lazily on the first call and kept, so later calls only restart it.
     * Media and IO failures are swallowed, which leaves musicPlaying false, and the game simply
     * runs without music.
     */
    public static void startMusic()
    {
        if (!musicEnabled) return;
        try
        {
            if (musicPlayer == null)
            {
                // Loads "/theme.mid" from the JAR and creates a looping MIDI player.
                resourceStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/theme.mid");
                // The stream is also stored in the shared resourceStream field. A DataInputStream
                // built earlier around the language stream keeps its own reference, so reading
                // text continues normally after this reassignment.
                musicPlayer = Manager.createPlayer(resourceStream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                // realize and prefetch acquire the resources before start, and a loop count of -1
                // makes MMAPI repeat the tune indefinitely.
                musicPlayer.setLoopCount(-1);
                musicPlaying = false;
            }
            musicPlayer.start();
            // The flag is set only when the player reports STARTED after start, so a start request
            // that did not take effect leaves musicPlaying false.
            if (musicPlayer.getState() == Player.STARTED) musicPlaying = true;
        }
        catch (MediaException ignored) {}
        catch (IOException ignored) {}
    }

    /**
     * The player is not closed or released, so a later startMusic resumes the same instance
     * instead of loading the file again.
     */
    public static void stopMusic()
    {
        // Stops the background music if a player exists.
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlaying = false;
            }
        }
        catch (MediaException ignored) {}
    }

    /**
     * Returns a value in [0, bound) for a positive bound. Java's % keeps the sign of the dividend,
     * so a negative nextInt gives a result in (-bound, 0], and adding bound shifts it into range.
     * For example, -7 % 5 is -2, which becomes 3. A bound of 0 returns 0 at once, which avoids a
     * division by zero.
     */
    public static int randomBelow(int bound)
    {
        if (bound == 0) return 0;
        int value;
        if ((value = random.nextInt() % bound) < 0) value = value + bound;
        return value;
    }

    /**
     * Called once per frame. It moves each axis on its own toward its target, with a step that
     * shrinks as the gap closes, so the view eases in. Each step in the table is never larger than
     * the remaining distance, so the offset lands on the target exactly and never overshoots. For
     * example, panX 0 toward 150 moves 28, 28, 16, 14, 12, 12, 10, 10, 8, 6, 4, 1, 1, giving 28,
     * 56, 72, 86, 98, 110, 120, 130, 138, 144, 148, 149 and 150.
     */
    public static void updateScroll()
    {
        if (scrollTargetX > -1)
        {
            distanceX = Math.abs(panX - scrollTargetX);
            if (distanceX > 112) stepX = 28;
            else if (distanceX > 96) stepX = 20;
            else if (distanceX > 80) stepX = 16;
            else if (distanceX > 64) stepX = 14;
            else if (distanceX > 48) stepX = 12;
            else if (distanceX > 24) stepX = 10;
            else if (distanceX > 16) stepX = 8;
            else if (distanceX > 8) stepX = 6;
            else if (distanceX > 4) stepX = 4;
            else if (distanceX > 2) stepX = 2;
            else stepX = 1;

            if (panX > scrollTargetX) panX = panX - stepX;
            else if (panX < scrollTargetX) panX = panX + stepX;

            // Clamps at zero so the pan offset never goes negative, whatever the step.
            if (panX < 0) panX = 0;

            // Exact equality is reachable because no step overshoots. Resetting the target to -1
            // stops further movement on this axis.
            if (panX == scrollTargetX) scrollTargetX = -1;
        }

        // The vertical axis uses the same step table and stopping rule as the horizontal one, and
        // the two axes can finish on different frames.
        if (scrollTargetY > -1)
        {
            distanceY = Math.abs(panY - scrollTargetY);
            if (distanceY > 112) stepY = 28;
            else if (distanceY > 96) stepY = 20;
            else if (distanceY > 80) stepY = 16;
            else if (distanceY > 64) stepY = 14;
            else if (distanceY > 48) stepY = 12;
            else if (distanceY > 24) stepY = 10;
            else if (distanceY > 16) stepY = 8;
            else if (distanceY > 8) stepY = 6;
            else if (distanceY > 4) stepY = 4;
            else if (distanceY > 2) stepY = 2;
            else stepY = 1;

            if (panY > scrollTargetY) panY = panY - stepY;
            else if (panY < scrollTargetY) panY = panY + stepY;

            if (panY < 0) panY = 0;

            if (panY == scrollTargetY) scrollTargetY = -1;
        }
    }

    // incremental asset loading and startup progress
    public static int loadStep = 0;
    /**
     * loadStep counts the steps; a value above 100 means loading has finished, and
     * drawBackgroundStars checks for this. loadFailed is set when any step throws, but loading
     * goes on regardless. loading guards against re-entry. When musicLoaded is false, step 50
     * starts the music.
     */
    public static boolean loadFailed = false;
    private static boolean loading = false;
    public static boolean musicLoaded = false;
    /**
     * These text fragments are read once in step 70, wrapped around every composed story text
     * through step 95, and set back to null in step 97.
     */
    private static String prefixA;
    private static String prefixB;
    private static String suffix;
    /**
     * The language file stays open in dataStream across many calls, from step 44 until it is
     * closed in step 97.
     */
    public static InputStream resourceStream;
    public static DataInputStream dataStream;

    /**
     * Runs a single step per call, and returns true only once loadStep has passed 100. Step
     * numbers with no case, such as 2, 15, 96 and 98 to 100, only move the counter on. The steps
     * must stay in this order: the language file is read in sequence, so each readUTF takes the
     * next string. Adding or removing one read shifts every text that comes after it.
     */
    public static boolean loadNextResource()
    {
        // A call made while another step is still running returns false and leaves the counter
        // unchanged.
        if (loading) return false;
        loading = true;
        try
        {
            switch (loadStep)
            {
                case 0:
                    // Step 0 runs Bootstrap.init before any image is loaded, and then loads the
                    // two splash images that step 97 releases again.
                    Bootstrap.init();
                    splashTHQ = Image.createImage("/splashTHQ.png");
                    splash40K = Image.createImage("/splash40K.png");
                    break;
                case 1:
                    splashLogo = Image.createImage("/splashLogo.png");
                    break;
                case 3:
                    arrowSprite = new AnimatedSprite("/arrows.png", 2, 1, 8, 8);
                    break;
                case 4:
                    tickCrossSprite = new AnimatedSprite("/tickcross.png", 1, 3, 16, 16);
                    break;
                case 5:
                    TiledBackground.tileImage = Image.createImage("/tiles.png");
                    break;
                case 6:
                    standingSprites[0] = new AnimatedSprite("/spriteTSM_STANDING.png",1, 1, 40, 40, 20, 20);
                    standingSprites[1] = new AnimatedSprite("/spriteTSM_STANDING2.png",1, 1, 40, 40, 20, 20);
                    standingSprites[2] = new AnimatedSprite("/spriteTSM_STANDING3.png",1, 1, 40, 40, 20, 20);
                    break;
                case 7:
                    marineSprites[0] = new AnimatedSprite("/spriteTSM_MARINE.png", 4, 4, 40, 40, 20, 20);
                    // The three marine sheets get identical frame-index sequences, so the sheets
                    // must share one frame layout. A repeated index shows the same frame for
                    // consecutive entries of a sequence.
                    marineSprites[0].sequences = new int[][]
                            {
                                    { 0, 1, 2, 3, 4, 5, 6, 7 },
                                    { 7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9 },
                                    { 10, 10, 11, 11, 12, 12, 13, 13 }
                            };
                    marineSprites[1] = new AnimatedSprite("/spriteTSM_SERGEANT.png", 4, 4, 40, 40, 20, 20);
                    marineSprites[1].sequences = new int[][]
                            {
                                    { 0, 1, 2, 3, 4, 5, 6, 7 },
                                    { 7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9 },
                                    { 10, 10, 11, 11, 12, 12, 13, 13 }
                            };
                    marineSprites[2] = new AnimatedSprite("/spriteTSM_FLAMER.png", 4, 4, 40, 40, 20, 20);
                    marineSprites[2].sequences = new int[][]
                            {
                                    { 0, 1, 2, 3, 4, 5, 6, 7 },
                                    { 7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9 },
                                    { 10, 10, 11, 11, 12, 12, 13, 13 }
                            };
                    break;
                case 8:
                    genestealerStanding = new AnimatedSprite("/spriteGS_STANDING.png",1, 1, 40, 40, 20, 20);
                    genestealerSprite = new AnimatedSprite("/spriteGS.png", 4, 4, 40, 40, 20, 20);
                    genestealerSprite.sequences = new int[][]
                            {
                                    { 0, 0, 1, 2, 3, 4, 5, 6, 7, 7 },
                                    { 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15 }
                            };
                    break;
                case 9:
                    blipSprite = new AnimatedSprite("/blip.png", 2, 2, 40, 40, 20, 20);
                    blipSprite.sequences = new int[][] { { 3, 3, 3, 3, 3, 0, 0, 1, 1, 2, 2 } };
                    break;
                case 10:
                    // The border strips are half the screen wide, which is 120 pixels at the
                    // default width of 240.
                    tsmBorder = new AnimatedSprite("/tsmBorderTOP.png",1, 1, screenWidth / 2, 24, 0, 0);
                    break;
                case 11:
                    gsBorder = new AnimatedSprite("/gsBorderTOP.png",1, 1, screenWidth / 2, 24, 0, 0);
                    break;
                case 12:
                    tacmapBackground = Image.createImage("/tacmapBG.png");
                    break;
                case 13:
                    crosshairSprite = new AnimatedSprite("/sh_tacscrcrosshair.png", 7, 1, 32, 32, 8, 8);
                    crosshairSprite.sequences = new int[][] { { 0 }, { 1, 1, 2, 2, 3, 3 }, { 4, 4, 5, 5, 6, 6 } };
                    // Selecting sequence 0 means the crosshair starts on its single-frame sequence
                    // until code elsewhere picks another one.
                    crosshairSprite.setSequence(0);
                    break;
                case 14:
                    apSprite = new AnimatedSprite("/apcp.png", 2, 1, 17, 20, 8, 10);
                    break;
                case 16:
                    capIcons = new AnimatedSprite("/iconsCAP.png", 2, 1, 32, 7, 0, 0);
                    // The cycle has 32 entries: 16 of frame 0 followed by 16 of frame 1, so each
                    // frame takes half of it.
                    capIcons.sequences = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 } };
                    break;
                case 17:
                    // addEffect returns an id, and the ids of the first five effects are kept in
                    // fields. The sixth effect is registered, but its id is not stored.
                    effectBlast = effects.addEffect(3, 4, 5, 50, 153, 42, 253, 70, 0, 137, 10);
                    effectSpark = effects.addEffect(3, 4, 5, 50, 220, 220, 255, 75, 75, 100, 10);
                    effectTracer = effects.addEffect(3, 1, 9, 3, 255, 0, 0, 255, 255, 0, 10);
                    effectSmoke = effects.addEffect(3, 0, 9, 3, 153, 42, 253, 0, 20, 40, 10);
                    effectDebris = effects.addEffect(3, 0, 9, 3, 150, 25, 25, 50, 10, 10, 10);
                    effects.addEffect(3, 0, 5, 2, 200, 50, 0, 100, 100, 0, 10);
                    break;
                case 18:
                    iconsOn = new AnimatedSprite("/iconsON.png", 4, 4, 32, 32, 0, 0);
                    break;
                case 19:
                    iconsOff = new AnimatedSprite("/iconsOFF.png", 4, 4, 32, 32, 0, 0);
                    break;
                case 20:
                    tacmapIcons = new AnimatedSprite("/tacmapIcons.png", 5, 1, 16, 16, 0, 0);
                    break;
                case 21:
                    tacmapFlames = new AnimatedSprite("/tacmapFlames.png", 3, 1, 40, 40, 0, 0);
                    tacmapFlames.sequences = new int[][] { { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2 } };
                    break;
                case 22:
                    catSprite = new AnimatedSprite("/CAT.png", 1, 1, 40, 40, 20, 20);
                    break;
                case 23:
                    campaignIcons = new AnimatedSprite("/campaign.png", 6, 1, 16, 16, 0, 0);
                    break;
                case 24:
                    campaignExtras = new AnimatedSprite("/campaignExtras.png", 3, 1, 8, 8, 0, 0);
                    break;
                case 25:
                    scoreFont = new AnimatedSprite("/sh_raycast_scorefont.png", 10, 1, 8, 16, 0, 0);
                    // Setting 43 here, together with the increment at the end of the method, makes
                    // the next call run step 44. This skips steps 26 to 43.
                    loadStep = 43;
                    break;
                case 44:
                    try
                    {
                        // The path is built from the selected language code. A code of "en", for
                        // example, gives "/lang/en.lng".
                        resourceStream = menuScreen.getClass().getResourceAsStream(new StringBuffer().append("/lang/").append(GameView.languageCodes[GameView.menuIndex]).append(".lng").toString());
                        dataStream = new DataInputStream(resourceStream);
                    }
                    catch (Exception ignored)
                    {
                        // This fallback runs only when building or opening the selected path
                        // throws, for example when menuIndex is outside languageCodes. The English
                        // file is then used instead.
                        resourceStream = menuScreen.getClass().getResourceAsStream("/lang/en.lng");
                        dataStream = new DataInputStream(resourceStream);
                    }
                    System.gc();
                    break;
                case 45:
                    // The first string is wrapped and then discarded. Reading it still moves the
                    // stream forward, so the strings that follow line up with their slots.
                    wrapLines(dataStream.readUTF());
                    // Java evaluates array initializers from left to right, so the reads happen in
                    // the order written: 6, 4, 1, 5, 4 and 4 strings, 24 in total. The leading
                    // empty entry in group 0 does not come from the file.
                    MenuScreen.menuItems = new String[][][]
                            {
                                    {
                                            { "" },
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF())
                                    },
                                    {
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF())
                                    },
                                    {
                                            wrapLines(dataStream.readUTF())
                                    },
                                    {
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF())
                                    },
                                    {
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF())
                                    },
                                    {
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF()),
                                            wrapLines(dataStream.readUTF())
                                    }
                            };
                    // Group 1 is rebuilt from the first line of entries 0, 1 and 3. Entry 2 and
                    // any further wrapped lines of these entries are dropped.
                    MenuScreen.menuItems[1] = new String[][] { { MenuScreen.menuItems[1][0][0] }, { MenuScreen.menuItems[1][1][0] }, { MenuScreen.menuItems[1][3][0] } };
                    break;
                case 46:
                    // Step 46 reads 15 strings: three difficulty labels, eleven item names for
                    // drawItemNames, and the exit question, which is wrapped.
                    MenuScreen.difficultyLabels = new String[] { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() };
                    itemNames = new String[] { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() };
                    MenuScreen.exitQuestion = wrapLines(dataStream.readUTF());
                    break;
                case 47:
                    MenuScreen.helpControls = wrapLines(dataStream.readUTF());
                    MenuScreen.helpRules = wrapLines(dataStream.readUTF());
                    break;
                case 48:
                    MenuScreen.helpMissions = wrapLines(dataStream.readUTF());
                    // The midlet's version string is appended to the text before wrapping, so it
                    // appears at the end of the first about page.
                    MenuScreen.aboutPage1 = wrapLines(new StringBuffer().append(dataStream.readUTF()).append(SpaceHulkMidlet.version).toString());
                    break;
                case 49:
                    // The text is a literal, so this step reads nothing from the stream. Each '^'
                    // forces a line break, and a pair of them produces an empty line.
                    MenuScreen.aboutPage2 = wrapLines("NORTHWIND^^Martin Halloway^General Manager EMEA^^Clara Denholm^Head of Production^^Rachel Ostrow^Producer^^Peter Lindqvist^Producer^^Colin Farrow^Producer^^Victor Hale^Producer^^Owen Brightman^Marketing Manager^^Fiona Marsh^PR Manager^^Paul Renwick^Product Marketing Manager^^Gavin Stroud^QA Lead^^Henry Kestler^QA Technician^^Lucas Fenwick^QA Technician^^Tomas Varga^QA Technician^^Keystone Testing^Ian Pritchard^Kevin Dunmore^Mark Ellery^^Special thanks to Sam Whitcombe");
                    MenuScreen.aboutPage3 = wrapLines("IRONFORGE MINIATURES^^Licensing Manager^Lars Tveit^^Product Manager - Licensing^Harper^^Licensing Coordinator^Duncan Aird");
                    break;
                case 50:
                    // Step 50 holds until the splash screen has been shown for splashEnd
                    // milliseconds. It clears the guard before returning false, so the next call
                    // tries this step again; otherwise every later call would be refused at the
                    // guard.
                    if (System.currentTimeMillis() - GameView.splashStart < GameView.splashEnd) { loading = false; return false; }
                    MenuScreen.aboutPage4 = wrapLines(dataStream.readUTF());
                    System.gc();
                    if (!musicLoaded)
                    {
                        // The screen state changes and the music starts only when musicLoaded is
                        // false.
                        GameView.screenState = 2;
                        startMusic();
                        System.gc();
                    }
                    break;
                case 51:
                    MissionController.endText = dataStream.readUTF();
                    break;
                case 52:
                    MissionController.waitText = dataStream.readUTF();
                    break;
                case 53:
                    MissionController.turnLabel = dataStream.readUTF();
                    break;
                case 54:
                    MissionController.killLabel = dataStream.readUTF();
                    break;
                case 55:
                    MissionController.objectiveLabel = dataStream.readUTF();
                    break;
                case 56:
                    // Seventeen action texts are wrapped: most at half the screen width, 120
                    // pixels by default, and five at 132 pixels.
                    MissionController.actionTexts = new String[][]
                            {
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), (screenWidth >> 1) + 12),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), (screenWidth >> 1) + 12),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1),
                                    wrapLinesWidth(dataStream.readUTF(), (screenWidth >> 1) + 12),
                                    wrapLinesWidth(dataStream.readUTF(), (screenWidth >> 1) + 12),
                                    wrapLinesWidth(dataStream.readUTF(), (screenWidth >> 1) + 12),
                                    wrapLinesWidth(dataStream.readUTF(), screenWidth >> 1)
                            };
                    break;
                case 57:
                    MissionController.popupTexts = new String[][]
                            {
                                    wrapLines(dataStream.readUTF()),
                                    wrapLines(dataStream.readUTF()),
                                    wrapLines(dataStream.readUTF()),
                                    wrapLines(dataStream.readUTF()),
                                    wrapLines(dataStream.readUTF()),
                                    wrapLines(dataStream.readUTF()),
                                    wrapLines(dataStream.readUTF()),
                                    wrapLines(dataStream.readUTF())
                            };
                    break;
                case 58:
                    // Step 58 allocates the three rows, and steps 59 and 60 fill the others. Those
                    // steps rely on this allocation having happened first.
                    MissionController.rowBriefings = new String[3][];
                    MissionController.rowBriefings[0] = wrapLines(dataStream.readUTF());
                    break;
                case 59:
                    MissionController.rowBriefings[1] = wrapLines(dataStream.readUTF());
                    break;
                case 60:
                    MissionController.rowBriefings[2] = wrapLines(dataStream.readUTF());
                    break;
                case 61:
                    MissionController.rowCaptions = new String[] { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() };
                    break;
                case 62:
                    // The subtitle rows hold 4, 7 and 7 strings, 18 reads in all.
                    MissionController.cellSubtitles = new String[][]
                            {
                                    { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() },
                                    { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() },
                                    { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() }
                            };
                    break;
                case 63:
                    // The end-of-game texts are wrapped at screenWidth-12, which is 228 pixels by
                    // default.
                    MissionController.challengeWonText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    MissionController.challengeLostText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 64:
                    MissionController.demoTerminatorsWonText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    MissionController.genestealersLostText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 65:
                    MissionController.demoGenestealersWonText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    MissionController.terminatorsLostText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 66:
                    MissionController.terminatorsWonText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    MissionController.genestealersWonText = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    System.gc();
                    break;
                case 67:
                    // storyTextsA has three groups. Group 0 holds three plain texts from steps 67
                    // to 69, and groups 1 and 2 hold six composed texts each.
                    MissionController.storyTextsA = new String[3][][];
                    MissionController.storyTextsA[0] = new String[3][];
                    MissionController.storyTextsA[0][0] = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 68:
                    MissionController.storyTextsA[0][1] = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 69:
                    MissionController.storyTextsA[0][2] = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 70:
                    prefixA = dataStream.readUTF();
                    prefixB = dataStream.readUTF();
                    suffix = dataStream.readUTF();
                    MissionController.storyTextsA[1] = new String[6][];
                    // A composed text is prefixA, a read, suffix, then a second read. The append
                    // chain runs from left to right, so each of these steps takes two strings from
                    // the stream.
                    MissionController.storyTextsA[1][0] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 71:
                    MissionController.storyTextsA[1][1] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 72:
                    MissionController.storyTextsA[1][2] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 73:
                    MissionController.storyTextsA[1][3] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 74:
                    MissionController.storyTextsA[1][4] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 75:
                    MissionController.storyTextsA[1][5] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 76:
                    MissionController.storyTextsA[2] = new String[6][];
                    MissionController.storyTextsA[2][0] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 77:
                    MissionController.storyTextsA[2][1] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 78:
                    MissionController.storyTextsA[2][2] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 79:
                    MissionController.storyTextsA[2][3] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 80:
                    MissionController.storyTextsA[2][4] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 81:
                    MissionController.storyTextsA[2][5] = wrapLinesWidth(new StringBuffer().append(prefixA).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 82:
                    // storyTextsB is built the same way: group 0 holds two plain texts, and groups
                    // 1 and 2 hold six texts each, composed with prefixB instead of prefixA.
                    MissionController.storyTextsB = new String[3][][];
                    MissionController.storyTextsB[0] = new String[2][];
                    MissionController.storyTextsB[0][0] = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 83:
                    MissionController.storyTextsB[0][1] = wrapLinesWidth(dataStream.readUTF(), screenWidth - 12);
                    break;
                case 84:
                    MissionController.storyTextsB[1] = new String[6][];
                    MissionController.storyTextsB[1][0] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 85:
                    MissionController.storyTextsB[1][1] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 86:
                    MissionController.storyTextsB[1][2] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 87:
                    MissionController.storyTextsB[1][3] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 88:
                    MissionController.storyTextsB[1][4] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 89:
                    MissionController.storyTextsB[1][5] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 90:
                    MissionController.storyTextsB[2] = new String[6][];
                    MissionController.storyTextsB[2][0] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 91:
                    MissionController.storyTextsB[2][1] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 92:
                    MissionController.storyTextsB[2][2] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 93:
                    MissionController.storyTextsB[2][3] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 94:
                    MissionController.storyTextsB[2][4] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 95:
                    MissionController.storyTextsB[2][5] = wrapLinesWidth(new StringBuffer().append(prefixB).append(dataStream.readUTF()).append(suffix).append(dataStream.readUTF()).toString(), screenWidth - 12);
                    break;
                case 97:
                    // Step 97 releases the fragments and the splash images and closes the language
                    // file. No read of dataStream may come after this step.
                    prefixB = null;
                    prefixA = null;
                    suffix = null;
                    splashTHQ = null;
                    splash40K = null;
                    dataStream.close();
                    break;
            }
        }
        catch (Exception e) { loadFailed = true; }
        // When a step has thrown, the counter still advances. The fields that step would have set
        // keep their old values, and later reads continue from wherever the stream stopped.
        loading = false;
        // After step 100 the increment gives 101, so the router switches to state 2 and the screen
        // state becomes 3. No case exists above 100, so every later call returns true as well.
        if (++loadStep > 100)
        {
            StateRouter.setState(2);
            GameView.screenState = 3;
            return true;
        }
        return false;
    }

    private static String[] wrapLines(String text)
    {
        // Menu text is wrapped at screenWidth-24, 216 pixels by default, using the menu font.
        wrapText(text, screenWidth - 24, MenuScreen.font);
        return wrappedLines;
    }

    private static String[] wrapLinesWidth(String text, int width)
    {
        wrapText(text, width, MenuScreen.font);
        return wrappedLines;
    }

    // text wrapping, scrolling text, and shadowed text rendering
    public static int shadowIndex;
    /**
     * The eight offsets cover every neighbour one pixel away, so the shadow colour forms a
     * one-pixel outline around the text.
     */
    private static int[][] shadowOffsets = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
    /**
     * The scroll band runs from 24 to 296 by default. Shift binds more loosely than minus, so
     * centerY is 24 + (272 >> 1), which is 160.
     */
    public static int topY = 24;
    public static int bottomY = screenHeight - 24;
    public static int lineDrawY;
    public static int textScrollY;
    public static int centerY = topY + (bottomY - topY >> 1);
    public static int alpha;
    /**
     * The wrap cursor and flags are static, so only one wrap can run at a time. wrapMarks has 400
     * slots; text that needs more marks than that throws, and the result becomes {"ERROR"}.
     */
    private static int scanIndex;
    private static int lastBreak;
    private static int lineStart;
    private static boolean wrapDone = false;
    private static boolean lineFull;
    private static boolean forcedBreak;
    private static int[] wrapMarks = new int[400];
    private static int markCount;
    private static int lineCount;

    /**
     * Line i is drawn at y + i*(font height + 2), so each line sits two pixels below the one
     * before it.
     */
    public static void drawLines(Graphics graphics, String[] lines, Font font, int x, int y, int anchor, int color, int shadowColor)
    {
        for (int i = 0; i < lines.length; i++)
        {
            drawText(graphics, lines[i], font, x, y + i * (font.getHeight() + 2), anchor, color, shadowColor);
        }
    }

    /**
     * A null font falls back to the menu font. The text is drawn eight times in the shadow colour,
     * each copy shifted one pixel, and then once more in the main colour on top.
     */
    public static void drawText(Graphics graphics, String text, Font font, int x, int y, int anchor, int color, int shadowColor)
    {
        if (font == null) font = MenuScreen.font;
        graphics.setFont(font);
        graphics.setColor(shadowColor);
        shadowIndex = 0;
        while (shadowIndex < shadowOffsets.length)
        {
            graphics.drawString(text, x + shadowOffsets[shadowIndex][0], y + shadowOffsets[shadowIndex][1], anchor);
            shadowIndex++;
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * centerY is recalculated whenever the band changes, so the fading in drawScrollingText
     * follows the new band. A reset moves the text back to the bottom and draws nothing.
     */
    public static void setTextArea(Graphics graphics, boolean reset, int top, int bottom)
    {
        topY = top;
        bottomY = bottom;
        centerY = topY + (bottomY - topY >> 1);
        drawScrollingText(graphics, reset);
    }

    public static void drawScrollingText(Graphics graphics, boolean reset)
    {
        if (reset)
        {
            textScrollY = bottomY;
            return;
        }
        graphics.setFont(MenuScreen.font);
        try
        {
            graphics.setClip(0, topY, screenWidth, bottomY - topY);
            lineDrawY = textScrollY;
            // lineDrawY has already taken the old offset, so this frame draws at the old position.
            // Holding Up or Down pauses the scroll.
            if (!keyUp && !keyDown) textScrollY--;
            for (int i = 0; i < wrappedLines.length; i++)
            {
                // Only lines inside the band, plus a 20-pixel margin above it, are drawn, and the
                // loop stops once the drawing position is past the bottom.
                if (lineDrawY > topY - 20 && lineDrawY < bottomY)
                {
                    if (bottomY - topY > screenHeight - (screenHeight >> 2))
                    {
                        alpha = 255 - (Math.abs(centerY - lineDrawY) << 1);
                    }
                    else
                    {
                        alpha = 255 - (Math.abs(centerY - lineDrawY) << 2);
                    }
                    if (alpha < 5) alpha = 5;
                    graphics.setColor(alpha, alpha, alpha);
                    graphics.drawString(wrappedLines[i], screenWidth >> 1, lineDrawY, Graphics.TOP | Graphics.HCENTER);
                }
                lineDrawY += MenuScreen.font.getHeight() + 2;
                if (i == wrappedLines.length - 1 && lineDrawY < topY - 20) textScrollY = bottomY;
                if (lineDrawY > bottomY) break;
            }
        }
        catch (Exception ignored) {}
        // The clip is reset to the full screen after the loop, even if drawing threw, so later
        // drawing is not confined to the band.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Makes one pass over the characters and records start/end index pairs in wrapMarks, then a
     * second pass cuts and trims the substrings. Example with 6-pixel characters and width 20: for
     * "AB CD", the space at index 2 becomes lastBreak, and at index 4 the width of "AB C" (24)
     * fills the line. That records 0..2 and moves lineStart to 2, and the final pair 2..5 gives "
     * CD", which trims to "CD". An empty text throws on its first substring, which gives
     * {"ERROR"}.
     */
    private static void wrapText(String text, int width, Font font)
    {
        try
        {
            scanIndex = 0;
            lastBreak = 0;
            lineStart = 0;
            wrapDone = false;
            lineCount = 0;
            markCount = 0;
            while (!wrapDone)
            {
                // A space counts as a break point only when it is not the last character. A
                // trailing space falls through to the width check.
                if (text.substring(scanIndex, scanIndex + 1).equals(" ") && scanIndex + 1 < text.length())
                {
                    lastBreak = scanIndex++;
                }
                else if (text.substring(scanIndex, scanIndex + 1).equals("^"))
                {
                    // The '^' itself is left out of the recorded line. The cursor then moves past
                    // it, so the next line starts right after the break.
                    lastBreak = scanIndex;
                    forcedBreak = true;
                }
                else if (font.stringWidth(text.substring(lineStart, scanIndex)) < width)
                {
                    if (scanIndex + 1 < text.length()) scanIndex++;
                    else
                    {
                        lineFull = true;
                        wrapDone = true;
                    }
                }
                else lineFull = true;
                // When the line is full and not finished, the cursor stays put, so the same
                // character is checked again against the new line start.
                if (lineFull || forcedBreak)
                {
                    wrapMarks[markCount++] = lineStart;
                    lineCount++;
                    if (forcedBreak)
                    {
                        wrapMarks[markCount++] = scanIndex;
                        if (scanIndex + 1 < text.length()) scanIndex++;
                        forcedBreak = false;
                        lineStart = scanIndex;
                    }
                    else if (wrapDone)
                    {
                        wrapMarks[markCount++] = scanIndex + 1;
                        wrapMarks[markCount++] = -1;
                    }
                    else if (lastBreak <= lineStart)
                    {
                        // When the current line has no space after its start, the word is split at
                        // the cursor, and the -5 marker makes the second pass add a hyphen to that
                        // line.
                        wrapMarks[markCount++] = scanIndex;
                        wrapMarks[markCount++] = -5;
                        lineStart = scanIndex;
                    }
                    else
                    {
                        // Breaking at the last space leaves that space at the start of the next
                        // line; the trim in the second pass removes it.
                        wrapMarks[markCount++] = lastBreak;
                        lineStart = lastBreak;
                    }
                    lineFull = false;
                }
            }
            wrappedLines = new String[lineCount];
            lineCount = 0;
            markCount = 0;
            wrapDone = false;
            // Marks hold start/end pairs; -5 adds a hyphen to the previous line, -1 ends the list.
            while (wrapMarks[markCount] != -1)
            {
                if (wrapMarks[markCount] == -5)
                {
                    wrappedLines[lineCount - 1] = new StringBuffer().append(wrappedLines[lineCount - 1]).append("-").toString();
                    markCount++;
                }
                else
                {
                    wrappedLines[lineCount++] = text.substring(wrapMarks[markCount], wrapMarks[markCount + 1]).trim();
                    markCount += 2;
                }
            }
        }
        catch (Exception ignored)
        {
            // Any exception during either pass, including an overflow of wrapMarks, replaces the
            // result with a single "ERROR" line.
            wrappedLines = new String[] { "ERROR" };
        }
    }

    /**
     * The eleven names come from load step 46. The indexes passed to drawItemNames must be within
     * 0 to 10, or -1 to skip that side.
     */
    public static String[] itemNames;
    /**
     * Anchor 36 is MIDP's BOTTOM|LEFT at x=2, and 40 is BOTTOM|RIGHT at screenWidth-2, both two
     * pixels above the bottom edge. When mirrored is set, indexA and indexB swap corners, so each
     * name stays on the side of its control.
     */
    public static void drawItemNames(Graphics graphics, int indexA, int indexB)
    {
        if (mirrored)
        {
            if (indexB != -1) drawText(graphics, itemNames[indexB], smallFont, 2, screenHeight - 2, 36, 0x009999FF, 0x0044);
            if (indexA != -1) drawText(graphics, itemNames[indexA], smallFont, screenWidth - 2, screenHeight - 2, 40, 0x009999FF, 0x0044);
        }
        else
        {
            if (indexB != -1) drawText(graphics, itemNames[indexB], smallFont, screenWidth - 2, screenHeight - 2, 40, 0x009999FF, 0x0044);
            if (indexA != -1) drawText(graphics, itemNames[indexA], smallFont, 2, screenHeight - 2, 36, 0x009999FF, 0x0044);
        }
    }

    /**
     * The pressed flags record a single press. Each consume method clears the flag it reports, so
     * one press is acted on once even if several checks run in the same frame.
     */
    public static boolean consumeLeftPress()
    {
        if (pressedLeft)
        {
            pressedLeft = false;
            return true;
        }
        return false;
    }

    public static boolean consumeRightPress()
    {
        if (pressedRight)
        {
            pressedRight = false;
            return true;
        }
        return false;
    }

    /**
     * Forward means the right press, or the left press when mirrored is set. consumeBackPress
     * below is the exact opposite.
     */
    public static boolean consumeForwardPress()
    {
        if (mirrored)
        {
            if (pressedLeft)
            {
                pressedLeft = false;
                return true;
            }
        }
        else if (pressedRight)
        {
            pressedRight = false;
            return true;
        }
        return false;
    }

    public static boolean consumeBackPress()
    {
        if (mirrored)
        {
            if (pressedRight)
            {
                pressedRight = false;
                return true;
            }
        }
        else if (pressedLeft)
        {
            pressedLeft = false;
            return true;
        }
        return false;
    }

    // background star field and twinkling points
    public static Font smallFont = Font.getFont(64, 0, 8);
    public static int selectionIndex;
    /**
     * The stars are points in 3D: x and y around the origin plus a depth. Each is projected to the
     * screen as coordinate/depth plus the screen centre. The line fields hold the two projected
     * endpoints of the streak being drawn.
     */
    public static int[] starX = new int[80];
    public static int[] starY = new int[80];
    public static int[] starDepth = new int[80];
    public static int lineX1;
    public static int lineY1;
    public static int lineX2;
    public static int lineY2;

    /**
     * Star x falls in [-240, 240) and y in [-320, 320) at the default size, and the depth starts
     * between 102 and 161. The 64 dots get fixed positions across the screen. starsReady is set
     * last, so drawing waits until the arrays are filled.
     */
    public static void initStarfield()
    {
        for (int i = 0; i < 80; i++)
        {
            starX[i] = randomBelow(screenWidth << 1) - screenWidth;
            starY[i] = randomBelow(screenHeight << 1) - screenHeight;
            starDepth[i] = 100 + (randomBelow(60) + 2);
        }
        for (int i = 0; i < 64; i++)
        {
            dots[i][0] = randomBelow(screenWidth);
            dots[i][1] = randomBelow(screenHeight);
        }
        starsReady = true;
    }

    public static boolean starsReady = false;
    public static int[][] dots = new int[64][2];
    public static int[] dotColors = { 0x00FFFFFF, 0x00AAAAFF, 0x00DDDDFF, 0x00FFEEEE, 0x00FFFFBB };

    /**
     * Redrawing every dot each frame in a random palette colour makes the dots twinkle; a line
     * with identical endpoints is a single pixel. The moving streaks start only after loading has
     * finished.
     */
    public static void drawBackgroundStars(Graphics graphics)
    {
        if (!starsReady) return;
        for (int i = 0; i < 64; i++)
        {
            graphics.setColor(dotColors[randomBelow(dotColors.length)]);
            graphics.drawLine(dots[i][0], dots[i][1], dots[i][0], dots[i][1]);
        }
        if (loadStep > 100)
        {
            for (int i = 0; i < 80; i++)
            {
                try
                {
                    // Projecting at depth d and then at d-1 gives a short streak that moves
                    // outward as the depth shrinks. With x=-200, depth 10 gives 100 and depth 9
                    // gives 98, since integer division truncates toward zero. The depth is at
                    // least 2 before the decrement, so the divisor never reaches zero.
                    lineX1 = starX[i] / starDepth[i] + (screenWidth >> 1);
                    lineY1 = starY[i] / starDepth[i] + (screenHeight >> 1);
                    starDepth[i]--;
                    lineX2 = starX[i] / starDepth[i] + (screenWidth >> 1);
                    lineY2 = starY[i] / starDepth[i] + (screenHeight >> 1);
                    // A star that leaves the screen or gets too close respawns at a new random
                    // position with depth 60, closer than the starting range.
                    if (lineX2 < 0 || lineX2 > screenWidth || lineY2 < 0 || lineY2 > screenHeight || starDepth[i] < 2)
                    {
                        starX[i] = randomBelow(screenWidth << 1) - screenWidth;
                        starY[i] = randomBelow(screenHeight << 1) - screenHeight;
                        starDepth[i] = 60;
                    }
                    else
                    {
                        // Stars deeper than 70 are drawn dim gray. Nearer stars get brighter with
                        // a blue tint: depth 20 gives (150, 150, 195).
                        if (starDepth[i] * 3 > 210)
                        {
                            graphics.setColor(50, 50, 50);
                        }
                        else
                        {
                            graphics.setColor(210 - starDepth[i] * 3, 210 - starDepth[i] * 3, 255 - starDepth[i] * 3);
                        }
                        graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                    }
                }
                catch (Exception ignored) {}
            }
        }
    }
}
