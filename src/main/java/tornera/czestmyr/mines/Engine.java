package tornera.czestmyr.mines;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hlavní motor hry
 *
 */
public class Engine extends Canvas {
    private int width;	//šířka obrazovky
    private int height;	//výška obrazovky

    private int cols = 0;	//sloupce
    private int rows = 0;	//řádky
    private int mines = 0;	//miny

    /**
     * Drops by one for each flag placed, not for each mine found, so it goes negative when there
     * are more flags than mines.
     */
    private short zbytek;	//zbytek min (jaké mám ještě vyznačit jako nalezené)

    private byte curx;	//kurzor
    private byte cury;

    private boolean playable;	//je možné hrát?
    private boolean win;	//je vyhráno?
    /**
     * While false, no mines are placed yet; the first reveal places them.
     */
    private boolean begin;	//jsme v prvním kole (ještě jsme neklikli)
    private boolean working;	//jsme v režimu práce (přegenerovávání atd)
    private Random generator = new Random(Calendar.getInstance().getTime().getTime());	//generátor náhodných čísel
    /**
     * Holds 0–8 for the number of neighbouring mines and 9 for a mine.
     */
    private byte board[][];	//tato veličina uchovává plochu hracího pole
    /**
     * Codes: 0 covered, 1 revealed, 2 flag, 3 question mark, 4 the mine that exploded, 5 a flag on
     * a non-mine shown at game end.
     */
    private byte play[][];	//a tato informace o tom, co s tím zatím hráč provedl

    //kresliivka
    private Image i0;
    private Image i1;
    private Image i2;
    private Image i3;
    private Image i4;
    private Image i5;
    private Image i6;
    private Image i7;
    private Image i8;
    private Image bomb;
    private Image flag;
    private Image que;
    private Image sel;
    private Image up;
    private Image wrong;
    private Image xpl;
    private Image buff;
    private Image work;

