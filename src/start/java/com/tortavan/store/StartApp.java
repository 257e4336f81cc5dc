package com.tortavan.store;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortavan.stub.StorefrontStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the Seller app as a device would, with Robolectric as the host: the stand-in service is
 * started, MallActivity is launched, the texts on screen are printed and a screenshot is written to
 * target/start-screen.png. This is the README's start command, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test public void start() throws Exception {
    StorefrontStub.ensureRunning();
    MallActivity activity = Robolectric.buildActivity(MallActivity.class).setup().get();
    RemoteMallRepository repository = RemoteMallRepository.get(activity);
    for (int round = 0; round < 3; round++) {
      repository.worker.submit(() -> { }).get();
      shadowOf(Looper.getMainLooper()).idle();
    }
    View screen = activity.getWindow().getDecorView();
    print(screen);
    screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 1080, 2200);
    Bitmap bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
    screen.draw(new android.graphics.Canvas(bitmap));
    File png = new File("target/start-screen.png");
    try (FileOutputStream output = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
  }
}
