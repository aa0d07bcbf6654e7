import javax.microedition.midlet.MIDlet;

public class GameMidlet
extends MIDlet {
    public static GameMidlet instance = null;
    public static GameCanvas canvas = null;

    public final void startApp() {
        // A second startApp call, as after pauseApp, returns here and keeps the existing canvas.
        if (instance != null) return;
        instance = this;
        canvas = new GameCanvas(instance);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Stops the canvas loop, then clears both statics so a later startApp builds fresh ones.
        if (canvas != null) {
            canvas.stopLoop();
        }
        canvas = null;
        instance = null;
    }
}