    public Engine(CommandListener spojiste, int lcols, int lrows, int lmines)
    {
        width = getWidth();
        height = getHeight();

        // Sized once to the screen; paint draws everything here and then copies it to the screen
        // in one call.
        buff = Image.createImage(width, height);

        cols = lcols;	//nastavení údajů o hrací ploše
        rows = lrows;
        mines = lmines;

        addCommand(new Command("End", Command.ITEM, 1));
        addCommand(new Command("Restart", Command.ITEM, 1));
        setCommandListener(spojiste);

        try
        {	//načtení kreslítek
            i0 = Image.createImage("/0.png");
            i1 = Image.createImage("/1.png");
            i2 = Image.createImage("/2.png");
            i3 = Image.createImage("/3.png");
            i4 = Image.createImage("/4.png");
            i5 = Image.createImage("/5.png");
            i6 = Image.createImage("/6.png");
            i7 = Image.createImage("/7.png");
            i8 = Image.createImage("/8.png");
            bomb = Image.createImage("/9.png");
            flag = Image.createImage("/flag.png");
            que = Image.createImage("/que.png");
            sel = Image.createImage("/sel.png");
            up = Image.createImage("/up.png");
            wrong = Image.createImage("/wrong.png");
            xpl = Image.createImage("/xpl.png");
            work = Image.createImage("/work.png");
        }catch(IOException e){}

        restart();	//Výchozí stav hry
    }
    /**
     * The arrays are sized only here, so new column and row counts from the setters take effect on
     * the next restart. Mines are not placed here.
     */
    public void restart()
    {	//Restartuje hru (nastavuje do výchozích hodnot)
            win = false;
            playable = true;
            begin = false;
            working = false;

            curx = 0;	//kurzor dát do nuly
            cury = 0;

            zbytek = (short)mines;	//zbytek min

            board = new byte[cols][rows];	//vytvořit nové pole hraního pole
            play = new byte[cols][rows];
        for(int r=0;r!=rows;r++)	//a vynulovat je
            for(int c=0;c!=cols;c++)
                {
                    board[c][r] = 0;
                    play[c][r] = 0;
                }
        repaint();
    }
    /**
     * True for the 3×3 block centred on the cursor, including the cursor cell.
     */
    private boolean isNearCursor(byte x, byte y)
        {	//pomocná funkce, vrací true, pokud je dané místo a okolí na kurzoru
            if((y <= cury+1) && (y >= cury-1) && (x <= curx+1) && (x >= curx-1)) return true;
            else return false;
        }
    private void regenerate()
    {
                working = true;	//spustit režim práce
                // serviceRepaints makes the work image appear before the placement loop blocks.
                repaint();	//a překreslit
                serviceRepaints();
        for(int i=0;i!=mines;i++)	//projít všechny miny které se mají vytvořit
            {
                int r;
                boolean loop = true;
                // Retries until it finds a free cell outside the cursor block. It ends only while
                // mines fit outside that block: on a 5×5 board the settings allow 12 mines and at
                // least 16 cells remain.
                while(loop)
                    {
                        r = generator.nextInt();	//generovat náhodné číslo
                        if(r < 0) r *= -1;
                        r = r % cols;
                        int r2 = generator.nextInt();
                        if(r2 < 0) r2 *= -1;
                        r2 = r2 % rows;

                        // Keeping the cursor neighbourhood clear makes the first revealed cell a
                        // zero, so it opens an area.
                        if((board[r][r2] != 9) && !isNearCursor((byte)r,(byte)r2))
                        {	//pokud tam zatím mina není - dát ji tam
                            board[r][r2] = 9;
                            loop = false;
                        }
                    }
            }
        // Runs only after every mine is placed. Mine cells keep 9 because bombNum returns 9 for
        // them.
        for(byte r2=0;r2!=rows;r2++)	//dopočítat okolí - inteligence
            for(byte r=0;r!=cols;r++)
                board[r][r2] = bombNum(r, r2);
        working = false;
    }
    /**
     * Counts the mines in the 3×3 block. The centre is never a mine on this path, so it adds
     * nothing.
     */
    private byte bombNum(byte x, byte y)
        {	//vypočítá číslo pro daný signál
            byte num=0;
            if(!(getCell(x, y) == 9))
                {
                    for(byte r=(byte)(y-1);r!=(y+2);r++)
                        for(byte r2=(byte)(x-1);r2!=(x+2);r2++)
                        {
                            if(getCell(r2, r) == 9) num += 1;
                        }
                } else
                    if(getCell(x, y) == 9) return 9; else return 0;
            return num;
        }
        /**
         * Treats only one step outside the board as empty, which is as far as bombNum looks.
         */
        private byte getCell(byte x, byte y)
            {
                if(x == -1) return 0;	//pokud jsme zcela vlevo/nahoře
                if(x == cols) return 0;	//pokud jsme zcela vpravo/dole
                if(y == -1) return 0;
                if(y == rows) return 0;
                return board[x][y];
            }
    /**
     * The new size is used only after restart reallocates the arrays.
     */
    public void setCols(int cs)
        {	//nastavit počet sloupců
            cols = cs;
        }
    public void setRows(int rs)
        {	//nastavit počet řádků
            rows = rs;
        }
    public void setMines(int ms)
        {	//nastavit počet min
            mines = ms;
        }
    public int getCols()
        {	//získat jak je nastaven počet sloupců
            return cols;
        }
    public int getRows()
        {	//get rows
            return rows;
        }
    public int getMines()
        {	//get mines
            return mines;
        }
    public void moveLeft()
        {	//pohyb doleva
            if(curx != 0) curx -= 1;
            repaint();
        }
    public void moveRight()
        {	//pohyb doprava
            // Keeps the cursor within 0..cols-1.
            if(curx < cols-1) curx += 1;
            repaint();
        }
    public void moveUp()
        {	//pohyb nahoru
            if(cury != 0) cury -= 1;
            repaint();
        }
    public void moveDown()
        {	//pohyb dolů
            if(cury < rows-1) cury += 1;
            repaint();
        }
    public void reveal()
        {	//provést reveal z pozice kurzoru
            reveal(curx, cury);
            repaint();
        }
    /**
     * A win comes only from flags: every mine flagged, no flag on a non-mine and no question mark
     * left, once the first reveal has placed the mines. Covered safe cells do not block it. Only
     * change calls this.
     */
    public void testWin()
        {	//testuje výhru
            if(playable == false || begin == false) return;	//bez min (před prvním odkrytím) není výhra
        for(int r=0;r!=rows;r++)
            for(int r2=0;r2!=cols;r2++)
                {
                    if((board[r2][r] == 9) && (play[r2][r] != 2)) return;
                     else if(play[r2][r] == 2 && (board[r2][r] != 9)) return;
                     else
                        if(play[r2][r] == 3) return;
                }
        win = true;	//že jsme vyhráli - možná
        endGame();
        }
    /**
     * Shows mines that are covered or question-marked, leaves correct flags, marks wrong flags as
     * 5 and keeps the exploded cell as 4.
     */
    public void endGame()
        {	//nastaví hru tak, že je už ukončená
            playable = false;	//už nejseme hratelní
        for(int r=0;r!=rows;r++)	//a tu změníme zobrazení podle jednotlivých kriterií
            for(int r2=0;r2!=cols;r2++)
                {
                    if(board[r2][r] == 9 && (play[r2][r] == 3)) play[r2][r] = 1;	//pokud je tam mina a označena prpíznakem, odbalit
                    if(board[r2][r] == 9 && (play[r2][r] == 0)) play[r2][r] = 1;	//pokud je tam mina a není odbalena, odbalit
                    if(play[r2][r] == 2 && (board[r2][r] != 9)) play[r2][r] = 5;
                }
        repaint();
        }
    public void reveal(int x, int y)
        {	//provést reveal
            // Mines are kept away from the cursor, not from (x,y); reveal() passes the cursor.
            if(begin == false) { regenerate(); begin = true; }
            // Neighbours of edge cells are clamped back onto the board. They are then skipped
            // because they are no longer covered.
            x = Math.max(0, Math.min(x,cols-1));	//získat ošetřené hodnoty (aby to nemohlo dát runtime error
            y = Math.max(0, Math.min(y,rows-1));
            // Only covered cells open, so flags and question marks protect a cell.
            if(!(playable == true && (play[x][y] == 0))) return;	//pokud spolupracujeme a je co odkrývat - hurá na to

            // Marked before any recursion, so the flood fill cannot visit it again.
            play[x][y] = 1;
            if(board[x][y] == 9)
                {
                    play[x][y] = 4;
                    endGame();
                }
            else if((board[x][y] > 0) && (board[x][y] < 8)) play[x][y] = 1;
            // A zero cell opens all eight neighbours recursively.
            if(board[x][y] == 0)
                {
                    play[x][y] = 1;
                    for(int r = y-1;r!=y+2;r++)
                        for(int r2 = x-1;r2!=x+2;r2++)
                            reveal(r2, r);
                }
        }
    /**
     * Cycles covered → flag → question → covered. Revealed cells stay as they are. The counter
     * changes only when a flag is added or removed.
     */
    public void change(int x, int y)
        {	//provést change stav
            x = Math.max(0, Math.min(x,cols-1));	//ošetřit situace
            y = Math.max(0, Math.min(y,rows-1));
            if(!playable) return;	//pokud je hra u konce, nic nedělat

            if(play[x][y] == 0)	//přeřadit stav
                {
                        play[x][y] = 2;
                        zbytek -= 1;
                        testWin();
                        repaint();
                } else if(play[x][y] == 2)
                {
                    play[x][y] = 3;
                    zbytek += 1;
                    testWin();
                    repaint();
                } else
                {
                    if(play[x][y] == 3) play[x][y] = 0;
                    testWin();
                    repaint();
                }
        }
    /**
     * Pomocná funkce pro vykreslení hracího pole
     * @param llg Graphics
     */
    public void paint(Graphics llg)
    {
        Graphics g = buff.getGraphics();

        g.setColor(0xAACCFF);
        g.fillRect(0,0,width,height);	//čisti barva podhoudka

        // Cells are 10 pixels square.
        short xs = (short)(width/10);	//počet buněk
        short ys = (short)(height/10);

        // Images anchored BOTTOM|RIGHT end at x*10, so column 0 is off-screen and one extra is
        // drawn at the right. Example: width 176 gives xs=17, and curx=20 gives ox=11, so the
        // cursor sits at x=9 in pixels 80–90.
        int ox = curx-(xs/2)-1;	//do proměnné ox dáme buňku, s kterou budeme začínat kreslit
        int oy = cury-(ys/2)-1;	//protože buňku 0:0 zobrazovat nebudeme, odčítáme
        for(int y=0;y!=ys+2;y++)
            for(int x=0;x!=xs+2;x++)
            {
                    int xx = ox + x;	//počítáme zobrazovanou pozici
                    int yy = oy + y;
                        if((xx >= 0) && (xx< cols) && (yy >= 0) && (yy < rows))	//a jestli se ta pozice nemimo rozsah
                        {
                                if(play[xx][yy] == 1)	//XX je typu ODBALEN
                                {
                                    if(board[xx][yy] == 0) g.drawImage(i0, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 1) g.drawImage(i1, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 2) g.drawImage(i2, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 3) g.drawImage(i3, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 4) g.drawImage(i4, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 5) g.drawImage(i5, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 6) g.drawImage(i6, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 7) g.drawImage(i7, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 8) g.drawImage(i8, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                    else if(board[xx][yy] == 9) g.drawImage(bomb, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                } else if(play[xx][yy] == 0) g.drawImage(up, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                else if(play[xx][yy] == 2) g.drawImage(flag, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                else if(play[xx][yy] == 3) g.drawImage(que, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                else if(play[xx][yy] == 4) g.drawImage(xpl, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                else if(play[xx][yy] == 5) g.drawImage(wrong, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                                if((xx == curx) && (yy == cury)) g.drawImage(sel, x*10, y*10, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                }
            // Black box in the top-left corner with the remaining-mine count.
            g.setColor(0);
            g.fillRect(0,0,30,15);
            g.setColor(0xff4444);
            g.drawString(Integer.toString(zbytek), 15, 14, Graphics.BOTTOM | Graphics.HCENTER);
        if(win)
        {
            g.setColor(0xAACCFF);
            g.fillRect(0, height/2+10, width, 25);
            g.setColor(0x44AA);
            g.fillRect(0, height/2+12, width, 2);
            g.fillRect(0, height/2+31, width, 2);
            g.setColor(0x550000);
            g.drawString("You win!",width/2,height/2+30, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Drawn 20 pixels left of and above the centre while mines are being placed.
        if(working) g.drawImage(work, width/2 - 20, height/2 - 20, Graphics.LEFT | Graphics.TOP);
        llg.drawImage(buff, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Negative key codes share actions with the number keys; -5, 1 and 5 all reveal.
     */
    public void keyPressed(int keyCode)
        {	//jestli je stisknutá klávesa
            switch (keyCode)
                {
                        case -1:
                        case Canvas.KEY_NUM2:	//navrch(+)
                                moveUp();	//posunout kurzor nahoru(+)
                                break;
                        case -2:
                        case KEY_NUM8:	//níže
                                moveDown();
                                break;
                        case -3:
                        case KEY_NUM4:	//vlevo
                                moveLeft();
                                break;
                        case -4:
                        case KEY_NUM6:	//vpravo
                                moveRight();
                                break;
                        case -5:
                        case KEY_NUM1:	//levá
                        case KEY_NUM5:	//just action
                                reveal();
                                break;
                        case KEY_NUM3:	//pravá
                                change(curx, cury);	//změnit daný signál
                                break;
                }
        }
}
