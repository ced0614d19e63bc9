/*
 * Collects standalone image and colour helpers: a RenderScript blur of a bitmap copy, lookups of
 * theme colours, bitmap and ImageView loading through Glide, a luminance test for choosing dark or
 * light content, and alpha and tint helpers for views and drawables. The methods share no state
 * and can be called in any order.
 */
package de.velvetec.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.velvetec.music.R;
import de.velvetec.music.util2.ThemeColors;

public final class ImageUtilsKt {
    public static final Bitmap blurBitmap(Bitmap bitmap, Context context) {
        // The blur works on a new ARGB_8888 copy, so the caller's bitmap is never changed and its
        // pixel format matches the U8_4 element used below.
        Bitmap blurred = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blurred);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        RenderScript renderScript = null;
        Allocation inputAllocation = null;
        Allocation outputAllocation = null;
        ScriptIntrinsicBlur blur = null;
        try {
            renderScript = RenderScript.create(context);
            renderScript.setMessageHandler(new RenderScript.RSMessageHandler());
            inputAllocation = Allocation.createFromBitmap(renderScript, blurred, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
            blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            blur.setInput(inputAllocation);
            // RenderScript's intrinsic blur accepts radii only up to 25, so this is the strongest
            // blur it can apply.
            blur.setRadius(25.0f);
            blur.forEach(outputAllocation);
            // The result is written back into the same copy that fed the input allocation.
            outputAllocation.copyTo(blurred);
        } catch (Throwable throwable) {
            // blurring is best effort; the copy is returned either way
        } finally {
            // Resources are released even after a failure, and each null check covers setup that
            // stopped partway.
            if (renderScript != null) {
                renderScript.destroy();
            }
            if (inputAllocation != null) {
                inputAllocation.destroy();
            }
            if (outputAllocation != null) {
                outputAllocation.destroy();
            }
            if (blur != null) {
                blur.destroy();
            }
        }
        // If any RenderScript step threw, the unblurred copy is returned.
        return blurred;
    }

    public static final int getPrimaryDarkThemeColor(Context context) {
        return ThemeColors.getPrimaryDarkColor(context);
    }

    public static final int getPrimaryThemeColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, data holds the final colour. The boolean result is
        // ignored, so an attribute that does not resolve yields whatever data the fresh TypedValue
        // holds.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    public static final int getAccentThemeColor(Context context) {
        return ThemeColors.getAccentColor(context);
    }

    public static final int getPrimaryLightDarkThemeColor(Context context) {
        return ThemeColors.getPrimaryLightDarkColor(context);
    }

    public static final int getPrimaryLightThemeColor(Context context) {
        return ThemeColors.getPrimaryLightColor(context);
    }

    public static final int getBackgroundThemeColor(Context context) {
        return ThemeColors.getBackgroundColor(context);
    }

    public static final Bitmap loadBitmap(Uri uri, Context context) {
        Bitmap bitmap = null;
        try {
            // Integer.MIN_VALUE for both sizes asks Glide for the original image size. get()
            // blocks until loading ends, and any failure, including interruption, returns null.
            bitmap = Glide.with(context).load(uri).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static final Bitmap loadBitmap(byte[] bytes, Context context) {
        Bitmap bitmap = null;
        try {
            // This behaves like the Uri version but decodes the given bytes, and it also returns
            // null on failure.
            bitmap = Glide.with(context).load(bytes).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static final void loadImage(Uri uri, ImageView imageView, int placeholder) {
        try {
            // The same placeholder resource is shown while loading and when loading fails.
            // Exceptions thrown while setting up the request are ignored.
            Glide.with(imageView.getContext()).load(uri).placeholder(placeholder).error(placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().dontAnimate().into(imageView);
        } catch (Exception e) {
        }
    }

    public static final void loadImage(byte[] bytes, ImageView imageView, int placeholder) {
        try {
            Glide.with(imageView.getContext()).load(bytes).placeholder(placeholder).error(placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().dontAnimate().into(imageView);
        } catch (Exception e) {
        }
    }

    // True when the colour is light enough to need dark content on top of it.
    public static final boolean isColorLight(int color) {
        // Black is checked first and gives false, as the luminance test would.
        if (color == Color.BLACK) {
            return false;
        }
        // The test computes perceived brightness Y and treats the colour as light when 1 − Y/255 <
        // 0.4, which means Y > 153. Yellow (255,255,0) gives Y ≈ 225.7 and counts as light, while
        // pure red gives Y ≈ 76.2 and counts as dark. Alpha is ignored apart from the TRANSPARENT
        // shortcut.
        return color == Color.WHITE || color == Color.TRANSPARENT || 1.0d - ((((Color.red(color) * 0.299d) + (Color.green(color) * 0.587d)) + (Color.blue(color) * 0.114d)) / 255.0d) < 0.4d;
    }

    public static final void setChildrenAlpha(View view, float alpha) {
        if (view instanceof ViewGroup) {
            // childCount holds the last index, and the loop runs inclusively from 0. An empty
            // group gives -1 and is skipped. Only direct children change; the view itself and any
            // grandchildren do not.
            int childCount = ((ViewGroup) view).getChildCount() - 1;
            int i = 0;
            if (0 <= childCount) {
                while (true) {
                    ((ViewGroup) view).getChildAt(i).setAlpha(alpha);
                    if (i == childCount) {
                        return;
                    }
                    i++;
                }
            }
        }
    }

    public static final void setTintedResource(ImageView imageView, int resId, int color) {
        imageView.setImageDrawable(tintDrawable(ContextCompat.getDrawable(imageView.getContext(), resId), color));
    }

    public static final Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() keeps the tint from spreading to other drawables loaded from the same resource,
        // which share constant state. SRC_IN keeps the drawable's alpha shape and replaces its
        // colours with the tint colour.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
