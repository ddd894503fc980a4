/*
 * Static helpers for Android screens: they read bar and action bar sizes, shift view margins by
 * window insets, tint drawables, rasterise drawables into bitmaps, switch which child of a group
 * is shown, and centre-crop bitmaps. The soft navigation checks keep their answers in two static
 * Boolean fields. These are filled on the first call and shared by all later callers, whatever
 * context those callers pass. offsetStatusBar and offsetNavBar mark a view with a tag once its
 * margin is shifted, so later calls leave it alone. The colour, drawable and child-walking helpers
 * build on getColor, getDrawable and getChildren.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionManager;

import com.google.common.collect.ImmutableList;
import com.lanvalio.appkit.drawable.TextDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * UI Helper.
 */
@SuppressWarnings({"unused"})
public final class UIUtils {

  private static final String DTAG = UIUtils.class.getSimpleName();

  // A one-attribute array for obtainStyledAttributes, so index 0 of the resulting TypedArray holds
  // the action bar size.
  private static final int[] RES_IDS_ACTION_BAR_SIZE = {android.R.attr.actionBarSize};

  // Null until hasSoftNavigationBar first runs; after that the stored answer is returned for the
  // rest of the process.
  private static Boolean hasSoftNavigationBar;
  // Null until hasSoftNavigationButtons first runs; cached the same way as hasSoftNavigationBar.
  private static Boolean hasSoftNavigationButtons;

  // Returns 0 for a null context, a null theme, a null TypedArray or an unset attribute. The float
  // result is truncated, so 56.7 px becomes 56.
  public static int getActionBarHeight(final Context context) {
    if (context == null) {
      return 0;
    }
    final Resources.Theme theme = context.getTheme();
    if (theme == null) {
      return 0;
    }
    final TypedArray styledAttributes = theme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
    if (styledAttributes == null) {
      return 0;
    }
    float titleActionBarSize = styledAttributes.getDimension(0, 0);
    // Recycling must come after the getDimension read, because the TypedArray may not be used once
    // it is recycled.
    styledAttributes.recycle();

    return (int) titleActionBarSize;
  }

  // Looks up the framework dimen by name at run time. getIdentifier returns 0 when no such
  // resource exists, which leaves the result at 0.
  public static int getStatusBarHeight(final Context context) {
    if (context == null) {
      return 0;
    }
    int result = 0;
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  // The same name lookup as getStatusBarHeight, against the framework navigation_bar_height dimen;
  // it gives 0 when the resource is missing or the context is null.
  public static int getNavigationBarHeight(final Context context) {
    if (context == null) {
      return 0;
    }
    int result = 0;
    int resourceId =
        context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  // Uses the system Resources, so the value comes from the system display metrics rather than from
  // any activity's configuration.
  public static int getDisplayWidthPixels() {
    return Resources.getSystem().getDisplayMetrics().widthPixels;
  }

  public static int getDisplayHeightPixels() {
    return Resources.getSystem().getDisplayMetrics().heightPixels;
  }

  public static int getDimensionPixelSize(final Context context, @DimenRes final int id) {
    return context.getResources().getDimensionPixelSize(id);
  }

  // Truncates toward zero: at density 2.75, 10 dp is 27.5 and becomes 27 px, not 28.
  public static int dpToPx(final int dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }

  // Adds margin to the current top margin, and a negative value shrinks it. The layout params must
  // be MarginLayoutParams, or the cast throws ClassCastException. setLayoutParams is called again
  // so the change causes a new layout.
  public static void offsetMarginTop(View view, int margin) {
    final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    int s = lp.getMarginStart();
    int e = lp.getMarginEnd();
    lp.setMargins(lp.leftMargin, lp.topMargin + margin, lp.rightMargin, lp.bottomMargin);

    view.setLayoutParams(lp);
  }

  // The bottom counterpart of offsetMarginTop, with the same cast requirement.
  public static void offsetMarginBottom(View view, int margin) {
    final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    int s = lp.getMarginStart();
    int e = lp.getMarginEnd();
    lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin + margin);

    view.setLayoutParams(lp);
  }

  // Changes the relative start margin, so in a right-to-left layout the right-hand margin grows.
  public static void offsetMarginStart(View view, int margin) {
    final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    int s = lp.getMarginStart() + margin;
    int e = lp.getMarginEnd();
    lp.setMarginStart(s);

    view.setLayoutParams(lp);
  }

  // Changes the relative end margin, the mirror of offsetMarginStart.
  public static void offsetMarginEnd(View view, int margin) {
    final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

    int s = lp.getMarginStart();
    int e = lp.getMarginEnd() + margin;
    lp.setMarginEnd(e);

    view.setLayoutParams(lp);
  }

  // Does nothing when the fragment is not attached to an activity.
  public static void setStatusBarColor(final Fragment fragment, @ColorRes int color) {
    final FragmentActivity activity = fragment.getActivity();
    if (activity == null) {
      return;
    }
    setStatusBarColor(activity, color);
  }

  // Asks for a stable full-screen layout so content extends under the status bar, then paints the
  // bar. color is a resource id resolved through getColor, not an ARGB value.
  public static void setStatusBarColor(final FragmentActivity activity, @ColorRes int color) {
    final Window window = activity.getWindow();
    window.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    );

    window.setStatusBarColor(getColor(activity, color));
  }

