/*
 * A numeric PIN-style field built on an EditText that draws its own row of rounded boxes and shows
 * each entered character as an asterisk. The text length drives everything. The length filter caps
 * input at count. isFocusedItem highlights the slot at the current length, or the last slot once
 * full. onSelectionChanged keeps the caret at the end. A runnable posted on attach and removed on
 * detach flips cursorVisible every 500 ms to blink a bar in the next empty slot. Reaching count
 * characters hides the soft keyboard.
 */
package com.britenia.sunday.device.exit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class NumberInputView extends AppCompatEditText {
    private static final String TAG = "NumberInputView";

    /**
     * The leading byte is alpha, so unfocused boxes are translucent.
     */
    private static final int DEFAULT_BKG_COLOR = Color.parseColor("#4Dc0d6f3");
    private static final int FOCUSED_TEXT_COLOR = Color.parseColor("#62aafb");
    private static final int FOCUSED_BKG_COLOR = Color.WHITE;
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    /**
     * Sets the number of slots, the length filter cap and the measured width; the filter is
     * installed once in init, so changing this later would not update it.
     */
    private int count = 4;
    /**
     * Preset box sizes from init, replaced in onMeasure when the parent gives an exact width or
     * height.
     */
    private int boxWidth;
    private int boxHeight;
    private int boxColor;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSize;


    private Paint boxSolidPaint = new Paint();
    private TextPaint textPaint = new TextPaint();
    /**
     * Toggled by cursorBlink; drawItemText shows the bar only while this is true.
     */
    private boolean cursorVisible;
    private float textBaseY = 0;

    /**
     * Gap between neighbouring boxes, counted count-1 times across the row.
     */
    private int boxSpace = dp2px(28);
    private boolean innerImmShowing = false;

    public NumberInputView(Context context) {
        this(context, null);
    }

    public NumberInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        boxWidth = dp2px(126);//输入框的宽度
        boxHeight = dp2px(126);//输入框的高度

        textSize = sp2px(54);

        boxSolidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        boxSolidPaint.setAntiAlias(true);

        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        setFocusable(true);
        setFocusableInTouchMode(true);


        // Input normally stops at count characters, which is what lets isFocusedItem and the
        // keyboard hiding treat length == count as full.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }


    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        //确保光标一直保持在最后
        Editable text = getText();
        // Falls back to position 0 when there is no text, so the caret never sits anywhere but the
        // end.
        if (text == null) {
            setSelection(0);
        } else {
            setSelection(text.length());
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);//测量模式

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);//测量尺寸

        int mWidth = getDefaultWidth();
        int mHeight = getDefaultHeight();


        //在wrap_content的情况下，任然使用预设置的宽
        //处理宽
        switch (widthSpecMode) {
            case MeasureSpec.EXACTLY:
                mWidth = widthSize;
                // Each box gets an equal share of the exact width less the gaps, e.g. 400px over
                // 4 boxes with 28px gaps gives 79px boxes.
                boxWidth = (widthSize - (count - 1) * boxSpace) / count;
                break;
            // wrap_content keeps the preset layout even if it is larger than an AT_MOST limit.
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                mWidth = getDefaultWidth();
                break;
        }

        //在wrap_content的情况下，任然使用预设置的高
        //处理高
        switch (heightSpecMode) {
            case MeasureSpec.EXACTLY:
                mHeight = heightSize;
                // An exact height makes every box span the full view height.
                boxHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                mHeight = getDefaultHeight();
                break;
        }

        setMeasuredDimension(mWidth, mHeight);
    }


    private int getDefaultWidth() {
        // Worked example: four 126dp boxes with three 28dp gaps give 504 + 84 = 588dp.
        return boxWidth * count + (count - 1) * boxSpace;
    }

    private int getDefaultHeight() {
        return boxHeight;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Boxes are painted before marks so the marks sit on top. The superclass is not called, so
        // the EditText's own text and caret are not drawn.
        drawItemBox(canvas);
        drawItemText(canvas);
    }


    /**
     * 指定的索引位置是否需要突出显示
     */
    private boolean isFocusedItem(int index) {
        // Without focus no slot is highlighted, so all boxes use the default colors.
        if (!hasFocus()) {
            return false;
        }

        if (index < 0 || index >= count) {
            return false;
        }

        Editable text = getText();
        int length = (text == null) ? 0 : text.length();
        //所有的都已经显示完，则最后一个item需要突出显示
        if (length == count && index == count - 1) {
            return true;
        }
        return length == index;
    }


    /**
     * 画每个item里面的文本
     *
     * @param canvas
     */
    private void drawItemText(Canvas canvas) {
        CharSequence text = getText();
        // Caps the drawn marks at count characters even if longer text was set.
        if (text != null && text.length() > count) {
            text = text.subSequence(0, count);
        }
        if (text == null) {
            return;
        }
        int length = text.length();
        for (int i = 0; i < count; i++) {
            boolean focusedItem = isFocusedItem(i);
            if (focusedItem) {
                textPaint.setColor(FOCUSED_TEXT_COLOR);
            } else {
                textPaint.setColor(DEFAULT_TEXT_COLOR);
            }
            // Each slot starts at i*(boxWidth+boxSpace), e.g. 79px boxes with 28px gaps put slot 2
            // at 214px.
            int left = i * boxWidth + i * boxSpace;
            int right = left + boxWidth;
            Rect rect = new Rect(left, 0, right, boxHeight);
            String drawText = "";
            if (i < length) {
                // Entered digits are masked; the real digits are only available from
                // getCurrentNumber.
                drawText = "*";
            } else if (i == length) {
                // The blinking bar appears only in the first empty slot, and never once all slots
                // are filled.
                if (length != count && cursorVisible)
                    drawText = "|";
            } else {
                drawText = "";
            }
            if (!TextUtils.isEmpty(drawText)) {
                Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
                // Centers the glyph vertically. E.g. with box 0..126, fm.top -50 and fm.bottom 13,
                // the baseline is (126 - 13 + 50) / 2 = 81.
                int baseline = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                canvas.drawText(drawText, rect.centerX(), baseline, textPaint);
            }
        }
    }

    /**
     * 画每个item的盒子背景
     *
     * @param canvas
     */
    private void drawItemBox(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            int left = i * boxWidth + i * boxSpace;
            int right = left + boxWidth;
            RectF rectF = new RectF(left, 0, right, boxHeight);
            boolean focusedItem = isFocusedItem(i);
            if (focusedItem) {
                boxSolidPaint.setColor(FOCUSED_BKG_COLOR);
            } else {
                boxSolidPaint.setColor(DEFAULT_BKG_COLOR);
            }
            // The corner radius is 10 raw pixels, not scaled by density.
            canvas.drawRoundRect(rectF, 10, 10, boxSolidPaint);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the blink loop, which keeps itself going by reposting from run.
        post(cursorBlink);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting loop; otherwise it would keep scheduling itself after detach.
        removeCallbacks(cursorBlink);
    }

    //光标的闪烁
    private Runnable cursorBlink = new Runnable() {
        @Override
        public void run() {
            cursorVisible = !cursorVisible;
            postInvalidate();
            postDelayed(this, 500);
        }
    };


    public int getInputType() {
        // Always reports the number class, whatever input type was set on the view.
        return InputType.TYPE_CLASS_NUMBER;
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        // Reads the live editable length rather than the callback arguments, and hides the
        // keyboard once all slots are filled.
        int number = this.getEditableText().length();
        if (number >= count)
            this.hideSoftInput();
    }


    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    private void hideSoftInput() {
        InputMethodManager imm = getInputMethodManager();
        if (imm != null) {
            // HIDE_NOT_ALWAYS means a keyboard the user opened explicitly is left showing.
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public String getCurrentNumber() {
        Editable text = getText();
        // Returns the unmasked digits, or an empty string when there is no text.
        return text != null ? text.toString() : "";
    }

    private int dp2px(float dpValue) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, e.g. 126dp at density 2.625 gives 330.75 + 0.5,
        // truncated to 331.
        return (int) (dpValue * density + 0.5f);
    }


    private int sp2px(int spValue) {
        // scaledDensity includes the user's font-size setting, so the 54sp digits grow with it.
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
}
