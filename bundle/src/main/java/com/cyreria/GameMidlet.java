/*
 * Hosts the MIDlet: the constructor registers the static instance, creates a Session and the
 * module cache, and starts a StartupTask thread. Modules are created by reflection from class
 * names and cached, at most 10 at a time; startModule takes a named one or walks moduleClassNames
 * through loadIndex, and enterModule disposes the previous module on request, creates shared
 * screens lazily, switches screens and starts the module. switchPage tears down that module phase
 * and hands control to a GamePage, to which lifecycle calls are forwarded while running is true;
 * suspendGame stops it again. Other helpers persist one string per record store and read
 * application properties for locale and mode.
 */
package com.cyreria;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Constants, CoreServices {
    /**
     * Set by the constructor; CountdownTask and several methods here reach the MIDlet through it.
     */
    public static GameMidlet instance = null;
    private final String recordPrefix = "SRS";
    private final int storeKey = 41742;
    private final byte majorVersion = 1;
    private final byte minorVersion = 10;
    private GamePage currentPage;
    private String currentModuleName;
    private GameModule currentModule;
    /**
     * Cache of created modules keyed by class name; getModule fills it, while enterModule and
     * switchPage remove and destroy entries.
     */
    private Hashtable modules;
    /**
     * Index of the next moduleClassNames entry nextModule will try; only nextModule and
     * advancePastLoader change it, and only forward.
     */
    private int loadIndex = 0;
    /**
     * Cleared once the first module reporting isFirstLaunchModule has started, which ends
     * isInitialRun.
     */
    private boolean firstLaunch = true;
    /**
     * Load order for nextModule; names may repeat, and "com.cyreria.j" marks the loader position that
     * advancePastLoader and hasPassedLoader look for.
     */
    public final String[] moduleClassNames = {"com.cyreria.r", "com.cyreria.w", "com.cyreria.t", "com.cyreria.n", "com.cyreria.n", "com.cyreria.o", "com.cyreria.p", "com.cyreria.q", "com.cyreria.v", "com.cyreria.bm", "com.cyreria.ex", "com.cyreria.j", "com.cyreria.n", "com.cyreria.p"};
    /**
     * Null while a plain displayable from showDisplayable is on screen; switchScreen sets it
     * again.
     */
    public GameScreen activeScreen;
    private GameScreen mainScreen;
    private GameScreen helpScreen;
    /**
     * True from switchPage until suspendGame; startApp and pauseApp forward to the page only while
     * it is set.
     */
    public volatile boolean running = false;
    public Session session;
    /**
     * Property read by detectLocale; absent, it behaves as the auto prefix.
     */
    private String forceLocaleKey = "Skinner-Force-Locale";
    private String localeProperty = "microedition.locale";
    private String autoLocalePrefix = "auto-";
    private String menuLocaleValue = "menu";
    private final String wapValue = "wap";
    private final String wapStaticValue = "wapstatic";
    private final String staticValue = "static";
    private final String offValue = "off";
    /**
     * Property read by getSkinnerMode and compared with the four mode values above.
     */
    private final String implKey = "Skinner_MG_Impl";

    public GameMidlet() {
        instance = this;
        this.session = new Session();
        this.modules = new Hashtable();
        // StartupTask runs on its own thread, so the constructor returns without waiting for it.
        new Thread(new StartupTask(this)).start();
    }

    /**
     * Yields null when the class is missing or cannot be instantiated, so callers keep a null
     * screen.
     */
    private GameScreen createScreen(String name) {
        GameScreen screen = null;

        try {
            screen = (GameScreen)Class.forName(name).newInstance();
        } catch (ClassNotFoundException ignored) {
        } catch (InstantiationException ignored) {
        } catch (IllegalAccessException ignored) {
        }

        return screen;
    }

    /**
     * Before switchPage has set running, the platform's start and pause calls do nothing.
     */
    public void startApp() {
        if (this.running && this.currentPage != null) {
            this.currentPage.start();
        }

    }

    public void pauseApp() {
        if (this.running && this.currentPage != null) {
            this.currentPage.pause();
        }

    }

    /**
     * Drops references to the shared screens and session; the cached modules are not destroyed
     * here.
     */
    public void destroyApp(boolean partial) {
        this.helpScreen = null;
        this.mainScreen = null;
        this.session = null;
    }

    /**
     * Returns the first entry from loadIndex onward that getModule can supply, leaving loadIndex
     * one past it, or null when the list runs out.
     */
    private GameModule nextModule() {
        if (this.loadIndex >= this.moduleClassNames.length) {
            return null;
        } else {
            GameModule module;
            // Each try advances loadIndex, so failed names are skipped for good; e.g. from index
            // 3, if entry 3 loads, loadIndex becomes 4. Once 10 modules are cached, every uncached
            // name fails and is skipped.
            for(module = null; (module = this.getModule(this.moduleClassNames[this.loadIndex++])) == null && this.loadIndex < this.moduleClassNames.length; module = null) {
            }

            return module;
        }
    }

    /**
     * Moves loadIndex to just after the first "com.cyreria.j" at or beyond the current index; if none
     * remains, loadIndex is left unchanged.
     */
    private void advancePastLoader() {
        for(int i = this.loadIndex; i < this.moduleClassNames.length; ++i) {
            if (this.moduleClassNames[i].equals("com.cyreria.j")) {
                this.loadIndex = i + 1;
                break;
            }
        }

    }

    /**
     * True once any "com.cyreria.j" entry lies before loadIndex, i.e. nextModule or advancePastLoader
     * has moved past it.
     */
    public boolean hasPassedLoader() {
        for(int i = 0; i < this.loadIndex && i < this.moduleClassNames.length; ++i) {
            if (this.moduleClassNames[i].equals("com.cyreria.j")) {
                return true;
            }
        }

        return false;
    }

    /**
     * suspend true first runs suspendGame, which stops the page and sleeps about a second before
     * the module is fetched.
     */
    public GameModule loadModule(String className, boolean suspend) {
        if (suspend) {
            this.suspendGame();
        }

        return this.getModule(className);
    }

    /**
     * Returns the cached instance when present, otherwise creates one by reflection and caches it
     * only if it is a GameModule.
     */
    public GameModule getModule(String className) {
        try {
            Object obj = this.modules.get(className);
            if (obj != null) {
                return (GameModule)obj;
            } else if (this.modules.size() == 10) {
                return null;
            } else {
                Class moduleClass = Class.forName(className);
                obj = moduleClass.newInstance();
                if (obj instanceof GameModule) {
                    GameModule module = (GameModule)obj;
                    this.modules.put(className, module);
                    return module;
                } else {
                    return null;
                }
            }
        } catch (ClassNotFoundException ex) {
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Logs each cached module's string form, space-separated, under the tag "CoreMIDlet".
     */
    public void printModules() {
        StringBuffer buffer = new StringBuffer("Modules:");
        Enumeration keys = this.modules.keys();

        while(keys.hasMoreElements()) {
            Object name = keys.nextElement();
            buffer.append(this.modules.get(name)).append(" ");
        }

        this.logMessage(buffer.toString(), "CoreMIDlet");
    }

    public Display getDisplay() {
        return Display.getDisplay(instance);
    }

    /**
     * Null when the display shows the active screen, so callers only ever get a displayable shown
     * by other means.
     */
    public Displayable getCurrentDisplayable() {
        Displayable current = this.getDisplay().getCurrent();
        if (this.activeScreen != null && current == this.activeScreen.getDisplayable()) {
            current = null;
        }

        return current;
    }

    /**
     * A null argument is ignored. Clearing activeScreen marks that no game screen is showing, and
     * the displayable is kept on the current page so restoreDisplayable can show it again.
     */
    public void showDisplayable(Displayable display) {
        if (display != null) {
            this.activeScreen = null;
            System.gc();

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (this.currentPage != null) {
                this.currentPage.displayable = display;
            }

            this.getDisplay().setCurrent(display);
            Thread.yield();

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }

        }
    }

    /**
     * Requires a current page, which exists only between switchPage and suspendGame.
     */
    public void restoreDisplayable() {
        if (this.currentPage.displayable != null) {
            this.getDisplay().setCurrent(this.currentPage.displayable);
        }

    }

    /**
     * Requires activeScreen to be non-null; switchScreen checks this before calling.
     */
    public void refreshScreen() {
        this.activeScreen.update();
        this.activeScreen.repaint();
    }

    /**
     * Only "com.cyreria.g" and "com.cyreria.f" select a screen, and only if it was created; an unknown
     * name or the already active screen just refreshes the active one.
     */
    public void switchScreen(String screenName) {
        GameScreen screen = null;
        if (screenName.equals("com.cyreria.g") && this.mainScreen != null) {
            if (this.activeScreen != this.mainScreen) {
                screen = this.mainScreen;
            }
        } else if (screenName.equals("com.cyreria.f") && this.helpScreen != null && this.activeScreen != this.helpScreen) {
            screen = this.helpScreen;
        }

        // The new screen is attached to the display before it becomes active and is refreshed.
        if (screen != null) {
            screen.attach(this.getDisplay());
            this.activeScreen = screen;
        }

        if (this.activeScreen != null) {
            this.refreshScreen();
        }
    }

    /**
     * Synchronized, so concurrent starts cannot interleave cache and loadIndex changes. A null
     * name means the next module from moduleClassNames, and running out of entries exits the
     * MIDlet. A named module that cannot be loaded just returns false.
     */
    public synchronized boolean startModule(String moduleName, Object[] args, boolean dispose) {
        GameModule module = null;
        if (moduleName == null) {
            module = this.nextModule();
            if (module == null) {
                this.exitGame();
                return false;
            }

            // nextModule has already moved loadIndex past the chosen entry, so its name sits at
            // loadIndex - 1.
            moduleName = this.moduleClassNames[this.loadIndex - 1];
        } else {
            module = this.getModule(moduleName);
        }

        if (module == null) {
            return false;
        } else {
            this.enterModule(module, moduleName, args, dispose);
            return true;
        }
    }

    /**
     * The previous module is removed from the cache and destroyed only when dispose is set and it
     * differs from the new one; re-entering the same module keeps it.
     */
    private void enterModule(GameModule module, String moduleName, Object[] args, boolean dispose) {
        if (this.currentModule != null && dispose && this.currentModule != module) {
            this.modules.remove(this.currentModuleName);
            this.currentModule.destroy();
            this.currentModule = null;
        }

        // switchPage nulls the session, so the module phase gets a fresh one here.
        if (this.session == null) {
            this.session = new Session();
        }

        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }

        // Shared screens are created once, on the first module that asks, and kept until
        // switchPage disposes of them.
        if (this.helpScreen == null && module.usesHelpScreen()) {
            this.helpScreen = this.createScreen("com.cyreria.f");
        }

        if (this.mainScreen == null && module.usesMainScreen()) {
            this.mainScreen = this.createScreen("com.cyreria.g");
        }

        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }

        if (this.modules == null) {
            this.modules = new Hashtable();
        }

        this.currentModule = module;
        this.currentModuleName = moduleName;
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException ignored) {
        }

        // The screen is switched before start so the module starts with its screen active.
        instance.switchScreen(module.getScreenName());
        module.start(args);
        // Cleared only after start, so isInitialRun still reports true while the first-launch
        // module is starting.
        if (this.currentModule.isFirstLaunchModule() && this.firstLaunch) {
            this.firstLaunch = false;
        }

    }

    /**
     * Requires a current module; true only until the first first-launch module has finished start.
     */
    public boolean isInitialRun() {
        return this.currentModule.isFirstLaunchModule() && this.firstLaunch;
    }

    public GameModule getCurrentModule() {
        return this.currentModule;
    }

    /**
     * Any failure, or a class that is not a GamePage, yields null.
     */
    private GamePage createPage(String name) {
        try {
            Class pageClass = Class.forName(name);
            Object obj = pageClass.newInstance();
            return obj instanceof GamePage ? (GamePage)obj : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Runs once: after running is set, later calls do nothing. Tears down screens, session,
     * resources and every cached module except "com.cyreria.j", then creates and starts the named
     * page.
     */
    public synchronized void switchPage(String name) {
        // suspendGame clears running, so a later call after it goes through again.
        if (!this.running) {
            long start = System.currentTimeMillis();

            try {
                Thread.sleep(1000L);
                // Moves loadIndex past the "com.cyreria.j" entry, so a later nextModule resumes
                // after it.
                this.advancePastLoader();
                this.refreshScreen();
                if (this.mainScreen != null) {
                    this.mainScreen.dispose();
                }

                this.mainScreen = null;
                if (this.helpScreen != null) {
                    this.helpScreen.dispose();
                }

                this.helpScreen = null;
                this.session.clear();
                this.session = null;
                ResourceManager.getInstance().release();

                Object obj;
                String key;
                // Unload every module except the loader module
                for(Enumeration keys = this.modules.keys(); keys.hasMoreElements(); obj = null) {
                    key = (String)keys.nextElement();
                    if (!key.equals("com.cyreria.j")) {
                        obj = this.modules.remove(key);
                        if (obj != null) {
                            ((GameModule)obj).destroy();
                            obj = null;
                        }
                    }
                }

                System.gc();
                Thread.sleep(100L);
                System.gc();
                Thread.sleep(500L);
                // createPage may return null; running is still set, and start is skipped below.
                this.currentPage = this.createPage(name);
                boolean minTime = false;
                long now = System.currentTimeMillis();
                if (minTime) {
                    long minDuration = 3000L;
                    if (now - start < minDuration) {
                        try {
                            Thread.sleep(minDuration - (now - start));
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Set before start so lifecycle calls during the page's start are forwarded.
                this.running = true;
                if (this.currentPage != null) {
                    try {
                        this.currentPage.start();
                    } catch (Exception ignored) {
                    }
                }

                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
                ;
            }

        }
    }

    /**
     * Callable even when not running: the page is always released, and the call still sleeps about
     * a second.
     */
    public synchronized void suspendGame() {
        if (this.running) {
            this.running = false;

            try {
                // stop(false) is called only if running was set; its failures are swallowed.
                this.currentPage.stop(false);
            } catch (Exception ignored) {
            }
        }

        if (this.currentPage != null) {
            this.currentPage.displayable = null;
            this.currentPage = null;
        }

        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }

    }

    /**
     * Builds "Game" + index + "-" + key, e.g. index 2 and key "Name" give "Game2-Name".
     */
    public String getGameProperty(String key, int gameIndex) {
        String property = new StringBuffer().append("Game").append(gameIndex).append("-").append(key).toString();
        return instance.getAppProperty(property);
    }

    /**
     * Keeps only the text after the last '.', so "com.cyreria.Score" reads store "SRS41742.Score"; the
     * prefix matches recordPrefix followed by storeKey. Returns the trimmed record 1, or null if
     * the store cannot be opened or is empty.
     */
    public String readRecord(String id) {
        Object readData = null;
        boolean storeOpened = false;
        RecordStore store = null;
        int index = id.lastIndexOf(46);
        if (index != -1) {
            id = id.substring(index + 1, id.length());
        }

        id = new StringBuffer().append("SRS41742.").append(id).toString();

        try {
            // Opened with create-if-missing, so reading an unknown id leaves an empty store behind
            // and returns null.
            store = RecordStore.openRecordStore(id, true);
            storeOpened = true;
        } catch (Exception ignored) {
        }

        try {
            if (storeOpened && store != null && store.getNumRecords() > 0) {
                // Only record 1 is read; the bytes are decoded with the platform default encoding
                // and trimmed.
                byte[] b = store.getRecord(1);
                if (b != null) {
                    readData = (new String(b)).trim();
                }
            }
        } catch (Exception ignored) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return (String)readData;
    }

    /**
     * Uses the same id-to-store naming as readRecord and keeps one string in record 1; all
     * failures are swallowed.
     */
    public void writeRecord(String id, String data) {
        boolean storeOpened = false;
        int index = id.lastIndexOf(46);
        if (index != -1) {
            id = id.substring(index + 1, id.length());
        }

        id = new StringBuffer().append("SRS41742.").append(id).toString();
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(id, true);
            storeOpened = true;
        } catch (Exception ignored) {
        }

        if (storeOpened && store != null) {
            try {
                byte[] barr = data.getBytes();
                boolean recordExists = true;

                try {
                    // Probing record 1 decides between overwriting it and adding a record; in a
                    // store that never held records, addRecord gives ID 1.
                    store.getRecord(1);
                } catch (InvalidRecordIDException ex) {
                    recordExists = false;
                }

                if (recordExists) {
                    store.setRecord(1, barr, 0, barr.length);
                } else {
                    store.addRecord(barr, 0, barr.length);
                }
            } catch (Exception ignored) {
            }
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Fetching the value may create and cache the module as a side effect.
     */
    public Object getModuleValue(String moduleName, byte key) {
        GameModule module = this.getModule(moduleName);
        return module == null ? null : module.getValue(key);
    }

    /**
     * One key is answered by a fixed string; every other key needs a current module.
     */
    public String getGameAttribute(String key) {
        return key.equals("Game-Name") ? "2 for 1 Summer Pack" : this.currentModule.getAttribute(key);
    }

    /**
     * Returns an index into Constants.LANGUAGE_CODES, or -1 when nothing matches or the forced
     * value is "menu".
     */
    public byte detectLocale() {
        String forcedLocale = this.getAppProperty(this.forceLocaleKey);
        if (null == forcedLocale) {
            forcedLocale = this.autoLocalePrefix;
        }

        String systemLocale = System.getProperty(this.localeProperty);

        String systemLang;
        try {
            // First two letters, lowercased; a missing or shorter locale gives "".
            systemLang = systemLocale.toLowerCase().trim().substring(0, 2);
        } catch (Exception ex) {
            systemLang = "";
        }

        // Auto mode tries the system language first, then the two letters after the five-character
        // prefix, e.g. "auto-fr" gives "fr".
        if (forcedLocale.startsWith(this.autoLocalePrefix)) {
            String systemCode = systemLang;

            for(byte i = 0; i < Constants.LANGUAGE_CODES.length; ++i) {
                if (systemCode.equals(Constants.LANGUAGE_CODES[i])) {
                    return i;
                }
            }

            String forcedLang;
            try {
                forcedLang = forcedLocale.substring(5, 7);
            } catch (Exception ex) {
                forcedLang = "";
            }

            for(byte i = 0; i < Constants.LANGUAGE_CODES.length; ++i) {
                if (forcedLang.equals(Constants.LANGUAGE_CODES[i])) {
                    return i;
                }
            }
        } else if (!forcedLocale.equals(this.menuLocaleValue)) {
            String forcedLang;
            try {
                forcedLang = forcedLocale.substring(0, 2);
            } catch (Exception ex) {
                forcedLang = "";
            }

            // Makes a forced value starting with "cs" match the code "cz".
            if ("cs".equals(forcedLang)) {
                forcedLang = "cz";
            }

            byte i;
            for(i = 0; i < Constants.LANGUAGE_CODES.length; ++i) {
                if (forcedLang.equals(Constants.LANGUAGE_CODES[i])) {
                    return i;
                }
            }

            // A forced value that matches no code falls back to the system language.
            for(i = 0; i < Constants.LANGUAGE_CODES.length; ++i) {
                if (systemLang.equals(Constants.LANGUAGE_CODES[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void resumePage() {
        if (this.currentPage != null) {
            this.currentPage.resume();
        }

    }

    public void hidePage() {
        if (this.currentPage != null) {
            this.currentPage.hide();
        }

    }

    /**
     * Maps "wap" to 0, "wapstatic" to 1 and "static" to 2; a missing, empty or any other value
     * gives 3.
     */
    public byte getSkinnerMode() {
        String skinnerMode = instance.getAppProperty(this.implKey);
        if (skinnerMode != null && !skinnerMode.equals("")) {
            if (!skinnerMode.equals(this.staticValue) && !skinnerMode.equals(this.wapValue) && !skinnerMode.equals(this.wapStaticValue)) {
                return 3;
            } else if (skinnerMode.equals(this.offValue)) {
                return 3;
            } else if (skinnerMode.equals(this.wapValue)) {
                return 0;
            } else if (skinnerMode.equals(this.wapStaticValue)) {
                return 1;
            } else {
                return (byte)(skinnerMode.equals(this.staticValue) ? 2 : 3);
            }
        } else {
            return 3;
        }
    }

    /**
     * Asks the platform to open the URL, ignoring ConnectionNotFoundException, then exits the
     * MIDlet whatever the outcome.
     */
    public void openUrl(String url) {
        System.gc();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }

        try {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException ignored) {
        }

        try {
            Thread.sleep(1000L);
        } catch (Exception ignored) {
        }

        instance.exitGame();
    }

    /**
     * Under MIDP, notifyDestroyed does not call destroyApp, so its cleanup is skipped on this
     * path.
     */
    public void exitGame() {
        this.notifyDestroyed();
    }

    /**
     * Prints to standard output, e.g. "Thread: main, Class: CoreMIDlet, Out: hello".
     */
    public void logMessage(String msg, String className) {
        System.out.println(new StringBuffer().append("Thread: ").append(Thread.currentThread().getName()).append(", ").append("Class: ").append(className).append(", ").append("Out: ").append(msg).toString());
    }

    public int identity(int i) {
        return i;
    }

    /**
     * Looks a name and version pair up in a fixed table and loads the mapped class; pairs not in
     * the table, or versions other than 1 and 2, give null.
     */
    public Class mapClassName(String name, int version) {
        try {
            if (version == 2 && "com.cyreria.SkinnerProxy".equals(name)) {
                return Class.forName("com.cyreria.z");
            } else if (version == 2 && "com.dorbeno.j2me.lib.sys.Application2".equals(name)) {
                return Class.forName("com.dorbeno.j2me.lib.sys.Application2");
            } else if (version == 2 && "com.dorbeno.j2me.game.GameApp2".equals(name)) {
                return Class.forName("com.dorbeno.j2me.game.GameApp2");
            } else if (version == 2 && "z2".equals(name)) {
                return Class.forName("bbsa");
            } else if (version == 2 && "y2".equals(name)) {
                return Class.forName("bbra");
            } else if (version == 2 && "x2".equals(name)) {
                return Class.forName("bbqa");
            } else if (version == 2 && "w2".equals(name)) {
                return Class.forName("bbpa");
            } else if (version == 2 && "v2".equals(name)) {
                return Class.forName("bboa");
            } else if (version == 2 && "u2".equals(name)) {
                return Class.forName("bbna");
            } else if (version == 2 && "t2".equals(name)) {
                return Class.forName("bbma");
            } else if (version == 2 && "s2".equals(name)) {
                return Class.forName("bbla");
            } else if (version == 2 && "r2".equals(name)) {
                return Class.forName("bbka");
            } else if (version == 2 && "q2".equals(name)) {
                return Class.forName("bbja");
            } else if (version == 2 && "p2".equals(name)) {
                return Class.forName("bbia");
            } else if (version == 2 && "o2".equals(name)) {
                return Class.forName("bbha");
            } else if (version == 2 && "n2".equals(name)) {
                return Class.forName("bbga");
            } else if (version == 2 && "m2".equals(name)) {
                return Class.forName("bbfa");
            } else if (version == 2 && "l2".equals(name)) {
                return Class.forName("bbea");
            } else if (version == 2 && "k2".equals(name)) {
                return Class.forName("bbda");
            } else if (version == 2 && "j2".equals(name)) {
                return Class.forName("bbca");
            } else if (version == 2 && "i2".equals(name)) {
                return Class.forName("bbba");
            } else if (version == 2 && "h2".equals(name)) {
                return Class.forName("bbaa");
            } else if (version == 2 && "g2".equals(name)) {
                return Class.forName("bza");
            } else if (version == 2 && "f2".equals(name)) {
                return Class.forName("bya");
            } else if (version == 2 && "e2".equals(name)) {
                return Class.forName("bxa");
            } else if (version == 2 && "d2".equals(name)) {
                return Class.forName("bwa");
            } else if (version == 2 && "c2".equals(name)) {
                return Class.forName("bva");
            } else if (version == 2 && "b2".equals(name)) {
                return Class.forName("bua");
            } else if (version == 2 && "al2".equals(name)) {
                return Class.forName("bta");
            } else if (version == 2 && "ak2".equals(name)) {
                return Class.forName("bsa");
            } else if (version == 2 && "aj2".equals(name)) {
                return Class.forName("bra");
            } else if (version == 2 && "ai2".equals(name)) {
                return Class.forName("bqa");
            } else if (version == 2 && "ah2".equals(name)) {
                return Class.forName("bpa");
            } else if (version == 2 && "ag2".equals(name)) {
                return Class.forName("boa");
            } else if (version == 2 && "af2".equals(name)) {
                return Class.forName("bna");
            } else if (version == 2 && "ae2".equals(name)) {
                return Class.forName("bma");
            } else if (version == 2 && "ad2".equals(name)) {
                return Class.forName("bla");
            } else if (version == 2 && "ac2".equals(name)) {
                return Class.forName("bka");
            } else if (version == 2 && "ab2".equals(name)) {
                return Class.forName("bja");
            } else if (version == 2 && "aa2".equals(name)) {
                return Class.forName("bia");
            } else if (version == 2 && "a2".equals(name)) {
                return Class.forName("bha");
            } else if (version == 1 && "com.cyreria.SkinnerProxy".equals(name)) {
                return Class.forName("com.cyreria.z");
            } else if (version == 1 && "z1".equals(name)) {
                return Class.forName("bga");
            } else if (version == 1 && "y1".equals(name)) {
                return Class.forName("bfa");
            } else if (version == 1 && "x1".equals(name)) {
                return Class.forName("bea");
            } else if (version == 1 && "w1".equals(name)) {
                return Class.forName("bda");
            } else if (version == 1 && "v1".equals(name)) {
                return Class.forName("bca");
            } else if (version == 1 && "u1".equals(name)) {
                return Class.forName("bba");
            } else if (version == 1 && "t1".equals(name)) {
                return Class.forName("baa");
            } else if (version == 1 && "s1".equals(name)) {
                return Class.forName("za");
            } else if (version == 1 && "r1".equals(name)) {
                return Class.forName("ya");
            } else if (version == 1 && "q1".equals(name)) {
                return Class.forName("xa");
            } else if (version == 1 && "p1".equals(name)) {
                return Class.forName("wa");
            } else if (version == 1 && "o1".equals(name)) {
                return Class.forName("va");
            } else if (version == 1 && "n1".equals(name)) {
                return Class.forName("ua");
            } else if (version == 1 && "m1".equals(name)) {
                return Class.forName("ta");
            } else if (version == 1 && "l1".equals(name)) {
                return Class.forName("sa");
            } else if (version == 1 && "k1".equals(name)) {
                return Class.forName("ra");
            } else if (version == 1 && "j1".equals(name)) {
                return Class.forName("qa");
            } else if (version == 1 && "i1".equals(name)) {
                return Class.forName("pa");
            } else if (version == 1 && "h1".equals(name)) {
                return Class.forName("oa");
            } else if (version == 1 && "g1".equals(name)) {
                return Class.forName("na");
            } else if (version == 1 && "f1".equals(name)) {
                return Class.forName("ma");
            } else if (version == 1 && "e1".equals(name)) {
                return Class.forName("la");
            } else if (version == 1 && "d1".equals(name)) {
                return Class.forName("ka");
            } else if (version == 1 && "c1".equals(name)) {
                return Class.forName("ja");
            } else if (version == 1 && "b1".equals(name)) {
                return Class.forName("ia");
            } else if (version == 1 && "ag1".equals(name)) {
                return Class.forName("ha");
            } else if (version == 1 && "af1".equals(name)) {
                return Class.forName("ga");
            } else if (version == 1 && "ae1".equals(name)) {
                return Class.forName("fa");
            } else if (version == 1 && "ad1".equals(name)) {
                return Class.forName("ea");
            } else if (version == 1 && "ac1".equals(name)) {
                return Class.forName("da");
            } else if (version == 1 && "ab1".equals(name)) {
                return Class.forName("ca");
            } else if (version == 1 && "aa1".equals(name)) {
                return Class.forName("ba");
            } else {
                return version == 1 && "a1".equals(name) ? Class.forName("a1") : null;
            }
        } catch (ClassNotFoundException notFound) {
            // A missing mapped class reaches the caller as the original ClassNotFoundException,
            // undeclared; the throw keyword only satisfies the compiler, since sneakyThrow never
            // returns.
            throw sneakyThrow(notFound);
        }
    }

    // Passes a checked exception on to the caller without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the exception propagates unchanged.
        throw (T) thrown;
    }
}
