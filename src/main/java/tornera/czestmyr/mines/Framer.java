package tornera.czestmyr.mines;

import java.util.TimerTask;

public class Framer extends TimerTask
{
    private Mines eng;
    public Framer(Mines engine)
    {
        eng = engine;
    }
    /**
     * Each timer tick repaints the game canvas through Mines.
     */
    public void run()
    {
        eng.repaint();
    }
}
