import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *  Main driver class for the program 
 */
public final class GloftMBRC extends MIDlet
{

    // Singleton MIDlet instance
    public static GloftMBRC instance;
    // Game canvas, also run as the main game thread
    public static GameConfig screen = null;
    // Display for accessing Device Curent Display
    public static Display display = null;
    

    /**
     * Requests a collection before the game allocates anything, then publishes this object so
     * static code can reach it through instance.
     */
    public GloftMBRC(){
        Runtime.getRuntime().gc();
        instance = this;
    }

    public final void startApp() {
        if ( display == null) {
         display = Display.getDisplay(instance);
        }
        // The canvas and its thread are created only once; a later resume after pause just shows
        // the same canvas again.
        if( screen == null ){
        	screen = new GameConfig( );
            display.setCurrent(  screen   );
            new Thread( screen ).start();
        } else {
            display.setCurrent(screen);
        }
    }
    
    public final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        // Release the game canvas
        if( screen != null) {
            screen = null;
        }
        this.notifyDestroyed();
    }
    public final static void openVodafoneLink(String objectID){
    try
        {
            System.out.println("openning voda link");
            // The link comes from the Vodafone-Url application property; any exception, including
            // a refused request, is swallowed silently.
            String url = instance.getAppProperty("Vodafone-Url");
            instance.platformRequest(url);
            // Clears only bit 0 of the game flags, and only when the platform request returns
            // without throwing.
            GameConfig.runFlags = GameConfig.runFlags & 0xfffffffe;
        }
        catch(Exception _ex)
        {
    }
    
}
}
