/*
 * Button whose background is built in code by both constructors: a rounded rectangle filled with a
 * vertical grey gradient and outlined with a half-transparent grey stroke. The shader is rebuilt
 * at the drawable's size, so the gradient always spans the button's full height.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.widget.Button;

public class GradientButton extends Button {

  public GradientButton(Context context) {
    super(context);
    initialize();
  }

  public GradientButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  private void initialize() {
    final int top = Color.parseColor("#ffd7d7d7");
    final int top2 = Color.parseColor("#ffeeeeee");

    final int middle = Color.parseColor("#ffe8e7e7");
    final int middle2 = Color.parseColor("#ffdfdede");

    final int bottom = Color.parseColor("#ffd9d7d7");
    final int bottom2 = Color.parseColor("#ffd4d3d3");

    ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
      @Override
      public Shader resize(int width, int height) {
        // Six colour stops give a smooth top half, a thin band between 49% and 52% of the height,
        // and a smooth bottom half; on a 40px button the band covers roughly y 19.6 to 20.8.
        return new LinearGradient(0, 0, 0, height, new int[] {
            top, top2,
            middle, middle2,
            bottom, bottom2 },
            new float[] { 0, 0.49f, 0.50f, 0.51f, 0.52f, 1 }, Shader.TileMode.REPEAT);
      }
    };

    float radius = 14;
    // Outer radii run top-left, top-right, bottom-right, bottom-left as x,y pairs, so only the two
    // right-hand corners are rounded.
    RoundRectShape rectShape = new RoundRectShape(new float[] {
        0, 0,
        radius, radius,
        radius, radius,
        0, 0 }, null, null);

    MyShapeDrawable shapeDrawable = new MyShapeDrawable();
    shapeDrawable.setShape(rectShape);
    shapeDrawable.setShaderFactory(sf);

    setBackgroundDrawable(shapeDrawable);
  }

  private static class MyShapeDrawable extends PaintDrawable {

    private Paint mStrokePaint = new Paint();

    public MyShapeDrawable() {
      mStrokePaint.setStyle(Paint.Style.STROKE);
      mStrokePaint.setAntiAlias(true);
      mStrokePaint.setStrokeWidth(3);
      mStrokePaint.setColor(Color.parseColor("#ff909090"));
      // setAlpha after setColor replaces the colour's opaque alpha with 128, about half opacity.
      mStrokePaint.setAlpha(128);
    }

    public Paint getStrokePaint() {
      return mStrokePaint;
    }

    /**
     * Fill first, then stroke, so the outline stays visible on top of the gradient.
     */
    @Override
    protected void onDraw(Shape s, Canvas c, Paint p) {
      // Shape fill Paint
      s.draw(c, p);

      // Shape stroke Paint
      s.draw(c, mStrokePaint);
    }
  }

}
