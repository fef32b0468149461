/*
 * Draws a line chart of integer values, supplied as an array of numeric strings, into a
 * caller-supplied bitmap. paintChart finds the smallest and largest value. drawGrid then rounds
 * these outward, sizes the margins from the label text, and stores the plot's margins and size in
 * fields. drawPoints reads those fields to place one dot per value and join neighbours with lines.
 * Because of these shared fields, drawGrid must run before drawPoints on the same instance.
 */
package cc.chess.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import cc.chess.util.StringUtils;

/**
 * Provides a simple line chart of numeric values.
 * 
 */
public class ChartHelper {

    private int height, width;
    private int leftMargin, rightMargin, upperMargin, bottomMargin;
    private static final int axisTextSize = 16;
    private static final int backgroundColor = 0xAA222222;
    private static final int lineColor = 0xFF00F676;
    private static final int chartColor = 0xFF595959;

    public Bitmap paintChart(Bitmap b, Object[] arr) {
        // An empty array returns null and leaves the bitmap untouched.
        if (arr.length == 0) {
            return null;
        }
        Canvas c = new Canvas(b);
        Paint paint = new Paint();
        int w = b.getWidth();
        int h = b.getHeight();
        Rect rectSrc = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rectSrc);
        paint.setAntiAlias(true);
        c.drawARGB(0, 0, 0, 0);
        paint.setColor(backgroundColor);
        c.drawRoundRect(rectF, 4, 4, paint);
        // Every element must be a String holding an int. Anything else throws from the cast or
        // from Integer.parseInt.
        int iMin = findMin(arr);
        int iMax = findMax(arr);
        drawGrid(c, iMin, iMax);
        drawPoints(c, arr, iMin, iMax);
        c.drawBitmap(b, rectSrc, rectSrc, paint);
        return b;
    }

    private int findMax(Object[] arr) {
        // With at least one element, the first one always replaces MIN_VALUE, so the result is a
        // real value from the array.
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < arr.length; i++) {
            int cur = Integer.parseInt((String) arr[i]);
            if (cur > max) {
                max = cur;
            }
        }
        return max;
    }

    private int findMin(Object[] arr) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < arr.length; i++) {
            int cur = Integer.parseInt((String) arr[i]);
            if (cur < min) {
                min = cur;
            }
        }
        return min;
    }

    public void drawGrid(Canvas c, int iMin, int iMax) {
        // The ceiling always adds 1 to 10 and the floor subtracts 0 to 9, so max - min is at least
        // 1. The later divisions by it therefore never divide by zero.
        double max = getCeilingOrFloor(iMax, true);
        double min = getCeilingOrFloor(iMin, false);
        Paint paint = new Paint();
        paint.setTextSize(axisTextSize);
        leftMargin = getTextWidthInPixels(paint, Double.toString(max));
        upperMargin = getTextHeightInPixels(paint, Double.toString(max));
        // Top and bottom margins are 1.25 label heights in whole pixels. The right margin is half
        // the left.
        upperMargin += upperMargin / 4;
        bottomMargin = upperMargin;
        rightMargin = leftMargin / 2;
        width = c.getWidth() - leftMargin - rightMargin;
        height = c.getHeight() - bottomMargin - upperMargin;

        // start by filling in rectangle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(chartColor);
        c.drawRect(leftMargin, upperMargin, width + leftMargin, height + upperMargin, paint);
        // then its outline
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        c.drawRect(leftMargin, upperMargin, width + leftMargin, height + upperMargin, paint);

        // draw horizontal grid, 4 lines
        for (int i = 1; i < 5; i++) {
            // Four inner lines split the plot into five equal bands, matching the six labels drawn
            // from min to max.
            c.drawLine(leftMargin, i * height / 5 + upperMargin, leftMargin + width, upperMargin + height * i / 5, paint);
        }
        printYAxisLabels(c, "Label", Double.toString(max), Double.toString(min), leftMargin, upperMargin, height);

    }

    public void printYAxisLabels(Canvas c, String label, String maxAsString, String minAsString, int leftMargin,
            int upperMargin, int height) {

        // Y axis scale in units
        double max = Double.valueOf(maxAsString);
        double min = Double.valueOf(minAsString);
        // Worked example: min 1230 and max 1280 give a spacing of 10 and labels 1230, 1240, …,
        // 1280, each truncated to an int.
        double spacing = (max - min) / 5;
        Paint Ypaint = new Paint();
        Ypaint.setColor(Color.WHITE);
        Ypaint.setTypeface(Typeface.SANS_SERIF);
        Ypaint.setTextSize(axisTextSize);
        // vertical axis labels
        // the string height is used to offset the text drawing to middle of
        // the graticule line of interest
        int yheight = getTextHeightInPixels(Ypaint, "1000");
        for (int i = 0; i < 6; i++) {
            // Label i sits i fifths of the height above the bottom edge. It is shifted down half a
            // text height so its middle meets the grid line, and x is fixed at 4 px.
            c.drawText(((int) (min + spacing * i)) + "", 4, upperMargin + height - i * height / 5
                    + yheight / 2, Ypaint);
        }

        // now label the graph at the top left, its baseline one text height down
        Ypaint.setTextSize(axisTextSize);
        c.drawText(label, 0, yheight, Ypaint);

    }

    public void drawPoints(Canvas c, Object[] arr, int iMin, int iMax) {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        int x = 0;
        int xs = 0;
        int y = 0;
        int ys = 0;
        int ye = height;

        if (arr.length > 1) {
            // This is integer division. With 4 values on a 301 px wide plot xs is 100, so the last
            // dot lands 300 px in and the leftover pixel stays empty.
            xs = this.width / (arr.length - 1);
        }

        paint.setColor(lineColor);
        x = leftMargin;
        int orig_x = x;

        double max = getCeilingOrFloor(iMax, true);
        double min = getCeilingOrFloor(iMin, false);

        y = upperMargin + height;
        int value = Integer.parseInt((String) arr[0]); // which is y
        int orig_y = 0;
        // Maps the value linearly from min..max onto the bottom..top of the plot. With height 200,
        // min 1230, max 1240 and value 1235, y is (1235 − 1230) × 200 / 10 = 100 px above the
        // bottom edge.
        y = y - (int) ((value - min) * ((ye - ys) / (max - min)));
        orig_y = y;
        // The first point is drawn alone, and line segments start with the second value.
        c.drawCircle(x, y, 3, paint);

        if (arr.length > 1) {
            for (int i = 1; i < arr.length; i++) {
                value = Integer.parseInt((String) arr[i]); // which is y
                x = leftMargin + i * xs;
                y = upperMargin + height;
                y = y - (int) ((value - min) * ((ye - ys) / (max - min)));
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(x, y, 3, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(3);
                // Each segment joins the previous point to this one. This point then becomes the
                // start of the next segment.
                c.drawLine(orig_x, orig_y, x, y, paint);
                orig_x = x;
                orig_y = y;
            }
        }
    }

    private int getTextWidthInPixels(Paint paint, String text) {
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        return r.width();
    }

    private int getTextHeightInPixels(Paint paint, String text) {
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        return r.height();
    }
    
    public double getCeilingOrFloor(double value, boolean ceiling) {
        // Works on the decimal text: the fractional part is dropped and only the last digit of the
        // integer part counts. For example, 1234 becomes 1240 as a ceiling and 1230 as a floor.
        // 1230 becomes 1240 as a ceiling, because a last digit of 0 still adds 10, and stays 1230
        // as a floor.
        String valueText = Double.toString(value);
        if (valueText.contains(".")) {
            valueText = StringUtils.substringBefore(valueText, ".");
        }
        String lastDigit = valueText.substring(valueText.length() - 1, valueText.length());
        int number = Integer.parseInt(lastDigit);
        int diff;
        if (ceiling) {
            diff = 10 - number;
            value += diff;
        } else {
            diff = number;
            value -= diff;
        }
        return value;
    }

}
