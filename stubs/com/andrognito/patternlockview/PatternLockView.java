/*
 * Small working replacement for PatternLockView (com.andrognito.patternlockview is not
 * served here), written from the app's calls: a 3 by 3 grid of dots; a press starts a
 * pattern, moving across dots adds each one once, lifting ends it. Dots not in the
 * pattern are grey; the pattern is green, or red once it is set WRONG.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    /**
     * Fixed at 3 here, whereas the library reads the grid size from its dotCount attribute.
     */
    private static final int DOT_COUNT = 3;

    private final List<PatternLockViewListener> mListeners = new ArrayList<>();
    private final List<Dot> mPattern = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mViewMode = PatternViewMode.CORRECT;
    private boolean mTactileFeedbackEnabled = true;

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public int getDotCount() {
        return DOT_COUNT;
    }

    public int getPatternViewMode() {
        return mViewMode;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mTactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPattern.clear();
                mViewMode = PatternViewMode.CORRECT;
                for (PatternLockViewListener listener : mListeners) {
                    listener.onStarted();
                }
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds only the dot under each touch point; the library also fills in a skipped
                // dot lying between the last dot and the new one.
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                List<Dot> pattern = new ArrayList<>(mPattern);
                for (PatternLockViewListener listener : mListeners) {
                    listener.onComplete(pattern);
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Adds the dot under the point, when there is one and it is not in the pattern yet. */
    private void addDotAt(float x, float y) {
        float cellWidth = getWidth() / (float) DOT_COUNT;
        float cellHeight = getHeight() / (float) DOT_COUNT;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column >= DOT_COUNT || row < 0 || row >= DOT_COUNT) {
            return;
        }
        float centerX = (column + 0.5f) * cellWidth;
        float centerY = (row + 0.5f) * cellHeight;
        if (Math.hypot(x - centerX, y - centerY) > Math.min(cellWidth, cellHeight) / 3) {
            return;
        }
        Dot dot = new Dot(row, column);
        if (mPattern.contains(dot)) {
            return;
        }
        mPattern.add(dot);
        if (mTactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        List<Dot> progress = new ArrayList<>(mPattern);
        for (PatternLockViewListener listener : mListeners) {
            listener.onProgress(progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) DOT_COUNT;
        float cellHeight = getHeight() / (float) DOT_COUNT;
        float radius = Math.min(cellWidth, cellHeight) / 8;
        int patternColor = mViewMode == PatternViewMode.WRONG ? Color.RED : Color.rgb(0, 160, 0);
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                mPaint.setColor(mPattern.contains(new Dot(row, column)) ? patternColor : Color.GRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, radius, mPaint);
            }
        }
        mPaint.setColor(patternColor);
        for (int i = 1; i < mPattern.size(); i++) {
            Dot from = mPattern.get(i - 1);
            Dot to = mPattern.get(i);
            canvas.drawLine((from.getColumn() + 0.5f) * cellWidth, (from.getRow() + 0.5f) * cellHeight,
                    (to.getColumn() + 0.5f) * cellWidth, (to.getRow() + 0.5f) * cellHeight, mPaint);
        }
    }

    public static class Dot {
        private final int mRow;
        private final int mColumn;

        Dot(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Dot && ((Dot) other).mRow == mRow && ((Dot) other).mColumn == mColumn;
        }

        @Override
        public int hashCode() {
            return mRow * DOT_COUNT + mColumn;
        }
    }

    public interface PatternViewMode {
        int CORRECT = 0;
        /**
         * The library also defines AUTO_DRAW as 1, which this stub leaves out.
         */
        int WRONG = 2;
    }
}
