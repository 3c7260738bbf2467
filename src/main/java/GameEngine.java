/*
 * Runs a full-screen MIDP game canvas and supplies the shared toolkit a game built on it uses:
 * 16.16 fixed-point math and trigonometry, geometry tests, key tracking, bitmap-font text layout,
 * packed sprite-frame drawing, image reference counting, screen transitions, binary resource
 * readers and sound switches. The constructor publishes the canvas through the static instance,
 * display and graphics fields, and initGame must then create the key arrays and the drawing layer
 * before startLoop starts run on its own thread. Each tick of run stamps time, calls updateLogic,
 * then updateFrame (which plays any pending transition, paints currentLayer with the soft key bar
 * and flushes), then updateInput, and finally moves the keys pressed since the last tick into
 * frameKeys. Key events reach the loop only through the heldKeys and pressedKeys arrays, and pause
 * state is shared under the canvas's own lock. Subclasses supply behaviour through the empty hook
 * methods near the end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends GameCanvas implements PlayerListener, Runnable, CommandListener {

   /**
    * lastPaused is the paused value the run loop last acted on, so the loop reacts once to each
    * change; paused itself is written by pauseGame, resumeGame and markFinished.
    */
   public boolean lastPaused,paused;
   /**
    * Once true, the run loop leaves its while loop and destroys the MIDlet; hideNotify also stops
    * pausing.
    */
   public boolean finished;
   /**
    * Default screen size; it sizes currentLayer, the transition buffers and the soft key bar.
    */
   public static int screenWidth = 176,screenHeight = 208,screenCenterX = 104;
   /**
    * Place the soft key bar in drawSoftKeys: it is menuHeight tall, sits menuMarginY above the
    * bottom edge and is inset menuMarginX on each side.
    */
   public int menuHeight,menuMarginX = 0,menuMarginY = 0;
   /**
    * The layer that paint flushes to the screen; playTransition swaps it out while an effect runs
    * and puts it back at the end.
    */
   public Canvas2 currentLayer;
   public static MIDlet midlet;
   public static GameEngine instance;
   public static Display display;
   public static Graphics graphics;
   /**
    * Millisecond timestamp of the current tick, set at the top of each run iteration;
    * drawFrameClipped reads it to pick which animated parts to show.
    */
   public static long time;
   public static int frameCount;
   /**
    * Index 0 is the left soft key, index 1 the right one; a null label means keyPressed does not
    * treat that soft key specially and, with both null, no bar is drawn.
    */
   public String[] softKeyLabels = new String[2];
   public int[] softKeyIds = new int[2];

   /**
    * containsAction catches the IllegalArgumentException that getGameAction may throw for a code
    * with no game action.
    */
   public final int toGameAction(int i) throws IllegalArgumentException
   {
     return getGameAction(i);
   }

   /**
    * Scratch rectangles reused by drawFrameClipped so drawing allocates nothing; their contents
    * are only valid until the next call.
    */
   public static int[] frameRect = new int[5],clipBounds = new int[5];

   /**
    * super(false) keeps key events flowing to keyPressed and keyReleased. The statics set here are
    * what every static helper relies on; graphics is the canvas's off-screen buffer, which
    * flushGraphics copies to the display.
    */
   public GameEngine(MIDlet midlet)
   {
     super(false);
     setFullScreenMode(true);
     instance = this;
     this.midlet = midlet;
     display = Display.getDisplay(this.midlet);
     display.setCurrent(this);
     graphics = getGraphics();
  }

     /**
      * markFinished runs first so the loop exits and a later hideNotify does not pause it;
      * stopGame then silences the sound.
      */
     public static final void shutdown(){
        instance.markFinished();
        instance.stopGame();
     }

  public static Random random = new Random();

     public final static int nextRandom()
   {
     return random.nextInt();
   }

  /**
   * Returns a value in [0, max), or 0 when max is zero or negative. The sign bit is masked off,
   * then rejection sampling drops values from the incomplete last block of max numbers: result -
   * rand is that block's start, and adding max - 1 overflows to a negative number when the block
   * runs past Integer.MAX_VALUE. With max 10 and result 2147483647, rand is 7, the block starts at
   * 2147483640, adding 9 overflows, and a new number is drawn.
   */
  public static final int randomInt(int max)
  {
      int rand = 0;
      
      if (max > 0) 
      {
	      int result;
	      do 
	  {
	      result=nextRandom();
	      // Filter out negatives
	      result=result&0x7fffffff;
	      rand = result%max;
	      // Test whether discarding rem of division based on max will give us an even distribution
	  }while((result-rand+(max-1)) < 0);
      }
      return rand;
  }

  /**
   * Entries 0 to 7 equal 0! to 7! in 16.16 form (65536 is 1, 131072 is 2, 393216 is 6 and so on up
   * to 5040); expApprox divides by them.
   */
  public static int[] fixedCoefficients = {65536, 65536, 131072, 393216, 1572864, 7864320, 47185920, 330301440, -1652555776};//All these are fixed point numbers with lower 16 bits being fraction

  /**
   * Returns the height at x of a parabola that is 0 at x = 0 and x = width and reaches peak at
   * width / 2, all in 16.16: i starts as 4*peak/width and becomes i*(1 - x/width) before the final
   * multiply by x. With width 2.0, peak 1.0 and x 1.0, i is 2.0, j is -1.0, i becomes 1.0 and the
   * result is 1.0.
   */
  public static final int parabola(int x, int width, int peak)
  {
    int i = 4 * fixedDiv(peak, width);
    int j = -fixedDiv(i, width);

    i += fixedMul(j, x);
    return fixedMul(i, x);
  }

  //Taking -1,0,or 1 depending upon sign of number
  public static final int sign(int x)
  {
    if (x > 0)
    {
      return 1;
    }
    else if (x < 0)
    {
      return -1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Rounds toward negative infinity, unlike Java's '/', for a positive divisor: floorDivide(-7, 2)
   * takes floorMod = 1 and returns (-7 - 1) / 2 = -4.
   */
  public static final int floorDivide(int i, int j)
  {
    int k = floorMod(i, j);
    return (i - k) / j;
  }

  /**
   * For a positive divisor the result is always in [0, j): floorMod(-7, 2) turns -1 into 1. A zero
   * divisor throws ArithmeticException.
   */
  public static final int floorMod(int i, int j)
  {
    int k = i % j;

    if (k < 0)
    {
      k += j;
    }
    return k;
  }
  //Straight line interpolation from "from" (at x = x0) to "to" (at x = x1)
  public static final int interpolate(int from, int to, int x0, int x1, int x)
  {
    int ix = from, dy, dx;
    dy = to - from;
    dx = x1 - x0;
    if (dy == 0 || dx == 0)
    {
      return ix;
    }
    else
    {
      ix += (int) ((long) dy * (x - x0) / dx);
      return ix;
    }
  }

  /**
   * Computes i + j / k in 16.16; with (1, 1, 2) it returns 65536 + 32768 = 98304, which is 1.5.
   */
  public static final int fixedRatioSum(int i, int j, int k)
  {
    return toFixed(i) + fixedDiv(toFixed(j), toFixed(k));
  }

  /**
   * Only integers in the short range fit after the 16-bit shift; anything larger returns 0, not a
   * clamped value.
   */
  public static final int toFixed(int i)
  {
    long l = (long) i << 16;//Left shift islike multiplying by 2^k where k is number of bits being shifted

    if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
    {
      return (int) l;
    }
    else
    {
      return 0;
    }
  }

  /**
   * The arithmetic shift floors, so a small negative fraction such as -1 gives -1, not 0.
   */
  public static final int toInt(int i)
  {
    return i >> 16;//Right shift is like dividing by 2^k
  }

  /**
   * A long outside the int range gives 0, so an overflowing fixedMul or fixedDiv result becomes 0
   * rather than a saturated value.
   */
  public static final int clampToInt(long l)
  {
    if (l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE)
    {
      return (int) l;
    }
    else
    {
      return 0;
    }
  }

  /**
   * The product is formed in 64 bits, and 32768 (half of the last fraction bit) is added before
   * the shift so the result rounds to nearest: 1.5 * 2.0 is 98304 * 131072 = 12884901888, which
   * shifts down to 196608, i.e. 3.0.
   */
  public static final int fixedMul(int i, int j)
  {
    long l = (long) i * j;
    l += 32768L;
    l >>= 16;
    return clampToInt(l);

  }

  /**
   * The dividend is widened to 32.32 before dividing so the quotient keeps 16 fraction bits; it
   * truncates toward zero, and a zero divisor throws ArithmeticException.
   */
  public static final int fixedDiv(int i, int j)
  {
    long l = (long) i << 16;
    l /= j;
    return clampToInt(l);
  }

  /**
   * Newton's method: j starts at (i + 1.0) / 2 ('+' binds tighter than '>>') and each of the eight
   * steps sets j to the mean of j and i / j. For i = 4.0 the start is 2.5, the next value is (2.5
   * + 1.6) / 2 = 2.05, and it settles at 2.0.
   */
  public static final int fixedSqrt(int i)
  {
    int j = i + 0x10000 >> 1;
    for (int k = 0; k < 8; k++)
    {
      j += fixedDiv(i, j);
      j >>= 1;
    }

    return j;
  }

  public static final int approxDistance(int[] ai, int[] ai1)
  {
    return approxLength(ai[0] - ai1[0], ai[1] - ai1[1]);
  }

  /**
   * Approximates sqrt(i*i + j*j) as max + 5/16 of min, since min/2 + min/4 - min/16 is taken off
   * the sum. In 16.16, (3.0, 4.0) gives 458752 - 98304 - 49152 + 12288 = 323584, about 4.94
   * against the true 5.0.
   */
  public static final int approxLength(int i, int j)
  {
    if (i < 0)
    {
      i = -i;
    }
    if (j < 0)
    {
      j = -j;
    }
    int k = i;
    if (j < k)
    {
      k = j;
    }

      return (i + j) - (k >> 1) - (k >> 2) +  (k >> 4);
  }

  /**
   * The three compare-and-swap steps sort the absolute values so i <= j <= k, then the length is
   * estimated as k + 11/32 of j + 1/4 of i; a vector along one axis, such as (0, 0, 5), returns
   * its exact length.
   */
  public static final int approxLength3(int i, int j, int k)
  {
    if (i < 0)
    {
      i = -i;
    }
    if (j < 0)
    {
      j = -j;
    }
    if (k < 0)
    {
      k = -k;
    }
    if (j < i)
    {
      int l = i;
      i = j;
      j = l;
    }
    if (k < j)
    {
      int i1 = j;
      j = k;
      k = i1;
    }
    if (j < i)
    {
      int j1 = i;
      i = j;
      j = j1;
    }

      return k + 11 * (j >> 5) + (i >> 2);
  }

  /**
   * Sums the Taylor series for e^x up to the x^8 term in 16.16; the x^8 term divides by 7! and
   * then by 8, giving x^8 / 8!. The result is only close for small |x|, and powers that overflow
   * in fixedMul turn into 0.
   */
  public static final int expApprox(int i)
  {

    int j = 0x10000;
    int k = fixedMul(i, i);
    int l = fixedMul(k, i);
    int i1 = fixedMul(k, k);
    int j1 = fixedMul(i1, i);
    int k1 = fixedMul(i1, k);
    int l1 = j;
    l1 += i;
    l1 += fixedDiv(k, fixedCoefficients[2]);
    l1 += fixedDiv(l, fixedCoefficients[3]);
    l1 += fixedDiv(i1, fixedCoefficients[4]);
    l1 += fixedDiv(j1, fixedCoefficients[5]);
    l1 += fixedDiv(k1, fixedCoefficients[6]);
    l1 += fixedDiv(fixedMul(k1, i), fixedCoefficients[7]);
    l1 += fixedDiv(fixedMul(i1, i1), fixedCoefficients[7]) / 8;
    return l1;
  }

  public static int[] zeroPosition = new int[3];//the origin of a sprite with no owner; never written

  /**
   * Vectors here are int arrays of length 3 (x, y, z); the 2 variants touch only the first two
   * entries.
   */
  public static final void zeroVector(int[] ai)
  {
    ai[0] = 0;
    ai[1] = 0;
    ai[2] = 0;
  }

  public static final void copyVector(int[] ai, int[] ai1)
  {
    ai[0] = ai1[0];
    ai[1] = ai1[1];
    ai[2] = ai1[2];
  }

  /**
   * The output array may be one of the inputs, since each entry is read before it is written.
   */
  public static final void addVector2(int[] ai, int[] ai1, int[] ai2)
  {
    ai[0] = ai1[0] + ai2[0];
    ai[1] = ai1[1] + ai2[1];
  }

  public static final void addVector3(int[] ai, int[] ai1, int[] ai2)
  {
    ai[0] = ai1[0] + ai2[0];
    ai[1] = ai1[1] + ai2[1];
    ai[2] = ai1[2] + ai2[2];
  }

  public static final void subVector2(int[] ai, int[] ai1, int[] ai2)
  {
    ai[0] = ai1[0] - ai2[0];
    ai[1] = ai1[1] - ai2[1];
  }

  public static final void subVector3(int[] ai, int[] ai1, int[] ai2)
  {
    ai[0] = ai1[0] - ai2[0];
    ai[1] = ai1[1] - ai2[1];
    ai[2] = ai1[2] - ai2[2];
  }

  /**
   * i is a 16.16 factor applied to each component; divideVector3 divides by it instead and throws
   * if it is 0.
   */
  public static final void scaleVector3(int[] ai, int[] ai1, int i)
  {
    ai[0] = fixedMul(ai1[0], i);
    ai[1] = fixedMul(ai1[1], i);
    ai[2] = fixedMul(ai1[2], i);
  }

  public static final void divideVector3(int[] ai, int[] ai1, int i)
  {
    ai[0] = fixedDiv(ai1[0], i);
    ai[1] = fixedDiv(ai1[1], i);
    ai[2] = fixedDiv(ai1[2], i);
  }

  public static final void scaleVector2(int[] ai, int[] ai1, int i)
  {
    ai[0] = fixedMul(ai1[0], i);
    ai[1] = fixedMul(ai1[1], i);
  }

  public static final void divideVector2(int[] ai, int[] ai1, int i)
  {
    ai[0] = fixedDiv(ai1[0], i);
    ai[1] = fixedDiv(ai1[1], i);
  }

    //Takes a vector in 2D in xy-plane and rotate it by 90 degrees in the anticlockwise sense
  public static final void perpendicularVector(int[] ai, int[] ai1)
  {
    int i = ai1[0];
    ai[0] = -ai1[1];
    ai[1] = i;
  }

  /**
   * Both vectors are 16.16, so each product goes through fixedMul to stay in 16.16.
   */
  public static final int dotVector2(int[] ai, int[] ai1)
  {
    return fixedMul(ai[0], ai1[0]) + fixedMul(ai[1], ai1[1]);
  }

  /**
   * The dot product of (i, j) and (k, l) in 16.16.
   */
  public static final int dotProduct(int i, int j, int k, int l)
  {
    return fixedMul(i, k) + fixedMul(j, l);
  }

  /**
   * Writes the vector of length j at angle i into ai, with x from cosine and y from sine; the
   * result passes through the shared offsetX and offsetY statics.
   */
  public static final void setFromAngle(int[] ai, int i, int j)
  {
    computeOffset(i, j);
    ai[0] = offsetX;
    ai[1] = offsetY;
  }

  /**
   * Returns Integer.MIN_VALUE for a zero vector, as atan2Fixed does.
   */
  public static final int vectorAngle(int[] ai)
  {
    return atan2Fixed(ai[0], ai[1]);
  }

  public static final int vectorLength(int[] ai)
  {
    return approxLength(ai[0], ai[1]);
  }

  public static final int vectorLength3(int[] ai)
  {
    return approxLength3(ai[0], ai[1], ai[2]);
  }

  /**
   * Squared length without the square root, in 16.16; it overflows for components beyond about
   * 181.0.
   */
  public static final int squaredLength2(int[] ai)
  {

    return fixedMul(ai[0], ai[0]) + fixedMul(ai[1], ai[1]);
  }

  /**
   * Each of the three components is interpolated separately between ai1 and ai2 as k runs from i
   * to j, and is extrapolated outside that range.
   */
  public static final void lerpVector3(int[] ai, int[] ai1, int[] ai2, int i, int j, int k)
  {
    for (int l = 0; l < 3; l++)
    {
      ai[l] = interpolate(ai1[l], ai2[l], i, j, k);
    }

  }
  //Sine values in fixed point for 32 equally spaced steps from 0 to 90 degrees
  //The last entry is corresponding to sin(90 degree) i.e  1
  private static final int[] sineTable =
    {
      0, 3215, 6423, 9616, 12785, 15923, 19024,
      22078, 25079, 28020, 30893, 33692, 36409,
      39039, 41575, 44011, 46340, 48558, 50660,
      52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 //value of sine(90 degree)
    };

  /**
   * 33 entries give 32 segments per quarter turn.
   */
  private static final int sineSteps = sineTable.length - 1;

  /**
   * The keys are listed in the same order as fireAngles, so index n of one pairs with index n of
   * the other (2 up, 4 left, 6 right, 8 down).
   */
  public static final int[] numberKeys =
    {
      GameCanvas.KEY_NUM2, GameCanvas.KEY_NUM4, GameCanvas.KEY_NUM6, GameCanvas.KEY_NUM8
    };

  //Angles are fixed point radians; 411776 is a full turn
  public static final int angleTable[]=
    {
      257360,
      308832,
      360304,
      205888,
      0,
      154416,
      102944,
      51472
    };

   public static final int fireAngles[]=
       { angleTable[1], angleTable[3], angleTable[4],
	       angleTable[6]};//  270, 180, 0, 90 degree angles in fp

   /**
    * Parallel to gameActionAngles and in the same up, left, right, down order as numberKeys.
    */
   public static final int gameActions[]=
   {
	   GameCanvas.UP, GameCanvas.LEFT, GameCanvas.RIGHT,
           GameCanvas.DOWN
   };

   /**
    * With screen y growing downward, angleTable[1] (three quarters of a turn) gives sine -1 in
    * computeOffset and so points up, matching UP.
    */
   public static final int gameActionAngles[]=
{
     angleTable[1], angleTable[3], angleTable[4],
	       angleTable[6]
};

  /**
   * Static outputs of computeAngle and computeOffset; each call overwrites them, so they must be
   * read right after the call.
   */
  public static int angleResult, offsetX, offsetY;

  /**
   * Reduces the angle to one turn, moves the lower half onto the upper half with a negative sign,
   * mirrors angles past a quarter turn back below it, then finds the segment of the sine table and
   * interpolates linearly. For 51472 (an eighth of a turn) segment 15 ends exactly at 51472, so
   * the result is sineTable[16] = 46340, about 0.7071.
   */
  public static final int sinFixed(int i)
  {
    int j = floorMod(i, 411776);
    int sign = 1;
    if (j > 205888)
    {
      j -= 205888;
      sign = -1;
    }
    if (j > 102944)
    {
      j = 205888 - j;
    }
    int start = 0;
    for (int k = 0; k < sineSteps; k++)
    {
      int end = 102944 * (k + 1) / sineSteps;
      if (j >= start && j <= end)
      {
        return interpolate(sineTable[k], sineTable[k + 1], start, end, j) * sign;
      }
      start = end;
    }
    return 0;
  }

  /**
   * Cosine is sine shifted by a quarter turn (102944).
   */
  public static final int cosFixed(int i)
  {
    return sinFixed(i + 102944);
  }

  /**
   * Always returns an angle in [0, 411776), even for negative input.
   */
  public static final int normalizeAngle(int i)
  {
    return floorMod(i, 411776);
  }

  /**
   * Converts an angle into one of j equal sectors: with flag set it truncates, otherwise it rounds
   * to the nearest sector and wraps j back to 0. With j = 8, i = 390000 rounds to sector 8, which
   * wraps to 0.
   */
  public static final int scaleAngle(int i, int j, boolean flag)
  {
    if (flag)
    {
      return i * j / 411776;
    }
    else
    {
      return (i * j + 205888) / 411776 % j;
    }
  }

  //Angle of the vector (i, j), or Integer.MIN_VALUE for the zero vector
  public static final int atan2Fixed(int i, int j)
  {

    if (i == 0 && j == 0)
    {
      return Integer.MIN_VALUE;
    }
    int k = -1;
    int l = 102944;
    if (i < 0)
    {
      k = 1;
      i = -i;
    }
    if (j < 0)
    {
      k = -k;
      l = -l;
      j = -j;
    }
    int i1 = fixedMul(j, sineTable[0]) - fixedMul(i, sineTable[sineSteps]);
    for (int j1 = 0; j1 < sineSteps; j1++)
    {
      int k1 = fixedMul(j, sineTable[j1 + 1]) - fixedMul(i, sineTable[sineSteps - 1 - j1]);
      if (i1 <= 0 && k1 >= 0)
      {
        int l1 = l + k * 102944 * j1 / sineSteps;
        int i2 = l + k * 102944 * (j1 + 1) / sineSteps;
        return interpolate(l1, i2, i1, k1, 0);
      }
      i1 = k1;
    }

    return Integer.MIN_VALUE;
  }

  /**
   * Number keys win over game actions, and within each list the first held entry in array order
   * wins; Integer.MIN_VALUE means nothing is held.
   */
  public final int getFireAngle()
  {
    for (int i = 0; i < numberKeys.length; i++)
    {
      if (isHeld(numberKeys[i]))
      {
        return normalizeAngle(fireAngles[i]);
      }
    }
    for (int j=0;j<gameActions.length;j++)
    {
      if (isActionHeld(gameActions[j]))
      {
        return normalizeAngle(gameActionAngles[j]);
      }
    }
    return Integer.MIN_VALUE;
  }

  public static final void computeAngle(int i, int j)
  {
    angleResult = atan2Fixed(i, j);
  }

  /**
   * radius is 16.16; the offset is written to offsetX and offsetY instead of being returned.
   */
  public static final void computeOffset(int angle, int radius)
  {
    offsetX = fixedMul(radius, cosFixed(angle));
    offsetY=fixedMul(radius,sinFixed(angle));
   
  }

  /**
   * Rectangles are (left, top, right, bottom). An axis whose min and max are both 0 counts as
   * empty and is replaced outright, so a real span of exactly 0..0 is treated the same way.
   */
  public static final void unionBounds(int[] ai, int[] ai1)
  {
    if (0 == ai[0] && 0 == ai[2])
    {
      ai[0] = ai1[0];
      ai[2] = ai1[2];
    }
    else
    {
      ai[0] = Math.min(ai[0], ai1[0]);
      ai[2] = Math.max(ai[2], ai1[2]);
    }
    if (0 == ai[1] && 0 == ai[3])
    {
      ai[1] = ai1[1];
      ai[3] = ai1[3];
    }
    else
    {
      ai[1] = Math.min(ai[1], ai1[1]);
      ai[3] = Math.max(ai[3], ai1[3]);
    }
  }

  //array values in required order are ((x-xcentre of circle),(y-ycentre of circle),radius)
  public static final boolean intersectsCircle(int[] ai, int[] ai1)
  {
    if (approxLength(ai[0] - ai1[0], ai[1] - ai1[1]) < ai[2] + ai1[2])
    {
      return true;
    }
    return false;

  }
  //First array is a rectangle (left, top, right, bottom), second one a circle (x, y, radius)
  public static final boolean rectOverlapsCircle(int[] ai, int[] ai1)
  {
    if (Math.max(ai[0], ai1[0] - ai1[2]) < Math.min(ai[2], ai1[0] + ai1[2]) && Math.max(ai[1], ai1[1] - ai1[2]) < Math.min(ai[3], ai1[1] + ai1[2]))
    {
      return true;
    }
    return false;
  }

  public static final boolean rectsOverlap(int[] ai, int[] ai1)
  {
    return intersectRect(ai, ai1, null);
  }
  //0,1,2,3=(left, upper, right, lower)
  //In screen coord (0,0) is top left corner of screen and increases downward and to right
  public static final boolean intersectRect(int[] ai, int[] ai1, int[] ai2)
  {
    int i = Math.max(ai[0], ai1[0]);
    int j = Math.max(ai[1], ai1[1]);
    int k = Math.min(ai[2], ai1[2]);
    int l = Math.min(ai[3], ai1[3]);
    if (ai2 != null)
    {
      ai2[0] = i;
      ai2[1] = j;
      ai2[2] = k;
      ai2[3] = l;
    }
    if (i < k && j < l)
    {
      return true;
    }
    return false;

  }
/**
 * Lazily filled cache of the three fonts, indexed by font id.
 */
public static Font[] fonts;

  /**
   * Font.loadAll reads all three fonts from the /fnt.all resource, and the cache is then reset so
   * getFont fetches each one on first use.
   */
  public final void loadFonts() throws IOException{
	   Font.loadAll(getClass().getResourceAsStream("/fnt.all"), 3);
	   fonts = new Font[3];
  }


  /**
   * Masking to 16 bits drops style flags such as 0x10000 from the id; ids outside 0..2 give null,
   * and callers then draw nothing or report size 0.
   */
  public static final Font getFont(int i)
  {
    i &= 0xffff;
    if (i < 0 || i >= 3)
    {
      return null;
    }
    if (fonts[i] == null)
    {
      fonts[i] = Font.get(i);//Loads the font
    }
    return fonts[i];
  }

  public static final int getFontHeight(int i)
  {
    Font font = getFont(i);
    if (font != null)
    {
      return font.lineHeight;
    }
    return 0;
  }

  public static final int getStringWidth(int i, String s)
  {
    Font font = getFont(i);
    if (font != null)
    {
      return font.measure(s);
    }
    return 0;
  }

  //Splits the text into lines no wider than j, breaking at spaces where possible
  public static final Vector wrapText(String s, int fontId, int maxWidth)
  {

      // Returns null when the font id is invalid.
      Font font = getFont(fontId);
      if(null==font)
          return  null;
       Vector vector = new Vector();
       //lineStart is the start of the current line, breakPos the last space seen
       int lineStart = 0, breakPos = 0, lineWidth = 0, length = s.length(), pos = 0;
       char breakpt;
       // The index past the end is handled as a '\n', so the last line is always emitted; an empty
       // string yields one empty line.
       do
      {
        if (pos > length)
        {
          break;
        }
        int chLineBk = 0;
        if (pos < length)
        {
          breakpt = s.charAt(pos);//Put next character on break pt
        }
        else
        {
          breakpt = '\n';
        }
        if (breakpt == ' ')//Space is taken a delimiter
        {
          breakPos = pos;
        }
        if (breakpt == '\n')
        {
          chLineBk = 1;//Line break begins a new line
        }
        else
        {

          lineWidth += font.charWidth(breakpt);//Adds the character breadth to the line width to see if we have to break the line
          if (lineWidth > maxWidth)          {
            chLineBk = 1;
          }
        }
        if (chLineBk != 0)
        {
          // With no space since the line start, or on an explicit newline, the line is cut at the
          // current character.
          if (breakPos == lineStart || breakpt == '\n')
          {
            breakPos = pos;
          }
          if (breakPos != lineStart)
          {
            // Going back to the last space re-scans the words after it on the next line.
            pos = breakPos;
          }
          // A space or newline at the break is skipped instead of starting the next line. Tracing
          // "ab cd" with 5-pixel characters and a width of 12: the space pushes the width to 15,
          // so "ab" is emitted and scanning resumes at 'c'; the end then emits "cd".
          if (breakpt == '\n' || breakpt == ' ')
            pos++;
          vector.addElement(s.substring(lineStart, breakPos).trim());
          lineStart = pos;
          breakPos = pos;
          lineWidth = 0;
        }
        else
        {
          pos++;
        }
      } while (true);
      return vector;
   }

     /**
      * Setting 0x10000 turns the outline off, so only the main colour is drawn.
      */
     public static final void drawText(Canvas2 canvas2, String s, int fontId, int x, int y, int anchor, int color)
  {
    drawTextStyled(canvas2, s, fontId | 0x10000, x, y, anchor, color, 0);
  }


   //Bit 0x10000 in the font id turns the outline off
   public static final void drawTextStyled(Canvas2 canvas2, String s, int fontId, int x, int y, int anchor, int color, int outlineColor)
  {
      int index=fontId&~0x10000;
      Font font = getFont(index);
    if (font == null)
        return;
      int stringBreadth = font.measure(s);
    int textHt = font.lineHeight;
    if ((anchor & Graphics.HCENTER) != 0)
    {
      x -= stringBreadth / 2;
    }
    if ((anchor & Graphics.RIGHT) != 0)
    {
      x -= stringBreadth;
    }
    if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= textHt / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= textHt;
    }
    canvas2.font = font;

    if ((fontId & 0x10000) == 0)
    {
      canvas2.color = outlineColor;
      canvas2.drawRawText(s,x-1,y,Graphics.TOP|Graphics.LEFT);
      canvas2.drawRawText(s,x+1,y,Graphics.TOP|Graphics.LEFT);
      canvas2.drawRawText(s,x,y-1,Graphics.TOP|Graphics.LEFT);
      canvas2.drawRawText(s,x,y+1,Graphics.TOP|Graphics.LEFT);
    }
    canvas2.color = color;
    canvas2.drawRawText(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Each %n is replaced by argument n - 1, only at its first occurrence. Going from the highest
   * index down replaces "%10" before "%1" could match its prefix. formatString("%1 of %2", {3, 5})
   * gives "3 of 5", and a null argument becomes "null".
   */
  public static final String formatString(String s, Object aobj[])
  {
    String s1 = new String(s);
    String sn = "";
    if (null == aobj)
    {
      return s1;
    }
    for (int i = aobj.length - 1; i >= 0; i--)
    {
      sn = "%" + Integer.toString(i + 1);
      int j = s1.indexOf(sn);
      if (j >= 0)
      {
        String s2 = s1.substring(j + sn.length());
        String s3;
        if (null == aobj[i])
        {
          s3 = "null";
        }
        else
        {
          s3 = aobj[i].toString();
        }
        String s4 = s1.substring(0, j);
        s1 = s4 + s3 + s2;
      }
    }

    return s1;
  }

  public static final void drawLines(Canvas2 canvas2, Vector vector, int fontId, int x, int y, int anchor, int color)
  {
    drawLinesStyled(canvas2, vector, fontId | 0x10000, x, y, anchor, color, 0);
  }

  /**
   * The block is shifted as a whole, then each line applies its own VCENTER or BOTTOM shift again
   * in drawTextStyled; the half-line and full-line additions cancel that. With three 10-pixel
   * lines centred at y 100, y becomes 90, lines go to 90, 100 and 110, and after their own shift
   * they start at 85, 95 and 105, centring the block on 100.
   */
  public static final void drawLinesStyled(Canvas2 canvas2, Vector vector, int fontId, int x, int y, int anchor, int color, int outlineColor)
  {

      int index=fontId&~0x10000;
      Font font = getFont(index);
    if (font == null)
        return;

      int blockHeight = font.lineHeight * vector.size();

    if ((anchor & Graphics.VCENTER) != 0)
    {
      y -= blockHeight / 2;
      y += font.lineHeight / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= blockHeight;
      y += font.lineHeight;
    }
    for (int line = 0; line < vector.size(); line++)
    {
      drawTextStyled(canvas2, (String) vector.elementAt(line), fontId, x, y + line * font.lineHeight, anchor, color, outlineColor);
    }

  }

  /**
   * Image and frame tables: imageNames holds the resource paths from /Images.bin, imageRefCounts
   * and images are indexed alike, frameStarts, frameBounds and frameData come from readFrames, and
   * a paletteIndex of -1 draws without a palette.
   */
  public static String[] imageNames;
  public static byte[] imageRefCounts;
  public static BmpImage[] images;
  public static short frameStarts[];
  public static short frameData[];
  public static short frameBounds[];
  public static int palettes[][];
  public static int paletteIndex = -1;
  public static boolean imagesLoaded = false;
  public static short animations[][][];


/**
 * Each array has four slots, so at most four distinct keys are tracked at once and addKey ignores
 * a fifth.
 */
public final void initKeyState()
  {
    heldKeys = new int[4];
      pressedKeys = new int[4];
    frameKeys = new int[4];

  }

/**
 * heldKeys holds keys down right now (cleared on release); pressedKeys collects presses since the
 * last tick; frameKeys is the copy of those presses that the next tick's update hooks read.
 */
public int[] heldKeys, pressedKeys,frameKeys;

public final void clearKeys(int[] ai)
  {
    for (int i = 0; i < 4; i++)
    {
      ai[i] = 0;
    }

  }

public final void clearAllKeys(){
  clearKeys(heldKeys);
  clearKeys(pressedKeys);
  clearKeys(frameKeys);
}


  /**
   * Code -10 is ignored. -6 and -7 are handled as the left and right soft keys only while that key
   * has a label, and then onKeyPressed runs through handleSoftKey instead of directly; every key
   * is still recorded as held and pressed.
   */
  public final void keyPressed(int keyCode)
  {

    if (-10 == keyCode)
    {
      return;
    }
    boolean softKeyHandled = false;
    if (softKeyLabels[0] != null)
    {
      if (keyCode == -6)
      {
        handleSoftKey(-6);
        softKeyHandled = true;
      }
    }
      if (softKeyLabels[1] != null)
      {
        if (keyCode == -7)
        {
          handleSoftKey(-7);
          softKeyHandled = true;
        }
      }
    addKey(heldKeys, keyCode);
    addKey(pressedKeys, keyCode);
    if (!softKeyHandled)
    {
      onKeyPressed(keyCode);
    }
  }

  /**
   * Only heldKeys is cleared, so a key pressed and released within one tick still shows up in
   * frameKeys.
   */
  public final void keyReleased(int i)
  {
    removeKey(heldKeys, i);
  }

  public final boolean containsKey(int[] ai, int i)
  {
    for (int j = 0; j < 4; j++)
    {
      if (ai[j] == i)
      {
        return true;
      }
    }

    return false;

  }

  /**
   * Empty slots (0) are skipped, and codes with no game action throw inside toGameAction and are
   * ignored.
   */
  public final boolean containsAction(int[] ai, int i)
  {
      for (int j = 0; j < 4; j++)
      {
        try{
            if (ai[j] != 0 && toGameAction(ai[j]) == i)
            {
                return true;
            }
        }
        catch(IllegalArgumentException ie){}
      }

    return false;
  }

  /**
   * 0 marks an empty slot, so it cannot be stored; a duplicate or a full array returns false.
   */
  public final boolean addKey(int[] ai, int i)
  {
    if (i == 0 || containsKey(ai, i))
    {
      return false;
    }
    for (int j = 0; j < 4; j++)
    {
      if (ai[j] == 0)
      {
        ai[j] = i;
        return true;
      }
    }

    return false;
  }

  public final boolean removeKey(int[] ai, int i)
  {
    if (i == 0)
    {
      return false;
    }
    for (int j = 0; j < 4; j++)
    {
      if (ai[j] == i)
      {
        ai[j] = 0;
        return true;
      }
    }

    return false;
  }

  /**
   * Runs the hook first, then records the press; addKey ignores the duplicate when keyPressed adds
   * the same code.
   */
  public final void handleSoftKey(int i)
  {
    onKeyPressed(i);
    addKey(pressedKeys, i);
  }

  public final boolean isHeld(int i)
  {
    return containsKey(heldKeys, i);
  }

  /**
   * Reads the snapshot made at the end of the previous tick, not presses still arriving.
   */
  public final boolean isPressedThisFrame(int i)
  {
    return containsKey(frameKeys, i);
  }

  public final boolean isActionHeld(int i)
  {
    return containsAction(heldKeys, i);
  }

  public final boolean isActionPressed(int i)
  {
    return containsAction(frameKeys, i);
  }

  public final boolean anyKeyPressed()
  {
    for (int i = 0; i < 4; i++)
    {
      if (frameKeys[i] != 0)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Hook called from keyPressed, which runs on the platform's event thread rather than the loop
   * thread.
   */
  public void onKeyPressed(int i)
  {
  }

  //The press that starts an interaction is not read again by it
  public final void onInteractionStarted()
  {
    clearKeys(frameKeys);
  }
  /**
   * Must run before loadImages, retainImage or drawing, since it allocates the 26 image slots and
   * fills the frame tables; the given stream is closed here.
   */
  public final static void loadData(InputStream inputstream) throws IOException
  {

    DataInputStream datainputstream = new DataInputStream(inputstream);
    readFrames(datainputstream);
    datainputstream.close();
    imageRefCounts = new byte[26];
    images = new BmpImage[26];
    datainputstream = new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
    imageNames = readStringArray(datainputstream);
    datainputstream.close();
  }

  /**
   * Format: a short frame count, then for each frame four bound shorts (left, top, width, height)
   * and the end offset of its ops, then all op shorts. frameStarts[0] stays 0, so frame f's ops
   * run from frameStarts[f] to frameStarts[f + 1]: ends 3 and 7 give frameStarts {0, 3, 7} and
   * seven op shorts. Offsets must fit in a short.
   */
  public final static void readFrames(DataInputStream datainputstream)
      throws IOException
  {
    short c = datainputstream.readShort();
    frameStarts = new short[c + 1];
    frameBounds = new short[c * 4];
    int j = 0;
    for (int k = 1; k <= c; k++)
    {
      frameBounds[j++] = datainputstream.readShort();
      frameBounds[j++] = datainputstream.readShort();
      frameBounds[j++] = datainputstream.readShort();
      frameBounds[j++] = datainputstream.readShort();
      frameStarts[k] = datainputstream.readShort();
    }

    int c1 = frameStarts[frameStarts.length - 1];
    frameData = new short[c1];
    for (int i1 = 0; i1 < c1; i1++)
    {
      frameData[i1] = datainputstream.readShort();
    }

  }

//Loads the images with a positive reference count and drops the others
  final public static void loadImages(boolean reportProgress, int progressFrom, int progressTo)
  {

    // Nothing changed since the last full pass, so there is nothing to load or drop.
    if (imagesLoaded)
    {
      return;
    }
    try
    {
      for (int k = 0; k < imageRefCounts.length; k++)
      {
        if (imageRefCounts[k] > 0)
        {
          if (null == images[k])
          {
            InputStream inputstream = instance.getClass().getResourceAsStream(imageNames[k]);
            images[k] = BmpImage.decode(inputstream);
            inputstream.close();
          }
        }
        else
        {
            images[k] = null;
        }
        // Progress runs linearly from progressFrom at the first slot to progressTo at the last.
        if (reportProgress)
        {
          instance.onLoadProgress(interpolate(progressFrom, progressTo,
                               0,
                               imageRefCounts.length - 1, k));
        }
      }

      // Any exception skips this line, leaving imagesLoaded false, so the next call tries again.
      imagesLoaded = true;
    }
    catch (Exception exception)
    {
    }
  }


  /**
   * The image is not decoded here; the first reference only clears imagesLoaded so the next
   * loadImages decodes it.
   */
  public final static void retainImage(int i)
  {
    if (imageRefCounts[i]++ == 0)
    {
      imagesLoaded = false;
    }
  }

  /**
   * A count already at 0 stays 0; the last release frees the image at once without touching
   * imagesLoaded.
   */
  public static final void releaseImage(int i)
  {
    if (imageRefCounts[i] == 0)
    {
      return;
    }

    if (--imageRefCounts[i] == 0)
    {
      images[i] = null;
    }
  }

 /**
  * frameBounds gives the frame's offset from its anchor and its size. Flag 1 mirrors horizontally
  * and flag 2 vertically about the anchor: left -3 with width 10 spans -3..7 and mirrored becomes
  * -(7) + 1 = -6, spanning -6..4. The output is (left, top, right, bottom) with right and bottom
  * exclusive.
  */
 public static final void computeFrameRect(int i, int x, int y, int[] rect, int flags)
  {
    i *= 4;
    int left = frameBounds[i++];
    int top = frameBounds[i++];
    int width = frameBounds[i++];
    int height = frameBounds[i];
    if (0 != (flags & 1))
    {
      left = -(left + width) + 1;
    }
    if (0 != (flags & 2))
    {
      top = -(top + height) + 1;
    }
    left += x;
    top += y;
    rect[0] = left;
    rect[1] = top;
    rect[2] = left + width;
    rect[3] = top + height;
  }


  public static final short getFrameWidth(int i)
  {
    return frameBounds[i * 4 + 2];
  }

  public static final short getFrameHeight(int i)
  {
    return frameBounds[i * 4 + 3];
  }

  public static final void drawSprite(Canvas2 canvas2, int i, int j, int k)
  {
    drawFrameClipped(canvas2, i, j, k, 0);
  }

  /**
   * Skips the whole frame when its rectangle misses the clip. Otherwise it runs the frame's op
   * list: op 0 draws a region of an image, 1 and 2 toggle the mirror flags, 3 sets the offset for
   * the next child, 4 draws a child frame recursively and 5 shows or hides the following parts by
   * time. Flag 4 means hidden and is passed to children.
   */
  public static final void drawFrameClipped(Canvas2 canvas2, int frame, int x, int y, int flags)
  {
    computeFrameRect(frame, x, y, frameRect, flags);
    clipBounds[0] = canvas2.getClipX();
    clipBounds[1] = canvas2.getClipY();
    clipBounds[2] = clipBounds[0] + canvas2.clipW;
    clipBounds[3] = clipBounds[1] + canvas2.clipH;
    if (Math.max(frameRect[0], clipBounds[0]) >= Math.min(frameRect[2], clipBounds[2]) || Math.max(frameRect[1], clipBounds[1]) >= Math.min(frameRect[3], clipBounds[3]))
    {
      return;
    }
    int childDx = 0;
    int childDy = 0;
    short pos = frameStarts[frame];
  int end = frameStarts[frame + 1];
  while (pos != end){
    //low byte is the opcode, high byte the image index for opcode 0
    short op = frameData[pos++];
    switch (op&0x00FF)
    {
      case 0:
        // The image index is the high byte of the op, and the next two shorts are the source
        // position in that image.
        BmpImage bmpimage = images[op >> 8];
        canvas2.drawImage(bmpimage,frameData[pos++],frameData[pos++],frameRect[2]-frameRect[0],frameRect[3]-frameRect[1],frameRect[0],frameRect[1],0 != (flags & 1),0 != (flags & 2),paletteIndex == -1 ? null : palettes[paletteIndex]);
        break;
      case 1:
        flags ^= 1;
        break;
      case 2:
        flags ^= 2;
        break;
      case 3:
        // Child offsets are negated under a mirror so children mirror along with their parent.
        if (0 != (flags & 1))
          childDx = -frameData[pos++];
        else
          childDx = frameData[pos++];
        if (0 != (flags & 2))
          childDy = -frameData[pos++];
        else
          childDy = frameData[pos++];
        break;
      case 4:
        // The child's frame id is skipped without drawing while parts are hidden.
        if (0 == (flags & 4))
          drawFrameClipped(canvas2, frameData[pos++], x + childDx, y + childDy, flags);
        else
          pos++;
        break;
      case 5:
        int shownFrame = frameData[pos++];//frame value at which the following parts are shown
        int frameMs = frameData[pos++];//length of one animation frame in ms
        int frameTotal = frameData[pos++];//number of animation frames
        // time / frameMs % frameTotal is the current animation frame; parts show only when it
        // equals shownFrame, and -5 is ~4, clearing the hidden bit. With values (2, 100, 4) at
        // time 1250, 1250 / 100 % 4 = 0, so the parts are hidden.
        if (shownFrame == time / frameMs % frameTotal)
          flags &= -5;
        else
          flags |= 4;
        break;
    }
  }
}

  public static final void readAnimations(DataInputStream datainputstream)
      throws IOException
  {
    // Animations are stored as a length-prefixed cube of shorts (see readShortCube).
    animations = readShortCube(datainputstream);
  }

  public static final short[][] getAnimation(int a)
  {
    return animations[a];
  }

 //Transition effects
   private Canvas2 transitionFrom, transitionTo;

/**
 * Blocks the calling thread for 500 ms, redrawing transitionTo each pass while it stands in as
 * currentLayer so paint shows it; k ramps from 0 to 255 with elapsed time (250 ms gives 127). Mode
 * 2 runs mode 3 and then mode 4; other unknown modes only flush. The buffers are created on first
 * use.
 */
public final void playTransition(int i)
{
    if (2 == i)
    {
      playTransition(3);
      playTransition(4);
      return;
    }
    long l = getTimeMillis();
    if (null == transitionFrom)
    {
      transitionFrom = new Canvas2(screenWidth, screenHeight);
      transitionTo = new Canvas2(screenWidth, screenHeight);
    }
    Canvas2 canvas2 = currentLayer;
    Canvas2 canvas2_1 = transitionFrom;
    Canvas2 canvas2_2 = transitionTo;
    drawSoftKeys(canvas2_1);
    currentLayer = canvas2_2;
    int j = 0;
    do
    {
      int k = (j * 255) / 500;
      int ai1[] = canvas2.pixels;
      int ai2[] = canvas2_1.pixels;
      canvas2_2.beginFrame(null);
      switch (i)
      {
        case 1:
          canvas2_2.blendPixels(ai1, ai2, k);
          break;
        case 3:
          canvas2_2.tintPixels(ai1, 0, k);
          break;
        case 4:
          canvas2_2.tintPixels(ai2, 0, 255 - k);
          break;
        case 5:
          canvas2_2.mixByDistance(ai1, ai2, 255 - k);
          break;
      }
      canvas2_2.flush();
      repaint();
      serviceRepaints();
      // The last pass always renders with j exactly 500 before the old layer is restored; zeroing
      // lastFrameTime keeps the transition's 500 ms out of the next frameDelta.
      if (j == 500)
      {
        currentLayer = canvas2;
        lastFrameTime = 0L;
        return;
      }
      j = Math.min(500, (int) (getTimeMillis() - l));
    } while (true);
  }

 /**
  * Cache of every block from the resource: the first call reads a short count and then that many
  * int-length-prefixed byte blocks. Once the array exists, later calls ignore s and serve block i
  * from memory; a failure before allocation leaves it null so the next call reads again.
  */
 public static byte[][] dataBlocks;
   public final static DataInputStream loadDataBlock(String s, int i)
  {
      if(null==dataBlocks){
       try {
      DataInputStream inputstream = new DataInputStream(instance.getClass().getResourceAsStream(s));
      int size=inputstream.readShort();
      dataBlocks=new byte[size][];
      for(int v=0;v<dataBlocks.length;v++){
          dataBlocks[v]=readSizedBytes(inputstream);
      }
      inputstream.close();
    }
    catch (Exception exception) {}
      }

 return new DataInputStream(
        new ByteArrayInputStream(dataBlocks[i]));

  }

  /**
   * Reads an int length, then exactly that many bytes; readFully throws EOFException if the stream
   * ends early.
   */
  public final static byte[] readSizedBytes(DataInputStream datainputstream)
      throws IOException
  {
    byte abyte0[] = new byte[datainputstream.readInt()];
    datainputstream.readFully(abyte0);
    return abyte0;
  }

  /**
   * A short count followed by modified UTF-8 strings, the same layout writeStringArray produces.
   */
  public final static String[] readStringArray(DataInputStream datainputstream)
      throws IOException
  {
    String as[] = new String[datainputstream.readShort()];
    for (int i = 0; i < as.length; i++)
    {
      as[i] = datainputstream.readUTF();
    }

    return as;
  }

  public final static void writeStringArray(DataOutputStream dataoutputstream,
                                      String as[]) throws IOException
  {
    dataoutputstream.writeShort(as.length);
    for (int i = 0; i < as.length; i++)
    {
      dataoutputstream.writeUTF(as[i]);
    }
  }

  /**
   * Array readers take their length as a signed short, so lengths above 32767 cannot be read back;
   * nested readers repeat the prefix at each level.
   */
  public final static byte[] readByteArray(DataInputStream datainputstream)
      throws IOException
  {
    byte abyte0[] = new byte[datainputstream.readShort()];
    for (int i = 0; i < abyte0.length; i++)
    {
      abyte0[i] = datainputstream.readByte();
    }
    return abyte0;
  }

  public final static void writeByteArray(DataOutputStream dataoutputstream,
      byte abyte0[]) throws IOException
  {
    dataoutputstream.writeShort(abyte0.length);
    for (int i = 0; i < abyte0.length; i++)
    {
      dataoutputstream.writeByte(abyte0[i]);
    }
  }

  public final static short[] readShortArray(DataInputStream datainputstream)
      throws IOException
  {
    short aword0[] = new short[datainputstream.readShort()];
    for (int i = 0; i < aword0.length; i++)
    {
      aword0[i] = datainputstream.readShort();
    }
    return aword0;
  }

  public final static short[][] readShortMatrix(DataInputStream datainputstream)
      throws IOException
  {
    short aword0[][] = new short[datainputstream.readShort()][];
    for (int i = 0; i < aword0.length; i++)
    {
      aword0[i] = readShortArray(datainputstream);
    }

    return aword0;
  }

  public final static short[][][] readShortCube(DataInputStream datainputstream)
      throws IOException
  {
    short aword0[][][] = new short[datainputstream.readShort()][][];
    for (int i = 0; i < aword0.length; i++)
    {
      aword0[i] =readShortMatrix(datainputstream);//reads all the animation components one after another and stores in an array
    }
    return aword0;
  }

  public final static int[] readIntArray(DataInputStream datainputstream)
      throws IOException
  {
    int ai[] = new int[datainputstream.readShort()];
    for (int i = 0; i < ai.length; i++)
    {
      ai[i] = datainputstream.readInt();
    }
    return ai;
  }

     public static final void writeIntArray(DataOutputStream dataoutputstream, int ai[]) throws IOException
  {
    dataoutputstream.writeShort(ai.length);
    for (int i = 0; i < ai.length; i++)
    {
      dataoutputstream.writeInt(ai[i]);
    }
  }

  public final static int[][] readIntMatrix(DataInputStream datainputstream)
      throws IOException
  {
    int ai[][] = new int[datainputstream.readShort()][];
    for (int i = 0; i < ai.length; i++)
    {
      ai[i] = readIntArray(datainputstream);
    }
    return ai;
  }

  public static final void writeIntMatrix(DataOutputStream dataoutputstream,
                                          int ai[][]) throws IOException
  {
    dataoutputstream.writeShort(ai.length);
    for (int i = 0; i < ai.length; i++)
    {
      writeIntArray(dataoutputstream, ai[i]);
    }
  }
  /**
   * The stored boolean is read and discarded only to keep the stream in step with the writer.
   */
  public final static void readFlag(DataInputStream datainputstream) throws IOException{
	   datainputstream.readBoolean();
  }

  public final static void writeFlag(DataOutputStream dataoutputstream) throws IOException{
	   dataoutputstream.writeBoolean(musicOn);
  }


 /**
  * soundEnabled is the user's sound setting; musicOn is what writeFlag saves.
  */
 public static boolean soundEnabled=false,musicOn=false;

  /**
   * TimerPool is updated first, which stops everything when sound is turned off, then the setting
   * is recorded.
   */
  public final static void setSoundEnabled(boolean flag)
  {
    setSoundActive(flag);
    soundEnabled = flag;

  }

   public final static boolean isSoundOn()
  {
    return soundEnabled;
  }

  public final static void toggleSound()
  {
    setSoundEnabled(!isSoundOn());
  }


public final void playerUpdate(Player player, String s, Object obj)
  {
  }

 /**
  * Must run before any other sound method, since they all use TimerPool.instance; sound starts out
  * disabled.
  */
 public final static void initSound(boolean flag, int i, int j)
  {
    TimerPool.instance = new SoundPlayer();
    TimerPool.instance.loadScript("/sound.txt");
    setSoundActive(false);
  }

 public final static void stopSound()
  {
    TimerPool.instance.stopAll();
  }

  public final static void setSoundActive(boolean flag)
  {
      TimerPool.instance.enabled=flag;
      if (!flag)
      {
          TimerPool.instance.stopAll();
      }  
  }

   /**
    * Only id 15 does anything: it starts TimerPool entry 1 with the arguments 30 and 30.
    */
   public final static void playSoundEffect(int i)
  {
    if (15 == i)
    {
      TimerPool.instance.start(1, 30, 30);
    }
  }

   public final static void stopAllSounds(boolean flag)
  {
        TimerPool.instance.stopAll();

  }

    /**
     * The id is ignored; this reports whether TimerPool entry 1 is active.
     */
    public final static boolean isSoundPlaying(int s){
          return TimerPool.instance.isActive(1);
    }

 /**
  * Sounds stop only when flag is set and FishingScene.activeGame is not paused.
  */
 public final static void pauseSoundIfNeeded(boolean flag)
  {
	  if(flag&&!FishingScene.activeGame.paused)
	   {
		   stopAllSounds(false);

	   }
  }

/**
 * Advances the sound timers once; the argument is ignored.
 */
public final static void updateSounds(int i)
  {
     TimerPool.instance.update();
  }
  /**
   * Must run before startLoop: keyPressed and run use the key arrays, and paint needs
   * currentLayer.
   */
  public void initGame() throws IOException
  {
    initKeyState();
    loadFonts();
    currentLayer = new Canvas2(screenWidth, screenHeight);
  }

  public void stopGame()
  {
    stopAllSounds(true);
    stopSound();
  }

  public void onPaused(){}
  public boolean isRunningInBackground(){return true;}

  /**
   * Called by the platform when the canvas is hidden; once finished it does nothing, so
   * markFinished's paused = false stands.
   */
  public final void hideNotify(){
      if(!finished)
      pauseGame();
  }

  public final void showNotify(){
      resumeGame();
  }

  public final void startLoop(){
      new Thread(this).start();
  }
  /**
   * Synchronized with the run loop's check so pause changes are seen whole.
   */
  public final synchronized void pauseGame(){
     paused=true;
  }

  public synchronized void resumeGame(){
     paused=false;
  }

   /**
    * Clearing paused keeps the loop out of its sleep branch, so it sees finished on its next
    * check.
    */
   public final void markFinished(){
      paused = false;
      finished=true;
  }

  /**
   * With lastFrameTime 0 the next tick's frameDelta is 0, not the time since the last tick.
   */
  public void resetTiming()
  {
    clearAllKeys();
    lastFrameTime = 0L;
    time = 0L;
    frameCount = 0;
  }

public final void run
  ()
  {
    try
    {
      while (!finished)
      {
        synchronized (this){
        // Each pause change is handled once, and the keys are cleared both ways.
        if(paused!=lastPaused){
              lastPaused=paused;
              clearAllKeys();//So that at resuming no ghost keys
              if(paused){
                  onPaused();
                  pauseSoundIfNeeded(paused);
              }
              else if(isRunningInBackground())
                   pauseSoundIfNeeded(paused);
            }
        }
        // While paused the loop polls every 200 ms, and zeroing lastFrameTime keeps the pause out
        // of the first frameDelta after resuming.
        if (paused)
        {
          Thread.sleep(200L);
          lastFrameTime = 0L;
          continue;
        }
        time = getTimeMillis();
        frameDelta = lastFrameTime == 0L ? 0 : time - lastFrameTime;
        lastFrameTime = time;
        frameCount++;
        updateLogic((int)frameDelta);
        updateFrame();
        updateInput((int)frameDelta);
        // The presses collected since the last snapshot become frameKeys for the next tick and are
        // then dropped from pressedKeys.
        System.arraycopy(pressedKeys, 0, frameKeys, 0, 4);
        for (int i = 0; i < 4; i++)
        {
          removeKey(pressedKeys, frameKeys[i]);
        }
        Thread.yield();
      }
    }
    catch (Throwable throwable)
    {
    }
    // Reached when finished is set or any throwable escapes the loop, which is otherwise
    // swallowed.
    midlet.notifyDestroyed();
  }
  /**
   * Milliseconds between ticks, 0 on the first tick after a start, pause or transition.
   */
  public long frameDelta = 0;
  public long lastFrameTime = 0;
 public final void paint(Graphics g) {
    if (null != g && null != currentLayer) {
      currentLayer.beginFrame(g);
      // While a transition is pending the soft keys are left out here; playTransition draws them
      // into its own buffer.
      if (pendingTransition == 0) {
        drawSoftKeys(currentLayer);
      }
      currentLayer.flush();
    }
  }

  public final void drawSoftKeys(Canvas2 canvas2) {
     if (!canPaint(canvas2))
      return;
    // The clip is reset to the full screen first so the bar is not cut off by a clip left over
    // from scene drawing.
    canvas2.setClipRect(0, 0, screenWidth, screenHeight);
    if (softKeyLabels[0] != null || softKeyLabels[1] != null)
    {
      paintSoftKeys(canvas2, menuMarginX,
		    screenHeight - menuHeight - menuMarginY,
		    screenWidth - 2 * menuMarginX, menuHeight,
		    softKeyLabels);
    }
  }

  /**
   * Does nothing while paused. A pending transition plays first, blocking this thread, and is then
   * cleared; the frame is then painted into the off-screen buffer and flushed to the display.
   */
  public final void updateFrame() {
    synchronized(this){
    if (paused)
	return;
    }
    if (pendingTransition != 0)
    {
       playTransition(pendingTransition);
      pendingTransition = 0;
    }
    paint(graphics);
    flushGraphics();
  }
  /**
   * Mode passed to playTransition by updateFrame; 0 means none.
   */
  public int pendingTransition=0;
  public Stack screenStack = new Stack();

  /**
   * Saves the current labels and ids as a four-element array, then installs the new ones;
   * popScreen restores them.
   */
  public final void pushScreen(int leftId, int rightId)
  {
      Object[] saved = new Object[4];
      saved[0] = softKeyLabels[0];
      saved[1] = softKeyLabels[1];
      saved[2] = new Integer(softKeyIds[0]);
      saved[3] = new Integer(softKeyIds[1]);
      screenStack.push(saved);
     setSoftKeyIds(leftId, rightId);
  }

 /**
  * With an empty stack both soft keys are cleared to null and -1 and null is returned.
  */
 public final Object[] popScreen()
  {
    Object[] saved=
        screenStack.empty() ? null:(Object[])screenStack.pop();
    if(null==saved){
     setSoftKeyLabels(null,null,-1,-1);
    }else
    setSoftKeyLabels((String)saved[0],(String)saved[1],
        ((Integer)saved[2]).intValue(),((Integer)saved[3]).intValue());
    return saved;
  }

  /**
   * A negative id means no label, which disables that soft key.
   */
  public final void setSoftKeyIds(int leftId, int rightId)
  {
    setSoftKeyLabels(leftId >= 0 ? getLabel(leftId) : null,
                     rightId >= 0 ? getLabel(rightId) : null, leftId, rightId);
  }

  public final void setSoftKey(int which, int id) {
     setSoftKeyLabel(which, id >= 0 ? getLabel(id) : null, id);
  }

  public final void setSoftKeyLabels(String leftLabel, String rightLabel,
      int leftId, int rightId) {
    setSoftKeyLabel(0, leftLabel, leftId);
    setSoftKeyLabel(1, rightLabel, rightId);
  }

  /**
   * Labels are compared by reference; the early return only skips two assignments.
   */
  public final void setSoftKeyLabel(int index, String label, int id) {
    if (softKeyLabels[index] == label && softKeyIds[index] == id) {
      return;
    }
    softKeyLabels[index] = label;
    softKeyIds[index] = id;
  }
  public final void commandAction(Command command, Displayable displayable) {}


   /**
    * Hooks for subclasses: updateLogic and updateInput receive the tick's frameDelta, and
    * onLoadProgress receives values from loadImages.
    */
   public void updateLogic(int msElapsed) {}
  public void updateInput(int msElapsed){}

   public void onLoadProgress(int i){}
  public void paintSoftKeys(Canvas2 canvas2, int x, int y, int width, int height, String[] labels){}
   /**
    * Returning false skips the soft key bar entirely.
    */
   public boolean canPaint(Canvas2 canvas2) {
            return true;
        }
  /**
   * The default gives no label for any id, so setSoftKeyIds leaves both soft keys inactive unless
   * this is overridden.
   */
  public String getLabel(int i){
      return null;
  }

  /**
   * Converts the clip to (left, top, right, bottom); setClipBounds turns that back into x, y,
   * width and height, and clipToBounds narrows the clip instead of replacing it.
   */
  public static final void getClipBounds(Canvas2 canvas2, int[] bounds)
  {
    bounds[0] = canvas2.getClipX();
    bounds[1] = canvas2.getClipY();
    bounds[2] = canvas2.getClipX() + canvas2.clipW;
    bounds[3] = canvas2.getClipY() + canvas2.clipH;
  }

  public final static void setClipBounds(Canvas2 canvas2, int[] bounds)
  {
    canvas2.setClipRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
  }

  public final static void clipToBounds(Canvas2 canvas2, int[] bounds)
  {
    canvas2.intersectClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
  }

  public static final long getTimeMillis()
  {
    return System.currentTimeMillis();
  }
}
