/*
 * Runs the multi-day fishing tournament between rounds: it fills two text panels with
 * introductions, weigh-in statistics, prizes and end-of-game messages, and moves from screen to
 * screen on key presses. Progress lives in static fields (competitionIndex, dayIndex, totalMoney,
 * state), so every instance and every caller share it. handleInput picks the next screen from
 * state; showScreen builds that screen's text and then stores its id in state; startRound hands
 * control to the play or bonus screen. After a round, outside code calls markWeighIn or setRound
 * to choose what onShow displays next. saveState and loadState store the progress in one fixed
 * field order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Dialog;
import unnamed.Display;
import unnamed.Font;
import unnamed.Grid;
import unnamed.Hitbox;
import unnamed.KeyInput;
import unnamed.Popup;
import unnamed.SceneRouter;
import unnamed.SpriteDrawer;
import unnamed.SpriteSheet;
import unnamed.TextDraw;
import unnamed.Texts;

/**
 * Most members are static, so the constructor rebinds the shared panels and fonts each time an
 * instance is built, and the static methods keep working without a reference to it.
 */
final class GameSequence extends Grid
{


    /**
     * running is set true by startRound and cleared when a player is eliminated (screen 7) or when
     * the game ends on screen 8.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Maps stage 0–9 to text entries 250–259 by a fixed offset; any other value gives an empty
     * string.
     */
    public static String getStageName(int stage) {
        String translated = "";
        switch( stage ) {
            case 0: translated = Texts.get( 250 ); break;
            case 1: translated = Texts.get( 251 ); break;
            case 2: translated = Texts.get( 252 ); break;
            case 3: translated = Texts.get( 253 ); break;
            case 4: translated = Texts.get( 254 ); break;
            case 5: translated = Texts.get( 255 ); break;
            case 6: translated = Texts.get( 256 ); break;
            case 7: translated = Texts.get( 257 ); break;
            case 8: translated = Texts.get( 258 ); break;
            case 9: translated = Texts.get( 259 ); break;

            default: break;
        }

        return new StringBuffer().append( "" ).append( translated ).append( "" ).toString();
    }

    /**
     * Maps hint 0–13 to text entries 260–273 by a fixed offset; any other value gives an empty
     * string.
     */
    public static String getHintText(int hint) {
        String translated = "";
        switch( hint ) {
            case 0: translated = Texts.get( 260 ); break;
            case 1: translated = Texts.get( 261 ); break;
            case 2: translated = Texts.get( 262 ); break;
            case 3: translated = Texts.get( 263 ); break;
            case 4: translated = Texts.get( 264 ); break;
            case 5: translated = Texts.get( 265 ); break;
            case 6: translated = Texts.get( 266 ); break;
            case 7: translated = Texts.get( 267 ); break;
            case 8: translated = Texts.get( 268 ); break;
            case 9: translated = Texts.get( 269 ); break;
            case 10: translated = Texts.get( 270 ); break;
            case 11: translated = Texts.get( 271 ); break;
            case 12: translated = Texts.get( 272 ); break;
            case 13: translated = Texts.get( 273 ); break;

            default: break;
        }

        return new StringBuffer().append( "" ).append( translated ).append( "" ).toString();
    }

