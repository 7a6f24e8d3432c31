/*
 * Draws the overlay of a camera scanning screen. It shows either a dark mask around a centred
 * frame with green corner marks, a thick dark ring, or a result bitmap once drawResultBitmap has
 * supplied one. The frame is recomputed on every draw from the canvas size minus the static
 * topheight and bottomheight insets, and the static screentype chooses its shape. drawViewfinder
 * clears the bitmap and drawResultBitmap sets it, and both call invalidate so that onDraw runs
 * again.
 */
package view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.example.oldmanphone.R;

public final class ViewfinderView extends View {
    private static final int OPAQUE = 0xFF;

    /**
     * 四个绿色边角对应的长度
     */
    private int ScreenRate;

    /**
     * 四个绿色边角对应的宽度
     */
    private static final int CORNER_WIDTH = 2;

    /**
     * These static insets are shared by every instance, are set from outside, and reduce the
     * height available for the frame.
     */
    public static int topheight = 0;
    public static int bottomheight = 0;
    /**
     * A value of 1 keeps the whole free area as a rectangular frame. A value of 2 squares the
     * frame and draws corner marks. Any other value squares the frame and draws the ring.
     */
    public static int screentype = 3;
    /**
     * Density is static, so each construction overwrites it for all instances.
     */
    private static float density;

    private final Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize these once for performance rather than calling them every time in onDraw().
        density = context.getResources().getDisplayMetrics().density;

        // The corner arm length is 20 dp; at density 3 it is 60 px.
        ScreenRate = (int) (20 * density);

        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
    }

    @Override
    public void onDraw(Canvas canvas) {

        int height = canvas.getHeight();
        int width = canvas.getWidth();

        //取景框内头部偏移量
        int deviation = 0;
        // Example: a 1080x1920 canvas with topheight 200 and bottomheight 120 gives a height of
        // 1600. Since width is less than height, deviation is 260 and height becomes 1080, giving
        // a frame of (0, 460, 1080, 1540).
        height = height - topheight - bottomheight;
        if(screentype != 1) {
            if (width < height) {
                deviation = (height - width) / 2;
                height = width;
            } else if (width > height) {
                deviation = 0;
                width = height;
            } else {
                deviation = 0;
            }
        }

        // This centres the frame horizontally; it is nonzero only when width was cut down to
        // height.
        int left = (canvas.getWidth() - width) / 2;
        int top = deviation + topheight ;
        Rect frame = new Rect(left, top, left + width, top + height);

        // The colour matters only for the bitmap branch, because the mask branch replaces it at
        // once.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);

        if (resultBitmap != null) {
            paint.setAlpha(OPAQUE);

            paint.setStyle(Paint.Style.STROKE);
            // The bitmap is drawn at a fixed 50,200 pixel offset, not inside the frame.
            canvas.drawBitmap(resultBitmap, 50, 200, paint);
        } else {

            paint.setColor(getResources().getColor(R.color.black_overlay));
            if(screentype == 1 || screentype == 2) {
                paint.setStrokeWidth(0);
                paint.setStyle(Paint.Style.FILL);
                // Four rectangles cover the areas above, left of, right of and below the frame,
                // overlapping at the screen corners.
                canvas.drawRect(0, 0, canvas.getWidth(), frame.top, paint);
                canvas.drawRect(0, 0, frame.left, canvas.getHeight(), paint);
                canvas.drawRect(frame.left + frame.width(), 0, canvas.getWidth(), canvas.getHeight(), paint);
                canvas.drawRect(0, frame.top + frame.height(), canvas.getWidth(), canvas.getHeight(), paint);
                paint.setColor(Color.GREEN);

                // Each corner gets a horizontal and a vertical bar, ScreenRate long and
                // CORNER_WIDTH thick, drawn inside the frame edges.
                canvas.drawRect(frame.left, frame.top, frame.left + ScreenRate,
                        frame.top + CORNER_WIDTH, paint);
                canvas.drawRect(frame.left, frame.top, frame.left + CORNER_WIDTH, frame.top
                        + ScreenRate, paint);
                canvas.drawRect(frame.right - ScreenRate, frame.top, frame.right,
                        frame.top + CORNER_WIDTH, paint);
                canvas.drawRect(frame.right - CORNER_WIDTH, frame.top, frame.right, frame.top
                        + ScreenRate, paint);
                canvas.drawRect(frame.left, frame.bottom - CORNER_WIDTH, frame.left
                        + ScreenRate, frame.bottom, paint);
                canvas.drawRect(frame.left, frame.bottom - ScreenRate,
                        frame.left + CORNER_WIDTH, frame.bottom, paint);
                canvas.drawRect(frame.right - ScreenRate, frame.bottom - CORNER_WIDTH,
                        frame.right, frame.bottom, paint);
                canvas.drawRect(frame.right - CORNER_WIDTH, frame.bottom - ScreenRate,
                        frame.right, frame.bottom, paint);
            }else{
                paint.setStyle(Paint.Style.STROKE);
                // The stroke is centred on radius width, so its inner edge sits at width/2 - 3.
                // With width 1080, this leaves a clear disc of radius 537 around the frame centre.
                paint.setStrokeWidth(width+6);
                canvas.drawCircle(canvas.getWidth()/2,frame.top+frame.height()/2,width,paint);

            }
        }
    }

    public void drawViewfinder() {
        // A null bitmap switches onDraw back to drawing the mask.
        resultBitmap = null;
        invalidate();
    }

    /**
     * Draw a bitmap with the result points highlighted instead of the live scanning display.
     *
     * @param barcode An image of the decoded barcode.
     */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }
}
