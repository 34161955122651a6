/*
 * Draws nothing until pintar is true, then paints a light grey circle of radius 10 with a darker
 * radius 5 circle over it, both centred at the stored x and y.
 */
package com.bradetec.shootthebaddies;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Agujero extends View {
    Paint paint;
    float x,y;
    boolean pintar;

    /**
     * Leaves x and y at 0 and uses a paint without anti-aliasing.
     */
    public Agujero(Context context){
        super(context);
        paint = new Paint();
        pintar = false;
    }

    public Agujero(Context context, float x, float y) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.x = x;
        this.y = y;
        pintar = false;
    }

    public void onDraw(Canvas canvas){
        if(pintar){
            paint.setARGB(255, 150, 150, 150);
            canvas.drawCircle(this.x, this.y, 10, paint);
            paint.setARGB(255, 100, 100, 100);
            canvas.drawCircle(this.x, this.y, 5, paint);
        }
    }
}
