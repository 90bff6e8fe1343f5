/*
 * A custom View that draws a vertical column of filled dots in one color, with the pattern chosen
 * by the type code given to setType. Callers set color and type before the view is drawn; onDraw
 * then reads them and picks one of five layouts. One layout places fixed pixel-spaced dots. Two
 * space their dots by fractions of the view's layout height, with the radius scaled to screen
 * width. Two draw long dotted runs in a fixed color. setDisplayMetrics only stores values, and
 * only the Y value is read back through getDisplayY.
 */
package net.torbeza.tripai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DrawPoint extends View {


    /**
     * Codes compared against the value given to setType; any other value, including the default 0,
     * makes onDraw draw nothing. They are private, so callers must pass the raw numbers.
     */
    private static final int TYPE_ROUTE_PLAIN = 1000;
    private static final int TYPE_ROUTE_EXCHANGE = 1001;
    private static final int TYPE_ROUTE_METRO = 1002;
    private static final int TYPE_FAVORITE_TOP = 1003;
    private static final int TYPE_FAVORITE_BOTTOM = 1004;

    private DisplayMetrics dm = null;

    private float floatX = 0;
    private float floatY = 0;
    private int color = 0;
    private int type = 0;
    private int displayX = 0;
    private int displayY = 0;
    /**
     * Percentages of screen width that getRadius turns into a radius, e.g. on a 1080 px wide
     * screen 0.416666 gives about 4.5 px and 0.277777 about 3 px.
     */
    private float circleSize        = 0.416666f; //circle size
    private float smallCircleSize  = 0.277777f;

    /**
     * One Paint reused by every draw; onDraw sets its color first on each pass, so a favorite
     * type's fixed color does not carry over.
     */
    private Paint pnt = new Paint();

    public DrawPoint(final Context context) {
        super(context);
    }

    public DrawPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color=color;
    }
    public void setType(int type) {
        this.type=type;
    }

    public int getDisplayY(){return displayY;}

    public void setDisplayMetrics(int x,int y) {
        displayX = x;
        displayY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pnt.setColor(color);
        pnt.setAntiAlias(true);
        if (this.type==TYPE_ROUTE_PLAIN) {
            // X is 22 dp converted to pixels, so the column keeps the same physical inset on every
            // density; Y is 0, so the first dot is centered on the top edge.
            floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
            floatY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            // Eight dots of radius 4 px, 13 px apart, with the last center at 91 px; these offsets
            // are raw pixels, so unlike X they do not scale with density.
            canvas.drawCircle(floatX, floatY, 4, pnt);
            canvas.drawCircle(floatX, floatY + 13, 4, pnt);
            canvas.drawCircle(floatX, floatY + 26, 4, pnt);
            canvas.drawCircle(floatX, floatY + 39, 4, pnt);
            canvas.drawCircle(floatX, floatY + 52, 4, pnt);
            canvas.drawCircle(floatX, floatY + 65, 4, pnt);
            canvas.drawCircle(floatX, floatY + 78, 4, pnt);
            canvas.drawCircle(floatX, floatY + 91, 4, pnt);
        } else if (this.type==TYPE_ROUTE_METRO) {
            floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
            // Needs layout params with a concrete height; quarters put the two dots at 1/4 and 3/4
            // of it, e.g. a 200 px height gives centers at 50 and 150.
            floatY = getLayoutParams().height/4.0f;
            float miniCircleSize=getRadius(circleSize);
            canvas.drawCircle(floatX, floatY, miniCircleSize, pnt);
            canvas.drawCircle(floatX, floatY*3, miniCircleSize, pnt);

        } else if (this.type==TYPE_ROUTE_EXCHANGE) {
            floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
            // Sixths put three dots at 1/6, 3/6 and 5/6 of the height, e.g. 120 px gives centers
            // at 20, 60 and 100.
            floatY = getLayoutParams().height/6.0f;
            float miniCircleSize=getRadius(smallCircleSize);
            canvas.drawCircle(floatX, floatY, miniCircleSize, pnt);
            canvas.drawCircle(floatX, floatY*3, miniCircleSize, pnt);
            canvas.drawCircle(floatX, floatY*5, miniCircleSize, pnt);

        } else if (type == TYPE_FAVORITE_TOP) {
            floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
            floatY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            // This fixed color replaces the one set through setColor for this type and for the
            // bottom variant.
            pnt.setColor(Color.parseColor("#FD3B5E"));
            // 30 dots of radius 2.3 px, 7 px apart, so the centers run from 0 to 203 px.
            for ( int a=0; a<30; a++ ) {
                canvas.drawCircle(floatX, floatY+(a*7), (float) (2.3), pnt);
            }
        }

        else if (type == TYPE_FAVORITE_BOTTOM) {
            pnt.setColor(Color.parseColor("#FD3B5E"));
            floatX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
            floatY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            // Starts 15 dp down and draws 70 dots 7 px apart, the last center 483 px below the
            // first.
            for ( int a=0; a<70; a++ ) {
                canvas.drawCircle(floatX, floatY+(a*7), (float) (2.3), pnt);
            }
        }
    }
    /*
    float circleSize       - circle size
    return float radius    - radius
     */
    private float getRadius(float circleSize) {

        // Uses the whole screen width from the resource metrics, not this view's own width.
        DisplayMetrics dm =getResources().getDisplayMetrics();
        return (dm.widthPixels*circleSize)/100;
    }

}
