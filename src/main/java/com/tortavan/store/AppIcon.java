package com.tortavan.store;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Placeholder art: one plain solid shape in the given colour. The shape follows the name, so
 * Orders (square), Earnings (diamond) and everything else (circle) tell apart.
 */
public final class AppIcon extends View {
  private final String name;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public AppIcon(Context context, String name, int color) {
    super(context);
    this.name = name == null ? "" : name;
    paint.setColor(color);
    setContentDescription(this.name);
  }

  @Override protected void onDraw(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    float size = Math.min(width, height) * 0.8f;
    float left = (width - size) / 2;
    float top = (height - size) / 2;
    if ("Orders".equals(name)) {
      canvas.drawRect(left, top, left + size, top + size, paint);
    } else if ("Earnings".equals(name)) {
      Path diamond = new Path();
      diamond.moveTo(width / 2, top);
      diamond.lineTo(left + size, height / 2);
      diamond.lineTo(width / 2, top + size);
      diamond.lineTo(left, height / 2);
      diamond.close();
      canvas.drawPath(diamond, paint);
    } else {
      canvas.drawCircle(width / 2, height / 2, size / 2, paint);
    }
  }
}
