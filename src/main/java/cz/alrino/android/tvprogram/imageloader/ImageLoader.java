package cz.alrino.android.tvprogram.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.api.ServerConnector;
import cz.alrino.android.tvprogram.core.Core;
import cz.alrino.android.tvprogram.helpers.BitmapLruCache;
import cz.alrino.android.tvprogram.model.Channel;
import cz.alrino.android.tvprogram.view.ChannelAltTextDrawable;
import cz.alrino.android.tvprogram.view.ChannelLogoView;
import cz.alrino.android.util.DirUtils;

import eu.inmite.android.fw.SL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * Loads images by URL into ImageViews: memory cache, then a disk cache folder named by the
 * loader, then the network. Disk files live in a subfolder per cache version, so a new version
 * drops the files of the old one.
 */
public class ImageLoader {

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private final Context mContext;
    private final File mCacheRoot;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BitmapLruCache<String> mMemoryCache;
    private int mCacheVersion;
    private int mRescaleWidth;
    private int mRescaleHeight;

    public ImageLoader(Context ctx, String cacheName) {
        mContext = ctx.getApplicationContext();
        mCacheRoot = new File(DirUtils.getAutoCacheDir(mContext), cacheName);
        setMemoryCacheSize((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16));
    }

    /** Decoded bitmaps are scaled to fit in this box, keeping their aspect ratio. */
    public void setRescaleSize(int width, int height) {
        mRescaleWidth = width;
        mRescaleHeight = height;
    }

    /** Switches to the disk folder of this version and deletes the folders of other versions. */
    public void setCacheVersion(int version) {
        synchronized (this) {
            mCacheVersion = version;
            if (mMemoryCache != null) {
                mMemoryCache.evictAll();
            }
        }
        final String current = String.valueOf(version);
        sExecutor.execute(() -> {
            final File[] dirs = mCacheRoot.listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    if (!dir.getName().equals(current)) {
                        delete(dir);
                    }
                }
            }
        });
    }

    /** Size of the memory cache in bytes; 0 keeps no bitmaps in memory. */
    public synchronized void setMemoryCacheSize(int size) {
        mMemoryCache = size > 0 ? new BitmapLruCache<String>(size) : null;
    }

    public void clearCache() {
        synchronized (this) {
            if (mMemoryCache != null) {
                mMemoryCache.evictAll();
            }
        }
        delete(mCacheRoot);
    }

    public void displayImage(String url, ImageView view) {
        displayImage(url, view, null);
    }

    public void displayImage(String url, ImageView view, LoadOptions options) {
        if (options != null) {
            ImgLoadInfo.get(view).setChannelNumber(options.mChannelNumber);
        }
        load(url, view, null);
    }

    /** Drops the view's image; a load still running for it will not be shown. */
    public void clearImage(ImageView view) {
        ImgLoadInfo.get(view).setUrl(null);
        view.setImageDrawable(null);
    }

    public void displayImageByChannelId(int channelId, ChannelLogoView view) {
        displayImageByChannelId(channelId, view, false);
    }

    /**
     * Shows the channel's logo, or its name drawn as text when it has none; the channel name
     * becomes the content description, and with showNumber the view shows the channel number.
     */
    public void displayImageByChannelId(final int channelId, final ChannelLogoView view, final boolean showNumber) {
        final ImageView imageView = view.getChannelImageView();
        if (ImgLoadInfo.get(imageView).getChannelId() != channelId) {
            ImgLoadInfo.get(imageView).setChannelId(channelId);
            imageView.setImageDrawable(null);
        }
        Core.getInstance(mContext).getDbHelper().loadChannelInfo(channelId, channel -> runOnMainThread(() -> {
            // the view may have been given another channel meanwhile
            if (ImgLoadInfo.get(imageView).getChannelId() != channelId) {
                return;
            }
            ImgLoadInfo.get(imageView).setChannelName(channel.getName());
            view.setContentDescription(channel.getName());
            if (showNumber) {
                view.setChannelNumber(channel.getRealChannelNumber());
            }
            load(getIconUrl(channel), imageView, channel.getName());
        }));
    }

    /** Blocking: from the caches or the network; null when it cannot be had. */
    public Bitmap getBitmapSynchronously(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = fromMemory(url);
        if (bitmap != null) {
            return bitmap;
        }
        final File file = getCacheFile(url);
        if (!file.exists() && !download(url, file)) {
            return null;
        }
        bitmap = decode(file);
        if (bitmap == null) {
            // not an image: fetched again next time
            file.delete();
            return null;
        }
        synchronized (this) {
            if (mMemoryCache != null) {
                mMemoryCache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    public Bitmap getBitmapSynchronously(Channel channel) {
        return channel == null ? null : getBitmapSynchronously(getIconUrl(channel));
    }

    private String getIconUrl(Channel channel) {
        return TextUtils.isEmpty(channel.getImage()) ? null : Core.getInstance(mContext).getConfig().getChannelIconUrl() + channel.getImage();
    }

    private void load(final String url, final ImageView view, final String altText) {
        if (ImgLoadInfo.checkAndBuild(view, url)) {
            return;
        }
        final Bitmap cached = TextUtils.isEmpty(url) ? null : fromMemory(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            showFailed(view, altText);
            return;
        }
        view.setImageDrawable(null);
        sExecutor.execute(() -> {
            final Bitmap bitmap = getBitmapSynchronously(url);
            mHandler.post(() -> {
                if (!ImgLoadInfo.get(view).equalUrl(url)) {
                    return;
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    // tried again on the next display
                    ImgLoadInfo.get(view).setUrl(null);
                    showFailed(view, altText);
                }
            });
        });
    }

    private void showFailed(ImageView view, String altText) {
        view.setImageDrawable(altText == null ? null : new ChannelAltTextDrawable(mContext, altText,
                mRescaleWidth > 0 ? mRescaleWidth : view.getWidth(), mRescaleHeight > 0 ? mRescaleHeight : view.getHeight()));
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private synchronized Bitmap fromMemory(String url) {
        return mMemoryCache == null ? null : mMemoryCache.get(url);
    }

    private synchronized File getCacheFile(String url) {
        try {
            final byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(new File(mCacheRoot, String.valueOf(mCacheVersion)), String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the body to a temporary file first, so a broken download leaves no cache file. */
    private boolean download(String url, File file) {
        File tmp = null;
        try (Response response = SL.get(ServerConnector.class).downloadFile(url)) {
            if (!response.isSuccessful()) {
                DebugLog.w("ImageLoader.download() - HTTP " + response.code() + " for " + url);
                return false;
            }
            file.getParentFile().mkdirs();
            tmp = File.createTempFile("img", ".tmp", file.getParentFile());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return tmp.renameTo(file);
        } catch (Exception e) {
            DebugLog.w("ImageLoader.download() - failed " + url, e);
            return false;
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    private Bitmap decode(File file) {
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null || mRescaleWidth <= 0 || mRescaleHeight <= 0) {
            return bitmap;
        }
        final float scale = Math.min((float) mRescaleWidth / bitmap.getWidth(), (float) mRescaleHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static void delete(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
