import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game.
 */
public final class Main extends MIDlet
{
    private Game game;

    protected void startApp()
    {
        // startApp runs again after every pause, but the game is made once
        if (this.game == null)
        {
            this.game = new Game();
            Display.getDisplay(this).setCurrent(this.game);
            // The loop runs on its own thread, so startApp returns while the game goes on.
            new Thread(this.game).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(final boolean unconditional)
    {
    }
}
