/*
 * Wraps Glide image loading for the app: each method builds one Glide request from a URL string
 * and sends the result to an ImageView, a caller's Target, or an inline SimpleTarget that passes
 * the bitmap on. Two paths do more than display an image. decodeQRcode downloads a small bitmap,
 * reads a QR code from it with ZXing and opens the decoded text through ActionUtil.
 * saveImageToGallery downloads a full-size bitmap, writes it as a JPEG via saveImage and asks the
 * media scanner to index it before showing a success toast. Requests are asynchronous, so every
 * method returns before the image arrives, and no state is kept between calls.
 */
package com.miui.miuibbs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miui.miuibbs.R;
import com.miui.miuibbs.utility.Constants;
import com.miui.miuibbs.utility.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import pl.droidsonroids.gif.GifImageView;

public class ImageUtils {

    /**
     * Requested target size, in pixels, for the bitmap given to the QR decoder; Glide downsamples
     * the download with this size in mind, which keeps the decoder's pixel array small.
     */
    public static final int DECODE_MAX_WIDTH = 100;
    public static final int DECODE_MAX_HEIGHT = 100;
    /**
     * Requested size for the loadLimitImage and loadLimitGifImage targets, so Glide sizes large
     * images toward 1000 by 1000 instead of decoding them at full resolution.
     */
    public static final int IMAGE_LOAD_MAX_SIZE = 1000;

