/*
 * Builds the Android RemoteViews for an outage-schedule widget, plus a shareable snapshot View of
 * it, from an AccountSnapshot and a WidgetStore.Choice of tracked objects. create wraps the
 * private build renderer in a memoizing Builder and hands it to fit, which measures candidate
 * layouts offscreen and keeps the richest one that fits the widget's portrait and landscape sizes.
 * build lays out the header, the today/tomorrow toggle and one row per tracked object, choosing
 * row texts with the width-aware helpers queueLine, inline and dayTotal. Chart bitmaps come from
 * chart and lane, using label positions computed by labels, and are cached per build round so that
 * candidate layouts reuse them.
 */
package ua.belvozo.client;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WidgetViews {
	/**
	 * Fraction of the row width that the name must keep when inline or dayTotal fall back to a
	 * looser fit; with a width of 600 px, a candidate is accepted only if at least 330 px remain
	 * for the name.
	 */
	static final float NAME_SHARE = 0.55f;
	/**
	 * Operator id to shorter display name, used by queueLine only when the full operator name does
	 * not fit.
	 */
	private static final Map<String, String> SHORT_NAMES = new HashMap<>();
	static {
		SHORT_NAMES.put("dtekkem", "ДТЕК КЕМ");
		SHORT_NAMES.put("dtekkrem", "ДТЕК КРЕМ");
		SHORT_NAMES.put("dtekdnem", "ДТЕК ДнЕМ");
		SHORT_NAMES.put("dtekoem", "ДТЕК ОЕМ");
		SHORT_NAMES.put("cek", "ЦЕК");
		SHORT_NAMES.put("cekpavlohrad", "ЦЕК Павлоград");
	}

	/**
	 * Returns true only when the host reports the keyguard category; null options, or options
	 * without the category key, count as home screen.
	 */
	static boolean lockScreen(Bundle options) {
		return options != null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
	}
	/**
	 * An address tracking whose addressStatus is anything but "ok" (null included, since the
	 * literal is the receiver of equals) shows the review prompt instead of its source label.
	 */
	static String label(Context context, PrototypeStore.Tracking tracking) {
		if (tracking.isAddress() && !"ok".equals(tracking.addressStatus)) return context.getString(R.string.widget_address_review);
		return tracking.sourceLabel(context);
	}
	/**
	 * Prefixes the operator with a non-empty label, then swaps in the operator's short name,
	 * keeping the label, when the full line would not fit beside the age text. Operators without a
	 * short name always get the full text, even if it overflows.
	 */
	static String queueLine(Context context, String label, String operatorId, String operator, String age, float width) {
		if (!label.isEmpty()) operator = label + " · " + operator;
		String shortName = SHORT_NAMES.get(operatorId);
		if (shortName == null) return operator;
		float density = context.getResources().getDisplayMetrics().density;
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.widget_queue_text));
		// Room reserved for the age text plus an 8 dp gap; with age measuring 120 px at density 2,
		// crowd is 136, so at width 500 the full line must measure at most 362 px (the extra 2 px
		// is slack).
		float crowd = age.isEmpty() ? 0 : paint.measureText(age) + Math.round(density * 8);
		if (paint.measureText(operator) <= width - crowd - 2) return operator;
		return label.isEmpty() ? shortName : label + " · " + shortName;
	}
	/**
	 * Compact counterpart of label for the inline line; a site with no gpv and no account suffix
	 * yields an empty string, which inline treats as having no label.
	 */
	static String shortLabel(Context context, PrototypeStore.Tracking tracking) {
		if (tracking.isAddress() && !"ok".equals(tracking.addressStatus)) return context.getString(R.string.widget_address_review);
		if (tracking.isSite()) {
			if (!tracking.siteGpv.isEmpty()) return context.getString(R.string.widget_queue_short, tracking.siteGpv);
			return tracking.siteByAccount && !tracking.siteAccountSuffix.isEmpty() ? context.getString(R.string.widget_account_short, tracking.siteAccountSuffix) : "";
		}
		// Rr trackings show their account suffix, all others their queue id, through the matching
		// short format.
		return context.getString(tracking.isRr() ? R.string.widget_account_short : R.string.widget_queue_short, tracking.isRr() ? tracking.rrSuffix : tracking.key.queueId);
	}
	/**
	 * Builds up to three distinct candidates, roughly longest to shortest, and returns the first
	 * that fits completely beside the bold name. Failing that, it returns the first that leaves
	 * NAME_SHARE of the width for the name, and otherwise the last, shortest candidate even if it
	 * overflows.
	 */
	static String inline(Context context, String name, String label, String shortLabel,
	                     String updated, float width) {
		List<String> candidates = new ArrayList<>();
		String longStamp = updated.isEmpty() ? "" : context.getString(R.string.widget_checked_short, updated);
		String shortStamp = updated.isEmpty() ? "" : context.getString(R.string.widget_checked_mark, updated);
		for (String[] pair : new String[][] {{label, longStamp}, {label, shortStamp}, {shortLabel, shortStamp}}) {
			// An empty part drops out together with its separator: no label gives the stamp alone,
			// no stamp gives the label alone, and both empty give "". Duplicates, for example when
			// updated is empty, are skipped by the contains check.
			String value = pair[0].isEmpty() ? pair[1] : pair[1].isEmpty() ? pair[0] : pair[0] + " · " + pair[1];
			if (!candidates.contains(value)) candidates.add(value);
		}
		Resources resources = context.getResources();
		Paint queue = new Paint(Paint.ANTI_ALIAS_FLAG);
		queue.setTextSize(resources.getDimensionPixelSize(R.dimen.widget_queue_text));
		Paint bold = new Paint(Paint.ANTI_ALIAS_FLAG);
		bold.setTextSize(resources.getDimensionPixelSize(R.dimen.widget_name_text));
		bold.setTypeface(Typeface.DEFAULT_BOLD);
		// Same 8 dp gap plus 2 px slack as queueLine, so the two helpers judge the row width
		// alike.
		float gap = 2 + Math.round(8 * resources.getDisplayMetrics().density);
		float needed = bold.measureText(name);
		for (String candidate : candidates) if (needed + gap + queue.measureText(candidate) <= width) return candidate;
		for (String candidate : candidates) if (width - gap - queue.measureText(candidate) >= width * NAME_SHARE) return candidate;
		// The candidate list is never empty, because the three pairs always add at least one
		// value.
		return candidates.get(candidates.size() - 1);
	}
	/**
	 * Sums OFF and POSSIBLE minutes over the day and offers a long and a short summary. Unlike
	 * inline, it returns "" when neither candidate fits, so the total line is hidden rather than
	 * squeezed. For example, OFF 0–240 and POSSIBLE 600–690 give off 240 and possible 90,
	 * formatted by hours as "4" and "1,5".
	 */
	static String dayTotal(Context context, Schedule.Snapshot snapshot,
	                       String name, float width) {
		long off = 0, possible = 0;
		for (Schedule.Slot slot : snapshot.slots) {
			// A single UNKNOWN slot makes any total misleading, so no summary is shown.
			if (slot.state == Schedule.State.UNKNOWN) return "";
			if (slot.state == Schedule.State.OFF) off += slot.to - slot.from;
			else if (slot.state == Schedule.State.POSSIBLE) possible += slot.to - slot.from;
		}
		List<String> candidates = new ArrayList<>();
		if (off > 0 && possible > 0) {
			candidates.add(context.getString(R.string.widget_day_off_possible, hours(context, off), hours(context, possible)));
			candidates.add(context.getString(R.string.widget_day_off, hours(context, off)));
		} else if (off > 0) {
			candidates.add(context.getString(R.string.widget_day_off_of_24, hours(context, off)));
			candidates.add(context.getString(R.string.widget_day_off, hours(context, off)));
		} else if (possible > 0) {
			candidates.add(context.getString(R.string.widget_day_possible_of_24, hours(context, possible)));
			candidates.add(context.getString(R.string.widget_day_possible, hours(context, possible)));
		} else return "";
		Resources resources = context.getResources();
		Paint queue = new Paint(Paint.ANTI_ALIAS_FLAG);
		queue.setTextSize(resources.getDimensionPixelSize(R.dimen.widget_queue_text));
		Paint bold = new Paint(Paint.ANTI_ALIAS_FLAG);
		bold.setTextSize(resources.getDimensionPixelSize(R.dimen.widget_name_text));
		bold.setTypeface(Typeface.DEFAULT_BOLD);
		float gap = 2 + Math.round(8 * resources.getDisplayMetrics().density);
		float needed = bold.measureText(name);
		for (String candidate : candidates) if (needed + gap + queue.measureText(candidate) <= width) return candidate;
		for (String candidate : candidates) if (width - gap - queue.measureText(candidate) >= width * NAME_SHARE) return candidate;
		return "";
	}

	/**
	 * Whole hours print as the integer, half hours as the integer plus ",5", and anything else
	 * goes to SchedulePresentation.duration. For example, 150 minutes is not a multiple of 60 but
	 * is of 30, so it gives "2,5"; 45 goes to duration.
	 */
	static String hours(Context context, long minutes) {
		if (minutes % 60 == 0) return context.getString(R.string.widget_hours, String.valueOf(minutes / 60));
		if (minutes % 30 == 0) return context.getString(R.string.widget_hours, minutes / 60 + ",5");
		return SchedulePresentation.duration(minutes);
	}
	/**
	 * CHART_MAX is the largest chart bitmap width in pixels that chartPixels returns.
	 */
	static final int CHART_MAX = 1600, STEPS = 5;
	/**
	 * Chart geometry in bitmap pixels: the bar band runs from y 4 to 32, and the time axis is
	 * inset by 2 px on each side.
	 */
	private static final float CHART_DENSITY = 1.75f, BAR_TOP = 4, BAR_BOTTOM = 32,
		CHART_LEFT = 2;
	/**
	 * Lane bitmap geometry: label text sits on baseline 17, and the leader line runs from y 19
	 * down to the 24 px bottom edge.
	 */
	private static final float LANE_BASELINE = 17, LANE_LEADER = 19;
	private static final int LANE_HEIGHT = 24;
	/**
	 * Chart width used when the widget width is unknown, and by the short chart overload.
	 */
	private static final int CHART_DEFAULT = 640;
	/**
	 * Drawable axis length after the side insets; 640 px gives 636.
	 */
	private static float span(int px) { return px - 2 * CHART_LEFT; }
	private static int ink(Schedule.State state) {
		return state == Schedule.State.OFF ? R.color.off :
			state == Schedule.State.ON ? R.color.on : R.color.possible;
	}
	private static int fill(Schedule.State state) {
		return state == Schedule.State.OFF ? R.color.off_fill :
			state == Schedule.State.ON ? R.color.on_fill : R.color.possible_fill;
	}

	/**
	 * Converts widget dp to chart pixels at a fixed 1.75 px per dp after removing 24 dp of
	 * padding, clamped to 320–1600. For example, 300 dp gives round(276 × 1.75) = 483.
	 * Non-positive widths, including the -1 that create passes for widgets without an id, give
	 * 640.
	 */
	static int chartPixels(int widthDp) {
		if (widthDp <= 0) return CHART_DEFAULT;
		return Math.max(320, Math.min(CHART_MAX, Math.round((widthDp - 24) * CHART_DENSITY)));
	}
	/**
	 * Horizontal padding in dp that links subtracts from the share image width.
	 */
	private static final int SIDE_PADDING = 24;
	/**
	 * Height in dp that capacity keeps free on the long screen side for other page content.
	 */
	private static final int PAGE_RESERVE = 140;

	/**
	 * Estimates how many rows a full-screen rendering can hold by inflating the widget and a
	 * sample row offscreen, measuring them at the short screen side minus 16 dp, and dividing the
	 * remaining height by the row height. For example, 660 dp left at density 2 is 1320 px; with a
	 * 100 px header and 120 px rows that gives 10, which is then clamped to 3–20.
	 */
	static int capacity(Context appContext) {
		Context context = Appearance.themed(appContext);
		Configuration configuration = appContext.getResources().getConfiguration();
		float density = appContext.getResources().getDisplayMetrics().density;
		int width = Math.min(configuration.screenWidthDp, configuration.screenHeightDp) - 16;
		int height = Math.max(configuration.screenWidthDp, configuration.screenHeightDp) - PAGE_RESERVE;
		LayoutInflater inflater = LayoutInflater.from(context);
		FrameLayout parent = new FrameLayout(context);
		View header = inflater.inflate(R.layout.energy_widget, parent, false);
		View row = inflater.inflate(R.layout.energy_widget_row, parent, false);
		// Header bar and message are hidden so that only the parts shown in a loaded multi-row
		// widget count toward the header height.
		header.findViewById(R.id.widget_header).setVisibility(View.GONE);
		header.findViewById(R.id.widget_message).setVisibility(View.GONE);
		header.setPadding(Math.round(12 * density), Math.round(6 * density), Math.round(12 * density), Math.round(6 * density));
		((TextView) header.findViewById(R.id.widget_date)).setText(appContext.getString(R.string.widget_as_of, "03.11 16:18"));
		((TextView) row.findViewById(R.id.widget_name)).setText(R.string.widget_object_sample);
		((TextView) row.findViewById(R.id.widget_status)).setText(appContext.getString(R.string.widget_off_at, "03.11 16:30"));
		// Meta line hidden so the sample row measures at its compact height.
		row.findViewById(R.id.widget_meta).setVisibility(View.GONE);
		int spec = View.MeasureSpec.makeMeasureSpec(Math.round(width * density), View.MeasureSpec.EXACTLY);
		int free = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		header.measure(spec, free);
		row.measure(spec, free);
		// Math.max(1, …) avoids dividing by zero if the row measures zero height.
		return Math.max(3, Math.min(WidgetStore.MAX, (int) ((height * density - header.getMeasuredHeight()) / Math.max(1, row.getMeasuredHeight()))));
	}
	/**
	 * Builds the widget's views. The Builder memoizes each rows/detail/width combination, so fit
	 * can probe many combinations cheaply. The shared images map lets all those builds reuse chart
	 * bitmaps.
	 */
	static RemoteViews create(
			Context appContext, int widgetId, WidgetStore.Choice choice, AccountSnapshot snapshot, boolean authorized, boolean loaded, Instant now, Bundle options) {
		Context context = Appearance.themed(appContext);
		AccountSnapshot widget = snapshot.forWidget();
		Map<String, RemoteViews> cache = new HashMap<>();
		Map<String, Bitmap> images = new HashMap<>();
		// Keyed by chart pixels rather than raw dp, so widths that clamp to the same bitmap width
		// share one build.
		Builder builder = (rows, detail, width) -> cache.computeIfAbsent(rows + "|" + detail + "|" + chartPixels(width), value -> build(context, widgetId, choice, widget, authorized, loaded, now, options, detail, rows, chartPixels(width), images, false));
		// Without a widget id, all rows are built at full detail and default chart width, with no
		// size fitting; otherwise fit chooses rows and detail.
		return widgetId <= 0 ? builder.apply(choice == null ? 0 : choice.ids.size(), 0, -1) : fit(context, widgetId, options, choice == null ? 0 : choice.ids.size(), builder);
	}
	/**
	 * Renders the widget at full detail in captured mode for sharing. The header and date are
	 * forced visible, the day toggle and settings are hidden, the share links are added, and the
	 * result is inflated into a real View. Captured mode also turns off lock-screen naming and
	 * adds top padding to each row.
	 */
	static View picture(Context appContext, int widgetId, WidgetStore.Choice choice, AccountSnapshot snapshot, boolean authorized, boolean loaded, Instant now, Bundle options, int widthDp, List<ShareLinks.Link> links) {
		Context context = Appearance.themed(appContext);
		int rows = choice == null ? 0 : choice.ids.size();
		RemoteViews views = build(context, widgetId, choice, snapshot.forWidget(), authorized, loaded, now, options, 0, rows, chartPixels(widthDp), new HashMap<>(), true);
		views.setViewVisibility(R.id.widget_days, View.GONE);
		views.setViewVisibility(R.id.widget_header, View.VISIBLE);
		views.setViewVisibility(R.id.widget_settings, View.GONE);
		views.setViewVisibility(R.id.widget_date, View.VISIBLE);
		CharSequence placed = links(context, links, widthDp);
		views.setTextViewText(R.id.widget_links, placed);
		views.setTextColor(R.id.widget_links, context.getColor(R.color.muted));
		views.setViewVisibility(R.id.widget_links, placed.length() == 0 ? View.GONE : View.VISIBLE);
		return views.apply(context, new FrameLayout(context));
	}
	/**
	 * Starts with the promo line, then adds one entry per link. The URL goes on the same line as
	 * its label when label, space and URL fit the image width minus 24 dp at 13 sp bold, and on
	 * the next line otherwise. URLs are colored with the accent and set bold. An empty list yields
	 * "", which picture uses to hide the view.
	 */
	static CharSequence links(Context context, List<ShareLinks.Link> links, int widthDp) {
		if (links.isEmpty()) return "";
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, metrics));
		paint.setFakeBoldText(true);
		float available = (widthDp - SIDE_PADDING) * metrics.density;
		SpannableStringBuilder text = new SpannableStringBuilder(context.getString(R.string.widget_share_promo));
		for (ShareLinks.Link link : links) {
			String shown = ShareLinks.printed(link.url);
			String label = link.label + ":";
			text.append('\n').append(label).append(paint.measureText(label + " " + shown) <= available ? " " : "\n");
			int start = text.length();
			text.append(shown);
			text.setSpan(new ForegroundColorSpan(context.getColor(R.color.accent)), start, text.length(), 0);
			text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
		}
		return text;
	}

	/**
	 * Core renderer shared by create and picture. A login, configure or loading message replaces
	 * the rows and returns early with detail 0. Otherwise detail 0–4 trades content for height:
	 * detail < 3 shows the queue, age and total lines (else one inline line), detail < 2 keeps the
	 * header for multi-row widgets, detail < 4 and detail == 0 are the two flags passed to labels,
	 * and detail == 0 also reserves the label lane.
	 */
	private static RemoteViews build(
			Context context, int widgetId, WidgetStore.Choice choice, AccountSnapshot snapshot, boolean authorized, boolean loaded, Instant now, Bundle options, int detail, int rows, int chartPixels, Map<String, Bitmap> images, boolean captured) {
		// On the lock screen, rows show the source label instead of the object's own name unless
		// the choice sets lockNames; a captured image never uses this.
		boolean locked = !captured && lockScreen(options) && (choice == null || !choice.lockNames);
		RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.energy_widget);
		colors(context, widget, false);
		widget.removeAllViews(R.id.widget_rows);
		widget.setTextViewText(R.id.widget_brand, "Є-Енергія");
		widget.setTextViewText(R.id.widget_date, context.getString(R.string.widget_as_of, time(now)));
		boolean one = choice != null && choice.ids.size() == 1;
		LocalDate today = now.atZone(Schedule.ZONE).toLocalDate();
		// Only placed widgets have a stored day; any selected date other than today is treated as
		// tomorrow.
		LocalDate selected = widgetId > 0 ? new WidgetStore(context).day(widgetId, today) : today;
		boolean tomorrow = !selected.equals(today);
		// Message precedence: not authorized gives the login prompt; loaded without a choice gives
		// the configure hint; not loaded gives the loading text; loaded with a choice gives no
		// message.
		String message = !authorized ? context.getString(R.string.widget_login) : loaded ? choice == null ? context.getString(R.string.widget_configure_hint) : "" : context.getString(R.string.widget_loading);
		if (!message.isEmpty()) detail = 0;
		// Single-object widgets and detail ≥ 2 drop the header to save height; the settings button
		// then moves into the day row (the gear argument to days).
		boolean showHeader = !message.isEmpty() || !one && detail < 2;
		widget.setViewVisibility(R.id.widget_header, showHeader ? View.VISIBLE : View.GONE);
		if (one || detail > 1) {
			float density = context.getResources().getDisplayMetrics().density;
			widget.setViewPadding(R.id.widget_root, Math.round(12 * density), Math.round(6 * density), Math.round(12 * density), Math.round(6 * density));
		}
		if (widgetId > 0) {
			widget.setOnClickPendingIntent(R.id.widget_settings, configure(context, widgetId));
			widget.setOnClickPendingIntent(R.id.widget_brand, PendingIntent.getActivity(context, widgetId, new Intent(context, MainActivity.class).setData(Uri.parse("belvozo-widget://home/" + widgetId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		widget.setTextViewText(R.id.widget_message, message);
		widget.setViewVisibility(R.id.widget_message, message.isEmpty() ? View.GONE : View.VISIBLE);
		widget.setViewVisibility(R.id.widget_days, message.isEmpty() ? View.VISIBLE : View.GONE);
		// Recovers a dp width from the clamped chart pixels, so it can differ from the real widget
		// width; 640 px gives about 365.7 dp.
		float widthDp = chartPixels / CHART_DENSITY;
		days(context, widget, widgetId, tomorrow, widthDp, !showHeader);
		if (!showHeader) {
			widget.setViewVisibility(R.id.widget_days_settings, View.VISIBLE);
			if (widgetId > 0) widget.setOnClickPendingIntent(R.id.widget_days_settings, configure(context, widgetId));
		}
		// A single row shows its own full check time, so the header date would repeat it.
		if (one && message.isEmpty()) widget.setViewVisibility(R.id.widget_date, View.GONE);
		if (!message.isEmpty()) {
			if (widgetId > 0) widget.setOnClickPendingIntent(R.id.widget_message, configure(context, widgetId));
			// An empty message implies loaded and a non-null choice, so the choice.ids reads below
			// never see null.
			return widget;
		}
		String moment = !tomorrow ? snapshot.demo ? time(now) : context.getString(R.string.widget_as_of, time(now))
			: context.getString(R.string.widget_as_of_day, DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT).format(selected), time(now));
		widget.setTextViewText(R.id.widget_date, snapshot.demo ? context.getString(R.string.widget_demo) + " · " + moment : moment);
		// Rows beyond the fitted count are summarized in a "more rows" line, using the Ukrainian
		// plural form that OutageMap.ukrainianPlural picks for the hidden count.
		int visible = Math.min(rows, choice.ids.size());
		int hidden = choice.ids.size() - visible;
		if (hidden > 0) {
			widget.setTextViewText(R.id.widget_more_rows, String.format(Locale.forLanguageTag("uk"),
				context.getResources().getStringArray(R.array.widget_more_rows)[OutageMap.ukrainianPlural(hidden)],
				hidden));
			widget.setViewVisibility(R.id.widget_more_rows, View.VISIBLE);
			if (widgetId > 0) widget.setOnClickPendingIntent(R.id.widget_more_rows, configure(context, widgetId));
		}
		for (int index = 0; index < visible; index++) {
			String id = choice.ids.get(index);
			// Linear lookup by id; a tracked object that no longer exists gets a placeholder row
			// that opens the setup screen.
			PrototypeStore.Tracking tracking = snapshot.trackings.stream().filter(item -> item.id.equals(id)).findFirst().orElse(null);
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.energy_widget_row);
			colors(context, row, true);
			if (one) row.setViewPadding(R.id.widget_row, 0, 0, 0, 0);
			if (captured) row.setViewPadding(R.id.widget_row, 0, Math.round(context.getResources().getDisplayMetrics().density * 16), 0, 0);
			// Spacer before every row except the first.
			if (index > 0) widget.addView(R.id.widget_rows, new RemoteViews(context.getPackageName(), R.layout.energy_widget_gap));
			if (tracking == null) {
				row.setTextViewText(R.id.widget_name, context.getString(R.string.widget_removed));
				row.setTextViewText(R.id.widget_status, context.getString(R.string.widget_configure_hint));
				row.setViewVisibility(R.id.widget_chart, View.GONE);
				for (int gone : new int[] { R.id.widget_meta, R.id.widget_queue, R.id.widget_age }) row.setViewVisibility(gone, View.GONE);
				if (widgetId > 0) row.setOnClickPendingIntent(R.id.widget_row, configure(context, widgetId));
				widget.addView(R.id.widget_rows, row);
				continue;
			}
			String operator = snapshot.operator(tracking.key.operatorId).name;
			String source = label(context, tracking);
			String display = locked ? tracking.sourceLabel(context) : tracking.name + " · " + tracking.sourceLabel(context);
			row.setTextViewText(R.id.widget_name, locked ? source : tracking.name);
			boolean meta = detail < 3;
			row.setViewVisibility(R.id.widget_meta, meta ? View.VISIBLE : View.GONE);
			row.setViewVisibility(R.id.widget_queue, meta ? View.VISIBLE : View.GONE);
			List<Schedule.Snapshot> history = snapshot.snapshots(tracking, now);
			Schedule.Snapshot found = Schedule.find(tracking.key, history, selected); String status;
			// Today's status comes from the live countdown; trackings that list events and have
			// nothing upcoming get their own text. Tomorrow shows a day summary instead.
			if (!tomorrow) {
				Schedule.Timer timer = snapshot.countdown(tracking, now);
				status = status(context, timer);
				if (tracking.listsEvents() && timer.kind == Schedule.TimerKind.NO_MORE)
					status = context.getString(tracking.isSite() ? R.string.site_no_upcoming : R.string.rr_no_upcoming);
			} else status = dayStatus(context, found);
			String accessibility = found != null && found.observedAt != null ? context.getString(R.string.widget_checked, time(found.observedAt)) : context.getString(R.string.widget_no_date);
			row.setTextViewText(R.id.widget_status, status);
			boolean hasUpdated = found != null && found.observedAt != null;
			// Full date and time when there is a single row or the check was not today in
			// Schedule.ZONE, otherwise only HH:mm. For example, a multi-row check made yesterday
			// at 22:10 shows as "dd.MM 22:10".
			String updated = !hasUpdated ? "" : one || !DateTimeFormatter.ISO_LOCAL_DATE.format(found.observedAt.atZone(Schedule.ZONE)).equals(DateTimeFormatter.ISO_LOCAL_DATE.format(now.atZone(Schedule.ZONE)))
				? time(found.observedAt) : DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).withZone(Schedule.ZONE).format(found.observedAt);
			String age = !hasUpdated ? "" : context.getString(R.string.widget_checked_short, updated);
			row.setTextViewText(R.id.widget_age, age);
			row.setViewVisibility(R.id.widget_age, meta && hasUpdated ? View.VISIBLE : View.GONE);
			// Row width in pixels, derived from the chart-based dp width, for the text-measuring
			// helpers.
			float rowWidth = widthDp * context.getResources().getDisplayMetrics().density;
			row.setTextViewText(R.id.widget_queue, queueLine(context, locked ? "" : source, tracking.key.operatorId, operator, age, rowWidth));
			// The inline line only appears when meta is hidden, replacing the separate queue and
			// age lines with one line beside the name.
			String inline = meta ? "" : inline(
				context,
				locked ? source : tracking.name,
				locked ? "" : source,
				locked ? "" : shortLabel(context, tracking),
				updated,
				rowWidth);
			row.setTextViewText(R.id.widget_inline, inline);
			row.setViewVisibility(R.id.widget_inline, inline.isEmpty() ? View.GONE : View.VISIBLE);
			// The total line needs meta, today's view and a chartable snapshot, and dayTotal may
			// still return "" when nothing fits.
			String total = meta && !tomorrow && charted(found) ? dayTotal(context,
				found, locked ? source : tracking.name, rowWidth) : "";
			row.setTextViewText(R.id.widget_total, total);
			row.setViewVisibility(R.id.widget_total, total.isEmpty() ? View.GONE : View.VISIBLE);
			// Spoken description for the row: display name, operator, status, check time and, if
			// shown, the total; the chart intervals are appended below.
			accessibility = display + ", " + snapshot.operator(tracking.key.operatorId).name + ", "
				+ status + ", " + accessibility + (total.isEmpty() ? "" : ", " + total);
			if (charted(found)) {
				boolean labelsVisible = detail < 4;
				boolean chartVisible = detail == 0;
				List<ChartLabels.Label> drawn = labels(context, found, now, labelsVisible, chartVisible, chartPixels);
				// A separate lane bitmap is needed only when some label did not fit inside its
				// bar.
				boolean lane = drawn.stream().anyMatch(item -> !item.inside);
				// Cache key covers everything the bitmaps depend on, so detail levels 1–3, which
				// pass the same flags, reuse one chart and lane.
				String imageKey = id + "|" + labelsVisible + "|" + chartVisible + "|" + chartPixels;
				row.setImageViewBitmap(R.id.widget_chart, images.computeIfAbsent(imageKey, key -> chart(context, found, now, drawn, lane, chartPixels)));
				if (lane) {
					row.setImageViewBitmap(R.id.widget_callouts, images.computeIfAbsent(imageKey + "|lane", key -> lane(context, drawn, chartPixels)));
					row.setViewVisibility(R.id.widget_callouts, View.VISIBLE);
				}
				row.setContentDescription(R.id.widget_chart, intervals(context, found));
				accessibility += ", " + intervals(context, found);
			} else row.setViewVisibility(R.id.widget_chart, View.GONE);
			row.setContentDescription(R.id.widget_name, accessibility);
			if (widgetId > 0) row.setOnClickPendingIntent(R.id.widget_row, open(context, widgetId, tracking.id));
			widget.addView(R.id.widget_rows, row);
		}
		return widget;
	}
	/**
	 * Styles the share button and the today/tomorrow toggle. Each toggle button gets half of what
	 * is left after the 44 dp share button, the optional 44 dp gear and two 8 dp gaps. For
	 * example, at 300 dp with the gear and density 2, (300 − 104) / 2 = 98 dp, which is 196 px.
	 */
	private static void days(Context context, RemoteViews widget, int widgetId, boolean tomorrow, float widthDp, boolean gear) {
		boolean light = Appearance.light(context);
		widget.setInt(R.id.widget_share, "setBackgroundResource", light
			? R.drawable.widget_day_idle_light : R.drawable.widget_day_idle_dark);
		widget.setInt(R.id.widget_share, "setColorFilter", context.getColor(R.color.ink));
		if (widgetId > 0) widget.setOnClickPendingIntent(R.id.widget_share, WidgetShare.pending(context, widgetId));
		float density = context.getResources().getDisplayMetrics().density;
		float available = ((widthDp - 44 - 8 - (gear ? 44 : 0) - 8) / 2) * density;
		Paint segmented = new Paint(Paint.ANTI_ALIAS_FLAG);
		segmented.setTypeface(Typeface.DEFAULT_BOLD);
		int textSize = 16;
		// Tries 16 sp, then 14 sp, stopping when the longer day label plus 16 dp padding fits; if
		// neither fits, 12 sp is used without measuring.
		while (textSize > 12) {
			segmented.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
			if (Math.max(segmented.measureText(context.getString(R.string.widget_today)), segmented.measureText(context.getString(R.string.widget_tomorrow))) + 16 * density <= available) break;
			textSize -= 2;
		}
		for (int id : new int[] { R.id.widget_day_today, R.id.widget_day_tomorrow })
			widget.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, textSize);
		int active = light ? R.drawable.widget_day_selected_light : R.drawable.widget_day_selected_dark;
		int inactive = light ? R.drawable.widget_day_idle_light : R.drawable.widget_day_idle_dark;
		int activeText = light ? Color.WHITE : context.getColor(R.color.on_accent);
		int inactiveText = context.getColor(R.color.ink);
		String today = context.getString(R.string.widget_today);
		String tomorrowLabel = context.getString(R.string.widget_tomorrow);
		// The selected day gets the filled background and contrasting text; the other day uses the
		// idle style shared with the share button.
		widget.setInt(R.id.widget_day_today, "setBackgroundResource", tomorrow ? inactive : active);
		widget.setInt(R.id.widget_day_tomorrow, "setBackgroundResource", tomorrow ? active : inactive);
		widget.setTextColor(R.id.widget_day_today, tomorrow ? inactiveText : activeText);
		widget.setTextColor(R.id.widget_day_tomorrow, tomorrow ? activeText : inactiveText);
		widget.setContentDescription(R.id.widget_day_today, context.getString(
			tomorrow ? R.string.widget_day_show : R.string.widget_day_selected, today));
		widget.setContentDescription(R.id.widget_day_tomorrow, context.getString(
			tomorrow ? R.string.widget_day_selected : R.string.widget_day_show, tomorrowLabel));
		if (widgetId > 0) {
			widget.setOnClickPendingIntent(R.id.widget_day_today, EnergyWidgetProvider.day(context, widgetId, false));
			widget.setOnClickPendingIntent(R.id.widget_day_tomorrow, EnergyWidgetProvider.day(context, widgetId, true));
		}
	}
	/**
	 * A null snapshot never charts; otherwise the snapshot must be complete, or list events and be
	 * continuous.
	 */
	private static boolean charted(Schedule.Snapshot snapshot) {
		return snapshot != null && (snapshot.complete() || snapshot.listedEvents && snapshot.continuous());
	}
	/**
	 * Summarizes a non-today day. An unchartable day reads as unavailable when availability is
	 * ERROR and as missing otherwise. Possible time is appended only when there is also off time;
	 * possible-only days use their own wording.
	 */
	static String dayStatus(Context context, Schedule.Snapshot snapshot) {
		if (!charted(snapshot)) return context.getString(snapshot != null && snapshot.availability == Schedule.Availability.ERROR ? R.string.widget_unavailable : R.string.widget_tomorrow_missing);
		long off = 0, possible = 0;
		for (Schedule.Slot slot : snapshot.slots) {
			if (slot.state == Schedule.State.OFF) off += slot.to - slot.from;
			else if (slot.state == Schedule.State.POSSIBLE) possible += slot.to - slot.from;
		}
		if (off == 0 && possible == 0) return context.getString(R.string.widget_tomorrow_none);
		String main = off > 0
			? context.getString(R.string.widget_tomorrow_total, SchedulePresentation.duration(off))
			: context.getString(R.string.widget_tomorrow_possible_only, SchedulePresentation.duration(possible));
		return off > 0 && possible > 0
			? main + " · " + context.getString(R.string.widget_tomorrow_possible, SchedulePresentation.duration(possible))
			: main;
	}
	/**
	 * Builds views for a given row count, detail level and widget width in dp.
	 */
	private interface Builder { RemoteViews apply(int rows, int detail, int widthDp); }
	/**
	 * Portrait pairs the minimum width with the maximum height, and landscape pairs the maximum
	 * width with the minimum height; the two-layout RemoteViews lets the host switch by
	 * orientation. Missing size options fall back to 300 dp.
	 */
	private static RemoteViews fit(Context context, int widgetId, Bundle options, int rows, Builder builder) {
		int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
		int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
		int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth);
		RemoteViews portrait = fitSize(context, widgetId, minWidth, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight), rows, builder);
		RemoteViews landscape = fitSize(context, widgetId, maxWidth, minHeight, rows, builder);
		return new RemoteViews(landscape, portrait);
	}
	/**
	 * Walks row counts downward. For each count it first checks whether even the most compact
	 * detail (4) fits; if not, it drops a row. Otherwise it returns the richest detail that fits,
	 * so row count wins over detail. For example, with 3 rows where only detail ≥ 2 fits, it
	 * returns 3 rows at detail 2. The Builder cache makes the repeated apply calls return the
	 * already built views.
	 */
	private static RemoteViews fitSize(Context context, int widgetId, int width, int height, int rows, Builder builder) {
		// Math.min(rows, 1) lets the loop still run once, with zero rows, when nothing is chosen.
		for (int visible = rows; visible >= Math.min(rows, 1); visible--) {
			if (!fits(context, builder.apply(visible, 4, width), width, height)) continue;
			for (int detail = 0; detail < 5; detail++)
				if (fits(context, builder.apply(visible, detail, width), width, height))
					return builder.apply(visible, detail, width);
		}
		// When nothing fits, a compact layout asks the user to resize, and tapping it opens the
		// setup screen.
		RemoteViews compact = new RemoteViews(context.getPackageName(), R.layout.energy_widget_compact);
		compact.setInt(R.id.widget_message, "setBackgroundResource", Appearance.light(context)
			? R.drawable.widget_background_light : R.drawable.widget_background_dark);
		compact.setTextColor(R.id.widget_message, context.getColor(R.color.ink));
		compact.setTextViewText(R.id.widget_message, context.getString(R.string.widget_resize_short));
		compact.setContentDescription(R.id.widget_message, context.getString(R.string.widget_title) + ". "
			+ (rows == 0 ? context.getString(R.string.widget_configure_hint) : context.getString(R.string.widget_resize, rows)));
		compact.setOnClickPendingIntent(R.id.widget_message, configure(context, widgetId));
		return compact;
	}
	/**
	 * Inflates the views into a throwaway parent, measures them at the exact width with unbounded
	 * height, and compares the result with the allowed height converted to pixels.
	 */
	private static boolean fits(Context context, RemoteViews views, int widthDp, int heightDp) {
		float density = context.getResources().getDisplayMetrics().density;
		View probe = views.apply(context.getApplicationContext(), new FrameLayout(context.getApplicationContext()));
		probe.measure(View.MeasureSpec.makeMeasureSpec(Math.round(widthDp * density), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return probe.getMeasuredHeight() <= heightDp * density;
	}
	/**
	 * Applies theme colors from the themed context in code: row=true colors one object row,
	 * row=false sets the root background and the header colors.
	 */
	private static void colors(Context context, RemoteViews widget, boolean row) {
		if (row) {
			for (int id : new int[] { R.id.widget_name, R.id.widget_single_settings }) widget.setTextColor(id, context.getColor(R.color.ink));
			for (int id : new int[] { R.id.widget_queue, R.id.widget_age, R.id.widget_inline, R.id.widget_total }) widget.setTextColor(id, context.getColor(R.color.muted));
			widget.setTextColor(R.id.widget_status, context.getColor(R.color.accent));
		} else {
			widget.setInt(R.id.widget_root, "setBackgroundResource", Appearance.light(context) ? R.drawable.widget_background_light : R.drawable.widget_background_dark);
			for (int id : new int[] { R.id.widget_settings, R.id.widget_message, R.id.widget_days_settings }) widget.setTextColor(id, context.getColor(R.color.ink));
			for (int id : new int[] { R.id.widget_date, R.id.widget_more_rows }) widget.setTextColor(id, context.getColor(R.color.muted));
			widget.setTextColor(R.id.widget_brand, context.getColor(R.color.accent));
		}
	}
	/**
	 * Formats as dd.MM HH:mm in Schedule.ZONE, with a root locale so digits stay ASCII.
	 */
	private static String time(Instant instant) {
		return DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale.ROOT)
			.withZone(Schedule.ZONE).format(instant);
	}
	/**
	 * Maps the countdown timer to its status line. Kinds not listed explicitly fall to default,
	 * which is worded by reason: offline, stale, or otherwise unavailable.
	 */
	private static String status(Context context, Schedule.Timer timer) {
		return switch (timer.kind) {
			case UNTIL -> context.getString(R.string.widget_off_at, time(timer.startsAt));
			case CURRENT_OFF -> timer.endsAt == null
				? context.getString(R.string.widget_end_unknown)
				: context.getString(R.string.widget_on_at, time(timer.endsAt));
			case POSSIBLE_NOW -> context.getString(R.string.widget_possible);
			case NO_MORE -> context.getString(timer.tomorrowUnavailable
				? R.string.widget_no_more_unknown : R.string.widget_no_more);
			// Any kind not matched above lands here, so a new timer kind shows one of these texts
			// rather than failing.
			default -> timer.reason == Schedule.Reason.OFFLINE
				? context.getString(R.string.widget_offline)
				: timer.reason == Schedule.Reason.STALE ? context.getString(R.string.widget_stale)
				: context.getString(R.string.widget_unavailable);
		};
	}

	/**
	 * The per-widget data URI keeps each widget's PendingIntent distinct, because intent matching
	 * ignores extras; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
	 */
	static PendingIntent configure(Context context, int widgetId) {
		return PendingIntent.getActivity(context, widgetId,
			new Intent(context, WidgetSetupActivity.class).setData(Uri.parse("belvozo-widget://configure/" + widgetId)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/**
	 * Including the tracking id in the data URI gives each row its own PendingIntent even though
	 * every row shares the widget's request code.
	 */
	static PendingIntent open(Context context, int widgetId, String trackingId) {
		return PendingIntent.getActivity(context, widgetId,
			new Intent(context, MainActivity.class)
				.setData(Uri.parse("belvozo-widget://object/" + widgetId + "/" + trackingId))
				.putExtra("widget_id", widgetId)
				.putExtra("widget_tracking", trackingId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Spoken chart text: the date, then each slot as HH:MM–HH:MM with its state word. For example,
	 * slot 90–150 reads "01:30–02:30", and an end of 1440 reads "24:00".
	 */
	private static String intervals(Context context, Schedule.Snapshot snapshot) {
		StringBuilder text = new StringBuilder(snapshot.date.toString()).append(". ");
		for (Schedule.Slot slot : snapshot.slots) text
			.append(String.format(Locale.ROOT, "%02d:%02d–%02d:%02d ",
				slot.from / 60, slot.from % 60, slot.to / 60, slot.to % 60))
			.append(context.getString(slot.state == Schedule.State.UNKNOWN ? R.string.rr_unspecified
				: slot.state == Schedule.State.ON ? R.string.widget_light
				: slot.state == Schedule.State.OFF ? R.string.widget_outage : R.string.widget_possible))
			.append(". ");
		return text.toString();
	}
	/**
	 * Shared by labels for measuring and by chart and lane for drawing, so placed labels match
	 * their drawn width.
	 */
	private static Paint labelPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(19);
		paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		return paint;
	}
	/**
	 * The current minute is passed only when the snapshot is for today in Schedule.ZONE, and -1
	 * otherwise. Placement runs over the inset axis, using labelPaint widths.
	 */
	static List<ChartLabels.Label> labels(
			Context context, Schedule.Snapshot snapshot, Instant now, boolean compact, boolean reserveLane, int chartPixels) {
		ZonedDateTime zoned = now.atZone(Schedule.ZONE);
		int current = snapshot.date.equals(zoned.toLocalDate()) ? zoned.getHour() * 60 + zoned.getMinute() : -1;
		ChartLabels.Words words = new ChartLabels.Words(
			context.getString(R.string.widget_range_from),
			context.getString(R.string.widget_range_until),
			context.getString(R.string.widget_range_all_day));
		Paint paint = labelPaint();
		return ChartLabels.place(snapshot.slots, words, paint::measureText, CHART_LEFT, span(chartPixels), current, compact, reserveLane);
	}
	/**
	 * Draws only the labels placed outside the bar, in their state's ink color, each with a short
	 * leader from y 19 to the bottom at its anchor x.
	 */
	static Bitmap lane(Context context, List<ChartLabels.Label> labels, int chartPixels) {
		Bitmap bitmap = Bitmap.createBitmap(chartPixels, LANE_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint text = labelPaint();
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setStrokeWidth(2);
		for (ChartLabels.Label label : labels) {
			if (label.inside) continue;
			int color = context.getColor(ink(label.state));
			text.setColor(color);
			canvas.drawText(label.text, label.left, LANE_BASELINE, text);
			line.setColor(color);
			canvas.drawLine(label.anchor, LANE_LEADER, label.anchor, LANE_HEIGHT, line);
		}
		return bitmap;
	}

	/**
	 * Plain chart at the default width, with no labels and no lane ticks.
	 */
	static Bitmap chart(Context context, Schedule.Snapshot snapshot, Instant now) {
		return chart(context, snapshot, now, java.util.Collections.emptyList(), false, CHART_DEFAULT);
	}
	/**
	 * Draws a 70 px tall chart: one bar band per slot, inside labels, optional lane ticks, hour
	 * marks and a "now" line. Minutes map linearly onto the inset axis; at 640 px the usable width
	 * is 636, so slot 360–720 spans x 161 to 320.
	 */
	static Bitmap chart(
			Context context, Schedule.Snapshot snapshot, Instant now, List<ChartLabels.Label> labels, boolean compact, int chartPixels) {
		Bitmap bitmap = Bitmap.createBitmap(chartPixels, 70, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float usable = span(chartPixels);
		for (Schedule.Slot slot : snapshot.slots) {
			float left = CHART_LEFT + slot.from * usable / 1440f;
			float right = CHART_LEFT + slot.to * usable / 1440f;
			paint.setColor(context.getColor(slot.state == Schedule.State.UNKNOWN ? R.color.soft
				: slot.state == Schedule.State.ON ? R.color.on_fill
				: slot.state == Schedule.State.OFF ? R.color.off_fill : R.color.possible_fill));
			canvas.drawRect(left, BAR_TOP, right, BAR_BOTTOM, paint);
			// OFF slots get diagonal hatching and POSSIBLE slots get dots, both clipped to the
			// slot. restore undoes the clip, and the alpha is reset so the next slot's fill is
			// opaque.
			if (slot.state == Schedule.State.OFF || slot.state == Schedule.State.POSSIBLE) {
				canvas.save();
				canvas.clipRect(left, BAR_TOP, right, BAR_BOTTOM);
				paint.setColor(context.getColor(R.color.background));
				paint.setAlpha(110);
				// Starting 28 px left of the slot lets the leaning diagonals also cover its left
				// edge.
				for (float offset = left - 28; offset < right; offset += 12) {
					if (slot.state == Schedule.State.OFF)
						canvas.drawLine(offset, BAR_BOTTOM, offset + 28, BAR_TOP, paint);
					else for (float y = 10; y < BAR_BOTTOM; y += 8) canvas.drawCircle(offset, y, 2, paint);
				}
				paint.setAlpha(255);
				canvas.restore();
			}
		}
		Paint text = labelPaint();
		text.setColor(context.getColor(R.color.on_accent));
		Rect textBounds = new Rect();
		text.getTextBounds("0", 0, 1, textBounds);
		// Centers digit height in the bar: (4 + 32) / 2 = 18, plus half the height of "0".
		float labelY = (BAR_TOP + BAR_BOTTOM) / 2 + textBounds.height() / 2f;
		for (ChartLabels.Label label : labels) {
			if (!label.inside) continue;
			// Each inside label sits on a solid fill box so its text stays readable over the
			// hatching.
			paint.setColor(context.getColor(fill(label.state)));
			canvas.drawRect(label.left, BAR_TOP, label.right(), BAR_BOTTOM, paint);
			canvas.drawText(label.text, label.left + 6, labelY, text);
		}
		// Here compact carries build's lane flag: short ticks from the top edge to the bar connect
		// each outside label to its lane leader.
		if (compact) for (ChartLabels.Label label : labels) {
			if (label.inside) continue;
			paint.setColor(context.getColor(ink(label.state)));
			paint.setStrokeWidth(2);
			canvas.drawLine(label.anchor, 0, label.anchor, BAR_TOP, paint);
		}
		paint.setColor(context.getColor(R.color.muted)); paint.setTextSize(21);
		// Marks 00, 06, 12, 18 and 24 on baseline 62; the end labels are aligned inward so they
		// stay inside the bitmap.
		for (int hour = 0; hour <= 24; hour += 6) {
			paint.setTextAlign(hour == 0 ? Paint.Align.LEFT : hour == 24 ? Paint.Align.RIGHT : Paint.Align.CENTER);
			canvas.drawText(String.format(Locale.ROOT, "%02d", hour), CHART_LEFT + hour * usable / 24, 62, paint);
		}
		ZonedDateTime zoned = now.atZone(Schedule.ZONE);
		float x = CHART_LEFT + usable * (zoned.getHour() * 60 + zoned.getMinute()) / 1440f;
		// The "now" line is drawn only when the snapshot is for today, even though x is always
		// computed.
		if (snapshot.date.equals(zoned.toLocalDate())) {
			paint.setColor(context.getColor(R.color.ink)); paint.setStrokeWidth(3);
			canvas.drawLine(x, 1, x, 37, paint);
		}
		return bitmap;
	}
}
