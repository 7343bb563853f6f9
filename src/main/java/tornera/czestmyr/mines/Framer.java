/*
 * Timer task; each run makes the Mines midlet repaint its game canvas.
 */
package tornera.czestmyr.mines;

import java.util.TimerTask;

public class Framer extends TimerTask
{
    private Mines mines;
    public Framer(Mines midlet)
    {
        mines = midlet;
    }
    public void run()
    {
        mines.repaint();
    }
}
