package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Menu;
import unnamed.SceneCanvas;
import unnamed.ScrollPanel;

/**
 * Help, controls: the page holds its text (it opened laid out by nothing, text height 0) and
 * scrolls down with the key, the bar's thumb moving with the text (it went to the end at once).
 */
public class HelpPageTest {
    @Test
    public void controlsPageShowsItsTextAndScrolls() {
        Emulator emu = Play.toMainMenu();
        Menu help = (Menu) RecordsTest.scene("helpMenu");
        ScrollPanel page = (ScrollPanel) RecordsTest.scene("controlsHelpScreen");
        Play.until(emu, -2, () -> GameMainScreen.mainMenu.getSelected() == GameMainScreen.mainMenu.items.elementAt(3));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == help);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == page);
        assertTrue("text laid out", emu.waitFor(5000, () -> page.content.textBounds.height > page.bounds.height
                && Recorder.paintScreen().drawnOnScreen("\u5c06\u684c\u5b50\u5411\u4e0a\u79fb\u52a8\uff1a")));
        Play.until(emu, -2, () -> page.content.offset < 0);
        int end = page.scrollBar.length - page.scrollBar.viewLength;
        assertTrue("thumb " + page.scrollBar.value + " follows the text " + page.content.offset,
                page.scrollBar.value == -page.content.offset && page.scrollBar.value < end);
    }
}
