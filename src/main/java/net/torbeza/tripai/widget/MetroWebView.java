/*
 * Shows a metro map SVG in a WebView and lays FloatingView markers over it as absolutely
 * positioned children: a station balloon, departure and destination pins, route station circles
 * and nearby-station badges, with a blurry overlay kept as child 0. Each marker stores its station
 * point in unscaled content pixels (map ellipse coordinates times coordinateRatio) and is placed
 * at that point times scaleRatio, the current WebView scale over a captured initial scale. When a
 * page finishes, MetroWebViewClient clears the markers, derives coordinateRatio and the SVG size,
 * resizes the svg through injected script and posts a LoadCompleteEvent; later scale changes
 * reposition the children by type. During a pinch, ScaleListener hides the markers, then shows
 * them again and rebuilds the balloon. Departure and destination choices are mirrored into the
 * SVGManager singleton, which also runs the route search.
 */
package net.torbeza.tripai.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.florent37.viewanimator.ViewAnimator;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Pair;

import net.torbeza.tripai.BusProvider;
import net.torbeza.tripai.R;
import net.torbeza.tripai.activity.MetroActivity;
import net.torbeza.tripai.departFromSVG.SVGManager;
import net.torbeza.tripai.event.LoadCompleteEvent;
import net.torbeza.tripai.javascript.MetroJavascriptInterface;
import net.torbeza.tripai.struct.MetroDataStorage;
import net.torbeza.tripai.utility.ActionLogger;
import net.torbeza.tripai.utility.DatabaseHelper;
import net.torbeza.tripai.utility.ExtensionKt;
import net.torbeza.tripai.view.NuuaToolbar;

public class MetroWebView extends WebView {
    public int mapType;
    public int densityDpi;
    public MetroJavascriptInterface jsInterface;
    public Context context;
    public BusProvider busProvider;
    public android.view.LayoutInflater inflater;

