import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator (headless) as a user would and reaches the running game
 * through the MIDlet's own class loader: each start gets fresh copies of the game's classes.
 */
final class GameHarness
{
    final ClassLoader loader;
    final Object canvas;

    private GameHarness(final Object midlet) throws Exception
    {
        loader = midlet.getClass().getClassLoader();
        Object screen = null;
        for (int i = 0; i < 200 && screen == null; ++i) {
            Thread.sleep(20);
            screen = get("GloftMBRC", "screen");
        }
        canvas = screen;
    }

    /** Starts the program; rms is "memory" or "file" (Headless puts "--rms memory" first, so null is memory too). */
    static GameHarness start(final String rms) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        final Object before = MIDletBridge.getCurrentMIDlet();
        final String jad = new java.io.File("GloftMBRC.jad").getAbsolutePath();
        if (rms != null) {
            Headless.main(new String[] { "--rms", rms, "--propertiesjad", jad, "GloftMBRC" });
        }
        else {
            Headless.main(new String[] { "--propertiesjad", jad, "GloftMBRC" });
        }
        Object midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && (midlet == null || midlet == before); ++i) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return new GameHarness(midlet);
    }

    Field field(final String cls, final String name) throws Exception
    {
        final Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(final String cls, final String name) throws Exception
    {
        return field(cls, name).get(null);
    }

    int getInt(final String cls, final String name) throws Exception
    {
        return ((Number)get(cls, name)).intValue();
    }

    void set(final String cls, final String name, final Object value) throws Exception
    {
        field(cls, name).set(null, value);
    }

    Object call(final String cls, final String name, final Object... args) throws Exception
    {
        for (final Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                }
                catch (final Throwable t) {
                    throw new Exception(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The id of the running screen. */
    int screen() throws Exception
    {
        final int[] queue = (int[])get("GameConfig", "screenQueue");
        return queue[getInt("GameConfig", "screenHead")];
    }

    /** Presses and releases a key through the canvas, then lets the game take it. */
    void key(final int code) throws Exception
    {
        invoke("keyPressed", code);
        invoke("keyReleased", code);
        ticks(3);
    }

    private void invoke(final String name, final int code) throws Exception
    {
        final Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        // a method handle: after 15 reflective calls the JDK makes an accessor class the MIDlet's loader cannot link
        try {
            java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(canvas, code);
        }
        catch (final Throwable t) {
            throw new Exception(t);
        }
    }

    void ticks(final int n) throws Exception
    {
        final int start = getInt("GameConfig", "frameCount");
        for (int i = 0; i < 100 * n && getInt("GameConfig", "frameCount") < start + n; ++i) {
            Thread.sleep(10);
        }
    }

    /** Waits up to ms for the given screen to run; true when it does. */
    boolean waitScreen(final int id, final long ms) throws Exception
    {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (screen() == id) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** From the start to the main menu on a first run: English, sound on, the title page. */
    void toMenu() throws Exception
    {
        if (!waitScreen(106, 20000)) {
            throw new AssertionError("no language screen");
        }
        key(-5);
        if (!waitScreen(55, 10000)) {
            throw new AssertionError("no sound question");
        }
        // the notice stays four seconds before the question; yes is one up
        for (int i = 0; i < 300 && getInt("ScreenFlow", "noticePhase") == 0; ++i) {
            Thread.sleep(20);
        }
        key(-1);
        key(-7);
        if (!waitScreen(5, 10000)) {
            throw new AssertionError("no title");
        }
        ticks(10);
        key(-5);
        if (!waitScreen(6, 10000)) {
            throw new AssertionError("no main menu");
        }
        ticks(5);
        // the welcome dialog closes after its hint
        for (int i = 0; i < 3 && getInt("GameConfig", "subState") == 14; ++i) {
            key(-5);
        }
    }

    /** From the main menu into settings, its fifth entry. */
    void openSettings() throws Exception
    {
        for (int i = 0; i < 4; ++i) {
            key(-2);
        }
        key(-5);
        if (!waitScreen(12, 5000)) {
            throw new AssertionError("no settings");
        }
        ticks(3);
    }

    /** Starts a game from the menu as free play does: the game, its result, then the menu. */
    void startGame(final int id) throws Exception
    {
        set("GameConfig", "world", Integer.valueOf((id - 15) / 3));
        set("GameConfig", "stage", Integer.valueOf((id - 15) % 3));
        set("GameConfig", "difficulty", Integer.valueOf(0));
        set("GameConfig", "playMode", Integer.valueOf(1));
        call("GameConfig", "queueScreen", Integer.valueOf(id), Boolean.TRUE);
        call("GameConfig", "queueScreen", Integer.valueOf(13), Boolean.TRUE);
        call("GameConfig", "queueScreen", Integer.valueOf(6), Boolean.TRUE);
        call("GameConfig", "nextScreen");
        if (!waitScreen(id, 10000)) {
            throw new AssertionError("game " + id + " did not start");
        }
        ticks(3);
    }

    /** Runs the game's clock to half a second before its end. */
    void timeNearlyUp() throws Exception
    {
        set("GameConfig", "timerElapsed", Long.valueOf(getInt("GameConfig", "timerLimit") * 1000L - 500));
    }

    /** Waits for a flow's next game, passes its instruction page and its countdown; returns its id. */
    int enterGame() throws Exception
    {
        for (int i = 0; i < 1000 && (screen() < 15 || screen() > 29); ++i) {
            Thread.sleep(20);
        }
        final int id = screen();
        if (id < 15 || id > 29) {
            throw new AssertionError("no game, at screen " + id);
        }
        ticks(3);
        key(-5);
        for (int i = 0; i < 300 && !((Boolean)get("GameConfig", "timerRunning")).booleanValue(); ++i) {
            Thread.sleep(20);
        }
        return id;
    }

    /** Runs the running game's clock out and waits until the game hands over to the next screen. */
    void endGame() throws Exception
    {
        final int id = screen();
        timeNearlyUp();
        for (int i = 0; i < 750 && screen() == id; ++i) {
            Thread.sleep(20);
        }
        if (screen() == id) {
            throw new AssertionError("game " + id + " did not end");
        }
    }

    boolean running() throws Exception
    {
        return get("GloftMBRC", "screen") != null;
    }

    void stop() throws Exception
    {
        if (running()) {
            set("GameConfig", "runFlags", Integer.valueOf(0));
            for (int i = 0; i < 100 && running(); ++i) {
                Thread.sleep(20);
            }
        }
    }
}
