/*
 * Builds the Android share intent for one schedule day. The text always comes from
 * SchedulePresentation.share and is attached even when an image is sent. When an image is
 * requested, it renders the day's chart above that text into a PNG in a cache subdirectory, first
 * pruning files older than a day. It then exposes the file through a FileProvider URI with a read
 * grant.
 */
package ua.belvozo.client;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

final class ScheduleShare {
    /**
     * Throws IOException when the share directory cannot be created, the rendered image would be
     * too tall, or PNG encoding fails; callers can then fall back to text.
     */
    static Intent intent(Context context, Schedule.Snapshot day, String operator, Instant now,
            boolean offline, boolean emergency, boolean demo, List<ShareLinks.Link> links,
            boolean image) throws IOException {
        String text = SchedulePresentation.share(day, operator, now, offline, emergency, demo,
                links);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(image ? "image/png" : "text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.share_schedule));
        // A text-only share stops here and writes no file.
        if (!image) return intent;
        // Drop share images older than a day before writing a new one.
        File directory = new File(context.getCacheDir(), "schedule-share");
        // mkdirs returns false for a directory that already exists, so it is only attempted when
        // the directory is missing.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Share directory unavailable");
        }
        File[] stale = directory.listFiles();
        if (stale != null) {
            for (File item : stale) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long day_ms = 86_400_000L;
                // Only regular files are pruned; a file that cannot be deleted now is queued for
                // deletion when the process exits.
                if (item.isFile() && item.lastModified() < System.currentTimeMillis() - day_ms
                        && !item.delete()) item.deleteOnExit();
            }
        }
        // A unique temporary name keeps one share from overwriting a file another receiver may
        // still be reading.
        File file = File.createTempFile("schedule-", ".png", directory);
        Bitmap bitmap = image(context, day, now, text);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException("Share rendering failed");
            }
        } finally {
            // Runs whether or not compression succeeded, so the bitmap memory is always released.
            bitmap.recycle();
        }
        // The authority is the package name plus ".schedule-share"; getUriForFile only succeeds
        // when a provider is registered under exactly that authority and covers this cache path.
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".schedule-share", file);
        // The ClipData carries the URI so that FLAG_GRANT_READ_URI_PERMISSION applies to the
        // receiving app.
        intent.putExtra(Intent.EXTRA_STREAM, uri)
                .setClipData(ClipData.newUri(context.getContentResolver(), "Графік", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Lays the text out at 848 px, which is the 960 px canvas minus 56 px margins on each side.
     * Total height is 220 px plus the text height; the text starts at y = 190, leaving 30 px below
     * it. For example, 400 px of text gives a 620 px image, and anything over 12,000 px is
     * refused.
     */
    private static Bitmap image(Context context, Schedule.Snapshot day, Instant now, String text) throws IOException {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(32f);
        paint.setColor(context.getColor(R.color.ink));
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, 848)
                .setLineSpacing(8f, 1f)
                .setIncludePad(false)
                .build();
        int height = 220 + layout.getHeight();
        if (height > 12_000) throw new IOException("Use text for a long schedule");
        Bitmap bitmap = Bitmap.createBitmap(960, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(R.color.background));
        Paint accent = new Paint();
        accent.setColor(context.getColor(R.color.accent));
        // Accent bar 144 × 8 px at the top-left margin.
        canvas.drawRect(56, 36, 200, 44, accent);
        Bitmap chart = WidgetViews.chart(context, day, now);
        // The chart bitmap is scaled into an 848 × 93 px box from y = 66 to y = 159.
        canvas.drawBitmap(chart, null, new Rect(56, 66, 904, 66 + 93), null);
        chart.recycle();
        // Moves the origin so the layout draws from (56, 190), just below the chart.
        canvas.translate(56, 190);
        layout.draw(canvas);
        return bitmap;
    }

    private ScheduleShare() {
    }
}
