/*
 * Drives a settings screen for an animated screen border and previews the result live on a
 * SurfaceView. Sliders and switches write straight into a shared preferences file, and
 * PrefChangeListener, registered on the same file, copies each change into fields or rebuilds the
 * path or gradient, so the preview follows the controls. Drawing runs on a Handler: DrawFrameTask
 * calls drawFrame, which reposts itself while running is true. drawFrame needs surfaceChanged to
 * have set the canvas size, paints, colour matrices and paths first. A picked gallery image is
 * saved as bg.png, and a "newimage" flag makes the listener reload it.
 */
package com.almelix.borderlightwallpaper;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EB_SettingActivity extends Activity implements SurfaceHolder.Callback {

    private AdView admob_banner;
    public static Activity currentActivity;
    private InterstitialAd mInterstitialAd;

    SharedPreferences prefs, imagePrefs;

    /**
     * SharedPreferences keeps its change listeners only weakly, so this field holds the strong
     * reference that keeps PrefChangeListener registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    LinearLayout FB_AdContainer;
    public static Activity pendingActivity, activeActivity;

    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    SharedPreferences sharedPreferences;

    RelativeLayout layout_selectbg;


    ImageView backButton, mySwitch, NOTCHBOOLSWITCH;
    SweepGradient sweepGradient;
    Canvas canvas;
    Path borderPath, clipPath;
    Paint blackPaint;
    Paint strokePaint;
    Paint imagePaint;
    Handler handler;
    Bitmap backgroundBitmap;
    /**
     * Time in nanoseconds when the keyguard last went away; getAnimProgress measures the unlock
     * ramp from here.
     */
    long animStartTime;
    /**
     * Set by setRunning(true); drawFrame measures the grow-in delay and the gradient rotation from
     * this time.
     */
    long runStartTime;
    boolean running;
    /**
     * Stroke width used when unlocked; lockThickness is used while the keyguard is showing, and
     * getAnimProgress blends between the two.
     */
    float thickness;
    float lockThickness;
    float animationSpeed;
    float rotationAngle;
    Runnable loadBackgroundRunnable = new LoadBackgroundTask();
    Runnable drawFrameRunnable = new DrawFrameTask();
    int canvasWidth;
    int canvasHeight;
    /**
     * True when surfaceChanged saw landscape; the canvas size is then stored swapped and drawFrame
     * rotates the canvas back.
     */
    boolean landscape;
    boolean locked;
    /**
     * When true, getAnimProgress skips the unlock ramp and returns full progress.
     */
    boolean animDone;
    public boolean imageEnabled;
    boolean notchEnabled;
    int gradientColor1;
    int gradientColor2;
    int gradientColor3;
    int gradientColor4;
    /**
     * colorMatrix is the filter applied to the background image, and filterMatrix is combined into
     * it on each frame.
     */
    ColorMatrix colorMatrix;
    ColorMatrix filterMatrix;
    ColorMatrixColorFilter colorFilter;
    TextView colorView1;
    TextView colorView2;
    TextView colorView3;
    TextView colorView4;
    GradientDrawable colorDrawable1;
    GradientDrawable colorDrawable2;
    GradientDrawable colorDrawable3;
    GradientDrawable colorDrawable4;
    int defaultColor = 0xFFFFFF00;
    /**
     * Scratch default for bindNotchSeekBar, set per seek bar id before the stored value is read.
     */
    int defaultValue;
    int savedColor1, savedColor2, savedColor3, savedColor4;


    RelativeLayout imageLayout, notchLayout;
    SeekBar sliderBar, notchSeekBar, seekBar;
    SwitchCompat notchSwitch;
    SharedPreferences settingsPrefs;

    public String notchFlag;


    /**
     * Binds one seek bar to an int preference: the stored value, with a default chosen by id, sets
     * the start position, and every later move is written back at once. The progress is set before
     * the listener is attached, so loading the start value writes nothing. Each write reaches
     * PrefChangeListener because prefs opens the same file. The sliderBar field keeps only the
     * last bar bound.
     */
    private void bindSliderPref(final int seekBarId, final String key) {
        sliderBar = (SeekBar) findViewById(seekBarId);

        // Defaults are 10 for speed, 20 for thickness and 70 for each curve; any other id leaves
        // the bar's progress as it is.
        switch (seekBarId) {
            case R.id.animation_Speed:
                sliderBar.setProgress(settingsPrefs.getInt(key, 10));
                break;
            case R.id.ThicknessSize:
                sliderBar.setProgress(settingsPrefs.getInt(key, 20));
                break;
            case R.id.Curve_Bottom:
                sliderBar.setProgress(settingsPrefs.getInt(key, 70));
                break;
            case R.id.Curve_Top:
                sliderBar.setProgress(settingsPrefs.getInt(key, 70));
                break;
        }

        sliderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settingsPrefs.edit().putInt(key, progress).apply();
            }

            @Override
            public final void onStartTrackingTouch(SeekBar startSeekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar stopSeekBar) {
            }
        });
    }

    /**
     * Same binding as bindSliderPref for the notch width and height bars, with defaults 100 and
     * 50. seekBar and sharedPreferences are set only in the two cases below, so the call needs one
     * of those ids.
     */
    private void bindNotchSeekBar(final int seekBarId, final String key) {
        notchSeekBar = (SeekBar) findViewById(seekBarId);
        switch (seekBarId) {
            case R.id.seekBarNotchWidth:
                seekBar = notchSeekBar;
                sharedPreferences = settingsPrefs;
                defaultValue = 100;
                break;
            case R.id.seekBarNotchHeight:
                seekBar = notchSeekBar;
                sharedPreferences = settingsPrefs;
                defaultValue = 50;
                break;
        }

        seekBar.setProgress(sharedPreferences.getInt(key, defaultValue));

        notchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settingsPrefs.edit().putInt(key, progress).apply();
            }

            @Override
            public final void onStartTrackingTouch(SeekBar startSeekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar stopSeekBar) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        requestNewInterstitial();

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                requestNewInterstitial();
            }
        });

        admob_banner = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        admob_banner.loadAd(adRequest);


        activeActivity = this;

        backButton = (ImageView) findViewById(R.id.back);
        NOTCHBOOLSWITCH = (ImageView) findViewById(R.id.notchswitch);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Sizes are scaled from a 1080x1920 layout: on a 720x1280 screen the switch is 70*720/1080
        // = 46 px wide and 40*1280/1920 = 26 px high after integer division.
        RelativeLayout.LayoutParams notchSwitchParams = new RelativeLayout.LayoutParams(metrics.widthPixels * 70 / 1080, metrics.heightPixels * 40 / 1920);
        NOTCHBOOLSWITCH.setLayoutParams(notchSwitchParams);

        settingsPrefs = getSharedPreferences(EB_Myapp.wallpaperName, Context.MODE_PRIVATE);

        notchSwitch = (SwitchCompat) findViewById(R.id.switchNotch);
        notchLayout = (RelativeLayout) findViewById(R.id.notchsetting_layout);

        colorDrawable1 = new GradientDrawable();
        colorDrawable2 = new GradientDrawable();
        colorDrawable3 = new GradientDrawable();
        colorDrawable4 = new GradientDrawable();

        colorView1 = (TextView) findViewById(R.id.txt_color);
        // These four defaults match those in the preview setup below and in PrefChangeListener, so
        // swatches and gradient agree before any colour is saved.
        savedColor1 = settingsPrefs.getInt("color.1", Color.argb(255, 236, 243, 27));
        colorDrawable1.setColor(savedColor1);
        colorView1.setBackground(colorDrawable1);

        colorView2 = (TextView) findViewById(R.id.txt_color1);
        savedColor2 = settingsPrefs.getInt("color.2", Color.argb(255, 42, 146, 65));
        colorDrawable2.setColor(savedColor2);
        colorView2.setBackground(colorDrawable2);

        colorView3 = (TextView) findViewById(R.id.txt_color2);
        savedColor3 = settingsPrefs.getInt("color.3", Color.argb(255, 180, 6, 183));
        colorDrawable3.setColor(savedColor3);
        colorView3.setBackground(colorDrawable3);

        colorView4 = (TextView) findViewById(R.id.txt_color3);
        savedColor4 = settingsPrefs.getInt("color.4", Color.argb(255, 38, 36, 122));
        colorDrawable4.setColor(savedColor4);
        colorView4.setBackground(colorDrawable4);

        bindSliderPref(R.id.animation_Speed, "animationspeed");
        bindSliderPref(R.id.ThicknessSize, "thiknesssize");
        bindSliderPref(R.id.Curve_Bottom, "curvebottom");
        bindSliderPref(R.id.Curve_Top, "curvetop");

        bindNotchSeekBar(R.id.seekBarNotchWidth, "notchwidth");
        bindNotchSeekBar(R.id.seekBarNotchHeight, "notchheight");

        notchEnabled = settingsPrefs.getBoolean("enablenotch", false);

        notchSwitch.setOnCheckedChangeListener(new NotchToggleListener());

        // The notch switch state is stored as "0" or "1" under "advance" in the separate "sp"
        // file, while the preview reads "enablenotch" from the wallpaper file; the click handler
        // writes both so they stay in step.
        notchFlag = get_STRING("advance", "0");
        if (notchFlag.equals("0")) {
            NOTCHBOOLSWITCH.setImageResource(R.drawable.unpresed);
            notchLayout.setVisibility(View.GONE);
        } else {
            NOTCHBOOLSWITCH.setImageResource(R.drawable.presed);
            notchLayout.setVisibility(View.VISIBLE);
        }

        notchFlag = get_STRING("advance", "0");

        NOTCHBOOLSWITCH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notchFlag holds the current state, so a click inverts it. Both the field and the
                // stored value are updated so they stay in step.
                if (notchFlag.equals("0")) {
                    NOTCHBOOLSWITCH.setImageResource(R.drawable.presed);
                    settingsPrefs.edit().putBoolean("enablenotch", true).apply();
                    notchLayout.setVisibility(View.VISIBLE);
                    save_STRING("advance", "1");
                    notchFlag = "1";
                } else {
                    NOTCHBOOLSWITCH.setImageResource(R.drawable.unpresed);
                    settingsPrefs.edit().putBoolean("enablenotch", false).apply();
                    notchLayout.setVisibility(View.GONE);
                    save_STRING("advance", "0");
                    notchFlag = "0";
                }
            }
        });

        currentActivity = this;

        noopSetup();
        // Any exception while setting up the preview is printed and onCreate goes on, so the
        // controls still work without a preview.
        try {
            surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // This surface type is ignored on current platform versions.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            prefs = getSharedPreferences(EB_Myapp.wallpaperName, Context.MODE_PRIVATE);

            prefListener = new PrefChangeListener(this);
            prefs.registerOnSharedPreferenceChangeListener(prefListener);
            thickness = prefs.getInt("thiknesssize", 20);
            lockThickness = prefs.getInt("thiknesssizelockscreen", 20);
            animationSpeed = prefs.getInt("animationspeed", 10);
            gradientColor1 = prefs.getInt("color.1", Color.argb(255, 236, 243, 27));
            gradientColor2 = prefs.getInt("color.2", Color.argb(255, 42, 146, 65));
            gradientColor3 = prefs.getInt("color.3", Color.argb(255, 180, 6, 183));
            gradientColor4 = prefs.getInt("color.4", Color.argb(255, 38, 36, 122));

            // A paint must exist before updateGradient, which sets its shader; surfaceChanged
            // later replaces it with an anti-aliased stroke paint.
            strokePaint = new Paint();
            handler = new Handler();

            // Needs the handler created just above, because it posts the first frame.
            setRunning(true);

            // The canvas size is still zero here, so the path and gradient centre are provisional
            // until surfaceChanged rebuilds them with the real size.
            rebuildBorderPath();
            updateGradient();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        imagePrefs = getSharedPreferences(EB_Myapp.wallpaperName, Context.MODE_PRIVATE);
        mySwitch = (ImageView) findViewById(R.id.myswitch);
        imageLayout = (RelativeLayout) findViewById(R.id.layout_selectbg);

        final ImageView imglib = (ImageView) findViewById(R.id.gal);

        RelativeLayout.LayoutParams galleryParams = new RelativeLayout.LayoutParams(metrics.widthPixels * 540 / 1080, metrics.heightPixels * 130 / 1920);

        imglib.setLayoutParams(galleryParams);

        imglib.setOnClickListener(new ImagePickClickListener());

        new EB_MyUtils(EB_SettingActivity.this);
        // The image switch state is read from "flash" through EB_MyUtils, while drawFrame reads
        // "enableimage" from the wallpaper file; the click handler below writes both.
        imageEnabled = EB_MyUtils.pref.getBoolean("flash", false);


        if (!imageEnabled) {
            mySwitch.setImageResource(R.drawable.unpresed);
            imageLayout.setVisibility(View.GONE);
        } else {
            mySwitch.setImageResource(R.drawable.presed);
            imageLayout.setVisibility(View.VISIBLE);
        }


        if (!imageEnabled) {
            mySwitch.setImageResource(R.drawable.unpresed);
        } else {
            mySwitch.setImageResource(R.drawable.presed);
        }

        RelativeLayout.LayoutParams imageSwitchParams = new RelativeLayout.LayoutParams(metrics.widthPixels * 70 / 1080, metrics.heightPixels * 40 / 1920);

        mySwitch.setLayoutParams(imageSwitchParams);

        mySwitch.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Writing "enableimage" shows or hides the image in the preview on the next frame.
                // The flag is then flipped and saved with commit, which writes synchronously.
                if (imageEnabled) {

                    mySwitch.setImageResource(R.drawable.unpresed);
                    imagePrefs.edit().putBoolean("enableimage", false).apply();
                    imageLayout.setVisibility(View.GONE);

                } else {

                    mySwitch.setImageResource(R.drawable.presed);
                    imagePrefs.edit().putBoolean("enableimage", true).apply();
                    imageLayout.setVisibility(View.VISIBLE);

                }
                imageEnabled = !imageEnabled;
                EB_MyUtils.editor.putBoolean("flash", imageEnabled);
                EB_MyUtils.editor.commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();

                    startActivity(new Intent(EB_SettingActivity.this, EB_HomePage.class));
                    finish();
                }
            });

        } else {
            startActivity(new Intent(EB_SettingActivity.this, EB_HomePage.class));
            finish();
        }
    }

    /**
     * Stores a string in the separate "sp" file; commit writes synchronously and returns whether
     * the write succeeded.
     */
    public boolean save_STRING(String s1, String s2) {

        SharedPreferences sharedpreferences = getSharedPreferences("sp", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(s1, s2);

        return editor.commit();
    }

    public String get_STRING(String s1, String s2) {

        SharedPreferences sp = getSharedPreferences("sp", Context.MODE_PRIVATE);

        return sp.getString(s1, s2);
    }

    /**
     * Keeps notchEnabled, the stored "enablenotch" flag and the notch panel's visibility in line
     * with the switch; the stored write also makes the preview rebuild its outline.
     */
    class NotchToggleListener implements CompoundButton.OnCheckedChangeListener {
        NotchToggleListener() {
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            notchEnabled = isChecked;
            if (notchEnabled) {

                settingsPrefs.edit().putBoolean("enablenotch", notchEnabled).apply();
                notchLayout.setVisibility(View.VISIBLE);
            } else {

                settingsPrefs.edit().putBoolean("enablenotch", notchEnabled).apply();
                notchLayout.setVisibility(View.GONE);
            }
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Opens a chooser for any image; request code 101 is the one onActivityResult checks.
     */
    class ImagePickClickListener implements View.OnClickListener {
        ImagePickClickListener() {
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select image"), 101);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void noopSetup() {
    }

    private void noopCleanup() {
    }

    /**
     * With no positions given, the four colours are spread evenly over the sweep at 0, 1/3, 2/3
     * and 1, so colour 4 ends the circle next to colour 1. The centre is the canvas centre, which
     * drawFrame also uses as the rotation pivot.
     */
    public void updateGradient() {

        sweepGradient = new SweepGradient(canvasWidth / 2, canvasHeight / 2, new int[]{
                gradientColor1, gradientColor2, gradientColor3, gradientColor4
        }, null);

        strokePaint.setShader(sweepGradient);
    }

    /**
     * Returns 0 while locked, so lockThickness is drawn, and 1 once the unlock ramp is over. The
     * ramp lasts 120 ms if the unlock came within 200 ms of the run start, else 500 ms. For
     * example, 250 ms after a later unlock it returns 250/500 = 0.5. Whole milliseconds are taken
     * before dividing, and Math.min caps the result at 1.
     */
    private float getAnimProgress() {
        if (locked) {
            return 0;
        } else if (animDone) {
            return 1;
        } else if (animStartTime - runStartTime < 200000000) {
            return Math.min(1, ((System.nanoTime() - animStartTime) / 1000000) / 120f);
        } else {
            return Math.min(1, ((System.nanoTime() - animStartTime) / 1000000) / 500f);
        }
    }

    /**
     * Builds the border outline from the curve and notch preferences and the canvas size, then
     * copies it into clipPath with an inverse fill. Filling that inverse covers everything outside
     * the outline, which masks the corners in drawFrame.
     */
    public void rebuildBorderPath() {
        float curveTop = prefs.getInt("curvetop", 70);
        float curveBottom = prefs.getInt("curvebottom", 70);
        float right = canvasWidth + 2;
        float height = canvasHeight + 2;
        float topLength = right - (curveTop + curveTop);
        borderPath = new Path();
        borderPath.moveTo(right - 1, curveTop - 4);
        borderPath.rQuadTo(0, -curveTop, -curveTop, -curveTop);
        // The notch is used only in portrait and only when "enablenotch" is stored true.
        if (!landscape && prefs.getBoolean("enablenotch", false)) {
            // Outline with a notch cut into the top edge; top corners use a fifth of the curve
            curveTop = prefs.getInt("curvetop", 70) / 5.0f;
            curveBottom = prefs.getInt("curvebottom", 70);
            float notchHeight = prefs.getInt("notchheight", 50);
            float notchWidth = prefs.getInt("notchwidth", 100) * 2;
            float radiusTop = prefs.getInt("notchradiustop", 40);
            float radiusBottom = prefs.getInt("notchradiusbottom", 0);
            right = canvasWidth + 2;
            height = canvasHeight + 2;
            borderPath = new Path();
            borderPath.moveTo(right - 1, curveTop - 1);
            borderPath.rQuadTo(0, -curveTop, -curveTop, -curveTop);
            // With a 1080 wide canvas, curve top 70 (so 14), notch width 100 (so 200), height 50
            // and top radius 40, this is -((1082-28-200)/2)+40 = -387. The outline then goes from
            // (1081,13) over the corner to (1067,-1) and left to (680,-1).
            float notchOffset = -((right - (curveTop + curveTop) - notchWidth) / 2.0f) + radiusTop;
            borderPath.rLineTo(notchOffset, 0);
            // Continuing the example: the notch curves down to (640,39) and drops to (640,49). It
            // then runs 200 left to (440,49), rises to (440,39) and curves back to (400,-1). The
            // notch is centred at 540, 200 wide at its floor and 280 wide at the top edge.
            borderPath.rQuadTo(-radiusTop, 0, -radiusTop, radiusTop);
            borderPath.rLineTo(0, (notchHeight - radiusTop) - radiusBottom);
            borderPath.rLineTo((-notchWidth) + (radiusBottom + radiusBottom), 0);
            borderPath.rLineTo(0, (-notchHeight) + radiusTop + radiusBottom);
            borderPath.rQuadTo(0, -radiusTop, -radiusTop, -radiusTop);
            borderPath.rLineTo(notchOffset, 0);
            borderPath.rQuadTo(-curveTop, 0, -curveTop, curveTop);
            // In the example height becomes 1922-(14+70) = 1838. The outline goes from (-1,13)
            // down to (-1,1851), along the bottom and back up to the start.
            height -= curveTop + curveBottom;
            borderPath.rLineTo(0, height);
            borderPath.rQuadTo(0, curveBottom, curveBottom, curveBottom);
            borderPath.rLineTo((right - (curveBottom + curveBottom)), 0);
            borderPath.rQuadTo(curveBottom, 0, curveBottom, -curveBottom);
            borderPath.rLineTo(0, -height);
            borderPath.close();
            // Rebuilt whenever the outline changes, so the mask always matches the stroked shape.
            clipPath = new Path(borderPath);
            clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            return;
        }
        // Without a notch the outline goes on here. With a 1080x1920 canvas and both curves at
        // 70, the outline runs from (1081,66) over the top corner to (1011,-4), left 942 to
        // (69,-4), round to (-1,66), down 1782 to (-1,1848), round to (69,1918), right 942, round
        // to (1081,1848) and up 1782 back to the start. The extra 2 px in right and height put the
        // edges just past the surface.
        borderPath.rLineTo(-topLength, 0);
        borderPath.rQuadTo(-curveTop, 0, -curveTop, curveTop);
        height -= curveTop + curveBottom;
        borderPath.rLineTo(0, height);
        borderPath.rQuadTo(0, curveBottom, curveBottom, curveBottom);
        borderPath.rLineTo(right - (curveBottom + curveBottom), 0);
        borderPath.rQuadTo(curveBottom, 0, curveBottom, -curveBottom);
        borderPath.rLineTo(0, -height);
        borderPath.close();
        clipPath = new Path(borderPath);
        clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
    }

    /**
     * Starting records the start time and posts the first frame; stopping removes the pending
     * frame so the loop ends. animDone takes the lock state at start, so a run that begins locked
     * skips the unlock ramp and goes to full thickness when unlocked.
     */
    public final void setRunning(boolean running) {
        this.running = running;
        if (running) {
            runStartTime = System.nanoTime();
            updateLockState();
            animDone = locked;
            if (animDone) {
                animStartTime = 0;
            }
            handler.post(drawFrameRunnable);
            return;
        }
        handler.removeCallbacks(drawFrameRunnable);
    }

    /**
     * A missing bg.png leaves backgroundBitmap null, and drawFrame then draws no image.
     */
    public void loadBackground() {
        File file = new File(getApplicationContext().getFilesDir() + File.separator + "bg.png");
        if (file.exists()) {
            backgroundBitmap = BitmapFactory.decodeFile(getApplicationContext().getFilesDir() + File.separator + "bg.png");
        } else {
            backgroundBitmap = null;
        }
    }

    /**
     * Draws one preview frame and posts the next while running is true. An exception is printed,
     * and because the repost comes last, the loop then stops until something posts the task again.
     */
    public void drawFrame() {
        try {
            if (running) {
                updateLockState();
                canvas = surfaceHolder.lockCanvas();
                if (landscape) {
                    Matrix matrix = new Matrix();
                    matrix.preRotate(-90.0f);
                    // The rotation maps (x,y) to (y,-x), and the shift makes that (y,
                    // canvasWidth-x). The portrait-sized drawing thus fits the landscape surface;
                    // for example (0,0) lands at (0,canvasWidth).
                    matrix.postTranslate(0.0f, canvasWidth);
                    canvas.setMatrix(matrix);
                }
                // Time since run start less a 300 ms delay; growMs clamps it to 0..1000. For
                // example, 800 ms after start gives 500, so the overshoot curve is read at 0.5. In
                // the first 300 ms the width is 0 and the border is not drawn.
                int elapsedMs = (int) ((System.nanoTime() - (runStartTime + 300000000)) / 1000000);
                int growMs = Math.max(Math.min(elapsedMs, 1000), 0);
                // The stroke width moves from lockThickness to thickness as getAnimProgress goes
                // from 0 to 1. It is then scaled by an overshoot curve over growMs/1000, so the
                // border grows in over one second, briefly passes full width and settles.
                float strokeWidth = (lockThickness + ((thickness - lockThickness) * getAnimProgress())) * new OvershootInterpolator().getInterpolation(growMs / 1000.0f);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if (backgroundBitmap != null && prefs.getBoolean("enableimage", false)) {
                    // Centres the image; saved images are at most display size, so offsets are
                    // zero or positive on a full-screen surface. Integer division happens before
                    // the float conversion.
                    float imageLeft = (canvasWidth - backgroundBitmap.getWidth()) / 2;
                    float imageTop = (canvasHeight - backgroundBitmap.getHeight()) / 2;
                    // filterMatrix is the identity from surfaceChanged and nothing here changes
                    // it, so the combined matrix stays the identity and the image keeps its
                    // colours.
                    colorMatrix.postConcat(new ColorMatrix(filterMatrix));
                    imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    canvas.drawBitmap(backgroundBitmap, imageLeft, imageTop, imagePaint);
                }


                // Degrees turned so far: at speed 10 the divisor is 11^1.3, about 22.6, so the
                // gradient turns about 44 degrees per second; at speed 20 it turns 1000 degrees
                // per second. The formula needs animationSpeed below 21.
                rotationAngle = (float) (elapsedMs / Math.pow(21.0f - animationSpeed, 1.3d));
                Matrix gradientMatrix = new Matrix();
                gradientMatrix.preRotate(rotationAngle, canvasWidth / 2, canvasHeight / 2);
                sweepGradient.setLocalMatrix(gradientMatrix);
                strokePaint.setStrokeWidth(strokeWidth);
                if (strokeWidth > 0.001f) {
                    canvas.drawPath(borderPath, strokePaint);
                }
                // Drawn after the stroke so the inverse fill covers the half of the stroke outside
                // the outline and everything beyond the curved corners.
                canvas.drawPath(clipPath, blackPaint);
                surfaceHolder.getSurface().unlockCanvasAndPost(canvas);
                handler.post(drawFrameRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets locked while the keyguard is up. On the first check after it goes away, it clears
     * locked and records the time for the unlock ramp.
     */
    public void updateLockState() {
        if (((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            locked = true;
        } else if (locked) {
            locked = false;
            animStartTime = System.nanoTime();
        }
    }

    /**
     * The canvas size is always stored in portrait order, swapping width and height in landscape
     * for drawFrame to rotate back. Paints and colour matrices are rebuilt here, so updateGradient
     * must come after the new stroke paint to give it its shader. The path is then rebuilt for the
     * real size and the background load is queued.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            canvasWidth = height;
            canvasHeight = width;
            landscape = true;
        } else {
            canvasWidth = width;
            canvasHeight = height;
            landscape = false;
        }
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(getResources().getColor(R.color.black));
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(R.color.white));
        imagePaint = new Paint();
        imagePaint.setColor(getResources().getColor(R.color.white));
        colorMatrix = new ColorMatrix();
        filterMatrix = new ColorMatrix();
        colorMatrix.postConcat(filterMatrix);
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        imagePaint.setColorFilter(colorFilter);
        updateGradient();
        rebuildBorderPath();
        handler.post(loadBackgroundRunnable);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        handler.post(drawFrameRunnable);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Removes only the pending frame; running stays as it was, so a new surface restarts the
        // loop through surfaceCreated.
        handler.removeCallbacks(drawFrameRunnable);
    }

    /**
     * Decodes the picked image and writes it as bg.png; a failed open or decode saves nothing. The
     * context must be an Activity for the display size. An image wider or taller than the display
     * is scaled and centre-cropped to exactly display size; for example, 4000x3000 on a 1080x2340
     * display becomes 1080x2340. Setting "newimage" makes the preview reload the file.
     */
    public static void saveWallpaperImage(Uri imageUri, Context context) {
        Bitmap bitmap;
        File wallpaperFile = new File(context.getFilesDir() + File.separator + "bg.png");
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }
        if (bitmap == null) {
            return;
        }
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        if (width < bitmap.getWidth() || height < bitmap.getHeight()) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(wallpaperFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            context.getSharedPreferences(EB_Myapp.wallpaperName, Context.MODE_PRIVATE).edit().putBoolean("newimage", true).apply();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code set by ImagePickClickListener; a cancel or missing data leaves
        // everything as it was.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            saveWallpaperImage(data.getData(), this);
            imagePrefs.edit().putBoolean("gfm_wallpaper", true).apply();
        }
    }

    /**
     * Sends each changed key to the matching update on the activity. Outline keys rebuild the
     * path, "newimage" reloads the background, and thickness and speed keys refresh their fields.
     * Every other key, colours included, ends in updateGradient.
     */
    class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        final EB_SettingActivity owner;

        public PrefChangeListener(EB_SettingActivity activity) {
            this.owner = activity;
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            if (key.equals("enablenotch") || key.equals("curvetop") || key.equals("curvebottom") || key.equals("notchwidth") || key.equals("notchheight") || key.equals("notchradiustop") || key.equals("notchradiusbottom") || key.equals("notchfullnessbottom")) {

                synchronized (this) {
                    owner.rebuildBorderPath();
                }
            } else if (key.equals("newimage") && owner.prefs.getBoolean("newimage", false)) {
                // Resetting the flag fires this listener again with "newimage" false. That call
                // matches no earlier branch and only rebuilds the gradient. Removing before
                // posting keeps at most one load queued.
                owner.prefs.edit().putBoolean("newimage", false).apply();
                owner.handler.removeCallbacks(owner.loadBackgroundRunnable);
                owner.handler.post(owner.loadBackgroundRunnable);
            } else if (key.equals("thiknesssize")) {
                owner.thickness = sharedPrefs.getInt("thiknesssize", 20);
            } else if (key.equals("bordersizelockscreen")) {
                owner.lockThickness = sharedPrefs.getInt("bordersizelockscreen", 20);
            } else if (key.equals("animationspeed")) {
                owner.animationSpeed = sharedPrefs.getInt("animationspeed", 10);

            } else {
                if (key.equals("color.1")) {
                    owner.gradientColor1 = sharedPrefs.getInt("color.1", Color.argb(255, 236, 243, 27));
                } else if (key.equals("color.2")) {
                    owner.gradientColor2 = sharedPrefs.getInt("color.2", Color.argb(255, 42, 146, 65));
                } else if (key.equals("color.3")) {
                    owner.gradientColor3 = sharedPrefs.getInt("color.3", Color.argb(255, 180, 6, 183));
                } else if (key.equals("color.4")) {
                    owner.gradientColor4 = sharedPrefs.getInt("color.4", Color.argb(255, 38, 36, 122));
                }
                owner.updateGradient();
            }
        }
    }

    /**
     * Created once as a field, so the same instance is posted and removed by removeCallbacks.
     */
    class LoadBackgroundTask implements Runnable {
        final EB_SettingActivity owner;

        LoadBackgroundTask() {
            this.owner = EB_SettingActivity.this;
        }

        public void run() {
            owner.loadBackground();
        }
    }

    /**
     * Created once as a field, so the instance drawFrame reposts is the one setRunning and
     * surfaceDestroyed remove.
     */
    class DrawFrameTask implements Runnable {
        final EB_SettingActivity owner;

        DrawFrameTask() {
            this.owner = EB_SettingActivity.this;
        }

        public void run() {
            owner.drawFrame();
        }
    }

}
