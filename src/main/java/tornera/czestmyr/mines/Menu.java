/*
 * Main menu form: shows the control keys and offers End, Play and Settings to the given listener.
 */
package tornera.czestmyr.mines;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

class Menu extends Form
{
    public Menu(CommandListener spojiste)
    {
        super("Mines 1.20");
        append("Controls:\n8,4,6,2 - movement\n1 - reveal square\n3 - flag square");
        // The listener picks its action from these exact label strings.
        addCommand(new Command("End", Command.ITEM, 1));
        addCommand(new Command("Play", Command.ITEM, 1));
        addCommand(new Command("Settings", Command.ITEM, 1));
        setCommandListener(spojiste);
    }
}
