/*
 * Robolectric tests that drive EB_SettingActivity as a wallpaper preview: each builds the activity
 * with open(), may hand it a recording surface through host(), moves controls, then checks the
 * wallpaper preference file, the views, and the paths and paints recorded on the canvas. host()
 * must run before draw(), because draw() renders through the holder and canvas that surfaceChanged
 * sets up. Several tests build a second activity with open() to show that settings written by the
 * first come back from the shared preference file. Activity fields and methods are reached
 * directly, which works because the test sits in the same package.
 */
package com.almelix.borderlightwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EB_SettingActivityTest {

    /**
     * setup() runs create, start and resume, so views and listeners are ready; each call gives a
     * new instance over the same application preferences.
     */
    private static EB_SettingActivity open() {
        return Robolectric.buildActivity(EB_SettingActivity.class).setup().get();
    }

    /**
     * Opens the file the activity stores its settings in, by the shared EB_Myapp name, so
     * assertions read what the activity persisted.
     */
    private static SharedPreferences wallpaperPrefs(Context context) {
        return context.getSharedPreferences(EB_Myapp.wallpaperName, Context.MODE_PRIVATE);
    }

    /** Plays the host's part: a surface that locks a recording canvas, sized by surfaceChanged. */
    private static void host(EB_SettingActivity activity, int width, int height) {
        // A Surface backed by a SurfaceTexture yields a real Canvas whose Robolectric shadow
        // records every draw call.
        final Surface surface = new Surface(new SurfaceTexture(0));
        // The holder is replaced before surfaceChanged so every frame locks this surface; only
        // lockCanvas and getSurface are overridden.
        activity.surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Robolectric hands out the same canvas each time: clear what the last frame drew.
                Canvas canvas = surface.lockCanvas(null);
                ((ShadowLegacyCanvas) Shadow.extract(canvas)).resetCanvasHistory();
                return canvas;
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // The caller's width and height reach surfaceChanged as a host would pass them; idling the
        // main looper then runs the work that callback posted.
        activity.surfaceChanged(activity.surfaceHolder, PixelFormat.RGBA_8888, width, height);
        shadowMainLooper().idle();
    }

    /** Draws one frame 1.3 s after the run started (the grow-in is over) and returns what was drawn. */
    private static ShadowLegacyCanvas draw(EB_SettingActivity activity) {
        // Only this frame's calls end up in the returned history, because lockCanvas cleared it
        // before drawFrame drew.
        activity.runStartTime = System.nanoTime() - 1_300_000_000L;
        activity.drawFrame();
        return Shadow.extract(activity.canvas);
    }

    /**
     * setProgress reports fromUser as false, so these tests rely on the activity's listeners
     * acting on changes made in code too.
     */
    private static void slide(Activity activity, int seekBarId, int progress) {
        ((SeekBar) activity.findViewById(seekBarId)).setProgress(progress);
    }

    private static boolean hasPoint(Path path, float x, float y) {
        // approximate returns flat triples of fraction, x and y, with segments within 0.5 px of
        // the curve, so the loop steps by three and matches x and y to within half a pixel.
        float[] points = path.approximate(0.5f);
        for (int i = 0; i < points.length; i += 3) {
            if (Math.abs(points[i + 1] - x) < 0.5f && Math.abs(points[i + 2] - y) < 0.5f) {
                return true;
            }
        }
        return false;
    }

    private static int imageOf(Activity activity, int imageViewId) {
        // getCreatedFromResId gives the drawable resource the ImageView shows, which is how the
        // tests tell presed from unpresed.
        return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewStrokesTheOutlinePaintsBeyondItAndRunsUntilTheSurfaceGoes() {
        EB_SettingActivity activity = open();
        host(activity, 1080, 1920);

        ShadowLegacyCanvas canvas = draw(activity);

        // Exactly two path draws: the stroke along the outline, then a black inverse even-odd fill
        // that covers everything outside it.
        assertEquals(2, canvas.getPathPaintHistoryCount());
        // Without a notch the outline runs just past a 1080x1920 surface, round 70 px corners.
        assertTrue(hasPoint(canvas.getDrawnPath(0), 1011, -4));
        // The top straight ends at 1011 = 1081 - 70, the right edge less the corner radius; 69 =
        // -1 + 70 is where the bottom straight starts from the left edge at -1, on the line y
        // 1918.
        assertTrue(hasPoint(canvas.getDrawnPath(0), 69, 1918));
        // 20 px is the stroke width while the thickness slider is untouched.
        assertEquals(20f, canvas.getDrawnPathPaint(0).getStrokeWidth(), 0.001f);
        assertEquals(Path.FillType.INVERSE_EVEN_ODD, canvas.getDrawnPath(1).getFillType());
        assertEquals(Color.BLACK, canvas.getDrawnPathPaint(1).getColor());
        // A looper that is not idle means the next frame is already queued, so drawing keeps going
        // on its own; surfaceDestroyed must remove that work, leaving the looper idle.
        assertFalse(shadowMainLooper().isIdle());

        activity.surfaceDestroyed(activity.surfaceHolder);
        assertTrue(shadowMainLooper().isIdle());
    }

    @Test
    public void speedSliderIsStoredAndTurnsTheGradientAtItsRate() {
        EB_SettingActivity activity = open();
        // The speed slider starts at 10 before any value is stored.
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.animation_Speed)).getProgress());
        host(activity, 1080, 1920);
        // 1000 ms into the animation at speed 10: 1000 / 11^1.3 degrees.
        draw(activity);
        // 11^1.3 is about 22.6, so the expected angle is about 44.3 degrees for the 1000 ms of
        // animation time the test counts inside draw's 1.3 s.
        assertEquals(1000 / Math.pow(11, 1.3), activity.rotationAngle, 0.1);

        slide(activity, R.id.animation_Speed, 20);

        assertEquals(20, wallpaperPrefs(activity).getInt("animationspeed", -1));
        draw(activity);
        // At speed 20 the expected angle equals the elapsed milliseconds, so the divisor in the
        // test's formula has dropped to 1; the 2 degree margin covers the time between setting the
        // start and drawing.
        assertEquals(1000f, activity.rotationAngle, 2f);
    }

    @Test
    public void thicknessSliderIsStoredAndSetsTheStrokeWidth() {
        EB_SettingActivity activity = open();
        host(activity, 1080, 1920);

        slide(activity, R.id.ThicknessSize, 40);

        // The key is spelled thiknesssize, as the activity stores it, and the new width reaches
        // the very next frame's stroke.
        assertEquals(40, wallpaperPrefs(activity).getInt("thiknesssize", -1));
        assertEquals(40f, draw(activity).getDrawnPathPaint(0).getStrokeWidth(), 0.001f);
    }

    @Test
    public void lockScreenUsesTheLockThicknessThenRampsBackOnUnlock() {
        EB_SettingActivity activity = open();
        host(activity, 1080, 1920);
        slide(activity, R.id.ThicknessSize, 40);
        // The Robolectric KeyguardManager shadow lets the test switch the lock state that the
        // frame reads while drawing.
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        shadowOf(keyguard).setInRestrictedInputMode(true);
        // While locked, the stroke stays at 20 px even though the slider is at 40.
        assertEquals(20f, draw(activity).getDrawnPathPaint(0).getStrokeWidth(), 0.001f);

        shadowOf(keyguard).setInRestrictedInputMode(false);
        // Right after unlock the ramp has only just begun, so the width is still 20 to within 0.1.
        assertEquals(20f, draw(activity).getDrawnPathPaint(0).getStrokeWidth(), 0.1f);
        // The unlock ramp takes 500 ms: halfway through it, then past it.
        activity.animStartTime = System.nanoTime() - 250_000_000L;
        // Moving animStartTime back fakes the time spent in the ramp: 20 + (40 - 20) × 250 / 500 =
        // 30 px, then 40 px once 500 ms have passed.
        assertEquals(30f, draw(activity).getDrawnPathPaint(0).getStrokeWidth(), 0.1f);
        activity.animStartTime = System.nanoTime() - 500_000_000L;
        assertEquals(40f, draw(activity).getDrawnPathPaint(0).getStrokeWidth(), 0.001f);
    }

    @Test
    public void cornerSlidersAreStoredAndRebuildTheOutline() {
        EB_SettingActivity activity = open();
        host(activity, 1080, 1920);

        slide(activity, R.id.Curve_Top, 30);
        slide(activity, R.id.Curve_Bottom, 40);

        assertEquals(30, wallpaperPrefs(activity).getInt("curvetop", -1));
        assertEquals(40, wallpaperPrefs(activity).getInt("curvebottom", -1));
        // Top radius 30 moves the end of the top straight to 1081 - 30 = 1051, and bottom radius
        // 40 moves the bottom point to -1 + 40 = 39; borderPath is read directly, with no frame
        // drawn.
        assertTrue(hasPoint(activity.borderPath, 1051, -4));
        assertTrue(hasPoint(activity.borderPath, 39, 1918));
    }

    @Test
    public void notchToggleFlipsItsPrefsImageAndPanelCutsTheNotchAndIsRestored() {
        EB_SettingActivity activity = open();
        host(activity, 1080, 1920);
        View panel = activity.findViewById(R.id.notchsetting_layout);
        // The notch settings panel stays hidden until the notch is enabled.
        assertEquals(View.GONE, panel.getVisibility());

        // One click turns the notch on and changes the preference, the advance string, the switch
        // image, the panel and the outline together.
        activity.findViewById(R.id.notchswitch).performClick();

        assertTrue(wallpaperPrefs(activity).getBoolean("enablenotch", false));
        // get_STRING is the activity's own string reader; passing the opposite value as the
        // default makes a missing key fail.
        assertEquals("1", activity.get_STRING("advance", "0"));
        assertEquals(R.drawable.presed, imageOf(activity, R.id.notchswitch));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The default notch: 200 px floor centred at 540, 50 px deep.
        assertTrue(hasPoint(activity.borderPath, 640, 49));
        assertTrue(hasPoint(activity.borderPath, 440, 49));
        // The outline ends where it closes: nothing runs on past the right edge (1081).
        assertFalse(hasPoint(activity.borderPath, 1121, 13));

        // A fresh activity restores the switch image and the visible panel from the preferences
        // alone.
        EB_SettingActivity reopened = open();
        assertEquals(R.drawable.presed, imageOf(reopened, R.id.notchswitch));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.notchsetting_layout).getVisibility());

        // The click on the second instance writes the same file, so the first activity's context
        // sees the notch turned off again.
        reopened.findViewById(R.id.notchswitch).performClick();
        assertFalse(wallpaperPrefs(activity).getBoolean("enablenotch", true));
        assertEquals("0", activity.get_STRING("advance", "1"));
        assertEquals(R.drawable.unpresed, imageOf(reopened, R.id.notchswitch));
        assertEquals(View.GONE, reopened.findViewById(R.id.notchsetting_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSwapsTheSurfaceAndCutsNoNotch() {
        EB_SettingActivity activity = open();
        // The notch is enabled before any surface exists, so a notch cut would show up in the
        // first outline built.
        activity.findViewById(R.id.notchswitch).performClick();

        // The 1920x1080 landscape host is stored swapped as 1080 wide and 1920 high, so the
        // outline matches portrait at 1011 on the top edge, and no notch floor appears at 640, 49.
        host(activity, 1920, 1080);

        assertTrue(activity.landscape);
        assertEquals(1080, activity.canvasWidth);
        assertEquals(1920, activity.canvasHeight);
        assertTrue(hasPoint(activity.borderPath, 1011, -4));
        assertFalse(hasPoint(activity.borderPath, 640, 49));
    }

    @Test
    public void notchSwitchSetsTheNotchAndShowsItsPanel() {
        EB_SettingActivity activity = open();
        // switchNotch is a second control for the same setting; no surface is hosted, so only the
        // preference and the panel are checked.
        View notchSwitch = activity.findViewById(R.id.switchNotch);
        View panel = activity.findViewById(R.id.notchsetting_layout);

        notchSwitch.performClick();
        assertTrue(wallpaperPrefs(activity).getBoolean("enablenotch", false));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A second click turns the notch off again, so each click toggles.
        notchSwitch.performClick();
        assertFalse(wallpaperPrefs(activity).getBoolean("enablenotch", true));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void notchSlidersAreStoredAndReshapeTheNotch() {
        EB_SettingActivity activity = open();
        host(activity, 1080, 1920);
        activity.findViewById(R.id.notchswitch).performClick();
        // Width progress 100 goes with the default 200 px floor, so the floor spans twice the
        // progress.
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seekBarNotchWidth)).getProgress());

        slide(activity, R.id.seekBarNotchWidth, 50);
        slide(activity, R.id.seekBarNotchHeight, 60);

        assertEquals(50, wallpaperPrefs(activity).getInt("notchwidth", -1));
        assertEquals(60, wallpaperPrefs(activity).getInt("notchheight", -1));
        // Width 50 gives a floor from 540 - 50 = 490 to 590; height 60 puts it at y 59, just as
        // the default height 50 put it at 49.
        assertTrue(hasPoint(activity.borderPath, 590, 59));
        assertTrue(hasPoint(activity.borderPath, 490, 59));
    }

    @Test
    public void swatchesShowTheStoredColoursAndAChangeReachesTheGradient() {
        // commit() writes before open(), so the activity already reads color.1 as red when it
        // builds its swatches.
        wallpaperPrefs(RuntimeEnvironment.getApplication()).edit().putInt("color.1", Color.RED).commit();
        EB_SettingActivity activity = open();
        host(activity, 1080, 1920);

        GradientDrawable first = (GradientDrawable) activity.findViewById(R.id.txt_color).getBackground();
        GradientDrawable second = (GradientDrawable) activity.findViewById(R.id.txt_color1).getBackground();
        assertEquals(Color.RED, first.getColor().getDefaultColor());
        // The second swatch shows a default green, since only color.1 was stored.
        assertEquals(Color.argb(255, 42, 146, 65), second.getColor().getDefaultColor());

        Shader before = activity.strokePaint.getShader();
        // The asserts follow apply() with no looper idle, so the test expects the activity's
        // preference listener to update gradientColor3 and build a new shader during the call.
        wallpaperPrefs(activity).edit().putInt("color.3", Color.BLUE).apply();
        assertEquals(Color.BLUE, activity.gradientColor3);
        assertNotSame(before, activity.strokePaint.getShader());
    }

    @Test
    public void imageToggleFlipsItsPrefsImageAndPanelAndIsRestored() {
        EB_SettingActivity activity = open();
        View panel = activity.findViewById(R.id.layout_selectbg);
        assertEquals(View.GONE, panel.getVisibility());

        activity.findViewById(R.id.myswitch).performClick();

        assertTrue(wallpaperPrefs(activity).getBoolean("enableimage", false));
        // EB_MyUtils.pref is set only when an EB_MyUtils is constructed, so the test expects the
        // activity to have done that before the flash flag is written.
        assertTrue(EB_MyUtils.pref.getBoolean("flash", false));
        assertEquals(R.drawable.presed, imageOf(activity, R.id.myswitch));
        assertEquals(View.VISIBLE, panel.getVisibility());

        EB_SettingActivity reopened = open();
        assertEquals(R.drawable.presed, imageOf(reopened, R.id.myswitch));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.layout_selectbg).getVisibility());

        reopened.findViewById(R.id.myswitch).performClick();
        assertFalse(wallpaperPrefs(activity).getBoolean("enableimage", true));
        assertFalse(EB_MyUtils.pref.getBoolean("flash", true));
        assertEquals(R.drawable.unpresed, imageOf(reopened, R.id.myswitch));
        assertEquals(View.GONE, reopened.findViewById(R.id.layout_selectbg).getVisibility());
    }

    /**
     * Writes a blank PNG of the given size to the cache directory and returns its file Uri, which
     * the activity reads as if a gallery had picked it.
     */
    private static Uri imageFile(Context context, String name, int width, int height) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * decodeFile returns null when bg.png is absent, so a save that never happened fails in the
     * caller with a NullPointerException.
     */
    private static Bitmap savedBackground(Context context) {
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), "bg.png").getPath());
    }

    @Test
    public void pickedImageIsSavedAndDrawnCentredInThePreview() throws IOException {
        EB_SettingActivity activity = open();
        // A 320x470 surface matches the display size, so the 100x50 image fits without cropping.
        host(activity, 320, 470);
        activity.findViewById(R.id.myswitch).performClick();

        // gal starts a chooser with request code 101, and the chooser's EXTRA_INTENT carries the
        // image pick.
        activity.findViewById(R.id.gal).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // receiveResult hands the picked Uri to onActivityResult; idling the looper lets work
        // posted from there finish before the file is checked.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(imageFile(activity, "small.png", 100, 50)));
        shadowMainLooper().idle();

        assertEquals(100, savedBackground(activity).getWidth());
        assertTrue(wallpaperPrefs(activity).getBoolean("gfm_wallpaper", false));
        assertEquals(100, activity.backgroundBitmap.getWidth());
        String drawn = draw(activity).getDescription();
        // Centred: (320 - 100) / 2 = 110 and (470 - 50) / 2 = 210, and the canvas description
        // includes the bitmap's draw position.
        assertTrue(drawn, drawn.contains("at (110,210)"));
    }

    @Test
    public void anImageLargerThanTheDisplayIsCroppedToIt() throws IOException {
        EB_SettingActivity activity = open();

        // No surface is hosted here, so the expected 320x470 is the display size rather than a
        // surface size.
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(imageFile(activity, "big.png", 1000, 500)));

        // Robolectric's default display is 320x470.
        assertEquals(320, savedBackground(activity).getWidth());
        assertEquals(470, savedBackground(activity).getHeight());
    }

    @Test
    public void aCancelledPickOrAnUnreadableImageLeavesTheBackground() throws IOException {
        EB_SettingActivity activity = open();
        // A valid 100 px wide image sets the baseline file first.
        activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(imageFile(activity, "small.png", 100, 50)));
        Intent other = new Intent().setData(imageFile(activity, "other.png", 60, 40));

        // A cancelled result, a null intent and a Uri to a file that does not exist must each
        // leave bg.png as it was.
        activity.onActivityResult(101, Activity.RESULT_CANCELED, other);
        activity.onActivityResult(101, Activity.RESULT_OK, null);
        activity.onActivityResult(101, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));

        assertEquals(100, savedBackground(activity).getWidth());
    }

    @Test
    public void backOpensTheHomePageAndFinishes() {
        EB_SettingActivity activity = open();
        // Both the back view and the system back start the home page and finish, so the settings
        // screen leaves the back stack either way.
        activity.findViewById(R.id.back).performClick();
        assertEquals(EB_HomePage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        EB_SettingActivity other = open();
        other.onBackPressed();
        assertEquals(EB_HomePage.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }
}
