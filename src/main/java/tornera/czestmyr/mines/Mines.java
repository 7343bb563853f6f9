package tornera.czestmyr.mines;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Hra - mines (hledá miny)
 * Ovládání: 1,5 - reveal, 3 - vlajka, 2,4,6,8 - pohyb
 *
 */
public class Mines extends MIDlet implements CommandListener{
    private Menu fMainMenu = new Menu(this);
    private Form fSett = new Form("Settings");	//vytvoří vzhled
    /**
     * A 15×15 board with 35 mines; the settings fields start from these values.
     */
    private Engine eng = new Engine(this, 15,15,35);	//vytvoří focení
    /**
     * Compared with ==. This works only because it is assigned string literals, which Java
     * interns.
     */
    private String state = "MENU";	//je to "HRA","MENU" nebo "SETT"

    private TextField sC;	//nastavení počtu sloupců
    private TextField sR;	//nastavení počtu řádků
    private TextField sM;	//nastavení počtu min

    public void startApp()
    {	//sestaví formulář nastavení a zobrazí menu
        if(sC != null) return;	//návrat z pauzy: vše je už sestaveno a zobrazeno
        fSett.append("Collumns (5 - 60):");
        // Allows at most 2 digits; the mines field allows 3.
        fSett.append(sC = new TextField(null,eng.getCols()+"",2,TextField.NUMERIC));
        fSett.append("Rows (5 - 60):");
        fSett.append(sR = new TextField(null,eng.getRows()+"",2,TextField.NUMERIC));
        fSett.append("Mines (1 - x*y/2):");
        fSett.append(sM = new TextField(null,eng.getMines()+"",3,TextField.NUMERIC));
        fSett.addCommand(new Command("So be it!", Command.ITEM, 1));
        fSett.setCommandListener(this);

        Display.getDisplay(this).setCurrent(fMainMenu);
        new Timer().schedule(new Framer(this), 100, 100);	//každý tik překreslí hru
    }
    /**
     * restart reallocates the arrays to any new size chosen in the settings.
     */
    public void startGame()
    { //spustí běh
        Display.getDisplay(this).setCurrent(eng);
        eng.restart();
        state = "HRA";
    }
    public void menu()
    {	//zobrazí menu
        Display.getDisplay(this).setCurrent(fMainMenu);
        state = "MENU";
    }
    public void settings()
    {
        Display.getDisplay(this).setCurrent(fSett);
        state = "SETT";
    }
    public void repaint()
    {
        eng.repaint();
    }
    public void pauseApp()
    {
    }
    public void destroyApp(boolean unconditional)
    {
    }
    private int number(TextField f, int old)
    {	//číslo z pole; prázdné pole ponechá dosavadní hodnotu
        try
        {
            return Integer.parseInt(f.getString());
        }catch(NumberFormatException e){ return old; }
    }
    public void commandAction(Command c, Displayable d)
    {	//řeknout co se má dít, když je stisknuto COMMAND
        String com = c.getLabel();
        // Labels are compared by identity against the same literals used to create the commands.
        if(state == "MENU")
            {
                if(com == "End")
                    {
                        notifyDestroyed();
                    } else if(com == "Play") startGame();
                     else if(com == "Settings") settings();
            }
        else if(state == "HRA")
        {
            if(com == "End") menu();
            else if(com == "Restart") eng.restart();
        }
                else if(state == "SETT")
                    {
                        if(com == "So be it!")
                        {	//vytáhnout údaje, vyznačit je, vrátit se na menu
                            // Columns and rows are held to 5..60.
                            int x = Math.min(Math.max(5,number(sC, eng.getCols())),60);
                            eng.setCols(x);
                            x = Math.min(Math.max(5,number(sR, eng.getRows())),60);
                            eng.setRows(x);
                            // Uses the new columns and rows. A 5×5 board allows 1..12 mines; 60×60
                            // would allow 1800, but the field holds at most 999.
                            x = Math.min(Math.max(1,number(sM, eng.getMines())),(eng.getCols()*eng.getRows())/2);
                            eng.setMines(x);
                            menu();
                        }
                    }
    }
}
