package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

	public static boolean    running;
	public static Thread     thread;
	public static int        screenState  = 0;
	private int              keyCode;
	private int              gameAction;
	public  static int       frameDelay   = 40;
	private int              progress;

	public GameView() {
		super(false);
	}

	public final void startThread() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void hideNotify() {
		if (screenState == 3 && StateRouter.state != 2) {
			MenuScreen.suspended = true;
			MenuScreen.returnMode = 3;
			MenuScreen.state = 3;
			MenuScreen.gotoState = 1;
			MenuScreen.flipFlop = false;
			screenState = 2;
		}

		com.melnobex.SpaceHulk.SpaceHulkMidlet.paused = true;
		try {
			if (GameResources.musicPlayer != null) {
				GameResources.musicPlayer.stop();
			}
		} catch (javax.microedition.media.MediaException ignored) {
		}

		// Wind the loading progress back so interrupted steps are redone
		if (screenState == 1) {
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
		MissionController.mapDrawn = false;
		MissionController.mapSeen = false;
		com.melnobex.SpaceHulk.SpaceHulkMidlet.paused = false;
		GameResources.musicPlaying = false;
		GameResources.redrawNeeded = false;
		GameResources.soundOn = false;
		GameResources.pressedUp = false;
		GameResources.scrollHeld = false;
		GameResources.menuOpen = false;
		GameResources.transitionDone = false;
		GameResources.buttonHeld = false;
		GameResources.dragging = false;
		GameResources.selectionMade = false;
		GameResources.timerExpired = false;
		GameResources.hasNewInput = false;
		GameResources.bannerShown = false;
		GameResources.introDone = false;
		GameResources.gameOver = false;
		GameResources.resultShown = false;
		GameResources.pressedLeft = false;
		GameResources.pressedRight = false;
		GameResources.cheatEnabled = false;
		GameResources.paused = false;
		if (!MenuScreen.suspended && screenState != 0) {
			GameResources.startMusic();
		}

	}

	public final void run() {
		GameResources.stringTable.loadAll();
		screenState = 0;
		GameResources.initStarfield();

		while (running) {
			if (!com.melnobex.SpaceHulk.SpaceHulkMidlet.paused) {
				try {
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

		GameResources.stopMusic();
		com.melnobex.SpaceHulk.SpaceHulkMidlet.instance.exitGame();
	}

public final void paint(Graphics g) {
    GameResources.selectionIndex--;
    switch (screenState) {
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
            if (GameResources.scrollHeld) {
                GameResources.scrollHeld = false;
                menuIndex++;
                if (menuIndex >= languageNames.length) {
                    menuIndex--;
                }
            } else if (GameResources.pressedUp) {
                GameResources.pressedUp = false;
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex++;
                }
            }
            if (GameResources.consumeBackPress()) {
                running = false;
                return;
            }
            if (!GameResources.consumeForwardPress() && !GameResources.menuOpen) {
                break;
            }
            GameResources.menuOpen = false;
            GameResources.stringTable.saveRecord(1);
            screenState = 1;
            return;

        case 1:
            if (GameResources.loadNextResource()) {
                return;
            }
            if (splashStart == -1L) {
                splashStart = System.currentTimeMillis();
            }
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
            if (GameResources.splash40K != null) {
                GameResources.splash40K = null;
                GameResources.splashTHQ = null;
                System.gc();
            }
            g.setColor(0);
            g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            GameResources.drawBackgroundStars(g);
            if (GameResources.spareImage != null) {
                g.drawImage(GameResources.spareImage,
                            GameResources.screenWidth - GameResources.spareImage.getWidth() >> 1,
                            GameResources.screenHeight - GameResources.spareImage.getHeight() >> 1,
                            Graphics.TOP | Graphics.LEFT);
            }
            if (GameResources.splashLogo != null) {
                g.drawImage(GameResources.splashLogo, GameResources.screenWidth >> 1, 8, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0x224422);
            g.fillRect((GameResources.screenWidth - 100 >> 1) - 2, GameResources.screenHeight - 18, 104, 12);

            if (GameResources.loadFailed) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x22DD22);
            }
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
            g.setColor(0x119911);
            g.fillRect(GameResources.screenWidth - 100 >> 1, GameResources.screenHeight - 16, progress, 2);
            g.setColor(0x11BB11);
            g.fillRect(GameResources.screenWidth - 100 >> 1, GameResources.screenHeight - 10, progress, 2);
            return;

        case 2:
            if (GameResources.stringTable.running) {
                if (GameResources.menuOpen | GameResources.consumeForwardPress()) {
                    GameResources.menuOpen = false;
                    GameResources.stringTable.confirm();
                } else if (GameResources.redrawNeeded) {
                    GameResources.redrawNeeded = false;
                } else if (GameResources.soundOn) {
                    GameResources.soundOn = false;
                } else if (GameResources.pressedUp) {
                    GameResources.stringTable.moveUp();
                } else if (GameResources.scrollHeld) {
                    GameResources.stringTable.moveDown();
                } else if (GameResources.resultShown | GameResources.consumeBackPress()) {
                    GameResources.resultShown = false;
                    GameResources.stringTable.goBack();
                }
            } else if (!GameResources.redrawNeeded && !GameResources.soundOn
                    && !GameResources.pressedUp && !GameResources.scrollHeld
                    && !GameResources.menuOpen) {
                GameResources.stringTable.resume();
            }
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            GameResources.stringTable.paint(g);
            break;

        case 3:
            StateRouter.update();
            StateRouter.render(g);
            break;
    }
}

	public final void keyPressed(int keyCode) {
		this.keyCode = keyCode;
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
			case -55:
				GameResources.resultShown = true;
				break;
			case -7:
				GameResources.pressedRight = true;
				break;
			case -6:
				GameResources.pressedLeft = true;
				break;
			case 35:
				GameResources.hasNewInput = true;
				break;
			case 42:
				GameResources.cheatEnabled = true;
				break;
			case 48:
				GameResources.transitionDone = true;
				break;
			case 49:
				GameResources.buttonHeld = true;
				break;
			case 50:
				GameResources.pressedUp = true;
				break;
			case 51:
				GameResources.selectionMade = true;
				break;
			case 52:
				GameResources.redrawNeeded = true;
				break;
			case 53:
				GameResources.menuOpen = true;
				break;
			case 54:
				GameResources.soundOn = true;
				break;
			case 55:
				GameResources.bannerShown = true;
				break;
			case 56:
				GameResources.scrollHeld = true;
				break;
			case 57:
				GameResources.gameOver = true;
				break;
			default:
				switch (gameAction) {
				case 1:
					GameResources.pressedUp = true;
					return;
				case 2:
					GameResources.redrawNeeded = true;
					return;
				case 5:
					GameResources.soundOn = true;
					return;
				case 6:
					GameResources.scrollHeld = true;
					return;
				case 8:
					GameResources.menuOpen = true;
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
		if (keyCode == 51 && this.keyCode == 35 || keyCode == 56 && this.keyCode == 42) {
			keyCode = this.keyCode;
		}
		this.keyCode = keyCode;
		gameAction = getGameAction(this.keyCode);
		switch (this.keyCode) {
		case -55:
			GameResources.resultShown = false;
			break;
		case -7:
			GameResources.pressedRight = false;
			break;
		case -6:
			GameResources.pressedLeft = false;
			break;
		case 35:
			GameResources.hasNewInput = false;
			break;
		case 42:
			GameResources.cheatEnabled = false;
			break;
		case 48:
			GameResources.transitionDone = false;
			break;
		case 49:
			GameResources.buttonHeld = false;
			break;
		case 50:
			GameResources.pressedUp = false;
			break;
		case 51:
			GameResources.selectionMade = false;
			break;
		case 52:
			GameResources.redrawNeeded = false;
			break;
		case 53:
			GameResources.menuOpen = false;
			break;
		case 54:
			GameResources.soundOn = false;
			break;
		case 55:
			GameResources.bannerShown = false;
			break;
		case 56:
			GameResources.scrollHeld = false;
			break;
		case 57:
			GameResources.gameOver = false;
			break;
		default:
			switch (gameAction) {
			case 1:
				GameResources.pressedUp = false;
				return;
			case 2:
				GameResources.redrawNeeded = false;
				return;
			case 5:
				GameResources.soundOn = false;
				return;
			case 6:
				GameResources.scrollHeld = false;
				return;
			case 8:
				GameResources.menuOpen = false;
				return;
			}

			return;
		}

	}
	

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

    public static final int lineHeight = GameResources.screenHeight / (languageNames.length + 2);

    public static int   menuIndex  = 0;
    public static long  splashStart = -1L;
    private int  splashDuration = 4000;
    public static int splashEnd = 8000;
}