    /**
     * Half the screen width in pixels; dpToPixel scales every other size from this value, so
     * balloon and marker sizes follow the screen width rather than the display density.
     */
    public final int balloonWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.5f);
    /**
     * Arrow width in dp; leftFactor and rightFactor multiply it by the display density.
     */
    public final int balloonArrowSize = 18;
    /**
     * Base balloon height before extra text lines; it goes through dpToPixel, so it ends up as
     * 173/240 of balloonWidth.
     */
    public final int balloonHeight = 173;

    /**
     * Marker sizes in the units dpToPixel takes: nearby badges, ordinary route circles and
     * transfer circles.
     */
    public final int nearbyViewSize = 50;
    public final int routeViewSize = 24;
    public final int transferViewSize = 40;

    /**
     * Sizes for plain departure and destination pins; the cancelable variants below are slightly
     * larger.
     */
    public final int depDestWidth = 40;
    public final int depDestHeight = 61;

    public final int cancelDepDestWidth = 45;
    public final int cancelDepDestHeight = 62;

    public final float dpToPixelRatio = getResources().getDisplayMetrics().density;
    /**
     * Fraction of the balloon width from its left edge to the arrow tip: a 20 dp inset plus half
     * the arrow, both in real pixels. With density 3 and a 540 px balloon this is (60 + 27) / 540
     * ≈ 0.161, so a left-arrow balloon starts 87 px left of the station.
     */
    public final float leftFactor = ((20.0f * dpToPixelRatio) + ((float) balloonArrowSize * dpToPixelRatio / 2.0f)) / (float) balloonWidth;
    /**
     * Mirror of leftFactor, measured from the right edge. With the same numbers it is (540 − 87) /
     * 540 ≈ 0.839, so a right-arrow balloon starts 453 px left of the station.
     */
    public final float rightFactor = ((float) balloonWidth - (((20.0f * dpToPixelRatio) + ((float) balloonArrowSize * dpToPixelRatio / 2.0f)))) / (float) balloonWidth;

    /**
     * initialScale is a quarter of the WebView scale at the moment setInitScale captures it.
     * scaleRatio is the current scale divided by initialScale, so right after capture it is 4, not
     * 1. isScaleInitialized freezes initialScale once a nonzero value is stored. isScaleEnded is
     * false only between onScaleBegin and onScaleEnd.
     */
    public double initialScale = 1;
    public double scaleRatio = 1;
    public boolean isScaleInitialized = false;
    public boolean isScaleEnded = true;

    /**
     * coordinateRatio converts map ellipse coordinates to unscaled content pixels. pixelDensity is
     * the whole-number bucket computed by setPixelDensity.
     */
    public double coordinateRatio = 1;
    public int pixelDensity = 1;

    /**
     * Lists of the route circles and nearby badges this view added, so each group can be removed
     * at once; the balloon and the two pins are tracked singly below.
     */
    private ArrayList<FloatingView> routeViewArray = new ArrayList<>();
    private ArrayList<FloatingView> nearbyViewArray = new ArrayList<>();

    /**
     * Added first in init, so it is child 0; the scale handlers rely on that index to skip or
     * resize it.
     */
    public ScaleGestureDetector scaleGestureDetector;
    public ConstraintLayout blurryView;

    /**
     * SVG size set in onPageFinished, in the same values the injected script writes to the svg
     * element; zoom and fitBounds divide these by the bitmap map size. currentScale is the
     * newScale from the last onScaleChanged and stays 0 until the first one arrives.
     */
    private float svgWidth;
    private float svgHeight;
    private float widthHeightRatio;
    private float currentScale;

    private FloatingView balloonView;
    private FloatingView departureView;
    private FloatingView destinationView;

    /**
     * Only startRouteShowing and endRouteShowing change this flag, and isRouteShowing reads it.
     */
    private boolean isRouteShowing = false;

    /**
     * Fields are zeroed and the context, map type, density and bus are stored before init, because
     * init reads context and densityDpi. context must be a MetroActivity, since init and several
     * handlers cast it.
     */
    public MetroWebView(Context context, int mapType, int densityDpi, BusProvider busProvider) {
        super(context);
        this.svgWidth = 0;
        this.svgHeight = 0;
        this.widthHeightRatio = 0;
        this.currentScale = 0;

        this.context = context;
        this.mapType = mapType;
        this.densityDpi = densityDpi;
        this.busProvider = busProvider;

        ExtensionKt.checkLocale(context);
        init();
    }

    /**
     * Sets up the pinch detector and the JavaScript bridge, configures the WebView for a zoomable
     * wide-viewport page with hidden zoom buttons and DOM storage, then builds the overlay. The
     * inflater has to be set before setBlurryView, which inflates with it. The closing
     * setInitialScale(0) goes through the override below, so it also tries to capture the initial
     * scale.
     */
    public void init() {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        jsInterface = new MetroJavascriptInterface((MetroActivity)context);

        // Remote debugging of the WebView content is switched on for every build on KitKat and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        setLayerType(LAYER_TYPE_HARDWARE, null);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);

        // The bridge object is exposed to page scripts under the name it reports for itself.
        addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
        setInflater(((MetroActivity)context).getLayoutInflater());
        setWebViewClient(new MetroWebViewClient());
        setPixelDensity();
        setBlurryView();
        setPadding(0, 0, 0, 0);
        setInitialScale(0);
    }

    /**
     * Called when a page finishes. All markers are dropped first, because their stored positions
     * belong to the previous content; then coordinateRatio is rebuilt from the map height.
     */
    public void setMapCoordinate() {
        clearAll();
        setCoordinateRatio(SVGManager.INSTANCE.getMapHeight());
    }

    /**
     * Content height over source map height. For example, a 2000 px content height and a 1000-unit
     * map give 2, so a station at y = 50 lands at 100 unscaled. getContentHeight is the vertical
     * scroll range, so the result depends on the zoom at the time of the call.
     */
    public void setCoordinateRatio(double _mapSrcHeight) {
        coordinateRatio = getContentHeight() / _mapSrcHeight;
    }

    /**
     * Truncated quotient of densityDpi over 160: 480 dpi gives 3, 240 dpi gives 1 and 120 dpi
     * gives 0.
     */
    public void setPixelDensity() {
        pixelDensity = (int) (densityDpi / 160.0f);
    }

    public void setInflater(LayoutInflater _inflater) { inflater = _inflater; }

    /**
     * The overlay is inflated without attaching and then added, which makes it child 0, so
     * getChildAt(0) hides this same view until showBlurryView runs.
     */
    public void setBlurryView() {
        blurryView = (ConstraintLayout) inflater.inflate(R.layout.floating_blurry, this, false);
        addView(blurryView);
        getChildAt(0).setVisibility(View.GONE);
    }

    /**
     * Each call, including the one in init and the one after page load, first tries to capture the
     * initial scale from the current scale. Only then does the WebView apply the percentage, where
     * 0 means its default.
     */
    @Override
    public void setInitialScale(int scaleInPercent) {
        setInitScale((double) getScale() / 4.0f);
        super.setInitialScale(scaleInPercent);
    }

    /**
     * Captures initialScale only until a nonzero value has been stored; while getScale is still 0,
     * later calls retry. Callers pass getScale()/4, so a scale of 2.0 gives initialScale 0.5 and
     * scaleRatio 4, and a later scale of 3.0 gives scaleRatio 6 in onScaleChanged. After capture,
     * calls do nothing, and only onScaleChanged maintains scaleRatio.
     */
    private void setInitScale(double _initialScale) {
        if (!isScaleInitialized) {
            initialScale = _initialScale;
            if (initialScale != 0) {
                isScaleInitialized = true;
            }
            scaleRatio = getScale() / initialScale;
        }
    }

    /**
     * The pinch detector sees every event first, but the WebView still handles each one, so native
     * panning and zooming keep working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Returns how many lines beyond the first the text needs in a bold TextView at the balloon
     * width with 12-unit side padding. Type 0 uses 16 dip text and any other type 12 dip. A
     * one-line text gives 0. A text that measures to no lines gives −1, which callers clamp with
     * Math.max.
     */
    public int getTextViewLineCount(String _text, int type) {
        int textSize = type == 0 ? 16 : 12;

        TextView txt = new TextView(context);
        txt.setPadding(dpToPixel(12), 0, dpToPixel(12), 0);
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setText(_text, TextView.BufferType.SPANNABLE);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        txt.measure(View.MeasureSpec.makeMeasureSpec((balloonWidth - dpToPixel(0)), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return txt.getLineCount() - 1;
    }

    /**
     * Builds the station balloon in content coordinates. _station[0] must parse as an int station
     * id, or parseInt throws; [1] is the title and [3] an optional subtitle, and no other slot is
     * read. An existing balloon is removed first, and that removal stands even when the station
     * has no routes and only a toast is shown. onScaleChanged and onScaleEnd call this again with
     * the stored station to rebuild the balloon at the new scale.
     */
    public void addFloatingBalloonView(String[] _station) {
        setInitScale((double) getScale() / 4.0f);

        if (_station == null) {
            return;
        }
        if (balloonView != null) {
            removeView(balloonView);
            balloonView = null;
        }

        // Extra height for wrapped text: each extra title line adds dpToPixel(16) and each extra
        // subtitle line adds dpToPixel(12). With a 540 px balloon, a two-line title adds 36 px.
        int addedHeight = 0;
        int supLinesHeight = Math.max(getTextViewLineCount(_station[1], 0) * dpToPixel(16), 0);
        addedHeight += supLinesHeight;

        if (_station[3] != null) {
            supLinesHeight = Math.max(getTextViewLineCount(_station[3], 1) * dpToPixel(12), 0);
            addedHeight += supLinesHeight;
        }

        int stationId = Integer.parseInt(_station[0]);

        // A station whose index has no route indices gets no balloon, only a toast.
        if (MetroDataStorage.INSTANCE.getMetroStationRoute().getRouteIdxArray(MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId)).length == 0) {
            Toast.makeText(context, R.string.m0569, Toast.LENGTH_SHORT).show();
            return;
        }

        float ellipseX = MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseX(stationId);
        float ellipseY = MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseY(stationId);

        // Unscaled content position of the station; multiplied by scaleRatio, it becomes the
        // current on-page position that all placement below uses.
        double scaledX = (double) ellipseX * coordinateRatio;
        double scaledY = (double) ellipseY * coordinateRatio;

        // This box is the balloon centered above the station, and it is used only to pick an edge
        // case. For example, a station at x 400 with a 540 px balloon gives startX 130 and endX
        // 670; with endH 389 and the station at y 300, startY is −89.
        int startX = (int) (scaledX * scaleRatio - (double) (balloonWidth / 2));
        int endX = (int) (scaledX * scaleRatio + (double) (balloonWidth / 2));
        int endH = dpToPixel(balloonHeight + addedHeight);
        int startY = (int) (scaledY * scaleRatio - (double) endH);

        balloonView = (FloatingView) inflater.inflate(R.layout.new_floating_balloon, this, false);
        balloonView.setOnClickListener((View v) -> {});

        int floatingX = 0;
        int floatingY = 0;
        // Six placements are checked in order: off the top and left, off the top and right, off
        // the left, off the right, off the top, or none. A top overflow puts the balloon below the
        // station with a top arrow. A side overflow shifts it by leftFactor or rightFactor so the
        // arrow still points at the station. In the example above only startY is negative, so the
        // top-middle arrow shows and the balloon goes to (130, 300).
        if (startX < 0 && startY < 0) {
            balloonView.findViewById(R.id.balloon_arrow_top_left).setVisibility(View.VISIBLE);
            floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * leftFactor));
            floatingY = (int) (scaledY * scaleRatio);
        }
        else if (endX > getContentWidth() && startY < 0) {
            balloonView.findViewById(R.id.balloon_arrow_top_right).setVisibility(View.VISIBLE);
            floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * rightFactor));
            floatingY = (int) (scaledY * scaleRatio);
        }
        else if (startX < 0) {
            balloonView.findViewById(R.id.balloon_arrow_bottom_left).setVisibility(View.VISIBLE);
            floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * leftFactor));
            floatingY = (int) (scaledY * scaleRatio - (double) endH);
        }
        else if (endX > getContentWidth()) {
            balloonView.findViewById(R.id.balloon_arrow_bottom_right).setVisibility(View.VISIBLE);
            floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * rightFactor));
            floatingY = (int) (scaledY * scaleRatio - (double) endH);
        }
        else if (startY < 0) {
            balloonView.findViewById(R.id.balloon_arrow_top_middle).setVisibility(View.VISIBLE);
            floatingX = (int) (scaledX * scaleRatio - ((double) (balloonWidth) * 0.5));
            floatingY = (int) (scaledY * scaleRatio);
        }
        else {
            balloonView.findViewById(R.id.balloon_arrow_bottom_middle).setVisibility(View.VISIBLE);
            floatingX = (int) (scaledX * scaleRatio - ((double) (balloonWidth) * 0.5));
            floatingY = (int) (scaledY * scaleRatio - (double) endH);
        }

        // The bookmark icon starts from the favorite state stored for this station index and the
        // current map type.
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ImageView balloonButtonImageBookmark = balloonView.findViewById(R.id.floating_balloon_image_bookmark);

        if (db.hasFavoriteStation(MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId), MetroDataStorage.INSTANCE.getMapType())) {
            balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_fill);
        }
        else {
            balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_unfill);
        }

        // The balloon stores its unscaled anchor, size, station data and popup type, and
        // onScaleChanged reads the type and station back to rebuild it.
        balloonView.setInitialWidth(balloonWidth);
        balloonView.setInitialHeight(endH);
        balloonView.setInitialX(scaledX);
        balloonView.setInitialY(scaledY);
        balloonView.setStation(_station);
        balloonView.setType(SVGManager.ImageType.IMAGE_TYPE_POPUP.getType());
        balloonView.setLayoutParams(new AbsoluteLayout.LayoutParams(balloonWidth, endH, floatingX,
                floatingY));

        // The floating_balloon_button_dest button makes this station a cancelable departure pin,
        // records it as the departure index and starts a route search. The index must be set after
        // addDepartureView, because that call clears it in SVGManager through removeDepartureView.
        balloonView.findViewById(R.id.floating_balloon_button_dest).setOnClickListener((View view) -> {
            removeView(balloonView);
            addDepartureView(stationId, SVGManager.ImageType.IMAGE_TYPE_DEPARTURE_CANCELABLE.getType());
            SVGManager.INSTANCE.setDepartureIndex(stationId);
            SVGManager.INSTANCE.startSearchRoute();

            ActionLogger.INSTANCE.action(260, MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId));
        });

        // The floating_balloon_button_dep button does the same for a cancelable destination pin
        // and the destination index.
        balloonView.findViewById(R.id.floating_balloon_button_dep).setOnClickListener((View view) -> {
            removeView(balloonView);
            addDestinationView(stationId, SVGManager.ImageType.IMAGE_TYPE_DESTINATION_CANCELABLE.getType());
            SVGManager.INSTANCE.setDestinationIndex(stationId);
            SVGManager.INSTANCE.startSearchRoute();

            ActionLogger.INSTANCE.action(261, MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId));
        });

        balloonView.findViewById(R.id.floating_balloon_button_sched).setOnClickListener((View view) -> onClickSchedule(stationId));

        // Each click checks the database again, reads the map type at click time, toggles the
        // favorite and swaps the icon to match.
        balloonView.findViewById(R.id.floating_balloon_button_bookmark).setOnClickListener((View view) -> {
            int currentMapType = MetroDataStorage.INSTANCE.getMapType();
            int stationIdx = MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId);

            if (db.hasFavoriteStation(stationIdx, currentMapType)) {
                db.removeFavoriteStation(stationIdx, currentMapType);
                balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_unfill);

                ActionLogger.INSTANCE.action(251, stationIdx);
            }
            else {
                db.addFavoriteStation(stationIdx, currentMapType);
                balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_fill);

                ActionLogger.INSTANCE.action(250, stationIdx);
            }
        });

        TextView supTextView = balloonView.findViewById(R.id.floating_balloon_text);
        TextView subTextView = balloonView.findViewById(R.id.floating_balloon_subtext);

        // SVGManager receives the parsed id integer-divided by 46340, not the id itself;
        // removeBalloonView resets this value to null.
        SVGManager.INSTANCE.setDrawBalloonStationId((Integer.parseInt(_station[0]) / 46340));

        supTextView.setText(_station[1]);
        if (_station[3] != null) {
            subTextView.setText(_station[3]);
        }
        else {
            subTextView.setVisibility(GONE);
        }

        // Added after the markers already present, so it draws above them, then scaled in from
        // zero.
        addView(balloonView);
        animateBalloon(balloonView);
    }

    /**
     * Variant for a tap position. disX and disY are compared with 0 and the screen width, so they
     * are on-screen coordinates. The final position is still computed in content coordinates from
     * the station point, exactly as in the other overload, so only the arrow and side follow where
     * the tap falls on screen. Here the route check runs after the station index and ellipse point
     * are read, with the same toast-and-return outcome.
     */
    public void addFloatingBalloonView(String[] _station, float disX, float disY) {
        setInitScale((double) getScale() / 4.0f);

        if (_station == null) {
            return;
        }
        if (balloonView != null) {
            removeView(balloonView);
            balloonView = null;
        }

        int addedHeight = 0;
        int supLinesHeight = Math.max(getTextViewLineCount(_station[1], 0) * dpToPixel(16), 0);
        addedHeight += supLinesHeight;

        if (_station[3] != null) {
            supLinesHeight = Math.max(getTextViewLineCount(_station[3], 1) * dpToPixel(12), 0);
            addedHeight += supLinesHeight;
        }

        int stationId = Integer.parseInt(_station[0]);

        int stationIdx = MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId);

        float ellipseX = MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseX(stationId);
        float ellipseY = MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseY(stationId);

        if (MetroDataStorage.INSTANCE.getMetroStationRoute().getRouteIdxArray(stationIdx).length == 0) {
            Toast.makeText(context, R.string.m0569, Toast.LENGTH_SHORT).show();
            return;
        }

        double scaledX = (double) ellipseX * coordinateRatio;
        double scaledY = (double) ellipseY * coordinateRatio;

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        balloonView = (FloatingView) inflater.inflate(R.layout.new_floating_balloon, this, false);
        int endW = balloonWidth;
        int endH = dpToPixel(balloonHeight + addedHeight);

        // These values are tested against the screen. For example, a tap at disX 100 with a 540 px
        // balloon gives startX −170, so a left arrow is chosen. midY is the balloon top if the
        // balloon were placed above the tap.
        int startX = (int) (disX - (float) (endW / 2));
        int endX = (int) (disX + (float) (endW / 2));
        int midY = (int) (disY - (float) endH);

        int floatingX = 0;
        int floatingY = 0;

        balloonView.setOnClickListener((View v) -> {});
       // The six cases and their offsets are the same as in the other overload; only the edge
       // tests differ.
       if (startX < 0 && midY < 0) {
           balloonView.findViewById(R.id.balloon_arrow_top_left).setVisibility(View.VISIBLE);

           floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * leftFactor));
           floatingY = (int) (scaledY * scaleRatio);
       }
       else if (endX > screenWidth && midY < 0) {
           balloonView.findViewById(R.id.balloon_arrow_top_right).setVisibility(View.VISIBLE);

           floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * rightFactor));
           floatingY = (int) (scaledY * scaleRatio);
       }
       else if (startX < 0) {
           balloonView.findViewById(R.id.balloon_arrow_bottom_left).setVisibility(View.VISIBLE);

           floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * leftFactor));
           floatingY = (int) (scaledY * scaleRatio - (double) endH);
       }
       else if (endX > screenWidth) {
           balloonView.findViewById(R.id.balloon_arrow_bottom_right).setVisibility(View.VISIBLE);

           floatingX = (int) (scaledX * scaleRatio - (double) (balloonWidth * rightFactor));
           floatingY = (int) (scaledY * scaleRatio - (double) endH);
       }
       else if (midY < 0) {
           balloonView.findViewById(R.id.balloon_arrow_top_middle).setVisibility(View.VISIBLE);

           floatingX = (int) (scaledX * scaleRatio - ((double) (balloonWidth) * 0.5));
           floatingY = (int) (scaledY * scaleRatio);
       }
       else {
           balloonView.findViewById(R.id.balloon_arrow_bottom_middle).setVisibility(View.VISIBLE);

           floatingX = (int) (scaledX * scaleRatio - ((double) (balloonWidth) * 0.5));
           floatingY = (int) (scaledY * scaleRatio - (double) endH);
       }

       DatabaseHelper db = DatabaseHelper.getInstance(context);
       ImageView balloonButtonImageBookmark = balloonView.findViewById(R.id.floating_balloon_image_bookmark);
       if (db.hasFavoriteStation(stationIdx, MetroDataStorage.INSTANCE.getMapType())) {
           balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_fill);
       }
       else {
           balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_unfill);
       }

       balloonView.requestLayout();
       balloonView.setInitialWidth(endW);
       balloonView.setInitialHeight(endH);
       balloonView.setInitialX(scaledX);
       balloonView.setInitialY(scaledY);
       balloonView.setStation(_station);
       balloonView.setType(SVGManager.ImageType.IMAGE_TYPE_POPUP.getType());
       balloonView.setLayoutParams(new AbsoluteLayout.LayoutParams(endW, endH, floatingX,
            floatingY));

       balloonView.findViewById(R.id.floating_balloon_button_dest).setOnClickListener((View view) -> {
           removeView(balloonView);
           addDepartureView(stationId, SVGManager.ImageType.IMAGE_TYPE_DEPARTURE_CANCELABLE.getType());
           SVGManager.INSTANCE.setDepartureIndex(stationId);
           SVGManager.INSTANCE.startSearchRoute();

           ActionLogger.INSTANCE.action(260, MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId));
       });

       balloonView.findViewById(R.id.floating_balloon_button_dep).setOnClickListener((View view) -> {
           removeView(balloonView);
           addDestinationView(stationId, SVGManager.ImageType.IMAGE_TYPE_DESTINATION_CANCELABLE.getType());
           SVGManager.INSTANCE.setDestinationIndex(stationId);
           SVGManager.INSTANCE.startSearchRoute();

           ActionLogger.INSTANCE.action(261, MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId));
       });

        balloonView.findViewById(R.id.floating_balloon_button_sched).setOnClickListener((View view) -> onClickSchedule(stationId));

        // The favorite toggle uses the station index computed when this balloon was built.
        balloonView.findViewById(R.id.floating_balloon_button_bookmark).setOnClickListener((View view) -> {
            int mapType = MetroDataStorage.INSTANCE.getMapType();

            if (db.hasFavoriteStation(stationIdx, MetroDataStorage.INSTANCE.getMapType())) {
                db.removeFavoriteStation(stationIdx, mapType);
                balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_unfill);

                ActionLogger.INSTANCE.action(251, stationIdx);
            }
            else {
                db.addFavoriteStation(stationIdx, mapType);
                balloonButtonImageBookmark.setImageResource(R.drawable.floating_balloon_image_bookmark_fill);

                ActionLogger.INSTANCE.action(250, stationIdx);
            }
        });

        TextView supTextView = balloonView.findViewById(R.id.floating_balloon_text);
        TextView subTextView = balloonView.findViewById(R.id.floating_balloon_subtext);

        SVGManager.INSTANCE.setDrawBalloonStationId((Integer.parseInt(_station[0]) / 46340));

        supTextView.setText(_station[1]);
        if (_station[3] != null) {
            subTextView.setText(_station[3]);
        }
        else {
            subTextView.setVisibility(GONE);
        }

        addView(balloonView);
        animateBalloon(balloonView);
    }

    /**
     * Zooms so that a route box given in bitmap map pixels fits the view, then animates the scroll
     * to the box center. It reads the ellipse y of both the departure and destination indices held
     * by SVGManager. The box size goes to zoom first. The scroll target is then computed from the
     * scale getScale reports afterwards, and both scroll animations share the given duration.
     */
    public void fitBounds(double startX, double startY, double endX, double endY, int duration) {
        int bitmapMapWidth = SVGManager.INSTANCE.getMapWidth();
        int bitmapMapHeight = SVGManager.INSTANCE.getMapHeight();

        // 출발 ~ 도착역의 y 좌표 중 더 낮은 좌표 (y 값 min)
        int departureIndex = SVGManager.INSTANCE.getDepartureIndex();
        // offsetY is the smaller of the two pin y values minus the box top.
        float departureY = MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseY(departureIndex);
        int destinationIndex = SVGManager.INSTANCE.getDestinationIndex();
        float destinationY = MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseY(destinationIndex);
        double offsetY = 0;
        if (departureY < destinationY) {
            offsetY = (double) departureY - startY;
        }
        else {
            offsetY = (double) destinationY - startY;
        }

        double routeWidth = Math.abs(endX - startX);
        double routeHeight = Math.abs(endY - startY);

        // Each side is converted to SVG units, padded by 20 and divided by the view size, and the
        // larger fraction wins. zoomVal = zoomLevel × 72 − offsetY, floored at 0, is extra height
        // added to the box. For example, fractions 0.8 and 0.5 with offsetY 30 give 0.8 × 72 − 30
        // = 27.6.
        double w_wRatio = svgWidth / bitmapMapWidth;
        double h_hRatio = svgHeight / bitmapMapHeight;
        double w_zoomLevel = (w_wRatio * routeWidth + 20) / (double) getWidth();
        double h_zoomLevel = (h_hRatio * routeHeight + 20) / (double) getHeight();
        double zoomLevel = 0;
        if (w_zoomLevel > h_zoomLevel) {
            zoomLevel = w_zoomLevel;
        }
        else {
            zoomLevel = h_zoomLevel;
        }
        double zoomVal = zoomLevel * 72 - offsetY;
        if (zoomVal < 0) {
            zoomVal = 0;
        }

        zoom((int) routeWidth, (int) (routeHeight + zoomVal));

        // Real SVG size at the scale reached. The box center, as a fraction of the bitmap map,
        // times this size, minus half the view, is the scroll that centers the box.
        double realSvgWidth = (double) (svgWidth * getScale());
        double realSvgHeight = (double) (svgHeight * getScale());

        double websiteXPos = ((startX + routeWidth / 2) / (double) bitmapMapWidth) * realSvgWidth - (double) (getWidth() / 2);
        double websiteYPos = ((startY + routeHeight / 2) / (double) bitmapMapHeight) * realSvgHeight - (double) (getHeight() / 2);

        int finalXPos = 0;
        int finalYPos = 0;

        // A target past the right or bottom end is pulled back to leave a 20 px margin. The
        // vertical target has zoomVal times the scale taken off first, so the added space above
        // the box stays in view. Negative results are then clamped to 0.
        if ((int) websiteXPos + computeHorizontalScrollExtent() + 20 > realSvgWidth) {
            finalXPos = (int) (realSvgWidth - (double) getWidth()) - 20;
        }
        else {
            finalXPos = (int) websiteXPos;
        }

        finalYPos = ((int) websiteYPos - (int) (zoomVal * getScale()));
        if (finalYPos + computeVerticalScrollExtent() + 20 > realSvgHeight) {
            finalYPos = (int) (realSvgHeight - (double) getHeight()) - 20;
        }

        finalXPos = finalXPos < 0 ? 0 : finalXPos;
        finalYPos = finalYPos < 0 ? 0 : finalYPos;
        // ObjectAnimator drives scrollX and scrollY by property name, calling the View setters on
        // each frame.
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "scrollY", getScrollY(),
                finalYPos);
        anim.setDuration(duration);
        anim.start();
        ObjectAnimator anim2 = ObjectAnimator.ofInt(this, "scrollX", getScrollX(),
                finalXPos);
        anim2.setDuration(duration);
        anim2.start();
    }

    /**
     * zoomOut returns false once no further step is possible, so the loop ends at the minimum
     * zoom.
     */
    public void zoomOutMax() {
        while (zoomOut());
    }

    /**
     * Scrolls horizontally at once (duration 0) to a target derived from the SVG width, the
     * content width and the width-to-height ratio. For example, content width 2000 and SVG width
     * 1000 give a ratio of 2 and a used width of 1000; with a width-to-height ratio of 1.5 the
     * target is (1000 − 500) × 1.5 × 1.5 = 1125. A ratio of 1 or less is applied once instead of
     * twice.
     */
    public void screenXToMiddle() {
        final float realMapW = getSvgWidth();

        final int viewWidth = getContentWidth();

        final float realMapWRatio = realMapW / viewWidth;

        final float realMapUsedWidth = viewWidth / realMapWRatio;

        float realMapRatioH = getWidthHeightRatio();
        float realMapRatioW = realMapRatioH > 1f ? realMapRatioH : 1f;

        int targetParam_x = (int) (((float) (viewWidth / 2) - (realMapUsedWidth / 2)) * realMapRatioH * realMapRatioW);
        ObjectAnimator xAnim = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), targetParam_x);
        xAnim.setDuration(0);
        xAnim.start();
    }

    /**
     * startX and startY are taken as a width and height in bitmap map pixels (fitBounds passes the
     * box size) and converted to SVG units. On Lollipop and later, one zoomBy applies the smaller
     * of two fit factors against currentScale, with 100 px horizontal and 20 px vertical padding.
     * For example, a 1080 × 1800 view, a 400 × 600 box and currentScale 2 give ratioX 1080 / 1000
     * = 1.08 and ratioY 1800 / 1240 ≈ 1.45, so the view zooms by 1.08.
     */
    public void zoom(int startX, int startY) {
        int bitmapMapWidth = SVGManager.INSTANCE.getMapWidth();
        int bitmapMapHeight = SVGManager.INSTANCE.getMapHeight();

        float w_wRatio = svgWidth / bitmapMapWidth;
        float h_hRatio = svgHeight / bitmapMapHeight;

        float realX = (float) startX * w_wRatio;
        float realY = (float) startY * h_hRatio;

        float viewHeight = (float) getHeight();
        float viewWidth = (float) getWidth();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float ratioY = viewHeight / ((realY + 20) * currentScale);
            float ratioX = viewWidth / ((realX + 100) * currentScale);

            if (ratioX < ratioY) {
                zoomBy(ratioX);
            }
            else {
                zoomBy(ratioY);
            }
        }
        else {
            // Older versions step instead. Both sides get 300 units of padding and the view is
            // zoomed in as far as it goes. Then, along the larger side, it zooms in while that
            // side is narrower than the view and out while it is wider. Each loop stops when a
            // step returns false, so the box may still overflow at the minimum zoom.
            realX += 300;
            realY += 300;

            while (zoomIn());

            if (realX > realY) {
                while (getScale() * realX < viewWidth) {
                    if (!zoomIn()) {
                        break;
                    }
                }

                while (getScale() * realX > viewWidth) {
                    if (!zoomOut()) {
                        break;
                    }
                }
            }
            else {
                while (getScale() * realY < viewHeight) {
                    if (!zoomIn()) {
                        break;
                    }
                }

                while (getScale() * realY > viewHeight) {
                    if (!zoomOut()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Switches the activity to the schedule screen for this station. The toolbar mode and fragment
     * change first, then the blind and progress bar show. The toolbar gets the station name looked
     * up by station index, and the fragment builds its pages from the station id.
     */
    public void onClickSchedule(int stationId) {
        MetroActivity metroActivity = (MetroActivity)context;
        metroActivity.nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_SCHEDULE);
        metroActivity.showFragment(MetroActivity.FRAGMENT_SCHEDULE);

        metroActivity.getBlind().setVisibility(VISIBLE);
        metroActivity.getProgressBar().setVisibility(VISIBLE);

        String stationName = MetroDataStorage.INSTANCE.getMetroStationStringArray().get(MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId));
        metroActivity.nuuaToolbar.setScheduleStationName(stationName);

        metroActivity.getScheduleFragment().createPages(stationId);
    }

    /**
     * Replaces the departure pin. The old pin, all nearby badges and the balloon are removed
     * first, which also clears the departure index and the balloon id in SVGManager, so callers
     * set the index again afterwards. An unknown type returns after those removals without adding
     * anything. Both variants carry the plain departure type, so onScaleChanged places them with
     * getDepDestViewLayoutParams.
     */
    public void addDepartureView(int stationId, int type) {
        int endW = 0;
        int endH = 0;

        removeDepartureView();
        clearNearbyView();
        removeBalloonView();

        // Plain pins use the 40 × 61 size. The cancelable pin is 45 × 62, cancels through the
        // activity when clicked, and puts the station name in the toolbar's departure field.
        if (type == SVGManager.ImageType.IMAGE_TYPE_DEPARTURE.getType()) {
            endW = dpToPixel(depDestWidth);
            endH = dpToPixel(depDestHeight);
            departureView = (FloatingView) inflater.inflate(R.layout.new_floating_departure, this, false);
            departureView.setType(SVGManager.ImageType.IMAGE_TYPE_DEPARTURE.getType());
        }
        else if (type == SVGManager.ImageType.IMAGE_TYPE_DEPARTURE_CANCELABLE.getType()) {
            endW = dpToPixel(cancelDepDestWidth);
            endH = dpToPixel(cancelDepDestHeight);
            departureView = (FloatingView) inflater.inflate(R.layout.new_floating_departure_cancel, this, false);
            departureView.setType(SVGManager.ImageType.IMAGE_TYPE_DEPARTURE.getType());

            departureView.setOnClickListener((View v) -> {
                MetroActivity metroActivity = getMetroActivity();
                metroActivity.onClickDepCancel();
            });

            String stationName = MetroDataStorage.INSTANCE.getMetroStationStringArray().get(MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId));
            getMetroActivity().nuuaToolbar.setDepText(stationName);
            getMetroActivity().nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_DEP_DEST);
        }
        else {
            return;
        }

        // Ratio 1 puts the bottom edge of the pin on the station point, matching
        // getDepDestViewLayoutParams.
        setViewPosition(departureView, stationId, endW, endH, 1);
        addView(departureView);
        animateDepDest(departureView);
    }

    /**
     * Mirror of addDepartureView for the destination pin, with the same removals, size variants
     * and cleared SVGManager index.
     */
    public void addDestinationView(int stationId, int type) {
        int endW = 0;
        int endH = 0;

        removeDestinationView();
        clearNearbyView();
        removeBalloonView();

        if (type == SVGManager.ImageType.IMAGE_TYPE_DESTINATION.getType()) {
            endW = dpToPixel(depDestWidth);
            endH = dpToPixel(depDestHeight);
            destinationView = (FloatingView) inflater.inflate(R.layout.new_floating_destination, this, false);
            destinationView.setType(SVGManager.ImageType.IMAGE_TYPE_DESTINATION.getType());
        }
        else if (type == SVGManager.ImageType.IMAGE_TYPE_DESTINATION_CANCELABLE.getType()) {
            endW = dpToPixel(cancelDepDestWidth);
            endH = dpToPixel(cancelDepDestHeight);
            destinationView = (FloatingView) inflater.inflate(R.layout.new_floating_destination_cancel, this, false);
            destinationView.setType(SVGManager.ImageType.IMAGE_TYPE_DESTINATION.getType());

            destinationView.setOnClickListener((View v) -> {
                MetroActivity metroActivity = getMetroActivity();
                metroActivity.onClickDestCancel();
            });
            String stationName = MetroDataStorage.INSTANCE.getMetroStationStringArray().get(MetroDataStorage.INSTANCE.getMetroLineStation().getStationIdx(stationId));
            getMetroActivity().nuuaToolbar.setDestText(stationName);
            getMetroActivity().nuuaToolbar.changeToolbar(NuuaToolbar.TOOLBAR_DEP_DEST);
        }
        else {
            return;
        }

        setViewPosition(destinationView, stationId, endW, endH, 1);
        addView(destinationView);
        animateDepDest(destinationView);
    }

    public MetroActivity getMetroActivity() {
        return (MetroActivity) context;
    }

    /**
     * Adds a distance badge centered on the station. It is attached before positioning and tagged
     * with its distance for sorting. addNearbyViewWithLimit then removes it again at once if it
     * ranks fifth.
     */
    public void addNearbyView(int stationId, double distance) {
        setInitScale((double) getScale() / 4.0f);

        int endW = dpToPixel(nearbyViewSize);
        int endH = dpToPixel(nearbyViewSize);
        FloatingView nearbyView = (FloatingView) inflater.inflate(R.layout.floating_nearby, this, false);
        addView(nearbyView);

        nearbyView.setType(SVGManager.ImageType.IMAGE_TYPE_CIRCLE_NEARBY.getType());
        setViewPosition(nearbyView, stationId, endW, endH, 2);

        TextView nearbyViewText = nearbyView.findViewById(R.id.floating_nearby_text);
        nearbyViewText.setText(getDistanceString(distance));
        nearbyView.setTag(distance);

        addNearbyViewWithLimit(nearbyView);
    }

    /**
     * Sorts the list by the Double distance in each view's tag, nearest first. Only one view is
     * trimmed per call, so the list stays at four only while every addition goes through here.
     */
    public void addNearbyViewWithLimit(FloatingView nearbyView) {
        nearbyViewArray.add(nearbyView);

        Collections.sort(nearbyViewArray, (FloatingView o1, FloatingView o2) -> {
            Double d1 = (Double)o1.getTag();
            Double d2 = (Double)o2.getTag();
            if(d1 < d2) {
                return -1;
            }
            else if(d1.equals(d2)) {
                return 0; }
            else {
                return 1; }
        });

        // keep only the four nearest views
        if(nearbyViewArray.size() > 4) {
            removeView(nearbyViewArray.get(4));
            nearbyViewArray.remove(4); }
    }

    /**
     * Adds the highlighted nearest badge with its own layout and type. It goes at the head of the
     * list with no distance tag, sorting or trimming.
     */
    public void addMostNearbyView(int stationId, double distance) {
        setInitScale((double) getScale() / 4.0f);

        int endW = dpToPixel(nearbyViewSize);
        int endH = dpToPixel(nearbyViewSize);
        FloatingView nearbyView = (FloatingView) inflater.inflate(R.layout.floating_nearby_max, this, false);

        nearbyView.setType(SVGManager.ImageType.IMAGE_TYPE_CIRCLE_NEARBY_MAX.getType());
        setViewPosition(nearbyView, stationId, endW, endH, 2);
        TextView nearbyViewText = nearbyView.findViewById(R.id.floating_nearbyMax_text);
        nearbyViewText.setText(getDistanceString(distance));

        addView(nearbyView);
        nearbyViewArray.add(0, nearbyView);
    }

    /**
     * Adds a circle on a route station: ordinary stations use the small size, transfer stations
     * the larger one, and any other type is ignored. Ratio 2 centers the circle on the station,
     * and the list lets clearRouteView remove them together.
     */
    public void addRouteView(int stationId, int type) {
        int endW = dpToPixel(routeViewSize);
        int endH = dpToPixel(routeViewSize);

        FloatingView routeView;
        if (type == SVGManager.ImageType.IMAGE_TYPE_CIRCLE_GENERAL.getType()) {
            routeView = (FloatingView) inflater.inflate(R.layout.floating_general_station, this, false);
            routeView.setType(SVGManager.ImageType.IMAGE_TYPE_CIRCLE_GENERAL.getType());
        }
        else if (type == SVGManager.ImageType.IMAGE_TYPE_CIRCLE_TRANSFER.getType()) {
            endW = dpToPixel(transferViewSize);
            endH = dpToPixel(transferViewSize);

            routeView = (FloatingView) inflater.inflate(R.layout.floating_transfer, this, false);
            routeView.setType(SVGManager.ImageType.IMAGE_TYPE_CIRCLE_TRANSFER.getType());
        }
        else {
            return;
        }

        setViewPosition(routeView, stationId, endW, endH, 2);
        addView(routeView);
        routeViewArray.add(routeView);
    }

    /**
     * Each of these three removers resets its SVGManager value to null, even when no view exists.
     */
    public void removeBalloonView() {
        if (balloonView != null) {
            removeView(this.balloonView);
            balloonView = null;
        }
        SVGManager.INSTANCE.setDrawBalloonStationId(null);
    }

    public void removeDepartureView() {
        if (departureView != null) {
            removeView(this.departureView);
            departureView = null;
        }
        SVGManager.INSTANCE.setDepartureIndex(null);
    }

    public void removeDestinationView() {
        if (destinationView != null) {
            removeView(this.destinationView);
            destinationView = null;
        }
        SVGManager.INSTANCE.setDestinationIndex(null);
    }

    /**
     * Runs only when at least one pin exists; it then clears both indices, including the one
     * without a pin.
     */
    public void clearDepDest() {
        if (departureView != null || destinationView != null) {
            removeDepartureView();
            removeDestinationView();
        }
    }

    /**
     * Removes every listed view from the layout, then empties the list.
     */
    public void clearRouteView() {
        if (routeViewArray.size() == 0) {
            return;
        }

        for (FloatingView view : routeViewArray) {
            removeView(view);
        }

        routeViewArray.clear();
    }

    public void clearNearbyView() {
        if (nearbyViewArray.size() == 0) {
            return;
        }

        for (FloatingView view : nearbyViewArray) {
            removeView(view);
        }

        nearbyViewArray.clear();
    }

    /**
     * Drops the balloon, pins, route circles and nearby badges; the blurry overlay is only ever
     * hidden or shown.
     */
    public void clearAll() {
        removeBalloonView();
        clearDepDest();
        clearRouteView();
        clearNearbyView();
    }

    /**
     * ratio divides the height for the vertical anchor: 1 puts the bottom edge on the station and
     * 2 centers the view.
     */
    public void setViewPosition(FloatingView view, int stationId, int endW, int endH, int ratio) {
        setViewPosition(view, stationId, endW, endH, ratio, 0, 0);
    }

    /**
     * Stores the anchor in unscaled content pixels, then places the view at the current scale. For
     * example, station (100, 50), coordinateRatio 2, scaleRatio 4 and a 50 × 50 view with ratio 2
     * give anchor (200, 100) and position (800 − 25, 400 − 25) = (775, 375). plusX and plusY shift
     * the anchor before scaling.
     */
    public void setViewPosition(FloatingView view, int stationId, int endW, int endH, int ratio, int plusX, int plusY) {
        view.setInitialWidth(endW);
        view.setInitialHeight(endH);

        double ellipseX = (double) MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseX(stationId);
        double ellipseY = (double) MetroDataStorage.INSTANCE.getMetroLineStation().getEllipseY(stationId);

        double posX = (ellipseX * coordinateRatio) + (double) plusX;
        double posY = (ellipseY * coordinateRatio) + (double) plusY;

        view.setInitialX(posX);
        view.setInitialY(posY);

        int x = (int) ((view.getInitialX() * scaleRatio) - (view.getInitialWidth() / 2));
        int y = (int) ((view.getInitialY() * scaleRatio) - (view.getInitialHeight() / ratio));

        view.setLayoutParams(new AbsoluteLayout.LayoutParams(endW, endH, x, y));
    }

    /**
     * Re-adds the departure and destination as plain, non-cancelable pins for each index
     * SVGManager holds. Each index is written back after its add, because addDepartureView and
     * addDestinationView clear it; adding the destination leaves the departure index alone.
     */
    public void startRouteShowing() {
        Integer _departureIndex = SVGManager.INSTANCE.getDepartureIndex();
        if (_departureIndex != null) {
            addDepartureView(_departureIndex, SVGManager.ImageType.IMAGE_TYPE_DEPARTURE.getType());
            SVGManager.INSTANCE.setDepartureIndex(_departureIndex);
        }

        Integer _destinationIndex = SVGManager.INSTANCE.getDestinationIndex();
        if (_destinationIndex != null) {
            addDestinationView(_destinationIndex, SVGManager.ImageType.IMAGE_TYPE_DESTINATION.getType());
            SVGManager.INSTANCE.setDestinationIndex(_destinationIndex);
        }

        isRouteShowing = true;
    }

    public boolean isRouteShowing() {
        return isRouteShowing;
    }

    public void endRouteShowing() {
        isRouteShowing = false;
    }

    /**
     * Covers the content at its size at the moment of the call, starting from the origin.
     */
    public void showBlurryView() {
        if (blurryView != null) {
            blurryView.setLayoutParams(new AbsoluteLayout.LayoutParams(getContentWidth(), getContentHeight(), 0, 0));
            blurryView.setVisibility(VISIBLE);
        }
    }

    public void hideBlurryView() {
        if (blurryView != null) {
            blurryView.setVisibility(GONE);
        }
    }

    /**
     * Animates the tracked balloon field; both callers pass that same view. It scales in over 100
     * ms and marks the subtext selected when the animation stops.
     */
    public void animateBalloon(FloatingView view) {
        ViewAnimator.animate(balloonView).scale(0f, 1f).duration(100).onStop(() -> view.findViewById(R.id.floating_balloon_subtext).setSelected(true)).start();
    }

    /**
     * A bounce-in combined with a 0-to-1 scale over 500 ms, applied to a pin.
     */
    public void animateDepDest(FloatingView view) {
        ViewAnimator.animate(view).bounceIn().interpolator(new BounceInterpolator()).scale(0f, 1f).duration(500).start();
    }

    /**
     * Fades and scales in the nearby badges in list order, each starting 100 ms after the previous
     * one, so after a sort the nearer badges appear first.
     */
    public void animateNearby() {
        try {
            int count = nearbyViewArray.size();
            for (int i = 0; i < count; i++) {
                FloatingView view = nearbyViewArray.get(i);

                ViewAnimator.animate(view).scale(0f, 1f).alpha(0f, 1f).accelerate().duration(1000).startDelay((i * 100)).start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a press, the touch point goes to SVGManager and the scale capture is retried. Returning
     * false leaves the event to the children and the WebView. Other actions use the default
     * interception.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SVGManager.INSTANCE.setDeviceXYPair(new Pair<>(ev.getX(), ev.getY()));
                setInitScale((double) getScale() / 4.0f);

                return false;
            case MotionEvent.ACTION_MOVE:
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Twice the content size at the current scale ratio, starting from the origin.
     */
    public AbsoluteLayout.LayoutParams getBlurryViewLayoutParams(FloatingView blurryView) {
        int w = (int) ((double) getContentWidth() * scaleRatio * 2);
        int h = (int) ((double) getContentHeight() * scaleRatio * 2);
        return new AbsoluteLayout.LayoutParams(w, h, 0, 0);
    }

    /**
     * Centers the pin horizontally on the position the view reports for the current scaleRatio and
     * puts its bottom edge at that position.
     */
    public AbsoluteLayout.LayoutParams getDepDestViewLayoutParams(FloatingView view) {
        int realX = view.getScaledXOfView(scaleRatio);
        int realY = view.getScaledYOfView(scaleRatio);

        int startX = realX - (view.getInitialWidth() / 2);
        int startY = realY - view.getInitialHeight();

        int finalWidth = view.getInitialWidth();
        int finalHeight = view.getInitialHeight();
        return new AbsoluteLayout.LayoutParams(finalWidth, finalHeight, startX, startY);
    }

    /**
     * Centered on the view's scaled position; getRouteViewLayoutParams below does the same for
     * route circles.
     */
    public AbsoluteLayout.LayoutParams getNearbyViewLayoutParams(FloatingView view) {
        int realX = view.getScaledXOfView(scaleRatio);
        int realY = view.getScaledYOfView(scaleRatio);

        int startX = realX - (view.getInitialWidth() / 2);
        int startY = realY - (view.getInitialHeight() / 2);

        return new AbsoluteLayout.LayoutParams(view.getInitialWidth(), view.getInitialHeight(), startX, startY);
    }

    public AbsoluteLayout.LayoutParams getRouteViewLayoutParams(FloatingView view) {
        int realX = view.getScaledXOfView(scaleRatio);
        int realY = view.getScaledYOfView(scaleRatio);

        int startX = realX - (view.getInitialWidth() / 2);
        int startY = realY - (view.getInitialHeight() / 2);

        return new AbsoluteLayout.LayoutParams(view.getInitialWidth(), view.getInitialHeight(), startX, startY);
    }

    /**
     * Content size is read from the scroll ranges, so it follows the current zoom.
     */
    public int getContentWidth() {
        return (computeHorizontalScrollRange());
    }

    public int getContentHeight() {
        return (computeVerticalScrollRange());
    }

    /**
     * Returns dp/240 of the balloon width, truncated, rather than a density conversion. With a 540
     * px balloon, 16 gives 36 and 173 gives 389.
     */
    private int dpToPixel(int dp) {
        return (int) ( balloonWidth * (dp / 240.0f) );
    }

    public float getSvgWidth() {
        return this.svgWidth;
    }

    public float getWidthHeightRatio() {
        return this.widthHeightRatio;
    }

    /**
     * Only when both pins exist are they made non-clickable; a single pin stays clickable.
     */
    public void makeUncancelable() {
        if (departureView != null && destinationView != null) {
            departureView.setClickable(false);
            destinationView.setClickable(false);
        }
    }

    private class MetroWebViewClient extends WebViewClient {
        /**
         * After load, the markers are cleared and coordinateRatio is taken from the content height
         * at this moment, before the injected script resizes the svg. The SVG height is the view
         * height times 640 over densityDpi, and the width follows the map aspect ratio. For
         * example, a 1800 px view at 480 dpi gives 2400, and a 1.5 ratio gives 3600. The first svg
         * element gets these as its style height and width, the scale capture is retried, and
         * LoadCompleteEvent is posted last.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            setMapCoordinate();

            int mapW = SVGManager.INSTANCE.getMapWidth();
            int mapH = SVGManager.INSTANCE.getMapHeight();
            widthHeightRatio = (float) mapW / (float) mapH;

            float siteH = getHeight() * (640.0f / (float) densityDpi);
            float siteW = widthHeightRatio * siteH;

            svgWidth = siteW;
            svgHeight = siteH;

            loadUrl("javascript:(function () { document.getElementsByTagName(\"svg\")[0].style.height='" + siteH + "' }) ()" );
            loadUrl("javascript:(function () { document.getElementsByTagName(\"svg\")[0].style.width='" + siteW + "' }) ()" );
            setInitialScale(0);

            busProvider.post(new LoadCompleteEvent());
        }

        /**
         * Keeps currentScale for zoom, recomputes scaleRatio and repositions every child by index
         * and type. Child 0 gets the overlay size, pins are bottom-anchored, and nearby badges and
         * all other types are centered. A balloon is rebuilt through addFloatingBalloonView only
         * outside a pinch; during a pinch, onScaleEnd rebuilds it.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            currentScale = newScale;
            scaleRatio = (double) getScale() / initialScale;

            int childCount = getChildCount();

            for (int i = 0; i < childCount; i++) {
                FloatingView child = (FloatingView) getChildAt(i);

                if (i == 0) {
                    child.setLayoutParams(getBlurryViewLayoutParams(child));
                }
                else {
                    if (child.getType() == SVGManager.ImageType.IMAGE_TYPE_POPUP.getType()) {
                        if (isScaleEnded) {
                            addFloatingBalloonView(child.getStation());
                        }
                    }
                    else if (child.getType() == SVGManager.ImageType.IMAGE_TYPE_DEPARTURE.getType() ||
                            child.getType() == SVGManager.ImageType.IMAGE_TYPE_DESTINATION.getType()) {
                        child.setLayoutParams(getDepDestViewLayoutParams(child));
                    }
                    else if (child.getType() == SVGManager.ImageType.IMAGE_TYPE_CIRCLE_NEARBY.getType() ||
                            child.getType() == SVGManager.ImageType.IMAGE_TYPE_CIRCLE_NEARBY_MAX.getType()) {
                        child.setLayoutParams(getNearbyViewLayoutParams(child));
                    }
                    else {
                        child.setLayoutParams(getRouteViewLayoutParams(child));
                    }
                }
            }
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Retries the scale capture, marks the pinch as running and hides every child after index
         * 0. Returning true lets the detector continue with the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setInitScale((double) getScale() / 4.0f);
            isScaleEnded = false;

            for (int i = 0; i < getChildCount(); i++) {
                if (i == 0) {}
                else {
                    FloatingView view = (FloatingView) getChildAt(i);
                    view.setVisibility(GONE);
                }
            }
            return true;
        }

        /**
         * Returning true makes the detector treat each step as handled, so it does not accumulate
         * the span across events.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Shows every child after index 0 and rebuilds any balloon found among them. The pinch
         * flag is cleared only after the loop.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            for (int i = 0; i < getChildCount(); i++) {
                if (i == 0) {}
                else {
                    FloatingView view = (FloatingView) getChildAt(i);
                    view.setVisibility(VISIBLE);

                    if (view.getType() == SVGManager.ImageType.IMAGE_TYPE_POPUP.getType()) {
                        addFloatingBalloonView(view.getStation());
                    }
                }
            }
            isScaleEnded = true;
        }
    }

    /**
     * Multiplies by 1000 and formats the result. Below 1000 it shows whole metres; otherwise it
     * shows kilometres truncated to one decimal. For example, 0.4567 gives 456m and 2.345 gives
     * 2.3Km.
     */
    public String getDistanceString(double distance) {
        String distanceString;
        int nearbyDistance = (int) (distance * 1000);
        if (nearbyDistance < 1000) {
            distanceString = nearbyDistance + "m";
        }
        else {
            distanceString = nearbyDistance / 1000 + "." + (nearbyDistance % 1000) / 100 + "Km";
        }
        return distanceString;
    }
}