  // The mask-and-compare tests only the FLAG_TRANSLUCENT_STATUS bit, so other window flags don't
  // change the result.
  public static boolean hasStatusBarTranslucent(FragmentActivity activity) {
    return (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
  }

  public static boolean hasNotStatusBarTranslucent(FragmentActivity activity) {
    return !hasStatusBarTranslucent(activity);
  }

  // A soft navigation bar exists when the real display size exceeds the usable size.
  public static boolean hasSoftNavigationBar(Context context) {
    // Example: real height 2340 against usable height 2208 gives 132 > 0, so the answer is true.
    // The computed value is stored in the static field, so this block runs only on the first call.
    if (hasSoftNavigationBar == null) {
      int realWidth;

      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.getDefaultDisplay().getRealMetrics(metrics);
      final Display display = windowManager.getDefaultDisplay();
      display.getRealMetrics(metrics);
      realWidth = metrics.widthPixels;
      int realHeight = metrics.heightPixels;

      DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);

      int h = dm.heightPixels;
      int w = dm.widthPixels;
      hasSoftNavigationBar = (realWidth - w) > 0 || (realHeight - h) > 0;
    }
    return hasSoftNavigationBar;
  }

  // True only when a soft bar exists and the framework nav bar dimen is at least the status bar
  // dimen. Example: nav 126 and status 63 gives true, while nav 0 gives false.
  public static boolean hasSoftNavigationButtons(Context context) {
    if (hasSoftNavigationButtons == null) {
      int navBarHeight = getNavigationBarHeight(context);
      int statusBarHeight = getStatusBarHeight(context);
      hasSoftNavigationButtons = hasSoftNavigationBar(context) && navBarHeight >= statusBarHeight;
    }

    return hasSoftNavigationButtons;
  }

