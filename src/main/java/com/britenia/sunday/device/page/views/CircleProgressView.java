/*
 * Draws a circular progress ring. A gray circle forms the track, a colored arc sweeps clockwise
 * from the bottom in proportion to current over max, and the integer percentage is drawn in the
 * middle. setCurrent stores the value and calls invalidate so onDraw repaints. onMeasure fixes the
 * drawing size in dp, whatever size the layout measures for the view.
 */
package com.britenia.sunday.device.page.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final static String TAG = "CircleProgressView";
    /**
     * Progress value with no clamping, read against _max. Values above _max draw more than a full
     * turn and more than 100%.
     */
    private int _current = 1;
    private int _max = 100;
    private Paint _paint = new Paint();
    private RectF _rectF;
    private Rect _rect;
    private float _width;//控件宽
    private float _arcWidth;//弧宽
    private Context _context;

    public void setCurrent(int current) {
        _current = current;
        invalidate();
    }

    public CircleProgressView(Context context) {
        this(context, null );
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _paint.setAntiAlias(true);//消除锯齿
        _rectF = new RectF();
        _rect = new Rect();
        _context = context;
    }

    /**
     * Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    private int dp2px(float dp) {
        float scale = _context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Drawing uses a fixed 80dp square, while the view's measured size still comes from
        // super.onMeasure, so the layout must give it at least that much room.
        _width = dp2px(80);
        _arcWidth = dp2px(10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _paint.setStyle( Paint.Style. STROKE);
        _paint.setStrokeWidth(_arcWidth);//弧宽
        _paint.setColor( Color.GRAY);

        float x = _width/ 2;
        float y = _width/ 2;
        // The stroke is centered on the path. So radius width/2 - arcWidth leaves an arcWidth/2
        // margin between the ring and the view edge.
        float radius = x - _arcWidth;
        canvas.drawCircle(x, y, radius, _paint);//画圆

        _paint.setColor(Color.parseColor("#5DA0F1"));//进度条颜色
        // This oval has the same center and radius as the gray circle, so the arc lies exactly on
        // the track.
        _rectF.set(_arcWidth, _arcWidth, _width - _arcWidth, _width - _arcWidth);
        // Angle 90 is the bottom of the circle, since Android angles run clockwise from 3 o'clock.
        // The sweep uses integer math: current 25 and max 100 give 9000 / 100 = 90 degrees.
        canvas.drawArc(_rectF, 90 , _current *360 /_max, false , _paint );//中间，进度值

        String showText = (_current * 100 / _max) + "%";
        _paint.setStrokeWidth( 0);//宽度为0
        // Text size is in raw pixels, not dp.
        _paint.setTextSize(20);//字体大小
        _paint.getTextBounds(showText, 0, showText.length(), _rect);
        _paint.setColor( Color.parseColor("#999999"));//字体颜色

        // The measured text bounds center the text: half the width is taken off x, and half the
        // height is added to the baseline.
        canvas.drawText(showText, x - _rect.width()/ 2,  _rect.height()/2+ y, _paint);
    }
}
