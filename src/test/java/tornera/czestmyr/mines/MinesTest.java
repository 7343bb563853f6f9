/*
 * Drives the Mines MIDlet end to end inside MicroEmulator's headless host: each test starts a
 * fresh MIDlet, then plays it only by firing the current screen's commands through commandAction
 * and key codes through Engine.keyPressed. Results are read back by reflection from private fields
 * of Mines and Engine. The main ones are the board array, where 9 marks a mine and other values
 * count neighbouring mines, and the play array, which holds each cell's covered, revealed or
 * marked state. Screen changes happen on the host's thread, so every switch of screen is awaited
 * with shown before the next step, and painting is checked by polling pixels.
 */
package tornera.czestmyr.mines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Mines in MicroEmulator's headless host and plays it through its commands and keys.
 */
public class MinesTest
{
    /**
     * Both are set anew by start before each test; eng is read from the MIDlet's private field and
     * is the same object that becomes the current Displayable once Play is chosen.
     */
    private Mines mines;
    private Engine eng;

    /**
     * Sets java.awt.headless before Headless.main so the host needs no screen, keeps record stores
     * in memory, and then waits until the main menu is current so no test begins mid-startup.
     */
    @Before
    public void start() throws Exception
    {	//nový MIDlet pro každý test, spuštěný tak, jak ho spouští hostitel
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "tornera.czestmyr.mines.Mines"});
        mines = (Mines) MIDletBridge.getCurrentMIDlet();
        eng = (Engine) get(mines, "eng");
        shown(get(mines, "fMainMenu"));
    }

    @Test
    public void startShowsMenu() throws Exception
    {
        Form menu = (Form) Display.getDisplay(mines).getCurrent();
        assertEquals("Mines 1.20", menu.getTitle());
        assertTrue(((StringItem) menu.get(0)).getText().startsWith("Controls:\n8,4,6,2 - movement"));
        // labels sorts the command labels, so this order is alphabetical, not the order the
        // commands were added.
        assertEquals("[End, Play, Settings]", labels(menu));
    }

    @Test
    public void endInMenuDestroysMidlet() throws Exception
    {
        command("End");
        // End in the menu is expected to leave the bridge with no context for this MIDlet.
        assertNull(MIDletBridge.getMIDletContext(mines));
    }

    @Test
    public void playShowsCoveredBoard() throws Exception
    {
        startGame();
        assertEquals(15, play().length);
        assertEquals(15, play()[0].length);
        // All 225 cells start at play value 0, and the default field holds 35 in zbytek.
        assertEquals(15 * 15, count(play(), 0));
        assertEquals(35, num("zbytek"));
        assertEquals("[End, Restart]", labels(eng));
    }

    @Test
    public void settingsAreHeldToRangesAndUsedByNextPlay() throws Exception
    {
        MIDletBridge.getMIDletAccess(mines).pauseApp();	//hostitel hru pozastaví a obnoví
        MIDletBridge.getMIDletAccess(mines).startApp();
        command("Settings");
        Form sett = (Form) shown(get(mines, "fSett"));
        assertEquals("6 [So be it!]", sett.size() + " " + labels(sett));
        TextField c = (TextField) sett.get(1), r = (TextField) sett.get(3), m = (TextField) sett.get(5);
        assertEquals("15/15/35", c.getString() + "/" + r.getString() + "/" + m.getString());
        c.setString("");	//prázdné pole ponechá uloženou hodnotu
        command("So be it!");
        shown(get(mines, "fMainMenu"));
        // The blank column field kept the stored 15 rather than reading as zero.
        assertEquals(15, eng.getCols());
        command("Settings");
        shown(sett);
        c.setString("99");
        r.setString("3");
        m.setString("999");
        command("So be it!");
        shown(get(mines, "fMainMenu"));
        startGame();
        // Out-of-range input is clamped: 99 columns becomes 60, 3 rows becomes 5, and 999 mines is
        // cut to 150 on the 300-cell field; play is indexed by column first, so its length is the
        // column count.
        assertEquals(60, play().length);
        assertEquals(5, play()[0].length);
        assertEquals(150, num("zbytek"));
        keys(Canvas.KEY_NUM5);
        // Mines are placed only on the first reveal, so the count of 9s is checked after KEY_NUM5.
        assertEquals(150, count(board(), 9));
    }

    @Test
    public void keysMoveCursorAndStopAtEdges() throws Exception
    {
        startGame();
        // From 0,0 the decreasing moves, numbered or the codes -3 and -1, are ignored at the edge,
        // while -4 and -2 move like KEY_NUM6 and KEY_NUM8, so one press of each pair lands on 2,2.
        keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2, -3, -1);
        assertCursor(0, 0);
        keys(Canvas.KEY_NUM6, Canvas.KEY_NUM8, -4, -2);
        assertCursor(2, 2);
        keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2, -3, -1);
        assertCursor(0, 0);
        // Twenty steps each way on a 15-wide field overshoot, yet the cursor stops at 14,14.
        for(int i = 0; i != 20; i++) keys(Canvas.KEY_NUM6, -2);
        assertCursor(14, 14);
        // the view keeps the cursor's frame at the same cell of the screen
        int x = eng.getWidth() / 20 * 10, y = eng.getHeight() / 20 * 10;
        // White at the cell's corner and nine pixels further on both count as the cursor's frame.
        assertTrue(painted(x, y, 0xFFFFFF));
        assertTrue(painted(x + 9, y + 9, 0xFFFFFF));
    }

    @Test
    public void firstRevealPlacesMinesAwayFromCursorAndOpensZeros() throws Exception
    {
        startGame();
        // The middle cell is chosen so the 3 by 3 block around 7,7 lies wholly inside the field.
        moveTo(7, 7);
        keys(Canvas.KEY_NUM5);
        byte[][] board = board(), play = play();
        assertEquals(35, count(board, 9));
        for(int x = 0; x != 15; x++)
            for(int y = 0; y != 15; y++)
            {
                // Every cell within one step of the first reveal is open and so mine-free, every
                // non-mine board value equals its count of neighbouring 9s, mines stay covered,
                // and an open zero has no covered neighbour, showing the opening spread past it.
                if(Math.abs(x - 7) < 2 && Math.abs(y - 7) < 2) assertEquals(1, play[x][y]);
                if(board[x][y] == 9) assertEquals(0, play[x][y]);
                else assertEquals(around(board, x, y, 9), board[x][y]);
                if(play[x][y] == 1 && board[x][y] == 0) assertEquals(0, around(play, x, y, 0));
            }
        // later reveals do not place the mines again
        String placed = Arrays.deepToString(board);
        // -5 and KEY_NUM1 each reveal a covered safe cell like KEY_NUM5 does; the board text must
        // match before and after, so neither placed the mines again.
        for(int key : new int[] {-5, Canvas.KEY_NUM1})
        {
            int[] safe = find(false);
            moveTo(safe[0], safe[1]);
            keys(key);
            assertEquals(1, play()[safe[0]][safe[1]]);
        }
        assertEquals(placed, Arrays.deepToString(board()));
    }

    @Test
    public void revealingMineEndsGame() throws Exception
    {
        startGame();
        // This reveal at 0,0 places the mines; safe and mine are then the first covered non-mine
        // and mine cells in column order.
        keys(Canvas.KEY_NUM5);
        int[] safe = find(false), mine = find(true);
        moveTo(safe[0], safe[1]);
        keys(Canvas.KEY_NUM3);
        moveTo(mine[0], mine[1]);
        // Flagging this mine takes it out of find's results, so boom is a different covered mine.
        keys(Canvas.KEY_NUM3);
        int[] boom = find(true);
        moveTo(boom[0], boom[1]);
        keys(Canvas.KEY_NUM5);
        byte[][] play = play();
        // After the explosion the wrongly flagged safe cell shows 5, the revealed mine 4, the
        // flagged mine stays 2 and every other mine is opened to 1.
        assertEquals(5, play[safe[0]][safe[1]]);
        for(int x = 0; x != 15; x++)
            for(int y = 0; y != 15; y++)
                if(board()[x][y] == 9) assertEquals(x == boom[0] && y == boom[1] ? 4 : x == mine[0] && y == mine[1] ? 2 : 1, play[x][y]);
        // no more play
        int[] covered = find(false);
        moveTo(covered[0], covered[1]);
        keys(Canvas.KEY_NUM3, Canvas.KEY_NUM5);
        // Flag and reveal keys are both ignored after the loss, so the cell stays 0.
        assertEquals(0, play()[covered[0]][covered[1]]);
    }

    @Test
    public void flagsCycleAndWinNeedsExactFlags() throws Exception
    {
        startGame();
        keys(Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3);	//před prvním odkrytím nejsou miny
        assertFalse((Boolean) get(eng, "win"));
        keys(Canvas.KEY_NUM5);
        int[] safe = find(false);
        moveTo(safe[0], safe[1]);
        keys(Canvas.KEY_NUM3, Canvas.KEY_NUM5);	//vlajka chrání před odkrytím
        // One press of KEY_NUM3 sets play 2 and lowers zbytek by one, and KEY_NUM5 then left the
        // cell unrevealed.
        assertEquals("2 34", play()[safe[0]][safe[1]] + " " + num("zbytek"));
        keys(Canvas.KEY_NUM3);
        // A second press turns it to 3 and gives the count back; a third returns it to 0, so the
        // cycle is 0, 2, 3, 0.
        assertEquals("3 35", play()[safe[0]][safe[1]] + " " + num("zbytek"));
        keys(Canvas.KEY_NUM3);
        assertEquals("0 35", play()[safe[0]][safe[1]] + " " + num("zbytek"));
        keys(Canvas.KEY_NUM3);	//špatná vlajka
        // find returns only covered cells, so each flagged mine drops out and the loop ends once
        // all 35 are flagged; with the wrong flag too, zbytek reaches 35 - 36 = -1.
        for(int[] mine; (mine = find(true)) != null; )
        {
            moveTo(mine[0], mine[1]);
            keys(Canvas.KEY_NUM3);
        }
        assertEquals(-1, num("zbytek"));
        // Win needs flags on exactly the mines: one extra flag blocks it, state 3 on the extra
        // cell still blocks it, and only clearing it back to 0 wins.
        assertFalse((Boolean) get(eng, "win"));
        moveTo(safe[0], safe[1]);
        keys(Canvas.KEY_NUM3);	//otazník
        assertFalse((Boolean) get(eng, "win"));
        keys(Canvas.KEY_NUM3);
        assertTrue((Boolean) get(eng, "win"));
        // 0x0044AA at the left edge, 12 pixels below mid-height, is the win mark checked here and
        // in the timer test.
        assertTrue(painted(0, eng.getHeight() / 2 + 12, 0x0044AA));
        // play stops
        keys(Canvas.KEY_NUM3, Canvas.KEY_NUM5);
        assertEquals(0, play()[safe[0]][safe[1]]);
    }

    @Test
    public void restartGivesFreshBoard() throws Exception
    {
        startGame();
        keys(Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        int[] safe = find(false);
        moveTo(safe[0], safe[1]);
        keys(Canvas.KEY_NUM3);
        command("Restart");
        // Restart clears both arrays and resets zbytek and the cursor; the next reveal places 35
        // fresh mines and opens 0,0.
        assertEquals(15 * 15, count(play(), 0));
        assertEquals(15 * 15, count(board(), 0));
        assertEquals(35, num("zbytek"));
        assertCursor(0, 0);
        keys(Canvas.KEY_NUM5);
        assertEquals(35, count(board(), 9));
        assertEquals(1, play()[0][0]);
    }

    @Test
    public void endInGameShowsMenu() throws Exception
    {
        startGame();
        command("End");
        shown(get(mines, "fMainMenu"));
    }

    @Test
    public void timerRepaintsGameWithoutInput() throws Exception
    {
        startGame();
        // buff is read straight from Engine without calling paint, so any change in it comes from
        // the game's own drawing.
        Image buff = (Image) get(eng, "buff");
        int y = eng.getHeight() / 2 + 12;
        Thread.sleep(300);
        // After 300 ms with no input, win is still false and the pixel lacks the win colour.
        assertNotEquals(0x0044AA, rgb(buff, 0, y));
        Field win = Engine.class.getDeclaredField("win");
        win.setAccessible(true);
        win.setBoolean(eng, true);
        // win is set by reflection with no key or command; polling up to 100 times at 10 ms gives
        // the timer about a second to redraw the buffer.
        for(int i = 0; i != 100 && rgb(buff, 0, y) != 0x0044AA; i++) Thread.sleep(10);
        assertEquals(0x0044AA, rgb(buff, 0, y));
    }

    /** Menu: Play, then waits for the game canvas. */
    private void startGame() throws Exception
    {
        command("Play");
        shown(eng);
    }
    /**
     * Polls every 10 ms for up to 500 tries, about five seconds, and returns the argument cast to
     * Displayable so callers can use it as a form.
     */
    private Displayable shown(Object d) throws Exception
    {	//setCurrent proběhne až na vlákně hostitele
        for(int i = 0; i != 500 && Display.getDisplay(mines).getCurrent() != d; i++) Thread.sleep(10);
        assertSame(d, Display.getDisplay(mines).getCurrent());
        return (Displayable) d;
    }
    private static Vector commands(Displayable d) throws Exception
    {
        // getCommands is not public on Displayable, so it is called by reflection; the code relies
        // on it returning a Vector of Command.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }
    private static String labels(Displayable d) throws Exception
    {
        Vector labels = new Vector();
        for(Object c : commands(d)) labels.addElement(((Command) c).getLabel());
        Collections.sort(labels);
        return labels.toString();
    }
    /** Sends the shown screen's own command with that label to Mines. */
    private void command(String label) throws Exception
    {
        Displayable d = Display.getDisplay(mines).getCurrent();
        for(Object c : commands(d))
            if(((Command) c).getLabel().equals(label))
            {
                // The Command object taken from the screen itself is passed, not a new one with
                // the same label, and only the first match is sent.
                mines.commandAction((Command) c, d);
                return;
            }
        fail("no command " + label + " on " + d);
    }
    private void keys(int... codes)
    {
        // keyPressed runs directly on the test thread, one code after another, not through the
        // host's event queue.
        for(int k : codes) eng.keyPressed(k);
    }
    private void moveTo(int x, int y) throws Exception
    {	//pohyb kurzoru klávesami
        // Steps are counted from the current curx and cury; for example, from 2,5 to 0,7 it sends
        // two KEY_NUM4 and then two KEY_NUM8.
        int dx = x - num("curx"), dy = y - num("cury");
        for(int i = 0; i != Math.abs(dx); i++) keys(dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        for(int i = 0; i != Math.abs(dy); i++) keys(dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        assertCursor(x, y);
    }
    private void assertCursor(int x, int y) throws Exception
    {
        assertEquals(x + "," + y, num("curx") + "," + num("cury"));
    }
    /** The first covered cell that is (or is not) a mine, or null. */
    private int[] find(boolean mine) throws Exception
    {
        for(int x = 0; x != board().length; x++)
            for(int y = 0; y != board()[0].length; y++)
                if(play()[x][y] == 0 && (board()[x][y] == 9) == mine) return new int[] {x, y};
        return null;
    }
    private static int count(byte[][] a, int v)
    {
        int n = 0;
        for(byte[] col : a)
            for(byte b : col) if(b == v) n++;
        return n;
    }
    /** How many of the eight neighbours hold v. */
    private static int around(byte[][] a, int x, int y, int v)
    {
        int n = 0;
        // The 3 by 3 window is clipped to the array, so corner 0,0 checks only three neighbours.
        for(int i = Math.max(0, x - 1); i <= Math.min(a.length - 1, x + 1); i++)
            for(int j = Math.max(0, y - 1); j <= Math.min(a[0].length - 1, y + 1); j++)
                if((i != x || j != y) && a[i][j] == v) n++;
        return n;
    }
    /** Paints the canvas into an image and looks for the colour at x,y. */
    private boolean painted(int x, int y, int rgb) throws Exception
    {	//časovač kreslí do stejného bufferu, proto více pokusů
        for(int i = 0; i != 20; i++)
        {
            // A fresh image each try means a pixel left from an earlier attempt cannot count;
            // there are up to 20 tries, 10 ms apart.
            Image screen = Image.createImage(eng.getWidth(), eng.getHeight());
            eng.paint(screen.getGraphics());
            if(rgb(screen, x, y) == rgb) return true;
            Thread.sleep(10);
        }
        return false;
    }
    private static int rgb(Image i, int x, int y)
    {
        int[] p = new int[1];
        i.getRGB(p, 0, 1, x, y, 1, 1);
        // Alpha is masked off so only the 24-bit colour is compared.
        return p[0] & 0xFFFFFF;
    }
    private byte[][] board() throws Exception
    {
        return (byte[][]) get(eng, "board");
    }
    private byte[][] play() throws Exception
    {
        return (byte[][]) get(eng, "play");
    }
    private int num(String name) throws Exception
    {
        return ((Number) get(eng, name)).intValue();
    }
    private static Object get(Object o, String name) throws Exception
    {
        // getDeclaredField searches only the object's own class, so the field must be declared in
        // Mines or Engine, not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