    /**
     * Loads url as a bitmap at the DECODE_MAX size and, once Glide delivers it, decodes it with
     * the Bitmap overload below; if the load fails, onResourceReady is never called and no toast
     * is shown.
     */
    public static void decodeQRcode(final Context context, String url) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .dontAnimate()
                .into(new SimpleTarget<Bitmap>(DECODE_MAX_WIDTH, DECODE_MAX_HEIGHT) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        decodeQRcode(context, resource);
                    }
                });
    }

    /**
     * Reads one QR code from bitmap and opens its text with ActionUtil.viewUrl; a null bitmap does
     * nothing at all. ZXing needs luminance input, so the ARGB pixels are copied into an int array
     * with row stride equal to width (100 by 100 gives 10,000 ints), wrapped in RGBLuminanceSource
     * and binarized with HybridBinarizer. Any exception, including ZXing's NotFoundException when
     * no code is found, is logged and reported with the qrcode_decode_failed toast.
     */
    public static void decodeQRcode(Context context, Bitmap bitmap) {
        if (bitmap != null) {
            try {
                Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
                // Decode the payload as UTF-8 so non-ASCII text in the code comes out intact.
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                QRCodeReader reader = new QRCodeReader();
                Result result = reader.decode(binaryBitmap, hints);
                ActionUtil.viewUrl(context, result.getText(), 0, true);
            } catch (Exception e) {
                e.printStackTrace();
                UiUtil.showToast(context, R.string.qrcode_decode_failed);
            }
        }
    }

    /**
     * Integer.MIN_VALUE for both sizes is Glide's SIZE_ORIGINAL, so the image loads at its source
     * dimensions rather than at the view's measured size.
     */
    public static void loadImage(ImageView imageView, String request, int placeHolderRid) {
        loadImage(imageView, request, placeHolderRid, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Shows placeHolderRid until request arrives; width and height replace the size Glide would
     * otherwise take from the view. dontAnimate skips the crossfade, so the image simply replaces
     * the placeholder.
     */
    public static void loadImage(ImageView imageView, String request, int placeHolderRid,
                                 int width, int height) {
        Glide.with(imageView.getContext())
                .load(request)
                .placeholder(placeHolderRid)
                .override(width, height)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Loads at original size like the three-argument loadImage, but passes the bitmap through
     * transform before display, so the transform sees the full source dimensions.
     */
    public static void loadTransformImage(ImageView imageView, String request, int placeHolderRid,
                                          BitmapTransformation transform) {
        Glide.with(imageView.getContext())
                .load(request)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .transform(transform)
                .dontAnimate()
                .placeholder(placeHolderRid)
                .into(imageView);
    }

    /**
     * Uses a SimpleTarget sized IMAGE_LOAD_MAX_SIZE by IMAGE_LOAD_MAX_SIZE instead of the view's
     * size, then sets the drawable itself. listener hears about success and failure first; under
     * Glide's RequestListener contract, returning true from it stops onResourceReady, and the view
     * is then left unchanged.
     */
    public static void loadLimitImage(final ImageView imageView, String request,
                                      RequestListener<String, GlideDrawable> listener) {
        Glide.with(imageView.getContext())
                .load(request)
                .listener(listener)
                .dontAnimate()
                .into(new SimpleTarget<GlideDrawable>(IMAGE_LOAD_MAX_SIZE, IMAGE_LOAD_MAX_SIZE) {
                    @Override
                    public void onResourceReady(GlideDrawable resource,
                                                GlideAnimation<? super GlideDrawable> glideAnimation) {
                        imageView.setImageDrawable(resource);
                    }
                });
    }

    /**
     * Like loadLimitImage, for an animated GIF shown in imageView.
     */
    public static void loadLimitGifImage(Context context, String request,
                                         RequestListener<String, GifDrawable> listener,
                                         final GifImageView imageView) {
        // asGif makes the result a GifDrawable, which is what the GifImageView is given; unlike
        // loadLimitImage there is no dontAnimate call.
        Glide.with(context)
                .load(request)
                .asGif()
                .listener(listener)
                .into(new SimpleTarget<GifDrawable>(IMAGE_LOAD_MAX_SIZE, IMAGE_LOAD_MAX_SIZE) {
                    @Override
                    public void onResourceReady(GifDrawable resource,
                                                GlideAnimation<? super GifDrawable> glideAnimation) {
                        imageView.setImageDrawable(resource);
                    }
                });
    }

    /**
     * True when the URL ends with ".gif", in any case; null is not a GIF.
     */
    public static boolean isGif(String url) {
        // Compares against the lowercased URL, so "a.GIF" is a GIF but "a.gif?x=1" is not, because
        // the query string follows the extension.
        return url != null && url.toLowerCase().endsWith(Constants.TYPE_GIF);
    }

    /**
     * Because null is not a GIF, isNotGif(null) returns true.
     */
    public static boolean isNotGif(String url) {
        return !isGif(url);
    }

    /**
     * Loads request as a bitmap that fitCenter scales to fit inside width by height, keeping its
     * aspect ratio, and delivers it to the caller's target, which handles both success and
     * failure.
     */
    public static void loadUriImage(Context context, String request, int width, int height,
                                    Target<Bitmap> target) {
        Glide.with(context)
                .load(request)
                .asBitmap()
                .override(width, height)
                .fitCenter()
                .dontAnimate()
                .into(target);
    }

    /**
     * An empty or null request returns at once. After that, a failed download shows nothing, a
     * failed write shows save_fail, and save_success appears only after the media scan has
     * completed.
     */
    public static void saveImageToGallery(final Context context, String request) {
        if (TextUtils.isEmpty(request)) {
            return;
        }

        Glide.with(context)
                .load(request)
                .asBitmap()
                .dontAnimate()
                .into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                    @Override
                    public void onResourceReady(Bitmap resource,
                                                GlideAnimation<? super Bitmap> glideAnimation) {
                        // The scan callback is not delivered on the main thread, so this handler
                        // is created here and the success toast is posted through it.
                        final Handler mainHandler = new Handler(Looper.getMainLooper());
                        File file = saveImage(resource);
                        if (file == null) {
                            UiUtil.showToast(context, R.string.save_fail);
                        } else {
                            // The MIME type matches the JPEG format that saveImage compresses to.
                            MediaScannerConnection.scanFile(context, new String[]{file.getPath()},
                                    new String[]{"image/jpeg"},
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    UiUtil.showToast(context, R.string.save_success);
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                });

    }

    /**
     * Writes bitmap as a JPEG at quality 100 into Util.getExternalDir() and returns the new file.
     * It returns null when bitmap is null, when the directory cannot be created or when the write
     * fails. mkdir creates only the last path segment, so the parent directory must already exist.
     */
    public static File saveImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        File dir = Util.getExternalDir();
        if (!dir.exists()) {
            boolean suc = dir.mkdir();
            if (!suc) {
                return null;
            }
        }

        // The name is the current time in milliseconds, e.g. 1234567890123.jpg, so two saves in
        // the same millisecond get the same name and the later one overwrites the earlier.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}
