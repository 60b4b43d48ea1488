/*
 * A RelativeLayout that clears the will-not-draw flag in every constructor, so Android calls
 * onDraw even when there is no background, and that can hold a Matrix passed to setMatrix.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jalverex.sdk.internal.JalverexLog;

public class JalverexRelativeLayout extends RelativeLayout {

    private Matrix _mMatrix;

    public JalverexRelativeLayout(Context context) {
        super(context);

        this.setWillNotDraw(false);
    }

    public JalverexRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setWillNotDraw(false);
    }

    public JalverexRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setWillNotDraw(false);
    }

    void setMatrix(Matrix matrix) {
        // Storing the matrix logs it and requests a new layout pass; a null matrix is accepted and
        // just clears the stored value.
        this._mMatrix = matrix;

        JalverexLog.VDLog("setMatrix >>>>>>>>>>>>>>>> " + this._mMatrix);
        // force layout
        this.requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
