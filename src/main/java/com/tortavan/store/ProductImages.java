package com.tortavan.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads product photos from the service into image views, off the main thread. */
public final class ProductImages {
  private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private ProductImages() {}

  /** Shows the product's cover, the first of its images. */
  public static void bind(ImageView view, JSONObject product, MallRepository repository) {
    JSONArray images = product.optJSONArray("images");
    JSONObject cover = images == null ? null : images.optJSONObject(0);
    bindUrl(view, cover == null ? "" : cover.optString("url"), repository);
  }

  /**
   * The view remembers the url it should show; a photo that arrives after the view was given
   * another url is dropped. Without a url, or when the photo is unavailable, the placeholder stays.
   */
  public static void bindUrl(ImageView view, String url, MallRepository repository) {
    view.setTag(url);
    if (url == null || url.isEmpty() || !(repository instanceof RemoteMallRepository)) return;
    RemoteMallRepository remote = (RemoteMallRepository) repository;
    LOADER.execute(() -> {
      try {
        byte[] bytes = remote.imageBytes(url);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) return;
        MAIN.post(() -> {
          if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
        });
      } catch (RuntimeException unavailable) {
        // The placeholder stays in place.
      }
    });
  }
}