    public GameSequence() {
        super( 2, "GameSequence" );

        // The title font is used for the message panel and the body font for the result panel
        // throughout showScreen and showMessage.
        messageFont = TextDraw.titleFont;
        smallFont = TextDraw.bodyFont;

        // #J Tekstualna polja za ispisivanje poruka
        // #T Text field for messages
        messagePanel = new Popup();
        messagePanel.style = 1;

        // #T Dialog holding the result text panel
        screenManager = new Dialog();
        // resultPanel is the dialog's own content popup, so every clear or addText on resultPanel
        // changes what the dialog shows.
        resultPanel = screenManager.content;
        resultPanel.style = 3;

        // #T Loading competitor data
        Vector names = new Vector();
        // loadTable returns one label per entry and fills names with the entries, so label i and
        // getEntry(names, i) describe the same record.
        String[] labels = Hitbox.loadTable("/competitors.bin", names);

        // A label "N_DayD" stores its entry in competitorData[N-1][D-1]; labels that match none of
        // the fifteen names are ignored, and any missing label leaves its slot null, which
        // startRound later passes on as it stands.
        for ( int i = 0; i < labels.length; ++i ) {
            if ( labels[i].compareTo( "1_Day1" ) == 0 ) {
                competitorData[0][0] = Hitbox.getEntry( names, i );
                if ( competitorData[0][0] == null ) {
                }
            }
            else if ( labels[i].compareTo( "1_Day2" ) == 0 ) {
                competitorData[0][1] = Hitbox.getEntry( names, i );
                if ( competitorData[0][1] == null ) {
                }
            }
            else if ( labels[i].compareTo( "1_Day3" ) == 0 ) {
                competitorData[0][2] = Hitbox.getEntry( names, i );
                if ( competitorData[0][2] == null ) {
                }
            }
            else if ( labels[i].compareTo( "2_Day1" ) == 0 ) {
                competitorData[1][0] = Hitbox.getEntry( names, i );
                if ( competitorData[1][0] == null ) {
                }
            }
            else if ( labels[i].compareTo( "2_Day2" ) == 0 ) {
                competitorData[1][1] = Hitbox.getEntry( names, i );
                if ( competitorData[1][1] == null ) {
                }
            }
            else if ( labels[i].compareTo( "2_Day3" ) == 0 ) {
                competitorData[1][2] = Hitbox.getEntry( names, i );
                if ( competitorData[1][2] == null ) {
                }
            }
            else if ( labels[i].compareTo( "3_Day1" ) == 0 ) {
                competitorData[2][0] = Hitbox.getEntry( names, i );
                if ( competitorData[2][0] == null ) {
                }
            }
            else if ( labels[i].compareTo( "3_Day2" ) == 0 ) {
                competitorData[2][1] = Hitbox.getEntry( names, i );
                if ( competitorData[2][1] == null ) {
                }
            }
            else if ( labels[i].compareTo( "3_Day3" ) == 0 ) {
                competitorData[2][2] = Hitbox.getEntry( names, i );
                if ( competitorData[2][2] == null ) {
                }
            }
            else if ( labels[i].compareTo( "4_Day1" ) == 0 ) {
                competitorData[3][0] = Hitbox.getEntry( names, i );
                if ( competitorData[3][0] == null ) {
                }
            }
            else if ( labels[i].compareTo( "4_Day2" ) == 0 ) {
                competitorData[3][1] = Hitbox.getEntry( names, i );
                if ( competitorData[3][1] == null ) {
                }
            }
            else if ( labels[i].compareTo( "4_Day3" ) == 0 ) {
                competitorData[3][2] = Hitbox.getEntry( names, i );
                if ( competitorData[3][2] == null ) {
                }
            }
            else if ( labels[i].compareTo( "5_Day1" ) == 0 ) {
                competitorData[4][0] = Hitbox.getEntry( names, i );
                if ( competitorData[4][0] == null ) {
                }
            }
            else if ( labels[i].compareTo( "5_Day2" ) == 0 ) {
                competitorData[4][1] = Hitbox.getEntry( names, i );
                if ( competitorData[4][1] == null ) {
                }
            }
            else if ( labels[i].compareTo( "5_Day3" ) == 0 ) {
                competitorData[4][2] = Hitbox.getEntry( names, i );
            }
        }
        // The vector is emptied only after the loop, once every label has been matched;
        // competitorData keeps whatever getEntry returned.
        names.removeAllElements();

        // #J Postavljanje top layolta biblioteke
        // #T Top layout routines
        setRow(0, 1, 1);
        setRow(1, 1, 10);

        // #J Postavljanje komponenti
        // #T Set up components
        GameSequence mainframe = this;
        // The message popup goes in row 0 and the dialog in row 1, matching the two rows
        // configured just above.
        mainframe.setCell( 0, 0, messagePanel, 1, 0 );
        mainframe.setCell( 1, 0, screenManager, 1, 0 );
        ((TextDraw) GameState.gameUi).softKeyMode = 2;
    }

    /**
     * Memory is freed before the full-screen background is loaded, and the image is dropped again
     * in onHide.
     */
    public final void onShow() {
        Application.freeMemory();

        // #J Ucitavanje slike za background
        // #T Load image file for background
        backgroundImage = SpriteSheet.loadImage( "/competition-screen.png" );

        // #J Prikazivanje ekrana
        // #T Show screens
        if ( state == 0 && dayIndex > 0 ) {
            // State 0 with a day past the first happens after loadState, which resets state to 0
            // but restores dayIndex, so a resumed game skips the introduction and goes straight to
            // the day-start screen.
            showScreen( 2 );
        } else if ( state == 0 || state == 7 || state == 6 ) {
            showScreen( state );
        } else if( state == 3 ) {
            // For the weigh-in state the header is refreshed with the day's progress text before
            // showScreen(3) rebuilds the statistics.
            messagePanel.clear();
            messagePanel.addText( messageFont, getProgressText() );
            showScreen( 3 );
        }

        // Scroll offsets are reset so a reopened screen starts at the top of its text.
        messagePanel.view.scrollY = 0;
        resultPanel.view.scrollY = 0;
        GameSequence parent = this;
        super.refresh();
        super.onShow();

        TextDraw.place( messagePanel, 20, 250, 200 );
        TextDraw.place( resultPanel, 17, 400, 500 );
    }

    public final void onHide() {
        // Releasing the image makes paint fall back to a black fill until onShow loads it again.
        backgroundImage = null;
        if ( resultPanel != null ) {
            resultPanel.clear();
        }
        super.onHide();
    }

    public final void refresh() {
        super.refresh();
    }

    public final void paint( Graphics g ) {
        // In result-table mode the image is not drawn at all; the screen is cleared to black and
        // then covered by the shared table background.
        boolean paintTable = isShowingResults();

        if ( backgroundImage == null || paintTable ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, Display.width, Display.height );
        }

        if ( paintTable ) {
            // #J Trajna pozadina tabele 
            // #T Permanent table background
            Persistence.background.paint( g );

            // The header is centred horizontally: with a display 240 wide and a frame 200 wide,
            // (240 - 200) >> 1 gives x = 20.
            GameState.headerSprite.draw( g, 0, ( Display.width - GameState.headerSprite.frameWidth( 0 ) ) >> 1, Display.scaleY( 8 ) );

            // #J Tabela rezultata
            // #T Table of scores
            ScoreTable.paint( g, GameState.standings );

        } else if ( backgroundImage != null ) {
            // #J Slika pozadine
            // #T Image of background
            g.drawImage( backgroundImage, 0, 0, 20 );
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the image's top-left corner
            // sits at the screen origin; a frame is then drawn over the whole display.
            SpriteDrawer.drawFrame( g, 0, 0, 0, Display.width, Display.height );
        }

