/*
 * A custom View that strokes one of several line icons, chosen by the type code given at
 * construction, with an anti-aliased, round-capped 2dp paint in the given color. All geometry is
 * computed in onDraw from the current width and height plus a 4dp inset, so each icon scales to
 * whatever size the view is laid out at. A type matching none of the branches draws nothing.
 */
package com.obvaria.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class NavIcon extends View {

    public static final int ICON_GEAR = 1;
    public static final int ICON_FAB = 2; // Plus
    public static final int ICON_SEARCH = 3;
    public static final int ICON_CLOSE = 4;
    public static final int ICON_FILTER = 5;
    public static final int ICON_BACK = 6;
    public static final int ICON_CHEVRON = 7;
    public static final int ICON_ARCHIVE = 8;
    public static final int ICON_SPLIT_BILL = 9;

    private Paint paint;
    private int type;
    private int color;

    public NavIcon(Context context, int type, int color) {
        super(context);
        this.type = type;
        this.color = color;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Design.dp(context, 2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // p is the 4dp edge inset and also the unit for most offsets below.
        float p = Design.dp(getContext(), 4);

        if (type == ICON_GEAR) {
            // The gear ring's radius is a quarter of the width, not the height. Four passes
            // rotated 45° apart each draw two opposite spokes, which gives eight spokes. Each
            // spoke runs from the edge inset to half an inset short of the ring.
            float radius = w / 4f;
            canvas.drawCircle(cx, cy, radius, paint);
            for (int i = 0; i < 4; i++) {
                // The save and restore calls keep each rotation from adding onto the previous one.
                canvas.save();
                canvas.rotate(i * 45, cx, cy);
                canvas.drawLine(cx, p, cx, cy - radius - p/2f, paint);
                canvas.drawLine(cx, cy + radius + p/2f, cx, h - p, paint);
                canvas.restore();
            }
        } else if (type == ICON_FAB) {
            // The plus spans the full width and height, less the inset at each end.
            canvas.drawLine(cx, p, cx, h - p, paint);
            canvas.drawLine(p, cy, w - p, cy, paint);
        } else if (type == ICON_CLOSE) {
            canvas.drawLine(p, p, w - p, h - p, paint);
            canvas.drawLine(w - p, p, p, h - p, paint);
        } else if (type == ICON_SEARCH) {
            // The lens center is shifted up and left by half an inset. The handle starts at the
            // lower-right corner of the lens's bounding square and runs to the inset corner of the
            // view.
            float radius = w / 3.5f;
            canvas.drawCircle(cx - (p/2f), cy - (p/2f), radius, paint);
            canvas.drawLine(cx + radius - (p/2f), cy + radius - (p/2f), w - p, h - p, paint);
        } else if (type == ICON_FILTER) {
            // Three bars stacked one inset apart, each half an inset narrower on both sides than
            // the one above: w-2p, w-3p and w-4p long, forming a funnel.
            canvas.drawLine(p, cy - p, w - p, cy - p, paint);
            canvas.drawLine(p + p/2f, cy, w - p - p/2f, cy, paint);
            canvas.drawLine(p + p, cy + p, w - p - p, cy + p, paint);
        } else if (type == ICON_BACK) {
            // A 3p shaft centered on the view, with two arrowhead strokes rising and falling 1p
            // from its left end.
            canvas.drawLine(cx + p*1.5f, cy, cx - p*1.5f, cy, paint);
            canvas.drawLine(cx - p*1.5f, cy, cx - p*0.5f, cy - p, paint);
            canvas.drawLine(cx - p*1.5f, cy, cx - p*0.5f, cy + p, paint);
        } else if (type == ICON_CHEVRON) {
            // A right-pointing chevron 2p tall and 1p wide, centered on the view.
            canvas.drawLine(cx - p/2f, cy - p, cx + p/2f, cy, paint);
            canvas.drawLine(cx + p/2f, cy, cx - p/2f, cy + p, paint);
        } else if (type == ICON_SPLIT_BILL) {
            // A receipt outline in fractions of the view size. The top edge sits at 12% of the
            // height, spanning 20% to 80% of the width. The bottom zigzags between 74% and 84% of
            // the height.
            Path path = new Path();
            path.moveTo(w * 0.2f, h * 0.12f);
            path.lineTo(w * 0.8f, h * 0.12f);
            path.lineTo(w * 0.8f, h * 0.82f);
            path.lineTo(w * 0.65f, h * 0.74f);
            path.lineTo(w * 0.5f, h * 0.84f);
            path.lineTo(w * 0.35f, h * 0.74f);
            path.lineTo(w * 0.2f, h * 0.82f);
            path.close();
            canvas.drawPath(path, paint);

            // Horizontal separator inside
            canvas.drawLine(w * 0.35f, h * 0.30f, w * 0.65f, h * 0.30f, paint);

            // A short stem drops to a bar whose two legs hang down to 64% of the height, forming a
            // fork that splits the receipt.
            canvas.drawLine(cx, h * 0.43f, cx, h * 0.53f, paint);
            canvas.drawLine(w * 0.35f, h * 0.53f, w * 0.65f, h * 0.53f, paint);
            canvas.drawLine(w * 0.35f, h * 0.53f, w * 0.35f, h * 0.64f, paint);
            canvas.drawLine(w * 0.65f, h * 0.53f, w * 0.65f, h * 0.64f, paint);
        } else if (type == ICON_ARCHIVE) {
            // The box body runs from half an inset above center to the bottom inset. A lid line
            // sits one inset above the box, and a 1p slot marks the front.
            canvas.drawRect(p, cy - p/2f, w - p, h - p, paint);
            canvas.drawLine(p, cy - p*1.5f, w - p, cy - p*1.5f, paint);
            canvas.drawLine(cx - p/2f, cy + p, cx + p/2f, cy + p, paint);
        }
    }
}
