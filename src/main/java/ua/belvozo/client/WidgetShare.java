/*
 * Shares a picture of one home-screen widget. pending gives the PendingIntent behind the widget's
 * share button, which starts this activity. It shows no window: onCreate renders
 * WidgetViews.picture from the widget's stored choice and the account snapshot, writes it as a PNG
 * into the schedule-share cache folder that the FileProvider covers, opens the share sheet and
 * finishes. If the picture cannot be written or shared, a short toast says so instead.
 */
package ua.belvozo.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;

public final class WidgetShare extends Activity {
    /**
     * The picture is laid out at this width whatever size the widget has on the home screen, so
     * shared images look alike; 360 dp gives a chart of chartPixels(360) = 588 px.
     */
    private static final int WIDTH_DP = 360;

    /**
     * Like WidgetViews.configure, the per-widget data URI keeps each widget's PendingIntent
     * distinct, because intent matching ignores extras.
     */
    static PendingIntent pending(Context context, int widgetId) {
        return PendingIntent.getActivity(context, widgetId,
                new Intent(context, WidgetShare.class)
                        .setData(Uri.parse("belvozo-widget://share/" + widgetId))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        try {
            startActivity(Intent.createChooser(share(widgetId), getString(R.string.widget_share_title)));
        } catch (IOException | ActivityNotFoundException ignored) {
            // The application context keeps the toast alive after this activity finishes.
            Toast.makeText(getApplicationContext(), R.string.widget_share_failed, Toast.LENGTH_SHORT).show();
        }
        // The activity has no display, so it must finish before onResume.
        finish();
    }

    /**
     * Throws IOException when the share folder cannot be created, the file cannot be written or
     * PNG encoding fails.
     */
    private Intent share(int widgetId) throws IOException {
        AccountController account = AccountController.get(this);
        View picture;
        // The choice, snapshot and sign-in flags are read under the account lock, as refresh
        // reads them, so they belong to the same user.
        synchronized (account) {
            AccountSnapshot snapshot = account.snapshot();
            picture = WidgetViews.picture(getApplicationContext(), widgetId,
                    new WidgetStore(this).get(widgetId, account.userId()), snapshot,
                    account.signedIn(), account.projectionReady(), Instant.now(),
                    AppWidgetManager.getInstance(this).getAppWidgetOptions(widgetId), WIDTH_DP,
                    snapshot.shareLinks);
        }
        // Exact width and unbounded height, so every row of the choice is in the picture.
        float density = getResources().getDisplayMetrics().density;
        picture.measure(View.MeasureSpec.makeMeasureSpec(Math.round(WIDTH_DP * density), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        picture.layout(0, 0, picture.getMeasuredWidth(), picture.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(picture.getMeasuredWidth(), picture.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(bitmap));
        // ScheduleShare writes into the same folder and prunes every file there older than a day.
        File directory = new File(getCacheDir(), "schedule-share");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Share directory unavailable");
        }
        File file = File.createTempFile("widget-", ".png", directory);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IOException("Share rendering failed");
            }
        } finally {
            bitmap.recycle();
        }
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".schedule-share", file);
        // The ClipData carries the URI so that FLAG_GRANT_READ_URI_PERMISSION reaches the
        // receiving app through the chooser.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newUri(getContentResolver(), getString(R.string.widget_share_title), uri));
        return intent;
    }
}