        // The grid's panels are painted last so their text lies on top of the background or table.
        super.paint( g );
    }

    public final void handleInput() {
        boolean enterPressed = KeyInput.isPressed( 32768 );
        boolean leavePressed = KeyInput.isPressed( 65536 );

        // Track 1 plays on the top-three result screen and the final screen, track 2 on the
        // elimination screen, and track 0 everywhere else.
        int music = 0;
        switch( state ) {
            case 6:
                music = 1;
                break;

            case 7:
                music = 2;
                break;

            case 8:
                music = 1;
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            default:
        }

        // Only the track-0 branch below uses this flag, so in practice it is musicLooped[0].
        boolean flag = GameApp.musicLooped[music];
        // Playback changes only when sound is on, the display is not suspended and a different
        // track is playing. Tracks 1 and 2 start only if menuMusicOn is set, and the flag is then
        // cleared so they are not restarted every frame; track 0 sets it back.
        if( GameState.soundEnabled && !Display.suspended && SceneRouter.currentTrack != music )
        {
            if( music == 1 || music == 2 ) {
                if( GameApp.menuMusicOn )
                {
                    SceneRouter.playMusic( 0, music, false );
                    GameApp.menuMusicOn = false;
                }
            } else {
                SceneRouter.playMusic( 0, 0, flag );
                GameApp.menuMusicOn = true;
            }
        }

        switch( state ) {
            case 6:
                // Enter moves on to the next competition at day 0. With five competitions (indexes
                // 0–4), reaching 5 means the last one is done and the final screen opens;
                // otherwise the next location is unlocked and the game is saved before the
                // introduction, so the save already points at the new competition.
                if( enterPressed ) {
                    competitionIndex++;
                    dayIndex = 0;

                    if( competitionIndex != 5 ) {
                        LocationData.unlock( competitionIndex );
                        GameState.startCompetition();
                        GameApp.saveGame();
                        showScreen( 1 );
                    } else {
                        showScreen( 8 );
                    }
                }
                break;

            case 4:
                if( enterPressed ) {
                    showScreen( 5 );
                }
                break;

            case 8:
                if( enterPressed ) {
                    // The per-day statistics are cleared before saving and returning to the menu,
                    // so a later bonus check in startRound sees 0.
                    topWeight = 0;
                    averageWeight = 0;
                    totalValue = 0;
                    totalWeight = 0;
                    medianWeight = 0;
                    roundIndex = 0;
                    bonus = 0;
                    GameState.gameCompleted = true;

                    GameApp.saveGame();
                    GameApp.setState( 0 );
                    GameState.showMenu = true;
                    GameState.playing = false;

                    // The menu handlers are installed before the menu screen is shown, so the
                    // first key press after the switch already reaches the menu.
                    running = false;

                    // #T Set the menu input handlers and show the menu screen
                    ((TextDraw) GameApp.uiManager).setInputHandlers( (KeyInput)GameState.menuHandler, (KeyInput)null );
                    ((TextDraw) GameApp.uiManager).show( GameState.menuScreen, false );
                }
                break;
            case 3:
                if( enterPressed ) {
                    // On the third day (index 2) only an empty catch eliminates; any fish leads to
                    // screen 5, which folds the day into the standings.
                    if( dayIndex == 2 ) {
                        if( FishCatch.countFish( FishCatch.competitors[0] ) <= 0 )
                        {
                            running = false;
                            showScreen( 7 );
                        } else  {
                            showScreen( 5 );
                        }
                    } else if( roundIndex > targetWeights[dayIndex] || FishCatch.countFish( FishCatch.competitors[0] ) <= 0 ) {
                        running = false;
                        showScreen( 7 );
                    } else {
                        // The day is advanced before saving, so a reload resumes at the next day's
                        // start screen.
                        dayIndex++;
                        GameApp.saveGame();
                        showScreen( 2 );
                    }
                }
                break;
            case 2:
                if( enterPressed ) {
                    startRound();
                }
                break;
            case 0:
                if( enterPressed ) {
                    showScreen( 1 );
                }
                break;
            // From the elimination screen, enter starts the same day's round again with the
            // current competition and day.
            case 7:
                if( enterPressed ) {
                    startRound();
                }
                break;
            case 1:
                if( enterPressed ) {
                    showScreen( 2 );
                }
                break;
            case 5:
                break;

            default:
                break;
        }

        // A repaint is requested only on a key press; screen changes also repaint inside
        // showScreen.
        if ( enterPressed || leavePressed ) {
            Display.repaint();
        }
    }

    /**
     * Builds the text for screen id in both panels, then refreshes the layout. Only after that
     * does it store id in state, repaint and replace the touch areas with a new two-slot array
     * whose slots start null.
     */
    private void showScreen( int id )
{
        GameSequence gamesequence = this;

        switch( id ) {
            case 8:
                gamesequence.messagePanel.clear();
                gamesequence.messagePanel.addText( messageFont, new StringBuffer().append( "" ).append( Texts.get( 171 ) ).append( "" ).toString() );
                gamesequence.resultPanel.clear();
                // Language indexes 0–4 each add a two-part completion line; any other language
                // gets only the header.
                if( Texts.language == 0 )
                {
                    gamesequence.resultPanel.addText( smallFont, "\nGreat fishing, you've completed" );
                    gamesequence.resultPanel.addText( smallFont, " BassFishingMania3\n\n" );
                } else if( Texts.language == 1 )
                {
                    gamesequence.resultPanel.addText( smallFont, "\nQuel p\u00eacheur\u00a0! Vous avez ." );
                    gamesequence.resultPanel.addText( smallFont, " termin\u00e9 BassFishingMania3\n\n" );
                } else if( Texts.language == 2 )
                {
                    gamesequence.resultPanel.addText( smallFont, "\nOttima pesca. Hai completato " );
                    gamesequence.resultPanel.addText( smallFont, " BassFishingMania3.\n\n" );
                } else if( Texts.language == 3 )
                {
                    gamesequence.resultPanel.addText( smallFont, "\nTolles Angeln! Du hast " );
                    gamesequence.resultPanel.addText( smallFont, " BassFishingMania3 abgeschlossen.\n\n" );
                } else if( Texts.language == 4 )
                {
                    gamesequence.resultPanel.addText( smallFont, "\nBuena pesca, has completado " );
                    gamesequence.resultPanel.addText( smallFont, " BassFishingMania3\n\n" );
                }
                // gameCompleted is set in handleInput only after this screen has been shown, so
                // this extra line appears while the flag is still false, that is, before the game
                // has first been recorded as completed.
                if( !GameState.gameCompleted )
                    gamesequence.resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 174 ) ).append( "\n\n" ).toString() );
                gamesequence.refresh();
                ((TextDraw) GameState.gameUi).softKeyMode = 2;
                break;

            case 3:
                // Row 0 of the competitors is the player, so this is the player's total weight,
                // read before the standings are rebuilt.
                int savedLevel = FishCatch.totalWeight( FishCatch.competitors[0] );

                // buildSchedule must run before computeStats; computeStats then sets roundIndex,
                // bonus and the weight statistics that the lines below print.
                buildSchedule();
                computeStats();

                gamesequence.resultPanel.clear();
                gamesequence.resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 366 ) ).append( ": " ).append( FishCatch.countFish( FishCatch.competitors[0] ) ).append( " " ).append( Texts.get( 367 ) ).append( "\n" ).append( Texts.get( 368 ) ).append( ": " ).append( Persistence.formatWeight( savedLevel ) ).append( "\n\n" ).toString() );
                // roundIndex is zero-based, so adding one shows sorted position 0 as rank 1.
                gamesequence.resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 369 ) ).append( ": " ).append( roundIndex + 1 ).append( "\n" ).toString() );
                gamesequence.resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 370 ) ).append( ": $" ).append( bonus ).append( "\n\n" ).toString() );

                // The day's bonus is added into the running money total whenever this screen is
                // built.
                totalMoney += bonus;

                gamesequence.resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 371 ) ).append( ": " ).append( Persistence.formatWeight( topWeight ) ).append( "\n" ).toString() );
                gamesequence.resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 372 ) ).append( ": " ).append( Persistence.formatWeight( medianWeight ) ).append( "\n" ).toString() );
                gamesequence.resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 373 ) ).append( ": " ).append( Persistence.formatWeight( averageWeight ) ).append( "\n" ).toString() );

                gamesequence.refresh();
                ((TextDraw) GameState.gameUi).softKeyMode = 2;
                break;

            case 1:
                gamesequence = this;
                messagePanel.clear();
                Popup ibar = gamesequence.messagePanel;
                Font font = messageFont;
                String sbar;
                // Competitions 0–4 select header texts 334–338 and titles 339–343 by offset; other
                // indexes leave both empty.
                switch( competitionIndex )
                {
                    case 0:
                        sbar = new StringBuffer().append( "" ).append( Texts.get( 334 ) ).append( "" ).toString();
                        break;

                    case 1:
                        sbar = new StringBuffer().append( "" ).append( Texts.get( 335 ) ).append( "" ).toString();
                        break;

                    case 2:
                        sbar = new StringBuffer().append( "" ).append( Texts.get( 336 ) ).append( "" ).toString();
                        break;

                    case 3:
                        sbar = new StringBuffer().append( "" ).append( Texts.get( 337 ) ).append( "" ).toString();
                        break;

                    case 4:
                        sbar = new StringBuffer().append( "" ).append( Texts.get( 338 ) ).append( "" ).toString();
                        break;

                    default:
                        sbar = "";
                        break;
                }
                ibar.addText( font, sbar );
                resultPanel.clear();
                Popup ibar1 = gamesequence.resultPanel;
                Font font1 = smallFont;
                StringBuffer sbuffer = new StringBuffer().append( "** " );
                String s;
                switch( competitionIndex )
                {
                    case 0:
                        s = new StringBuffer().append( "" ).append( Texts.get( 339 ) ).append( "" ).toString();
                        break;

                    case 1:
                        s = new StringBuffer().append( "" ).append( Texts.get( 340 ) ).append( "" ).toString();
                        break;

                    case 2:
                        s = new StringBuffer().append( "" ).append( Texts.get( 341 ) ).append( "" ).toString();
                        break;

                    case 3:
                        s = new StringBuffer().append( "" ).append( Texts.get( 342 ) ).append( "" ).toString();
                        break;

                    case 4:
                        s = new StringBuffer().append( "" ).append( Texts.get( 343 ) ).append( "" ).toString();
                        break;

                    default:
                        s = "";
                        break;
                }
                // The title is wrapped in "** ... **" and followed by the current day's cutoff
                // from targetWeights, e.g. 30 on day 0.
                ibar1.addText( font1, new StringBuffer().append( sbuffer.append( s ).append( " **\n\n" ).toString() ).append( "" ).append( Texts.get( 353 ) ).append( "\n" ).append( "" ).append( Texts.get( 354 ) ).append( " " ).append( targetWeights[dayIndex] ).append( " " ).append( Texts.get( 355 ) ).append( "\n" ).append( "" ).append( Texts.get( 356 ) ).append( "\n\n" ).toString() );
                gamesequence.refresh();
                ((TextDraw) GameState.gameUi).softKeyMode = 2;
                break;

            case 2:
                String message;
                // The first day adds a second line (entries 360 and 361); later days show entry
                // 363 only.
                if( dayIndex == 0 ) {
                    message = new StringBuffer().append( "" ).append( Texts.get( 360 ) ).append( ": " ).append( " " ).append( Texts.get( 361 ) ).append( "\n" ).toString();
                } else {
                    message = new StringBuffer().append( "" ).append( Texts.get( 363 ) ).append( "\n" ).toString();
                }
                showMessage( getProgressText(), message, 2 );
                break;

            case 6:
                ScoreTable.rebuild();

                gamesequence = this;
                resultPanel.clear();
                // The top margin leaves room for the header sprite and one line of text, both
                // drawn by paint, so the panel's text starts below them.
                resultPanel.view.topMargin = (short)( GameState.headerSprite.frameHeight( 0 ) + smallFont.getHeight() );
                Popup ibar2 = resultPanel;
                Font font2 = smallFont;
                int i = competitionIndex;
                String s3;

                // Prize money is paid only on the third day, and only for sorted positions 0–24,
                // the length of prizeTable; position 0 adds 1000 to both bonus and totalMoney.
                if (dayIndex == 2) {
                    if (roundIndex < 25) {
                        bonus += prizeTable[roundIndex];
                        totalMoney += prizeTable[roundIndex];
                    }
                }

                switch( i )
                {
                    case 0:
                        s3 = new StringBuffer().append( "" ).append( Texts.get( 182 ) ).append( "" ).append( "\n\n" ).append( "" ).append( Texts.get( 370 ) ).append( ": $" ).append( prizeTable[roundIndex] ).append( "\n" ).toString();
                        break;

                    case 1:
                        s3 = new StringBuffer().append( "" ).append( Texts.get( 183 ) ).append( "" ).append( "\n\n" ).append( "" ).append( Texts.get( 370 ) ).append( ": $" ).append( prizeTable[roundIndex] ).append( "\n" ).toString();
                        break;

                    case 2:
                        s3 = new StringBuffer().append( "" ).append( Texts.get( 184 ) ).append( "" ).append( "\n\n" ).append( "" ).append( Texts.get( 370 ) ).append( ": $" ).append( prizeTable[roundIndex] ).append( "\n" ).toString();
                        break;

                    case 3:
                        s3 = new StringBuffer().append( "" ).append( Texts.get( 185 ) ).append( "" ).append( "\n\n" ).append( "" ).append( Texts.get( 370 ) ).append( ": $" ).append( prizeTable[roundIndex] ).append( "\n" ).toString();
                        break;

                    // The last competition omits the prize line and shows only its closing text.
                    case 4:
                        s3 = new StringBuffer().append( "" ).append( Texts.get( 186 ) ).append( "" ).append( "\n" ).toString();
                        break;

                    default:
                        s3 = "";
                        break;
                }
                ibar2.addText( font2, s3 );
                resultPanel.addText( smallFont, "\n\n" );
                gamesequence.refresh();
                ((TextDraw) GameState.gameUi).softKeyMode = 2;
                break;

            case 7:
                running = false;

                gamesequence = this;
                messagePanel.clear();
                messagePanel.addText( messageFont, new StringBuffer().append( "" ).append( Texts.get( 169 ) ).append( "" ).toString() );
                resultPanel.clear();
                // The placing text is shown unless this is the third day with a non-empty catch.
                if( dayIndex != 2 || FishCatch.countFish( FishCatch.competitors[0] ) == 0 )
                {
                    Popup ibar3 = resultPanel;
                    Font font3 = messageFont;
                    StringBuffer sbuffer2 = new StringBuffer();
                    int rank = roundIndex;
                    String sbar1;
                    // Positions 0–3 use texts 187–190; any later position is printed as a
                    // one-based number, so roundIndex 7 shows "8.".
                    switch( rank )
                    {
                        case 0:
                            sbar1 = new StringBuffer().append( "" ).append( Texts.get( 187 ) ).append( "" ).toString();
                            break;

                        case 1:
                            sbar1 = new StringBuffer().append( "" ).append( Texts.get( 188 ) ).append( "" ).toString();
                            break;

                        case 2:
                            sbar1 = new StringBuffer().append( "" ).append( Texts.get( 189 ) ).append( "" ).toString();
                            break;

                        case 3:
                            sbar1 = new StringBuffer().append( "" ).append( Texts.get( 190 ) ).append( "" ).toString();
                            break;

                        default:
                            sbar1 = new StringBuffer().append( "" ).append( rank + 1 ).append( "." ).toString();
                            break;
                    }
                    ibar3.addText( font3, sbuffer2.append( sbar1 ).append( "\n\n" ).toString() );
                    resultPanel.addText( smallFont, new StringBuffer().append( "\n" ).append( Texts.get( 172 ) ).append( "\n\n" ).toString() );
                }
                // These two lines are added on every elimination screen, whichever branch above
                // was taken.
                resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 170 ) ).append( "\n\n" ).toString() );
                resultPanel.addText( smallFont, new StringBuffer().append( "" ).append( Texts.get( 181 ) ).append( "\n" ).toString() );
                gamesequence.refresh();
                ((TextDraw) GameState.gameUi).softKeyMode = 2;
                break;

            case 5:
                shiftSchedule();
                break;

            case 0:
                String intro = "";

                // Only competitions 0–2 have an introduction text; the others show an empty body
                // under the day header.
                switch( competitionIndex )
                {
                    case 0:
                        intro = new StringBuffer().append( "" ).append( Texts.get( 348 ) ).append( "" ).toString();
                        break;

                    case 1:
                        intro = new StringBuffer().append( "" ).append( Texts.get( 349 ) ).append( "" ).toString();
                        break;

                    case 2:
                        intro = new StringBuffer().append( "" ).append( Texts.get( 350 ) ).append( "" ).toString();
                        break;

                    default: break;
                }

                // Unlike the other screens, the introduction uses soft-key mode 3.
                showMessage( getProgressText(), intro, 3 );
                break;

            case 4:
                showMessage( new StringBuffer().append( "" ).append( Texts.get( 358 ) ).append( "" ).toString(), new StringBuffer().append( "" ).append( Texts.get( 325 ) ).append( "\n\n" ).append( Texts.get( 326 ) ).append( "\n\n" ).append( Texts.get( 327 ) ).append( "\n" ).toString(), 2 );
                break;
        }

        refresh();
        // state is assigned after the panels are built, so paint and handleInput switch to the new
        // screen only once its text is in place.
        state = id;

        Display.repaint();
        KeyInput.touchAreas = new Hitbox[2];
    }

    /**
     * Prepares and launches one day's round: it resets round data, seeds the field of competitors
     * and sets the time limit. The limit table is in seconds, so 180 becomes 180000 milliseconds.
     * Any exception is printed and the remaining steps, including the screen switch, are skipped.
     */
    private static void startRound() {
        Application.freeMemory();

        try {
            Persistence.resetRound();
            // The number of competitors follows the day: 50, 30 and 10 for days 0–2, with the
            // recorded entry for this competition and day.
            FishCatch.setupCompetitors( fishPerDay[dayIndex], competitorData[competitionIndex][dayIndex], sampleSizes[dayIndex] );
            Persistence.timeLimit = timeLimits[competitionIndex][dayIndex]*1000;
            GameApp.player.catchTotal = 0;
            Persistence.setStatus("");
            running = true;
            LocationData.onRoundStart();

            // A positive bonus left by the last computeStats shows the bonus screen first;
            // otherwise fishing starts at once on a reset play screen.
            if( bonus > 0 ) {
                ((TextDraw) GameState.gameUi).show( GameState.gameUi.bonusScreen, true );
            } else {
                Persistence.beginFishing();
                GameState.gameUi.playScreen.reset();
                ((TextDraw) GameState.gameUi).show( GameState.gameUi.playScreen, true );
            }
        } catch( Exception exception ) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces both panels' text and sets the soft-key mode to screen; it calls Grid.refresh
     * directly rather than this class's refresh override.
     */
    private void showMessage( String message, String result, int screen ) {
        messagePanel.clear();
        messagePanel.addText( messageFont, message );
        resultPanel.clear();
        resultPanel.addText( smallFont, result );
        GameSequence parent = this;
        super.refresh();
        ((TextDraw) GameState.gameUi).softKeyMode = screen;
    }

    /**
     * Recomputes the ranking, then copies each schedule row, shifted left by one column so the id
     * in column 0 is dropped, into the matching competitor row before the standings view is
     * updated.
     */
    private static void shiftSchedule() {
        buildSchedule();
        computeStats();

        for( int i = 0; i < FishCatch.competitors.length - 1; i++ ) {
            for( int j = 0; j < FishCatch.competitors[i].length - 1; j++ ) {
                FishCatch.competitors[i][j] = schedule[i][j + 1];
            }

        }

        GameState.gameUi.updateStandings();
    }

    /**
     * True only on the top-three result screen of a real competition; paint uses it to switch to
     * table mode.
     */
    public static boolean isShowingResults() {
        return state == 6 && competitionIndex < 5;
    }

    // Row 0 of the schedule is the player; the other rows take the remaining competitors by descending score.
    private static void buildSchedule() {
        // Fills schedule for the current day: row 0 gets the player's id and score, and each later
        // row takes the highest remaining score. Column dayIndex + 1 receives the score, so each
        // of the three days keeps its own column.
        int playerCount = 0;
        int temp = 0;
        int lowest = 0;

        // ranking holds [competitor index, score, taken flag] per entry and is sized by the day's
        // field size.
        int[][] ranking = new int[GameSequence.fishPerDay[dayIndex]][3];
        int topPlayer = 0;

        for( ; topPlayer < FishCatch.competitors.length; topPlayer++ ) {
            int weight = FishCatch.rankScore( FishCatch.competitors[topPlayer] );
            ranking[topPlayer][0] = topPlayer;
            ranking[topPlayer][1] = weight;
            ranking[topPlayer][2] = 0;
        }

        schedule[0][0] = ranking[0][0];
        schedule[0][dayIndex + 1] = ranking[0][1];
        playerCount++;

        int i = 0;
        // A selection pass per row fills rows 1 to schedule.length - 2 (rows 1–28 of 30). Because
        // the test is >=, ties go to the later index: scores 5, 9, 9 at indexes 1–3 pick index 3
        // first, then 2, then 1.
        while (playerCount < schedule.length - 1) {
            for (int k = 1; k < ranking.length; k++) {
                if (ranking[k][1] >= i && ranking[k][2] == 0) {
                    temp = k;
                    i = ranking[k][1];
                    lowest = ranking[k][0];
                }
            }

            // Marking the chosen entry keeps it out of later passes, and resetting i to 0 lets the
            // next pass start over.
            ranking[temp][2] = 1;
            schedule[playerCount][0] = lowest;
            schedule[playerCount][dayIndex + 1] = i;
            playerCount++;
            i = 0;
        }
    }

    /**
     * Recomputes the day's statistics from the competitors' catches: sum of weights, number of
     * fish, bonus, average, top and median weight, and the player's sorted position in roundIndex.
     */
    private static void computeStats() {
        topWeight = 0;
        averageWeight = 0;
        totalValue = 0;
        totalWeight = 0;
        medianWeight = 0;
        roundIndex = 0;
        bonus = 0;

        int[] threshold = new int[GameSequence.fishPerDay[dayIndex]];
        for( int i = 0; i < FishCatch.competitors.length; i++ ) {
            int weight = FishCatch.totalWeight( FishCatch.competitors[i] );
            threshold[i] = weight;
            totalWeight += weight;
            totalValue += FishCatch.countFish( FishCatch.competitors[i] );
        }

        int top = FishCatch.totalWeight( FishCatch.competitors[0] );
        // Java evaluates this as (top / 16) * multiplier, so a player weight of 100 gives 6 * 5 =
        // 30.
        bonus = top / 16*bonusMultipliers[competitionIndex];
        // The average divides by the day's field size (50, 30 or 10), not by the number of
        // competitors that were read.
        averageWeight = totalWeight / fishPerDay[dayIndex];
        FishCatch.sort( threshold, null, false, null );
        // topWeight is whatever lands in slot 0 after the sort.
        topWeight = threshold[0];
        // The median slot is fishPerDay / 2 - 1: index 24 for 50, 14 for 30 and 4 for 10.
        medianWeight = threshold[fishPerDay[dayIndex]/2 - 1];

        // The player's rank is the position of their weight in the sorted list
        for( int tempDisplaySteps = 0; tempDisplaySteps < threshold.length; tempDisplaySteps++ ) {
            // Equal weights share the earliest matching slot, because the loop stops at the first
            // match.
            if( top == threshold[tempDisplaySteps] ) {
                roundIndex = tempDisplaySteps;
                break;
            }
        }

    }

    /**
     * Fills the current location's catch: a catch saved earlier by saveCatch is restored in its
     * stored order, otherwise a new one is rolled from that location's tables.
     */
    public static void populateCatch() {
        Persistence.fishCatch.clear();

        int value = LocationData.current;
        if( LocationData.savedCatch[value] ) {
            int i = value;
            FishCatch fishcatch = Persistence.fishCatch;
            int cnt = LocationData.savedCounts[i];
            for( int n = 0; n < cnt; n++ ) {
                fishcatch.add( LocationData.savedTypes[i][n] );
            }
        } else {
        int rollMax;
        // The count is drawn between the location's two bounds, with the upper bound capped at 18;
        // location 0 draws between 4 and 8.
        int n = FishCatch.random( catchCountRange[value][0], catchCountRange[value][1] < 18 ? catchCountRange[value][1] : 18 );
        int[] catchTypeWeights = catchWeightTable[value];
        rollMax = 0;
        // rollMax is the highest type with a non-zero threshold; for the row {0, 100, 50, 20, 0}
        // it is 3.
        for( int t = catchTypeWeights.length - 1; t >= 0; t-- ) {
            if( catchTypeWeights[t] != 0 ) {
                rollMax = t;
                break;
            }
        }

        Persistence.fishCatch.setMaxType( rollMax );
        for( int t = 0; t < n; t++ ) {
            // The thresholds are cumulative: the fish gets the highest type k with roll <
            // threshold[k]. With {0, 100, 50, 20, 0}, a roll of 10 gives type 3, 30 gives type 2
            // and 60 gives type 1.
            int rollValue = FishCatch.random( 0, 99 );
            int matchedType = 0;
            for( int k = catchTypeWeights.length - 1; k >= 0; k-- ) {
                if( rollValue < catchTypeWeights[k] ) {
                    matchedType = k;
                    break;
                }
            }

            // On the first two days of competition 0, types above 3 are lowered to 3.
            if( dayIndex < 2 && GameSequence.competitionIndex == 0 && matchedType > 3 ) {
                matchedType = 3;
            }

            Persistence.fishCatch.add( matchedType );
        }

        }
    }

    /**
     * Records the catch at location idx so populateCatch can restore it: fish whose state is 3 are
     * left out and the rest are packed to the front in their original order.
     */
    public static void saveCatch( int idx ) {
        LocationData.savedCatch[idx] = true;

        int delCount = 0;
        FishCatch fishcatch = Persistence.fishCatch;
        for( int i = 0; i < fishcatch.count; i++ )
        {
            if( fishcatch.states[i] != 3 )
            {
                LocationData.savedTypes[idx][delCount] = fishcatch.types[i];
                delCount++;
            }
        }

        LocationData.savedCounts[idx] = delCount;
    }

    /**
     * Restores progress written by saveState, reading fields in the same order: three ints, then
     * every ShopScreen.owned flag row by row, which needs the array to have the same shape as when
     * it was saved. reset runs first, so state is 0 afterwards, and locations 0 through
     * competitionIndex are unlocked again. An exception is printed and the values read before it
     * are kept.
     */
    public static void loadState( DataInputStream is ) {
        reset();

        try {
            competitionIndex = is.readInt();
            dayIndex = is.readInt();
            totalMoney = is.readInt();

            for(int indexBuff = 0; indexBuff < ShopScreen.owned.length; indexBuff++ ) {
                for( int i = 0; i < ShopScreen.owned[indexBuff].length; i++ ) {
                    ShopScreen.owned[indexBuff][i] = is.readBoolean();
                }

            }

            LocationData.reset();
            for( int m = 0; m <= competitionIndex; m++ ) {
                LocationData.unlock( m );
            }
        } catch( Exception exception ) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes competition, day and money, then each shop ownership flag row by row; loadState must
     * read them back in exactly this order.
     */
    public static void saveState( DataOutputStream dataoutputstream ) {
        try {
            dataoutputstream.writeInt( competitionIndex );
            dataoutputstream.writeInt( dayIndex );
            dataoutputstream.writeInt( totalMoney );

            for( int i = 0; i < ShopScreen.owned.length; i++ ) {
                for( int j = 0; j < ShopScreen.owned[i].length; j++ ) {
                    dataoutputstream.writeBoolean( ShopScreen.owned[i][j] );
                }

            }
        } catch( Exception exception ) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns progress to the first day of the first competition with no money, then resets
     * locations and shop ownership too.
     */
    public static void reset() {
        dayIndex = 0;
        competitionIndex = 0;
        state = 0;
        totalMoney = 0;
        running = false;

        LocationData.reset();
        ShopScreen.reset();
    }

    /**
     * Makes the next onShow build the weigh-in statistics screen.
     */
    public static void markWeighIn() {
        state = 3;
    }

    /**
     * i is the finishing position: 0–2 lead to the prize result screen (state 6), and 3 or worse
     * to the elimination screen (state 7), the next time onShow runs.
     */
    public static void setRound(int i) {
        roundIndex = i;
        if( i <= 2 ) {
            state = 6;
        } else {
            state = 7;
        }
    }

    /**
     * Days 0–2 map to texts 344–346; any other day returns the literal "Error".
     */
    public static String getProgressText() {
        String progress = "Error";

        switch( dayIndex ) {
            case 0: progress = new StringBuffer().append( "" ).append( Texts.get( 344 ) ).append( "" ).toString(); break;
            case 1: progress  = new StringBuffer().append( "" ).append( Texts.get( 345 ) ).append( "" ).toString(); break;
            case 2: progress  = new StringBuffer().append( "" ).append( Texts.get( 346 ) ).append( "" ).toString(); break;
        }

        return progress;
    }

    /**
     * Round time limits in seconds, one row per competition, indexed by
     * [competitionIndex][dayIndex].
     */
    private static int[][] timeLimits = {
            { 180, 180, 180, 180 }, { 180, 180, 180, 180 }, { 180, 180, 180, 180 },
            { 180, 180, 180, 180 }, { 180, 180, 180, 180 } };
    /**
     * One row per location (indexed by LocationData.current) of cumulative roll thresholds out of
     * 100, one per fish type; see populateCatch.
     */
    private static final int[][] catchWeightTable = { { 0, 100, 50, 20, 0 }, { 0, 100, 80, 40, 0 }, { 0, 100, 80, 40, 0 },
            { 0, 100, 40, 10, 0 }, { 100, 40, 10, 0, 0 }, { 0, 0, 100, 70, 40 }, { 0, 0, 100, 80, 40 },
            { 0, 0, 100, 90, 70 } };
    /**
     * Minimum and maximum fish count per location, matching the rows of catchWeightTable.
     */
    private static final int[][] catchCountRange = { { 4, 8 }, { 6, 8 }, { 6, 12 }, { 6, 12 }, { 5, 12 }, { 5, 12 },
            { 5, 12 }, { 5, 12 } };
    /**
     * Competitor records per [competition][day], filled once from the labelled table in the
     * constructor.
     */
    private static short[][][] competitorData = new short[5][3][];
    public static final int[] fishPerDay = { 50, 30, 10 };
    /**
     * Per-day cutoff compared with the player's zero-based sorted position at weigh-in.
     */
    public static final int[] targetWeights = { 30, 10, 10 };
    private static int[] sampleSizes = { 3, 3, 3, 3, 3 };
    private static int[] bonusMultipliers = { 5, 5, 5, 5, 5 };
    /**
     * Prize money by zero-based finishing position; 25 entries, which is why screen 6 only pays
     * positions below 25.
     */
    private static int[] prizeTable = { 1000, 800, 700, 600, 500, 450, 400, 350, 300, 250, 200, 150, 100, 100,
            100, 100, 100, 50, 50, 50, 50, 50, 50, 50, 50 };
    public static int competitionIndex = 0;
    public static int dayIndex = 0;
    public static int totalMoney = 0;
    public static boolean running = false;
    private static int state = 0;
    /**
     * One row per ranked entry: column 0 is the competitor index and columns 1–3 hold day 0–2
     * scores; it is sized by the second day's field of 30.
     */
    private static int schedule[][] = new int[fishPerDay[1]][4];
    private static int topWeight = 0;
    private static int averageWeight = 0;
    private static int totalValue = 0;
    private static int totalWeight = 0;
    private static int medianWeight = 0;
    /**
     * The player's zero-based sorted position, set by computeStats or setRound and read by the
     * result and elimination screens.
     */
    private static int roundIndex = 0;
    /**
     * Bonus money for the current day from computeStats, plus any prize added on screen 6; a
     * positive value routes startRound through the bonus screen.
     */
    private static int bonus = 0;
    private static Image backgroundImage = null;

    /**
     * The panels and fonts are static but assigned only in the constructor, so an instance must
     * exist before showScreen or onShow runs.
     */
    private static Popup messagePanel;
    public static Dialog screenManager;
    private static Popup resultPanel;
    private static Font messageFont;
    private static Font smallFont;


}
