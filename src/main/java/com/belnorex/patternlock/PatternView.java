/*
 * Draws a three-by-three grid of dots and turns one touch stroke into an ordered list of distinct
 * cells, reporting each stage to a single OnPatternListener. A down event clears the old pattern
 * and reports cleared, then start. Down, move and up events each add the cell whose centre area
 * the point lies in. Up reports the finished list only if it holds a cell. Listeners always
 * receive copies, and the display mode and stealth flag only change drawing: in stealth mode the
 * pattern is hidden unless the mode is Wrong.
 */
package com.belnorex.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3 x 3 grid a pattern is drawn on. Cells join the pattern as the finger passes over them;
 * the listener hears the start, each added cell, the finished pattern and a clear.
 */
public class PatternView extends View {

    public enum DisplayMode { Correct, Wrong }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternProgress(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public static final class Cell {
        /**
         * The nine Cell objects are built once here, and Cell.of returns them. Equal positions are
         * therefore the same object, so List.contains and List.equals match cells by position even
         * though Cell does not override equals.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    CELLS[r][c] = new Cell(r, c);
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * There is no range check: a row or column outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    /**
     * clearPattern resets this to Correct; the owner sets Wrong to show a rejected pattern.
     */
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private Cell cellAt(float x, float y) {
        float w = getWidth() / 3f, h = getHeight() / 3f;
        // The index is the truncated quotient. On a 300-pixel-wide view w is 100, so x = 250 gives
        // column 2. A slightly negative x such as -5 truncates to column 0, so the distance test
        // below is what rejects it.
        int c = (int) (x / w), r = (int) (y / h);
        if (r < 0 || r > 2 || c < 0 || c > 2)
            return null;
        // only near the cell's centre, so a diagonal stroke can pass between cells
        float dx = x - (c + 0.5f) * w, dy = y - (r + 0.5f) * h;
        // The radius is 35% of the cell width and is used on both axes. With w = 100 the limit is
        // 35² = 1225. A touch 30 px right and 20 px below a centre gives 900 + 400 = 1300, so it
        // hits no cell.
        return dx * dx + dy * dy <= (w * 0.35f) * (w * 0.35f) ? Cell.of(r, c) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every stroke starts from an empty pattern in Correct mode, even if the previous
                // one was left showing Wrong.
                clearPattern();
                if (listener != null)
                    listener.onPatternCleared();
                if (listener != null)
                    listener.onPatternStart();
                addCell(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCell(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addCell(event.getX(), event.getY());
                // A stroke that never came near a cell centre ends without onPatternDetected, so
                // the listener heard start but nothing more.
                if (!pattern.isEmpty() && listener != null)
                    listener.onPatternDetected(new ArrayList<>(pattern));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void addCell(float x, float y) {
        Cell cell = cellAt(x, y);
        // Each cell joins at most once, so passing over it again adds nothing and fires no
        // progress. Cells a fast move jumps over between two events are not filled in; only the
        // cell under each reported point counts.
        if (cell != null && !pattern.contains(cell)) {
            pattern.add(cell);
            if (listener != null)
                listener.onPatternProgress(new ArrayList<>(pattern));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 3f, h = getHeight() / 3f;
        // In stealth mode, dots and lines stay hidden while drawing, but a Wrong pattern is still
        // shown.
        boolean show = !inStealthMode || displayMode == DisplayMode.Wrong;
        int color = displayMode == DisplayMode.Wrong ? Color.rgb(211, 47, 47) : Color.rgb(30, 58, 95);
        paint.setStrokeWidth(w / 10);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean on = show && pattern.contains(Cell.of(r, c));
                paint.setColor(on ? color : Color.GRAY);
                // Selected dots are drawn larger (w/6) in the mode colour; the rest are w/10 in
                // grey.
                canvas.drawCircle((c + 0.5f) * w, (r + 0.5f) * h, on ? w / 6 : w / 10, paint);
            }
        }
        if (show) {
            paint.setColor(color);
            // Lines join cells in the order they were added, so a one-cell pattern draws no line.
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine((a.column + 0.5f) * w, (a.row + 0.5f) * h, (b.column + 0.5f) * w, (b.row + 0.5f) * h, paint);
            }
        }
    }
}
