/*
 * Runs the whole game on one canvas: a thread repaints in a loop, and paint advances and draws the
 * top-level screen chosen by screenState, which is 0 for the language picker, 1 for loading and
 * splashes, 2 for the menu and 3 for mission screens routed through StateRouter. Key events only
 * set or clear shared flags in GameResources, which paint and the screens read and mostly clear
 * once handled. hideNotify and showNotify pause and resume the loop through the MIDlet's static
 * paused flag, reset keys and stop or restart music. Clearing running makes the thread stop music
 * and exit the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	/**
	 * Loop condition of run; the language picker's back key sets it false to end the game.
	 */
	public static boolean    running;
	public static Thread     thread;
	/**
	 * Top-level screen: 0 language picker, 1 loading and splashes, 2 menu, 3 mission screens.
	 */
	public static int        screenState  = 0;
	/**
	 * Last key code seen; keyReleased compares against it to match a misreported release to the
	 * key pressed before.
	 */
	private int              keyCode;
	private int              gameAction;
	/**
	 * Milliseconds slept between repaints outside loading, so at most 25 frames a second.
	 */
	public  static int       frameDelay   = 40;
	/**
	 * Loading bar width in pixels, recomputed each loading frame.
	 */
	private int              progress;

	public GameView() {
		// Passing false keeps key events flowing to keyPressed and keyReleased instead of
		// suppressing them for getKeyStates.
		super(false);
	}

	/**
	 * running must be true before the thread starts, or run would leave its loop at once.
	 */
	public final void startThread() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void hideNotify() {
		// Losing the screen during mission screens, except mission select (router state 2), drops
		// back to the menu marked suspended, so showNotify does not restart music while it stays
		// suspended.
		if (screenState == 3 && StateRouter.state != 2) {
			MenuScreen.suspended = true;
			MenuScreen.returnMode = 3;
			MenuScreen.state = 3;
			MenuScreen.cursor = 1;
			MenuScreen.textPage = false;
			screenState = 2;
		}

		// Stops the loop from repainting until showNotify or startApp clears the flag.
		com.melnobex.SpaceHulk.SpaceHulkMidlet.paused = true;
		try {
			if (GameResources.musicPlayer != null) {
				GameResources.musicPlayer.stop();
			}
		} catch (javax.microedition.media.MediaException ignored) {
		}

		// Wind the loading progress back so interrupted steps are redone
		if (screenState == 1) {
			// For example loadStep 60 becomes 44, 10 becomes 7, and 2 becomes -1, clamped to 0.
			if (GameResources.loadStep > 44) {
				GameResources.loadStep = 44;
			} else {
				GameResources.loadStep = GameResources.loadStep - 3;
				if (GameResources.loadStep < 0) {
					GameResources.loadStep = 0;
				}
			}
		}

	}

	public final void showNotify() {
		// Every held-key and press flag is cleared, since releases made while hidden were never
		// delivered and would leave keys stuck down.
		MissionController.mapDrawn = false;
		MissionController.mapSeen = false;
		com.melnobex.SpaceHulk.SpaceHulkMidlet.paused = false;
		GameResources.musicPlaying = false;
		GameResources.keyLeft = false;
		GameResources.keyRight = false;
		GameResources.keyUp = false;
		GameResources.keyDown = false;
		GameResources.keyFire = false;
		GameResources.key0 = false;
		GameResources.key1 = false;
		GameResources.dragging = false;
		GameResources.key3 = false;
		GameResources.timerExpired = false;
		GameResources.keyPound = false;
		GameResources.key7 = false;
		GameResources.introDone = false;
		GameResources.key9 = false;
		GameResources.keyBack = false;
		GameResources.pressedLeft = false;
		GameResources.pressedRight = false;
		GameResources.keyStar = false;
		GameResources.paused = false;
		// Music restarts only past the language picker and when hideNotify did not suspend the
		// menu.
		if (!MenuScreen.suspended && screenState != 0) {
			GameResources.startMusic();
		}

	}

	public final void run() {
		// Menu data and the starfield are prepared on this thread before the first repaint, and
		// the language picker is forced as the first screen.
		GameResources.menuScreen.loadAll();
		screenState = 0;
		GameResources.initStarfield();

		while (running) {
			if (!com.melnobex.SpaceHulk.SpaceHulkMidlet.paused) {
				try {
					// No sleep while loading, so loading steps advance as fast as repaints are
					// serviced.
					if (screenState != 1) {
						Thread.sleep(frameDelay);
					}
				} catch (Exception ignored) {
				}

				try {
					this.repaint();
				} catch (Exception ignored) {
				}
			}
		}

		// Reached once running goes false; exitGame then runs destroyApp on this thread.
		GameResources.stopMusic();
		com.melnobex.SpaceHulk.SpaceHulkMidlet.instance.exitGame();
	}

