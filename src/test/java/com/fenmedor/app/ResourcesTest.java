/*
 * Checks under Robolectric that the app's packaged resources hang together: each generated R id
 * maps back to its type and name, the manifest uses the expected label, icons and theme, and the
 * themes resolve the expected colours and drawables. Its helpers share the application's
 * Resources. packageAssets filters R fields by the node_modules_ prefix, head reads the leading
 * bytes of a raw resource for signature checks, and themed applies a style to a fresh theme and
 * returns the resolved attributes, which each caller then recycles.
 */
package com.fenmedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Resources res = app.getResources();

  /** The R fields of one type that name an npm package's asset. */
  private static List<Field> packageAssets(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Field field : type.getFields()) {
      if (field.getName().startsWith("node_modules_")) {
        fields.add(field);
      }
    }
    return fields;
  }

  private byte[] head(int id, int length) throws Exception {
    try (InputStream in = res.openRawResource(id)) {
      // readNBytes returns fewer than length bytes when the resource is shorter, so a short file
      // fails the array comparison instead of throwing; try-with-resources closes the stream.
      return in.readNBytes(length);
    }
  }

  /** The given attributes as a theme of the app resolves them. */
  private TypedArray themed(int style, int... attrs) {
    Resources.Theme theme = res.newTheme();
    // Forcing true lets the style override anything already in the new theme. Values in the
    // returned array follow the order of attrs, so index 0 is the first attribute asked for.
    theme.applyStyle(style, true);
    return theme.obtainStyledAttributes(attrs);
  }

  @Test
  public void everyIdResolvesToItsTypeAndName_andTheManifestUsesThem() throws Exception {
    int count = 0;
    for (Class<?> type : R.class.getClasses()) {
      for (Field field : type.getFields()) {
        // R fields are static, so no instance is needed to read the id.
        int id = field.getInt(null);
        assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
        // Resource names may contain dots while R field names cannot, so the style
        // Theme.App.SplashScreen is generated as field Theme_App_SplashScreen; replacing the dots
        // makes the two comparable.
        assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
        count++;
      }
    }
    // The exact total makes any resource added or removed fail here until the number is updated.
    assertEquals(65, count);
    ApplicationInfo info = app.getApplicationInfo();
    assertEquals("com.fenmedor.app", app.getPackageName());
    assertEquals(R.string.app_name, info.labelRes);
    assertEquals(R.mipmap.ic_launcher, info.icon);
    assertEquals(R.mipmap.ic_launcher_round, info.roundIconRes);
    assertEquals(R.style.AppTheme, info.theme);
  }

  @Test
  public void appThemeGivesThePrimaryColours() {
    TypedArray a =
        themed(R.style.AppTheme, android.R.attr.colorPrimary, android.R.attr.colorPrimaryDark);
    // A default of 0 is returned if the theme leaves the attribute unresolved, which would fail
    // against the real colour.
    assertEquals(res.getColor(R.color.colorPrimary, null), a.getColor(0, 0));
    assertEquals(res.getColor(R.color.colorPrimaryDark, null), a.getColor(1, 0));
    a.recycle();
  }

  @Test
  public void splashThemeBuildsOnAppThemeWithTheSplashBackground() {
    TypedArray a = themed(R.style.Theme_App_SplashScreen,
        android.R.attr.windowBackground, android.R.attr.colorPrimary);
    assertEquals(res.getColor(R.color.splashscreen_background, null), a.getColor(0, 0));
    assertEquals(res.getColor(R.color.colorPrimary, null), a.getColor(1, 0));
    a.recycle();
    assertTrue(Arrays.asList("contain", "cover", "native")
        .contains(res.getString(R.string.expo_splash_screen_resize_mode)));
    assertTrue(Arrays.asList("true", "false")
        .contains(res.getString(R.string.expo_splash_screen_status_bar_translucent)));
  }

  @Test
  public void devServerIsTheBundlerOnThisMachine() {
    assertEquals("localhost", res.getString(R.string.react_native_dev_server_ip));
    assertEquals(8081, res.getInteger(R.integer.react_native_dev_server_port));
  }

  @Test
  public void runtimeVersionIsAPlainVersion() {
    assertTrue(res.getString(R.string.expo_runtime_version).matches("[0-9]+(\\.[0-9]+)*"));
  }

  @Test
  public void launcherArtLoads() {
    for (int id : new int[] {R.mipmap.ic_launcher, R.mipmap.ic_launcher_round,
        R.drawable.ic_launcher_background}) {
      assertTrue(app.getDrawable(id).getIntrinsicWidth() > 0);
    }
  }

  @Test
  public void textFieldBackgroundLoadsAndIsTheThemes() {
    assertTrue(app.getDrawable(R.drawable.rn_edit_text_material) instanceof GradientDrawable);
    TypedArray a = themed(R.style.AppTheme, android.R.attr.editTextBackground);
    assertEquals(R.drawable.rn_edit_text_material, a.getResourceId(0, 0));
    a.recycle();
  }

  @Test
  public void packageImagesArePngsThatLoad() throws Exception {
    List<Field> images = packageAssets(R.drawable.class);
    // Pinned counts catch package assets that were dropped or added without this test being
    // updated.
    assertEquals(12, images.size());
    for (Field field : images) {
      int id = field.getInt(null);
      // The first four bytes must match the start of the PNG signature. The field name is the
      // failure message, so the offending asset is named.
      assertArrayEquals(field.getName(), new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head(id, 4));
      assertTrue(field.getName(), app.getDrawable(id).getIntrinsicWidth() > 0);
    }
  }

  @Test
  public void packageFontsAreTrueType() throws Exception {
    List<Field> fonts = packageAssets(R.raw.class);
    assertEquals(37, fonts.size());
    for (Field field : fonts) {
      // The first four bytes must be the TrueType header's version number.
      assertArrayEquals(field.getName(), new byte[] {0, 1, 0, 0}, head(field.getInt(null), 4));
    }
  }

  @Test
  public void keepRulesKeepEveryPackageAsset() throws Exception {
    // Only the first 4096 bytes are read, so the tools:keep attribute must appear within them.
    String keep = new String(head(R.raw.keep, 4096), StandardCharsets.UTF_8);
    Matcher rules = Pattern.compile("tools:keep=\"([^\"]*)\"").matcher(keep);
    // Only the first tools:keep match is used.
    assertTrue(rules.find());
    List<String> patterns = new ArrayList<>();
    for (String rule : rules.group(1).split(",")) {
      // Each comma-separated glob becomes a regex, so "@drawable/node_modules_*" becomes
      // "@drawable/node_modules_.*". Trimming drops the spaces after commas.
      patterns.add(rule.trim().replace("*", ".*"));
    }
    for (Class<?> type : new Class<?>[] {R.drawable.class, R.raw.class}) {
      for (Field field : packageAssets(type)) {
        String name = "@" + type.getSimpleName() + "/" + field.getName();
        // String.matches needs the whole name to match, so a pattern has to cover the full
        // "@raw/node_modules_..." reference.
        assertTrue(name, patterns.stream().anyMatch(name::matches));
      }
    }
  }
}
