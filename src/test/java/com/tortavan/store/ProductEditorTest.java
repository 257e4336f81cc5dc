/*
 * Drives the product editor through the seller app's UI under Robolectric with native graphics,
 * and unit-tests ProductEditor's static helpers. SellerApp launches the app, signs in, taps
 * controls and types into fields by their labels, while snapshot returns the data used to confirm
 * what was saved. Photo tests answer the picker request with content URIs registered on the shadow
 * content resolver, backed by JPEGs drawn with java.awt. Draft state is read straight from the
 * "product-drafts" preferences, where "activeEditor" holds the key of the open draft.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Adding and editing products and their photos (ProductEditor through MallActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductEditorTest {
  /**
   * Signs in as the sample seller, opens a new product and fills every field but the name with
   * valid values, so each test changes only what it checks.
   */
  private static SellerApp editorFor(String productName) {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    app.tap("Products");
    app.tap("+ Add product");
    app.type("Product name", productName).type("Category", "Pantry").type("Price (PHP)", "125.50")
        .type("Available stock", "10").type("Points per item", "2").type("Selling unit", "jar");
    return app;
  }

  private static JSONObject product(SellerApp app, String name) {
    JSONArray products = app.snapshot().optJSONArray("products");
    // Returns an empty object when no product has the name, so the assertions fail on default
    // values (0 or "") rather than on a NullPointerException.
    for (int i = 0; i < products.length(); i++) if (name.equals(products.optJSONObject(i).optString("name"))) return products.optJSONObject(i);
    return new JSONObject();
  }

  @Test public void addProductIsValidatedThenSavedAndAnotherOpens() {
    // The nanoTime suffix gives each run a name no other product shares, so product() finds this
    // one.
    String name = "Mango Jam " + System.nanoTime();
    SellerApp app = editorFor("");
    app.tap("Save product");
    assertTrue(app.shows("Enter a product name, category, and selling unit."));
    // A price of "0" breaks the rule named in the message, above zero and at most PHP 1,000,000.
    app.type("Product name", name).type("Price (PHP)", "0");
    app.tap("Save product");
    assertTrue(app.shows("Price must be above zero and at most PHP 1,000,000."));
    app.type("Price (PHP)", "125.50");
    app.tap("Save & add another");
    JSONObject saved = product(app, name);
    // The price typed as "125.50" is saved as 12550, in hundredths; a new product starts at
    // version 1 and keeps the 2 points set by editorFor.
    assertEquals(12550, saved.optLong("price"));
    assertEquals(1, saved.optLong("version"));
    assertEquals(2, saved.optLong("pointsPerUnit"));
    // Save & add another leaves a blank Add product form open.
    assertEquals("Add product", app.find("Add product").getText().toString());
    assertEquals("", app.field("Product name").getText().toString());
  }

  @Test public void editProductSendsTheVersionAndRaisesIt() {
    SellerApp app = SellerApp.launch();
    app.signIn(SellerApp.MIRA, SellerApp.MIRA_PASSWORD);
    // The version is read before editing, because the save must raise it by exactly one.
    long version = Ui.find(app.snapshot().optJSONArray("products"), "prod-mira-coffee").optLong("version");
    app.tap("Products");
    SellerJobsTest.tapInCard(app, "Barako Coffee 250 g", "Edit product");
    app.type("Available stock", "55");
    app.tap("Save product");
    JSONObject coffee = Ui.find(app.snapshot().optJSONArray("products"), "prod-mira-coffee");
    assertEquals(55, coffee.optInt("stock"));
    assertEquals(version + 1, coffee.optLong("version"));
  }

  @Test public void keptDraftReopensAndDiscardedDraftDoesNot() {
    SellerApp app = editorFor("Draft Ube Jam");
    app.tap("Keep draft");
    app.tap("+ Add product");
    assertEquals("Draft Ube Jam", app.field("Product name").getText().toString());
    // Discarding takes two taps, the request and then its confirmation; afterwards a new editor
    // opens empty.
    app.tap("Discard this product draft");
    app.tap("Discard draft");
    app.tap("+ Add product");
    assertEquals("", app.field("Product name").getText().toString());
  }

  @Test public void openDraftIsRestoredAfterTheActivityIsRecreated() {
    SellerApp app = editorFor("Restored Tablea");
    // recreate destroys and rebuilds the activity as a configuration change would, and settle runs
    // the work that was queued.
    app.controller.recreate();
    app.settle();
    assertEquals("Restored Tablea", app.field("Product name").getText().toString());
  }

  private static Uri photo(SellerApp app, String name, Color color) throws Exception {
    // A solid 640 by 480 image; each color gives a different JPEG, so the two photos differ.
    BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D paint = image.createGraphics();
    paint.setColor(color);
    paint.fillRect(0, 0, 640, 480);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    return content(app, name, jpeg.toByteArray());
  }

  private static Uri content(SellerApp app, String name, byte[] bytes) {
    Uri uri = Uri.parse("content://com.example.photos/" + name);
    // The editor's reads of this URI get these bytes, and each read gets a new stream, so the file
    // can be read more than once.
    shadowOf(app.activity().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    return uri;
  }

  private static Intent picked(Uri... uris) {
    Intent data = new Intent();
    // The first URI creates the ClipData and the rest are added as items, so at least one URI must
    // be given.
    ClipData clip = ClipData.newRawUri("photos", uris[0]);
    for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
    data.setClipData(clip);
    return data;
  }

  private static JSONArray draftImages(SellerApp app) throws Exception {
    android.content.SharedPreferences drafts = app.activity().getSharedPreferences("product-drafts", 0);
    // The "{}" default makes optJSONArray return null when there is no active draft, rather than
    // throwing.
    return new JSONObject(drafts.getString(drafts.getString("activeEditor", ""), "{}")).optJSONArray("images");
  }

  @Test public void photosUploadReorderAndSaveWithTheProduct() throws Exception {
    String name = "Cacao Tablea " + System.nanoTime();
    SellerApp app = editorFor(name);
    app.tap("Add photos");
    ShadowActivity.IntentForResult request = shadowOf(app.activity()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
    shadowOf(app.activity()).receiveResult(request.intent, Activity.RESULT_OK,
        picked(photo(app, "red", Color.RED), photo(app, "blue", Color.BLUE)));
    // Waits until both uploads are listed out of the limit of 6 and no upload indicator remains.
    app.await(() -> app.shows("2 of 6 photos") && !app.shows("Uploading"));
    JSONArray uploaded = draftImages(app);
    app.tap("Make cover");
    // After Make cover, the photo that was second is first in the draft's image list.
    assertEquals(uploaded.optJSONObject(1).optString("id"), draftImages(app).optJSONObject(0).optString("id"));
    app.tap("Remove");
    assertTrue(app.shows("1 of 6 photos"));
    String kept = draftImages(app).optJSONObject(0).optString("id");
    app.tap("Save product");
    // Only the photo left in the draft is saved with the product, under the same id.
    JSONArray images = product(app, name).optJSONArray("images");
    assertEquals(1, images.length());
    assertEquals(kept, images.optJSONObject(0).optString("id"));
    // Product cards tag their image view with the image URL; the test then waits for the image to
    // load into it.
    ImageView card = (ImageView) app.activity().getWindow().getDecorView().findViewWithTag(images.optJSONObject(0).optString("url"));
    assertNotNull(card);
    app.await(() -> card.getDrawable() != null);
  }

  @Test public void failedUploadIsClearedAndALatePickerResultIsKept() throws Exception {
    SellerApp app = editorFor("Late Photo Jam");
    app.tap("Add photos");
    ShadowActivity.IntentForResult request = shadowOf(app.activity()).getNextStartedActivityForResult();
    shadowOf(app.activity()).receiveResult(request.intent, Activity.RESULT_OK,
        picked(content(app, "broken", "not a photo".getBytes())));
    app.await(() -> app.shows("Retry pending photo upload"));
    assertTrue(app.shows("This file is not a readable photo."));
    app.tap("Clear pending photo selection");
    assertFalse(app.shows("Retry pending photo upload"));
    app.tap("Add photos");
    // The picker is opened and the activity rebuilt before its result arrives; the result,
    // delivered with the first request's code, must still be added to the draft.
    app.controller.recreate();
    shadowOf(app.activity()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, picked(photo(app, "green", Color.GREEN)));
    app.settle();
    app.await(() -> app.shows("1 of 6 photos") && !app.shows("Uploading"));
  }

  @Test public void parsePointsAcceptsOnlyWholeNumbersUpToAMillion() {
    // Leading zeros are accepted and 1,000,000 is the inclusive upper bound; null, empty,
    // negative, fractional, too large and eight-digit inputs each throw IllegalArgumentException.
    assertEquals(5, ProductEditor.parsePoints("0000005"));
    assertEquals(1_000_000, ProductEditor.parsePoints("1000000"));
    for (String bad : new String[] {null, "", "-1", "1.5", "1000001", "12345678"}) {
      try {
        ProductEditor.parsePoints(bad);
        fail("accepted " + bad);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
  }

  @Test public void savedProductMatchesOnlyTheExactSubmittedResult() throws Exception {
    // The payload that was submitted: price in hundredths, numbers as numbers, images as plain
    // ids.
    JSONObject pending = Ui.obj("sellerId", "s1", "locationId", "l1", "name", "Jam", "category", "Pantry", "unit", "jar",
        "description", "", "price", 12550L, "stock", 10, "pointsPerUnit", 2, "active", true, "images", new JSONArray().put("m1"));
    // The editor's draft: expectedVersion 0, form values as text, chosen images as objects, no
    // pending URIs, and the submitted payload under pendingSave.
    JSONObject draft = Ui.obj("id", "p1", "expectedVersion", 0L, "sellerId", "s1", "locationId", "l1", "name", "Jam",
        "category", "Pantry", "unit", "jar", "description", "", "price", "125.50", "stock", "10", "pointsPerUnit", "2",
        "active", true, "images", new JSONArray().put(Ui.obj("id", "m1")), "pendingUris", new JSONArray(), "pendingSave", pending);
    JSONObject product = Ui.obj("id", "p1", "version", 1L, "sellerId", "s1", "locationId", "l1", "name", "Jam",
        "category", "Pantry", "unit", "jar", "description", "", "price", 12550L, "stock", 10, "pointsPerUnit", 2,
        "active", true, "images", new JSONArray().put(Ui.obj("id", "m1", "url", "media/m1.jpg")));
    // A match needs version expectedVersion + 1 (0 to 1), the same price and fields, the same
    // image ids and no pending URIs; each assertFalse below breaks exactly one of these.
    assertTrue(ProductEditor.savedProductMatches(draft, product));
    assertFalse(ProductEditor.savedProductMatches(draft, new JSONObject(product.toString()).put("version", 2)));
    assertFalse(ProductEditor.savedProductMatches(draft, new JSONObject(product.toString()).put("price", 12500)));
    assertFalse(ProductEditor.savedProductMatches(new JSONObject(draft.toString()).put("price", "125.00"), product));
    assertFalse(ProductEditor.savedProductMatches(new JSONObject(draft.toString())
        .put("pendingUris", new JSONArray().put("content://x/1")), product));
    assertFalse(ProductEditor.savedProductMatches(draft, new JSONObject(product.toString()).put("images", new JSONArray())));
  }

  @Test public void draftKeysKeepAccountsStoresAndProductsApart() {
    // The key is a fixed prefix followed by one encoded segment per argument, separated by dots;
    // the next check shows that dots inside an id cannot make two argument lists collide.
    assertEquals("draft_v2.YWI.cw.bA.cA", ProductEditor.draftKey("ab", "s", "l", "p"));
    assertFalse(ProductEditor.draftKey("a.b", "c", "l", "p").equals(ProductEditor.draftKey("a", "b.c", "l", "p")));
    JSONObject draft = Ui.obj("username", "mira", "sellerId", "s1", "locationId", "l1", "id", "product-9", "newProduct", true);
    // A draft marked newProduct matches both "new" and its own id, but only for the same username,
    // seller and location; without newProduct it does not match "new".
    assertTrue(ProductEditor.belongsTo(draft, "mira", "s1", "l1", "new"));
    assertTrue(ProductEditor.belongsTo(draft, "mira", "s1", "l1", "product-9"));
    assertFalse(ProductEditor.belongsTo(draft, "ben", "s1", "l1", "new"));
    assertFalse(ProductEditor.belongsTo(draft, "mira", "s2", "l1", "new"));
    assertFalse(ProductEditor.belongsTo(Ui.obj("username", "mira", "sellerId", "s1", "locationId", "l1", "id", "p1"),
        "mira", "s1", "l1", "new"));
  }
}