  // Adds the status bar's top inset to the view's top margin, once. The tag check stops a second
  // listener from being installed after the offset has been applied.
  public static void offsetStatusBar(final View view) {
    if (view.getTag(R.id.APPKIT_OFFSET_STATUS_BAR) != null) {
      return;
    }
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      // The tag is set and the listener removed before the margin changes, so repeated inset
      // dispatches never add the inset twice.
      if (v.getTag(R.id.APPKIT_OFFSET_STATUS_BAR) == null) {
        v.setTag(R.id.APPKIT_OFFSET_STATUS_BAR, true);
        ViewCompat.setOnApplyWindowInsetsListener(view, null);

        Insets sbi = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        offsetMarginTop(v, sbi.top);
      }
      // Returning CONSUMED stops these insets from being passed on to v's children.
      return WindowInsetsCompat.CONSUMED;
    });
  }

  // With soft navigation buttons, the offset comes at once from the framework nav bar dimen.
  // Otherwise it waits for window insets and uses the bottom system-gesture inset.
  public static void offsetNavBar(final View view) {
    if (view.getTag(R.id.APPKIT_OFFSET_NAV_BAR) != null) {
      return;
    }
    final Context context = view.getContext();
    if (hasSoftNavigationButtons(context)) {
      view.setTag(R.id.APPKIT_OFFSET_NAV_BAR, true);
      offsetMarginBottom(view, getNavigationBarHeight(context));
      return;
    }

    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      // Checks the tag on the captured view, which is the same object as v, since the listener is
      // set on that view.
      if (view.getTag(R.id.APPKIT_OFFSET_NAV_BAR) == null) {
        v.setTag(R.id.APPKIT_OFFSET_NAV_BAR, true);
        ViewCompat.setOnApplyWindowInsetsListener(view, null);

        Insets gi = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
        offsetMarginBottom(v, gi.bottom);
      }
      return WindowInsetsCompat.CONSUMED;
    });
  }

  // MULTIPLY multiplies each pixel by color. mutate() gives this drawable its own state; with
  // false, the filter goes on the instance as given, whose state may be shared with other
  // drawables loaded from the same resource.
  public static void setDrawableColorFilter(final Drawable icon, int color, boolean
      mutateDrawable) {
    if (icon == null) {
      return;
    }
    Drawable d = mutateDrawable ? icon.mutate() : icon;
    d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
  }

  public static void setDrawableColorFilter(final Drawable icon, int color) {
    setDrawableColorFilter(icon, color, true);
  }

  // Clears any colour filter and ignores a null drawable.
  public static void unSetDrawableColorFilter(final Drawable icon) {
    if (icon == null) {
      return;
    }
    icon.setColorFilter(null);
  }

  public static void setDrawableColorFilter(final Context context, final Drawable icon,
      @ColorRes int colorResourceId) {
    int color = getColor(context, colorResourceId);
    setDrawableColorFilter(icon, color);
  }

  // Clears the old filter, then applies the resource colour through the mutating overload. A view
  // with no drawable passes null, which both calls ignore.
  public static void setDrawableColorFilter(final Context context, final ImageView icon,
      @ColorRes int colorResourceId) {
    Drawable d = icon.getDrawable();
    unSetDrawableColorFilter(d);
    setDrawableColorFilter(context, d, colorResourceId);
  }

  public static void unSetDrawableColorFilter(final ImageView icon) {
    unSetDrawableColorFilter(icon.getDrawable());
  }

  public static void setDrawableColorFilter(final Context context, final ImageButton icon,
      @ColorRes int colorResourceId) {
    Drawable d = icon.getDrawable();
    unSetDrawableColorFilter(d);
    setDrawableColorFilter(context, d, colorResourceId);
  }

  public static void unSetDrawableColorFilter(final ImageButton icon) {
    unSetDrawableColorFilter(icon.getDrawable());
  }

  // getChildren searches nested groups, so ImageViews deep in the tree are tinted too,
  // ImageButtons among them, since they extend ImageView.
  public static void setViewGroupIconColorFilter(final Context context,
      final ViewGroup viewGroup, @ColorRes int colorResourceId) {
    for (ImageView icon : getChildren(viewGroup, ImageView.class)) {
      setDrawableColorFilter(context, icon, colorResourceId);
    }
  }

  // Replaces the image with a round, bold TextDrawable that draws text on the resolved colour.
  public static void setImageViewRoundText(final Context context, final ImageView imageView,
      final String text, @ColorRes int colorResourceId) {
    TextDrawable textDrawable =
        TextDrawable.builder().beginConfig().bold().endConfig().buildRound(text,
            getColor(context, colorResourceId)
        );
    imageView.setImageDrawable(textDrawable);
  }

  // Every View matches View.class, so getChildren returns only the direct children here and never
  // descends into nested groups.
  public static void setViewGroupChildrenVisibility(final ViewGroup group, int visibility) {
    for (final View child : getChildren(group, View.class)) {
      child.setVisibility(visibility);
    }
  }

  // Depth-first, in child order. A child matching clazz is added and not searched further; a
  // non-matching ViewGroup is searched. Example: [ImageView, FrameLayout[ImageView]] with
  // ImageView.class yields both ImageViews. A group with no children gives an empty list.
  public static <T> Collection<T> getChildren(final ViewGroup group, final Class<T> clazz) {
    final Collection<T> children = new ArrayList<>();
    for (int i = 0; i < group.getChildCount(); i++) {
      final View child = group.getChildAt(i);
      if (clazz.isInstance(child)) {
        children.add(clazz.cast(child));
      } else if (child instanceof ViewGroup) {
        children.addAll(getChildren((ViewGroup) child, clazz));
      }
    }
    return children;
  }

  // cornerRadius is a dimen resource id, turned into pixels before it is applied to the decoded
  // bitmap.
  public static RoundedBitmapDrawable roundedBitmapDrawableCreate(final Resources res,
      @DrawableRes final int resourceId,
      @DimenRes final int cornerRadius) {
    final Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId);
    final int radius = res.getDimensionPixelSize(cornerRadius);
    final RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(res, bitmap);
    bitmapDrawable.setCornerRadius(radius);
    return bitmapDrawable;
  }

  // Tints the drawable, then draws it into a new ARGB_8888 bitmap at its intrinsic size. The
  // drawable needs a positive intrinsic width and height, because createBitmap rejects sizes below
  // 1.
  public static Bitmap getBitmap(Context context, final @DrawableRes int drawableId,
      final @ColorRes int colorResId) {
    Drawable drawable = getDrawable(context, drawableId);
    DrawableCompat.setTint(drawable, getColor(context, colorResId));
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888
    );
    Canvas canvas = new Canvas(bitmap);
    // Bounds must be set before draw; matching them to the bitmap makes the drawable fill it
    // exactly.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  // The same rasterising as the tinting overload, without setTint.
  public static Bitmap getBitmap(Context context, final @DrawableRes int drawableId) {
    Drawable drawable = getDrawable(context, drawableId);
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
        Bitmap.Config.ARGB_8888
    );
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  public static int getColor(Context context, @ColorRes final int id) {
    return ContextCompat.getColor(context, id);
  }

  public static Drawable getDrawable(Context context, final @DrawableRes int id) {
    return AppCompatDrawableManager.get().getDrawable(context, id);
  }

  public static Drawable getDrawable(Context context, final @DrawableRes int id,
      final @ColorRes int colorId) {
    final Drawable d = AppCompatDrawableManager.get().getDrawable(context, id);
    final int color = getColor(context, colorId);
    DrawableCompat.setTint(d, color);
    return d;
  }

  // Keeps enabled and clickable in step for the view.
  public static void setBtnEnabled(final View view, boolean isEnable) {
    view.setEnabled(isEnable);
    view.setClickable(isEnable);
  }

  public static void setBtnSelected(final View view, boolean isEnable) {
    view.setSelected(isEnable);
  }

  // Deselects every view in buttons, then selects button, so button ends up selected even if it is
  // in the list. The delayed transition animates these changes within group.
  public static void toggleViewGroupChild(final ViewGroup group, final View button,
      final ImmutableList<? extends View> buttons) {
    TransitionManager.beginDelayedTransition(group);
    for (final View button_ : buttons) {
      setBtnSelected(button_, false);
    }
    setBtnSelected(button, true);
  }

  // The same selection switch with no transition.
  public static void toggleViewGroupChild(final View button,
      final ImmutableList<? extends View> buttons) {
    for (final View button_ : buttons) {
      setBtnSelected(button_, false);
    }
    setBtnSelected(button, true);
  }

  // Wraps the single view so it goes through the list overloads.
  public static void showViewGroupChild(final ViewGroup group, final View item,
      final View rawItem) {
    showViewGroupChild(group, item, ImmutableList.of(rawItem)
    );
  }

  public static void showViewGroupChild(final ViewGroup group, final View item,
      final List<? extends View> rawItems) {
    showViewGroupChild(group, item, rawItems, true);
  }

  public static void showViewGroupChild(final ViewGroup group, final View item,
      final List<? extends View> rawItems, boolean withTransition) {
    showViewGroupChild(group, item, rawItems, View.GONE, withTransition);
  }

  // Only GONE gives GONE for rawItems; any other value gives INVISIBLE, so even VISIBLE hides
  // them. item is made visible last, so it stays shown even if it also appears in rawItems.
  public static void showViewGroupChild(final ViewGroup group, final View item,
      final List<? extends View> rawItems, int itemVisibility, boolean withTransition) {
    if (withTransition) {
      TransitionManager.beginDelayedTransition(group);
    }
    item.bringToFront();
    // requestLayout and invalidate follow bringToFront so the new child order is laid out and
    // redrawn.
    group.requestLayout();
    group.invalidate();
    int visibility2Set = (itemVisibility == View.GONE) ? View.GONE : View.INVISIBLE;
    for (View rawItem : rawItems) {
      rawItem.setVisibility(visibility2Set);
    }
    item.setVisibility(View.VISIBLE);
  }

  // Scales bitmapIn to cover dstWidth by dstHeight, centres it and crops what overflows. It
  // returns null for null input and bitmapIn itself when the sizes already match. bitmapOut is
  // drawn into when given.
  public static Bitmap centerCropBitmap(Bitmap bitmapOut, Bitmap bitmapIn,
      int dstWidth, int dstHeight) {
    if (bitmapIn == null) {
      return null;
    }
    if (bitmapIn.getWidth() == dstWidth && bitmapIn.getHeight() == dstHeight) {
      return bitmapIn;
    }
    float scale;
    float dx = 0, dy = 0;
    Matrix matrix = new Matrix();
    // Cross-multiplying compares aspect ratios without dividing. Example: 400x200 into 100x100
    // gives 40000 > 20000, so scale = 0.5, the scaled width is 200, and dx = (100 - 200) / 2 =
    // -50, trimming 50 px from each side.
    if (bitmapIn.getWidth() * dstHeight > bitmapIn.getHeight() * dstWidth) {
      scale = (float) dstHeight / (float) bitmapIn.getHeight();
      dx = (dstWidth - bitmapIn.getWidth() * scale) * 0.5f;
    } else {
      scale = (float) dstWidth / (float) bitmapIn.getWidth();
      dy = (dstHeight - bitmapIn.getHeight() * scale) * 0.5f;
    }

    matrix.setScale(scale, scale);
    // Offsets are truncated toward zero, then moved by half a pixel: dx -50.0 becomes -49.5.
    matrix.postTranslate((int) dx + 0.5f, (int) dy + 0.5f);
    // A new bitmap takes bitmapIn's config, or ARGB_8888 when getConfig returns null.
    if (bitmapOut == null) {
      bitmapOut = Bitmap.createBitmap(dstWidth,
          dstHeight,
          (bitmapIn.getConfig() == null) ? Bitmap.Config.ARGB_8888 : bitmapIn.getConfig()
      );
    }
    Canvas canvas = new Canvas(bitmapOut);
    // Filtering and anti-aliasing smooth the scaled pixels. An existing bitmapOut is not cleared
    // first, so areas left uncovered keep their old pixels.
    canvas.drawBitmap(bitmapIn, matrix,
        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

    return bitmapOut;
  }

}