public final void paint(Graphics g) {
    GameResources.selectionIndex--;
    switch (screenState) {
        // Language picker: names are drawn centred on rows lineHeight apart with the current
        // choice in black, plus select and exit labels in that language; mirrored swaps their
        // corners.
        case 0:
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            g.setFont(MenuScreen.font);
            for (int i = 0; i < languageNames.length; i++) {
                if (i == menuIndex) {
                    g.setColor(0);
                } else {
                    g.setColor(0xAFAFAF);
                }
                g.drawString(languageNames[i], GameResources.screenWidth >> 1, lineHeight * (i + 1), Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0);
            if (GameResources.mirrored) {
                g.drawString(selectLabels[menuIndex], 2, GameResources.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(exitLabels[menuIndex], GameResources.screenWidth - 2, GameResources.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawString(selectLabels[menuIndex], GameResources.screenWidth - 2, GameResources.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(exitLabels[menuIndex], 2, GameResources.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Up and down move by one and undo the step at either end, keeping menuIndex in 0..4;
            // clearing the flag makes a held key move only once.
            if (GameResources.keyDown) {
                GameResources.keyDown = false;
                menuIndex++;
                if (menuIndex >= languageNames.length) {
                    menuIndex--;
                }
            } else if (GameResources.keyUp) {
                GameResources.keyUp = false;
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex++;
                }
            }
            // Back ends the loop, and return skips the rest of this frame.
            if (GameResources.consumeBackPress()) {
                running = false;
                return;
            }
            // A forward press or the fire key confirms: saveRecord(1) is called and loading starts
            // on the next frame.
            if (!GameResources.consumeForwardPress() && !GameResources.keyFire) {
                break;
            }
            GameResources.keyFire = false;
            GameResources.menuScreen.saveRecord(1);
            screenState = 1;
            return;

        case 1:
            // While loadNextResource returns true this frame draws nothing.
            if (GameResources.loadNextResource()) {
                return;
            }
            // The timer starts on the first frame after loading reports false; -1 means not
            // started.
            if (splashStart == -1L) {
                splashStart = System.currentTimeMillis();
            }
            // From then the first splash shows until splashDuration (4000 ms), the second until
            // splashEnd (8000 ms), then the starfield title with the progress bar.
            if (System.currentTimeMillis() - splashStart < (long) splashDuration) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                if (GameResources.splashTHQ != null) {
                    g.drawImage(GameResources.splashTHQ, GameResources.screenWidth >> 1, GameResources.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                return;
            }
            if (System.currentTimeMillis() - splashStart < (long) splashEnd) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                if (GameResources.splash40K != null) {
                    g.drawImage(GameResources.splash40K, GameResources.screenWidth >> 1, GameResources.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                return;
            }
            // The null check makes the images drop and gc run only once, not on every later frame.
            if (GameResources.splash40K != null) {
                GameResources.splash40K = null;
                GameResources.splashTHQ = null;
                System.gc();
            }
            g.setColor(0);
            g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            GameResources.drawBackgroundStars(g);
            if (GameResources.spareImage != null) {
                // Subtraction binds tighter than >>, so this is (screen - image) / 2, centring the
                // image.
                g.drawImage(GameResources.spareImage,
                            GameResources.screenWidth - GameResources.spareImage.getWidth() >> 1,
                            GameResources.screenHeight - GameResources.spareImage.getHeight() >> 1,
                            Graphics.TOP | Graphics.LEFT);
            }
            if (GameResources.splashLogo != null) {
                g.drawImage(GameResources.splashLogo, GameResources.screenWidth >> 1, 8, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0x224422);
            // Dark 104 by 12 frame, 2 pixels wider on each side than the 100-pixel bar.
            g.fillRect((GameResources.screenWidth - 100 >> 1) - 2, GameResources.screenHeight - 18, 104, 12);

            if (GameResources.loadFailed) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x22DD22);
            }
            // loadStep maps to width in two halves of 50 steps, each doubled to 100 pixels:
            // without music loaded, step 30 draws 60 and any step from 51 draws 100; with music
            // loaded, steps below 51 draw 0 and step 70 draws (70 - 50) * 2 = 40.
            progress = GameResources.loadStep;
            if (progress < 51) {
                if (GameResources.musicLoaded) {
                    progress = 0;
                } else {
                    progress <<= 1;
                }
            } else if (!GameResources.musicLoaded) {
                progress = 100;
            } else {
                progress -= 50;
                progress <<= 1;
            }
            g.fillRect(GameResources.screenWidth - 100 >> 1, GameResources.screenHeight - 16, progress, 8);
            // Darker and lighter 2-pixel strips along the top and bottom of the fill.
            g.setColor(0x119911);
            g.fillRect(GameResources.screenWidth - 100 >> 1, GameResources.screenHeight - 16, progress, 2);
            g.setColor(0x11BB11);
            g.fillRect(GameResources.screenWidth - 100 >> 1, GameResources.screenHeight - 10, progress, 2);
            return;

        case 2:
            // While the menu runs, one input is handled per frame in this priority order, and left
            // and right are only cleared. The non-short-circuit | evaluates consumeForwardPress or
            // consumeBackPress even when keyFire or keyBack is already set, so a pending press is
            // consumed too.
            if (GameResources.menuScreen.running) {
                if (GameResources.keyFire | GameResources.consumeForwardPress()) {
                    GameResources.keyFire = false;
                    GameResources.menuScreen.confirm();
                } else if (GameResources.keyLeft) {
                    GameResources.keyLeft = false;
                } else if (GameResources.keyRight) {
                    GameResources.keyRight = false;
                } else if (GameResources.keyUp) {
                    GameResources.menuScreen.moveUp();
                } else if (GameResources.keyDown) {
                    GameResources.menuScreen.moveDown();
                } else if (GameResources.keyBack | GameResources.consumeBackPress()) {
                    GameResources.keyBack = false;
                    GameResources.menuScreen.goBack();
                }
            } else if (!GameResources.keyLeft && !GameResources.keyRight
                    && !GameResources.keyUp && !GameResources.keyDown
                    && !GameResources.keyFire) {
                GameResources.menuScreen.resume();
            }
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            GameResources.menuScreen.paint(g);
            break;

        case 3:
            // Mission screens advance their state before drawing, each frame.
            StateRouter.update();
            StateRouter.render(g);
            break;
    }
}

	public final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
		// Soft keys -6 and -7 set their press flags and return before getGameAction is asked.
		switch (this.keyCode) {
		case -6:
			GameResources.pressedLeft = true;
			return;
		case -7:
			GameResources.pressedRight = true;
			return;
		default:
			gameAction = getGameAction(this.keyCode);
			switch (this.keyCode) {
			// Phone keys 2, 4, 6 and 8 set the same flags as up, left, right and down and 5 sets
			// fire; other number keys, # and * set their own flags.
			case -55:
				GameResources.keyBack = true;
				break;
			case -7:
				GameResources.pressedRight = true;
				break;
			case -6:
				GameResources.pressedLeft = true;
				break;
			case 35:
				GameResources.keyPound = true;
				break;
			case 42:
				GameResources.keyStar = true;
				break;
			case 48:
				GameResources.key0 = true;
				break;
			case 49:
				GameResources.key1 = true;
				break;
			case 50:
				GameResources.keyUp = true;
				break;
			case 51:
				GameResources.key3 = true;
				break;
			case 52:
				GameResources.keyLeft = true;
				break;
			case 53:
				GameResources.keyFire = true;
				break;
			case 54:
				GameResources.keyRight = true;
				break;
			case 55:
				GameResources.key7 = true;
				break;
			case 56:
				GameResources.keyDown = true;
				break;
			case 57:
				GameResources.key9 = true;
				break;
			default:
				// Other codes fall back on canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and
				// FIRE 8; anything else is ignored.
				switch (gameAction) {
				case 1:
					GameResources.keyUp = true;
					return;
				case 2:
					GameResources.keyLeft = true;
					return;
				case 5:
					GameResources.keyRight = true;
					return;
				case 6:
					GameResources.keyDown = true;
					return;
				case 8:
					GameResources.keyFire = true;
					return;
				}

				return;
			}

		}

	}

	// the emulator reports the release of # and * as 3 and 8, so later presses come as repeats
	protected final void keyRepeated(int keyCode) {
		if (keyCode == 35 || keyCode == 42) {
			keyPressed(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		// If # was the last key and the release arrives as 3, or * and 8, it is taken as the
		// release of # or *: pressing # then releasing as 51 clears keyPound, not key3.
		if (keyCode == 51 && this.keyCode == 35 || keyCode == 56 && this.keyCode == 42) {
			keyCode = this.keyCode;
		}
		this.keyCode = keyCode;
		// Releases mirror keyPressed's mapping, clearing each flag instead of setting it.
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
		case -55:
			GameResources.keyBack = false;
			break;
		case -7:
			GameResources.pressedRight = false;
			break;
		case -6:
			GameResources.pressedLeft = false;
			break;
		case 35:
			GameResources.keyPound = false;
			break;
		case 42:
			GameResources.keyStar = false;
			break;
		case 48:
			GameResources.key0 = false;
			break;
		case 49:
			GameResources.key1 = false;
			break;
		case 50:
			GameResources.keyUp = false;
			break;
		case 51:
			GameResources.key3 = false;
			break;
		case 52:
			GameResources.keyLeft = false;
			break;
		case 53:
			GameResources.keyFire = false;
			break;
		case 54:
			GameResources.keyRight = false;
			break;
		case 55:
			GameResources.key7 = false;
			break;
		case 56:
			GameResources.keyDown = false;
			break;
		case 57:
			GameResources.key9 = false;
			break;
		default:
			switch (gameAction) {
			case 1:
				GameResources.keyUp = false;
				return;
			case 2:
				GameResources.keyLeft = false;
				return;
			case 5:
				GameResources.keyRight = false;
				return;
			case 6:
				GameResources.keyDown = false;
				return;
			case 8:
				GameResources.keyFire = false;
				return;
			}

			return;
		}

	}
	

    /**
     * Parallel per-language arrays; menuIndex selects the same position in each.
     */
    public static final String[] languageNames = {
        "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"
    };
    public static final String[] selectLabels = {
        "Select", "S\u00e9lect.", "Sel.", "Ausw.", "Selec."
    };
    public static final String[] exitLabels = {
        "Exit", "Quitter", "Esci", "Beenden", "Salir"
    };
    public static final String[] languageCodes = {
        "en", "fr", "it", "de", "es"
    };

    /**
     * Splits the height into seven rows, five names plus two spare: 320 pixels gives 45, with
     * names at 45 to 225. It is fixed when the class initialises, so screenHeight must be set by
     * then.
     */
    public static final int lineHeight = GameResources.screenHeight / (languageNames.length + 2);

    public static int   menuIndex  = 0;
    /**
     * -1 means the splash timer has not started.
     */
    public static long  splashStart = -1L;
    private int  splashDuration = 4000;
    /**
     * End of the second splash in milliseconds, measured from splashStart like splashDuration.
     */
    public static int splashEnd = 8000;
}
