/*
 * Keeps one account's session, its server projection (trackings, catalog and schedule feed) and
 * the locally gathered site, schedule and outage readings, and hands a current AccountSnapshot to
 * the UI. Most work runs on a single-thread executor. Each task captures `generation` when it
 * starts, and active() aborts it once logout has bumped the counter, so results from an old
 * account are dropped. Edits go through stage() as one persisted pending change; syncNow() replays
 * it, fetches the projection and refreshes local readings. publish() then runs the widget refresh
 * and the listener on the main thread.
 */
package ua.belvozo.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.room.Room;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountController {
	/**
	 * Minimum age before refreshSites re-reads a plain site tracking or re-runs the emergency
	 * outage pass for a place tracking.
	 */
	static final Duration SITE_INTERVAL = Duration.ofMinutes(14);
	/**
	 * Minimum age before refreshSites re-checks an operator's phone schedule, unless that operator
	 * is forced.
	 */
	static final Duration SCHEDULE_INTERVAL = Duration.ofMinutes(4);
	/**
	 * Re-read interval for "toe" site trackings, and for any site tracking whose operator offers
	 * address schedules.
	 */
	static final Duration TOE_INTERVAL = Duration.ofMinutes(5);
	/**
	 * Trackings query; fetch() checks the collection_version it returns against the feed's.
	 */
	private static final String TRACKINGS = "/v1/trackings?include_rr=true&include_address=true&include_regions=true"
			+ "&include_places=8&include_sites=true"
			+ "&regions_version=2&sites_version=9";
	private static final String CATALOG = "/v1/catalog?include_regions=true"
			+ "&include_places=8&include_sites=true"
			+ "&outages_version=6&regions_version=2"
			+ "&sites_version=9";
	private static final String FEED = "/v1/schedule-feed?include_regions=true&include_planned=true"
			+ "&include_outages=true&include_address_outages=true&outages_version=6"
			+ "&regions_version=2&include_power=true&sites_version=9";
	/**
	 * Fields copied from a host object into a site tracking body; a field the host lacks is sent
	 * as JSON null.
	 */
	private static final String[] SITE_FIELDS = {"city_id", "city", "street_id", "street", "house_id",
			"house", "queues", "gpv", "account"};
	/**
	 * Created lazily by get(); later calls return it, whatever context they pass.
	 */
	private static AccountController instance;
	private final Context context;
	/**
	 * True only for the "account-v1" store; only then are diagnostics, widgets, push work and map
	 * tiles touched.
	 */
	private final boolean primary;
	private final AccountSecrets secrets;
	private final AccountDatabase database;
	private final AccountApi api;
	/**
	 * One thread, so account tasks run one at a time in submission order; site searches use
	 * `lookups` and do not wait behind a sync.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final ExecutorService lookups = Executors.newSingleThreadExecutor();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Called on the main thread after every publish(); may be null.
	 */
	private Runnable listener;
	/**
	 * Persisted through `secrets`; holds the user, tokens, access expiry, "_origin" and an
	 * optional "pending" change.
	 */
	private JSONObject session;
	/**
	 * Never null; replaced rather than edited, except that markOffline changes it in place.
	 */
	private AccountSnapshot snapshot = AccountSnapshot.empty();
	private boolean projectionReady;
	/**
	 * Set while a work() task runs; a work() call made while it is set is dropped and its callback
	 * never runs.
	 */
	private boolean busy;
	private int lastError;
	/**
	 * Only logout() increments it; tasks compare their captured value to decide whether their
	 * results still apply.
	 */
	private long generation;
	private JSONObject map;
	/**
	 * Starts at -1, so no generation matches before the first map load.
	 */
	private long mapGeneration = -1;
	private long mapAt;

	/**
	 * Synchronized, so concurrent first calls build only one instance.
	 */
	static synchronized AccountController get(Context context) {
		if (instance == null)
			instance = new AccountController(context, "https://power-account.example", "account-v1");
		return instance;
	}

	AccountController(Context context, String origin, String store) {
		this.context = context.getApplicationContext();
		// A second store name gives an isolated controller: own secrets, own database file, no
		// widget or push side effects.
		primary = store.equals("account-v1");
		if (primary)
			DiagnosticLog.install(this.context);
		secrets = new AccountSecrets(context, store);
		database = Room.databaseBuilder(context.getApplicationContext(), AccountDatabase.class,
				store + ".db").addMigrations(AccountDatabase.MIGRATION_1_2).build();
		// An empty origin leaves `api` null, and configured() then reports false.
		api = origin.isEmpty() ? null : new AccountApi(origin);
		session = secrets.read();
		// A session saved for the old server is re-stamped with the new origin; if the write fails
		// the session is dropped rather than kept half-migrated.
		if (session != null && api != null && movedServer(session.optString("_origin"), api.origin())) try {
			session.put("_origin", api.origin());
			secrets.write(session);
		} catch (Exception ignored) {
			session = null;
		}
		// A session whose "_origin" differs from the current server is erased, so stored tokens
		// are only sent to the origin that issued them.
		if (session != null && (api == null || !api.origin().equals(session.optString("_origin")))) {
			secrets.clear();
			session = null;
		}
		// Captured before the restore task is queued; if logout runs first, the restored snapshot
		// is not installed.
		long start = generation;
		String id = userId();
		executor.execute(() -> {
			try {
				// With no session, any projection left from an earlier account is wiped.
				if (id == null) {
					database.access().clear();
					return;
				}
				AccountDatabase.Projection projection = database.access().get(id);
				if (projection == null) return;
				// Rebuilds the snapshot from the stored strings; it is marked offline because none
				// of it was fetched in this run.
				AccountSnapshot restored = new AccountSnapshot(new JSONObject()
						.put("collection_version", projection.version)
						.put("items", new JSONArray(projection.trackings)), new JSONObject(projection.catalog),
						new JSONObject(projection.schedules));
				restored.markOffline();
				synchronized (this) {
					if (start == generation) snapshot = restored;
				}
				publish();
			} catch (Exception e) {
				synchronized (this) {
					lastError = R.string.account_storage_error;
				}
			} finally {
				// Runs on every path, including no stored projection or a parse failure, so the UI
				// stops waiting for the projection.
				synchronized (this) {
					if (start == generation) projectionReady = true;
				}
				publish();
			}
		});
	}

	synchronized void listen(Runnable value) {
		listener = value;
	}

	synchronized boolean configured() {
		return api != null;
	}

	synchronized String origin() {
		return api == null ? "" : api.origin();
	}

	// Sessions saved against the old development server are carried over to the production one.
	static boolean movedServer(String saved, String current) {
		return "https://dev-tunnel.example".equals(saved)
				&& "https://power-account.example".equals(current);
	}

	synchronized boolean signedIn() {
		return session != null;
	}

	synchronized boolean busy() {
		return busy;
	}

	synchronized int error() {
		return lastError;
	}

	synchronized String userId() {
		return session == null ? null : session.optJSONObject("user").optString("id");
	}

	synchronized String email() {
		return session == null ? "" : session.optJSONObject("user").optString("email");
	}

	synchronized String sessionId() {
		return session == null ? null : session.optString("session_id");
	}

	synchronized AccountSnapshot snapshot() {
		return snapshot;
	}

	synchronized boolean projectionReady() {
		return projectionReady;
	}

	/**
	 * Marks the live snapshot in place as offline with a network failure and notifies listeners;
	 * the data is kept.
	 */
	synchronized void connectionLost() {
		snapshot.markOffline(ScheduleRepository.Failure.NETWORK);
		publish();
	}

	/**
	 * Order matters: API failures and oversized replies are classified before the generic
	 * IOException test. Example: a plain IOException gives NETWORK, while a JSONException gives
	 * REJECTED.
	 */
	static ScheduleRepository.Failure cause(Exception e) {
		if (e instanceof AccountApi.Failure) return ScheduleRepository.Failure.SERVER;
		if (e instanceof AccountApi.Oversized) return ScheduleRepository.Failure.REJECTED;
		return e instanceof IOException ? ScheduleRepository.Failure.NETWORK
				: ScheduleRepository.Failure.REJECTED;
	}

	/**
	 * Posted to the main looper. The listener is read under the lock but run outside it, so a
	 * worker thread never waits on UI code.
	 */
	private void publish() {
		main.post(() -> {
			if (primary) EnergyWidgetProvider.refresh(context, this);
			Runnable target;
			synchronized (this) {
				target = listener;
			}
			if (target != null) target.run();
		});
	}

	/**
	 * Common path for user-started operations: one at a time, a busy flag shown through publish(),
	 * errors mapped to a string resource, and a callback on the main thread with 0 for success.
	 */
	private synchronized void work(Work operation, Callback callback) {
		if (busy) return;
		long start = generation;
		busy = true;
		lastError = 0;
		publish();
		executor.execute(() -> {
			int message = 0;
			try {
				operation.run(start);
			} catch (AccountApi.Failure e) {
				DiagnosticLog.record(context, "account", ScheduleRepository.Failure.SERVER, e);
				if (e.status >= 500 || e.status == 429) synchronized (this) {
					if (start == generation) snapshot.markOffline(ScheduleRepository.Failure.SERVER);
				}
				message = e.status == 401 ? R.string.account_expired : e.status == 409
						? R.string.account_conflict : e.status == 429
						? R.string.account_rate_limited : R.string.account_network_error;
				if (e.status == 401) synchronized (this) {
					if (generation == start) clearAccount();
				}
			} catch (DeletionFailure e) {
				message = e.message;
			} catch (PendingChange e) {
				message = R.string.account_pending;
			} catch (Exception e) {
				message = R.string.account_network_error;
				DiagnosticLog.record(context, "account", cause(e), e);
				synchronized (this) {
					if (start == generation) snapshot.markOffline(cause(e));
				}
			}
			// Skipped when logout intervened, because logout already reset busy and lastError for
			// the new state.
			synchronized (this) {
				if (start == generation) {
					busy = false;
					lastError = message;
				}
			}
			final int result = message;
			// The callback is dropped if the account changed meanwhile, so stale results never
			// reach the UI.
			main.post(() -> {
				synchronized (this) {
					if (start != generation) return;
				}
				publish();
				if (callback != null) callback.done(result);
			});
		});
	}

	/**
	 * Throws IOException so an account switch aborts a task the same way a transport error does.
	 */
	private synchronized void active(long start) throws IOException {
		if (start != generation) throw new IOException("Account changed");
	}

	/**
	 * Unauthenticated call. The one-element array carries the response out of the lambda, and the
	 * callback gets null when the request failed.
	 */
	void challenge(ChallengeCallback callback) {
		JSONObject[] result = new JSONObject[1];
		work(start -> {
			if (api == null) throw new IOException();
			result[0] = api.request("POST", "/v1/auth/google/challenge", new JSONObject(),
					null, null);
		}, message -> callback.done(result[0], message));
	}

	/**
	 * Signs in with a challenge id and identity token. The issued session is checked and stored
	 * under the lock, then the local database is cleared and a full sync runs for the new account.
	 */
	void exchange(String challengeId, String idToken, Callback callback) {
		work(start -> {
			JSONObject issued = api.request("POST", "/v1/auth/google",
					new JSONObject().put("challenge_id", challengeId).put("id_token", idToken),
					null, null);
			synchronized (this) {
				active(start);
				// These getters only validate: a reply missing the user id or either token throws
				// JSONException before anything is stored.
				issued.getJSONObject("user").getString("id");
				issued.getString("refresh_token");
				issued.getString("access_token");
				issued.put("_origin", api.origin());
				secrets.write(issued);
				session = issued;
				snapshot = AccountSnapshot.empty();
				projectionReady = false;
				if (primary) {
					// Clears the widget data left by any earlier account before push work resumes
					// for the new session.
					new WidgetStore(context).clear();
					PushWork.resume(context, sessionId(), userId());
				}
			}
			database.access().clear();
			syncNow(start);
		}, callback);
	}

	/**
	 * Full local sign-out without bumping generation. projectionReady becomes true because there
	 * is nothing left to wait for.
	 */
	private synchronized void clearAccount() {
		session = null;
		secrets.clear();
		snapshot = AccountSnapshot.empty();
		projectionReady = true;
		map = null;
		database.access().clear();
		if (primary) {
			new WidgetStore(context).clear();
			PushWork.suspend(context);
			MapTiles.clear(context);
		}
	}

	/**
	 * A missing session is reported as a 401, so work() shows account_expired and clears local
	 * state.
	 */
	void deletionChallenge(ChallengeCallback callback) {
		JSONObject[] result = new JSONObject[1];
		work(start -> {
			active(start);
			if (!signedIn()) throw new AccountApi.Failure(401);
			result[0] = api.request("POST", "/v1/account-deletion/challenge",
					new JSONObject(), null, null);
		}, message -> callback.done(result[0], message));
	}

	/**
	 * The user id captured when deletion began must still be the signed-in one; a 403 from the
	 * server is reported as an identity error.
	 */
	void deletionProof(String challengeId, String idToken, String userId,
			ChallengeCallback callback) {
		JSONObject[] result = new JSONObject[1];
		work(start -> {
			active(start);
			if (userId == null || !userId.equals(userId())) throw new DeletionFailure(
					R.string.delete_account_changed);
			try {
				result[0] = api.request("POST", "/v1/account-deletion/prove",
						new JSONObject().put("challenge_id", challengeId)
								.put("id_token", idToken).put("expected_user_id", userId),
						null, null);
			} catch (AccountApi.Failure e) {
				if (e.status == 403) throw new DeletionFailure(R.string.delete_identity_error);
				throw e;
			}
		}, message -> callback.done(result[0], message));
	}

	/**
	 * The server must answer "deleted": true, otherwise the step fails as a network error. Local
	 * state is wiped only after active() confirms the account did not change during the request.
	 */
	void deleteAccount(String ticket, String userId, Callback callback) {
		work(start -> {
			active(start);
			if (userId == null || !userId.equals(userId()))
				throw new DeletionFailure(R.string.delete_account_changed);
			try {
				JSONObject response = api.request("POST", "/v1/account-deletion/confirm",
						new JSONObject().put("ticket", ticket).put("confirm", true), null, null);
				if (!response.optBoolean("deleted")) throw new IOException();
			} catch (AccountApi.Failure e) {
				if (e.status == 410) throw new DeletionFailure(R.string.delete_expired);
				throw e;
			}
			synchronized (this) {
				active(start);
				clearAccount();
				if (primary) PushWork.clear(context);
			}
		}, callback);
	}

	/**
	 * Authenticated request with one retry. A copy of the session is used outside the lock, and
	 * the token is refreshed first if it expires within 30 seconds. Example: expires_at 1000 with
	 * now 975 gives 1000 <= 1005, so refresh first. A 401 triggers one more refresh and retry; a
	 * second 401 propagates.
	 */
	private JSONObject request(long start, String method, String path, JSONObject body,
			String idempotencyKey) throws Exception {
		JSONObject current;
		synchronized (this) {
			active(start);
			if (session == null) throw new AccountApi.Failure(401);
			current = new JSONObject(session.toString());
		}
		long now = System.currentTimeMillis() / 1000;
		if (current.getLong("access_expires_at") <= now + 30) current = refresh(start, current);
		try {
			return api.request(method, path, body, current.getString("access_token"),
					idempotencyKey);
		} catch (AccountApi.Failure e) {
			if (e.status != 401) throw e;
		}
		current = refresh(start, current);
		return api.request(method, path, body, current.getString("access_token"),
				idempotencyKey);
	}

	/**
	 * Stamps the origin and carries over any staged "pending" change, so refreshing tokens never
	 * loses an unconfirmed edit.
	 */
	private JSONObject refresh(long start, JSONObject current) throws Exception {
		JSONObject refreshed = api.request("POST", "/v1/auth/refresh", new JSONObject()
				.put("refresh_token", current.getString("refresh_token")), null, null);
		synchronized (this) {
			active(start);
			refreshed.put("_origin", api.origin());
			if (session.has("pending")) refreshed.put("pending", session.getJSONObject("pending"));
			secrets.write(refreshed);
			session = refreshed;
		}
		return refreshed;
	}

	/**
	 * Does nothing, callback included, when signed out.
	 */
	void sync(Callback callback) {
		if (signedIn()) work(this::syncNow, callback);
	}

	/**
	 * Not routed through work(), so it ignores the busy flag, but it still queues behind account
	 * tasks on the same executor. reportId stays 0 on any failure.
	 */
	void sendReport(ReportCallback callback) {
		long start;
		synchronized (this) {
			if (session == null) {
				main.post(() -> callback.done(0, R.string.report_failed));
				return;
			}
			start = generation;
		}
		executor.execute(() -> {
			long reportId = 0;
			int message = 0;
			try {
				JSONObject report;
				synchronized (this) {
					// The report is built under the lock so the snapshot it reads cannot be
					// swapped meanwhile.
					report = DiagnosticLog.report(context, snapshot);
				}
				JSONObject response = request(start, "POST", "/v1/client-reports", report, null);
				reportId = response.getLong("id");
			} catch (AccountApi.Failure e) {
				message = e.status == 429 ? R.string.report_limit : R.string.report_failed;
			} catch (Exception e) {
				message = R.string.report_failed;
			}
			final long result = reportId;
			final int finished = message;
			main.post(() -> callback.done(result, finished));
		});
	}

	/**
	 * Entry point for push work, tied to the session id the caller knew. The device unregister
	 * call is skipped while notifications are still enabled, and registration, test and event
	 * calls are refused while they are disabled.
	 */
	Future<JSONObject> backgroundRequest(String sessionId, String method, String path,
			JSONObject body, String idempotencyKey) {
		return executor.submit(() -> {
			long start;
			synchronized (this) {
				if (sessionId == null || !sessionId.equals(sessionId())) throw new IOException(
						"Account changed");
				if (method.equals("DELETE") && path.equals("/v1/push/device")
						&& new PushSettings(context).enabled(sessionId)) return new JSONObject();
				if ((method.equals("PUT") || path.equals("/v1/push/test")
						|| path.startsWith("/v1/push/events"))
						&& !new PushSettings(context).enabled(sessionId))
					throw new IOException("Notifications disabled");
				start = generation;
			}
			try {
				return request(start, method, path, body, idempotencyKey);
			} catch (AccountApi.Failure e) {
				// A rejected token here signs the account out and notifies listeners before the
				// failure is rethrown to the caller.
				if (e.status == 401) synchronized (this) {
					if (start == generation) {
						clearAccount();
						publish();
					}
				}
				throw e;
			}
		});
	}

	/**
	 * Returns FALSE without syncing when the session changed. On failure the snapshot is marked
	 * offline, a 401 signs out, and the exception is rethrown.
	 */
	Future<Boolean> backgroundSync(String sessionId) {
		return executor.submit(() -> {
			long start;
			synchronized (this) {
				if (sessionId == null || !sessionId.equals(sessionId())) return Boolean.FALSE;
				start = generation;
			}
			try {
				syncNow(start);
				publish();
				return Boolean.TRUE;
			} catch (Exception e) {
				synchronized (this) {
					if (start == generation) {
						snapshot.markOffline(cause(e));
						DiagnosticLog.record(context, "background", cause(e), e);
						if (e instanceof AccountApi.Failure && ((AccountApi.Failure) e).status == 401)
							clearAccount();
					}
				}
				publish();
				throw e;
			}
		});
	}

	void notifications(PrototypeStore.Tracking tracking, boolean enabled, Callback callback) {
		if (tracking.isRr()) {
			saveRr(tracking, tracking.autoName ? "" : tracking.name, null, enabled, callback);
			return;
		}
		if (tracking.isSite()) {
			saveSite(tracking, null, tracking.autoName ? "" : tracking.name, enabled, callback);
			return;
		}
		work(start -> {
			JSONObject body = new JSONObject().put("name", tracking.name)
					.put("operator_id", tracking.key.operatorId)
					.put("queue_id", tracking.key.queueId).put("notifications_enabled", enabled)
					.put("position", tracking.position)
					.put("server_version", tracking.serverVersion);
			stage(start, "PATCH", "/v1/trackings/" + tracking.id, body);
			syncNow(start);
		}, callback);
	}

	/**
	 * Sends the persisted pending change with its original idempotency key and returns the
	 * collection_version it produced, or 0 if nothing was pending. On 404, 409 or 422 the change
	 * is discarded and a fresh fetch runs, yet the failure is still rethrown so the user sees it.
	 */
	private long replay(long start) throws Exception {
		JSONObject pending;
		synchronized (this) {
			active(start);
			pending = session == null ? null : session.optJSONObject("pending");
		}
		if (pending == null) return 0;
		try {
			JSONObject response = request(start, pending.getString("method"), pending.getString("path"),
					pending.getJSONObject("body"), pending.getString("key"));
			return response.getLong("collection_version");
		} catch (AccountApi.Failure e) {
			if (e.status == 404 || e.status == 409 || e.status == 422) {
				clearPending(start);
				fetch(start, 0);
			}
			throw e;
		}
	}

	/**
	 * Called after a successful fetch, so a change stays persisted until the server has shown its
	 * effect.
	 */
	private synchronized void clearPending(long start) throws Exception {
		active(start);
		session.remove("pending");
		secrets.write(session);
	}

	/**
	 * Order matters: the replay's version is a floor for fetch(), and the pending change is
	 * cleared only if fetch succeeded. Otherwise it is replayed with the same key next time.
	 */
	private void syncNow(long start) throws Exception {
		fetch(start, replay(start));
		clearPending(start);
		refreshSites(start, null);
	}

	/**
	 * Three passes over the current snapshot: operator phone schedules, site readings and place
	 * outage lookups, each merged into maps seeded from the previous feed. forcedId bypasses the
	 * interval checks for one tracking. Results are written only if something ran, and only onto a
	 * stored projection.
	 */
	private void refreshSites(long start, String forcedId) throws Exception {
		AccountSnapshot current;
		String sid;
		synchronized (this) {
			active(start);
			current = snapshot;
			sid = sessionId();
		}
		Instant now = Instant.now();
		// Works on a copy, so the live snapshot is untouched until a replacement is applied.
		JSONObject feed = new JSONObject(current.scheduleJson);
		Map<String, JSONObject> known = new LinkedHashMap<>();
		Map<String, JSONObject> outages = new LinkedHashMap<>();
		Map<String, JSONObject> schedules = new LinkedHashMap<>();
		JSONArray previous = feed.optJSONArray("site");
		for (int i = 0; previous != null && i < previous.length(); i++) {
			JSONObject item = previous.optJSONObject(i);
			if (item != null) known.put(item.optString("tracking_id"), item);
		}
		JSONArray phone = feed.optJSONArray("phone_outages");
		for (int i = 0; phone != null && i < phone.length(); i++) {
			JSONObject item = phone.optJSONObject(i);
			if (item != null) outages.put(item.optString("tracking_id"), item);
		}
		JSONArray phoneSchedules = feed.optJSONArray("site_schedule");
		for (int i = 0; phoneSchedules != null && i < phoneSchedules.length(); i++) {
			JSONObject item = phoneSchedules.optJSONObject(i);
			if (item != null) schedules.put(item.optString("operator_id"), item);
		}
		boolean changed = false;
		String forcedOperator = null;
		// The forced tracking's operator also gets its phone schedule re-read regardless of
		// interval.
		for (PrototypeStore.Tracking tracking : current.trackings)
			if (tracking.id.equals(forcedId)) forcedOperator = tracking.key.operatorId;
		for (ScheduleRepository.Operator operator : current.operators) {
			if (!operator.phoneSchedule())
				continue;
			if (current.trackings.stream().noneMatch(tracking ->
					tracking.key.operatorId.equals(operator.id)))
				continue;
			DtekSchedule prior = current.phoneSchedules.get(operator.id);
			if (!operator.id.equals(forcedOperator) && prior != null
					&& !prior.due(now, SCHEDULE_INTERVAL))
				continue;
			SiteLookup lookup = SiteLookup.of(operator, api.origin());
			if (!(lookup instanceof DtekLookup))
				continue;
			JSONObject item = schedules.containsKey(operator.id)
					? schedules.get(operator.id) : DtekSchedule.entry(operator.id);
			try {
				DtekLookup.Fact fact = ((DtekLookup) lookup).schedule(
						prior != null && prior.observed != null ? prior.update : "");
				if (fact != null)
					item.put("update", fact.update).put("data", fact.data);
				item.put("observed_at", now.toString()).put("state", "ok").put("error", "");
				// Changes are only announced against a schedule that was observed before.
				if (fact != null && prior != null && prior.observed != null) {
					DtekSchedule updated = new DtekSchedule(item);
					announceSchedule(sid, current, operator, prior, updated, item, now);
				}
			} catch (IOException e) {
				item.put("state", "error").put("error", e instanceof AccountApi.Failure
						? "status" : "network");
			}
			item.put("checked_at", now.toString());
			schedules.put(operator.id, item);
			changed = true;
		}
		for (PrototypeStore.Tracking tracking : current.trackings) {
			if (!tracking.isSite()) continue;
			SiteSchedule last = current.sites.get(tracking.id);
			String place = SiteSchedule.place(tracking);
			// A changed address discards the old entry and bypasses both interval checks.
			boolean placeChanged = last != null && !place.equals(last.place);
			ScheduleRepository.Operator operator = current.operator(tracking.key.operatorId);
			boolean toe = "toe".equals(tracking.siteKind);
			boolean detailed = toe && operator != null && operator.addressSchedule();
			// Toe trackings keep the five-minute floor even when forced. Example: a forced toe
			// refresh three minutes after the last reading is skipped.
			if (toe && last != null && !placeChanged && !last.due(now, TOE_INTERVAL))
				continue;
			// Example: a plain site read 10 minutes ago is skipped (interval 14), while a detailed
			// one is re-read (interval 5).
			if (!tracking.id.equals(forcedId) && last != null && !placeChanged
					&& !last.due(now, detailed ? TOE_INTERVAL : SITE_INTERVAL))
				continue;
			SiteLookup lookup = SiteLookup.of(operator, api.origin());
			if (lookup == null) continue;
			JSONObject item = !placeChanged && known.containsKey(tracking.id)
					? known.get(tracking.id) : SiteSchedule.entry(tracking.id);
			// Notifications need an earlier observation at the same place, so a first reading
			// never notifies.
			boolean hasPrior = !placeChanged && last != null && last.observed != null;
			try {
				// Queues are re-read when the place changed, were never read, or their age has
				// reached QUEUES_AGE.
				boolean refreshQueues = placeChanged || last == null || last.queuesAt == null
						|| Duration.between(last.queuesAt, now).compareTo(SiteSchedule.QUEUES_AGE) >= 0;
				SiteLookup.Reading reading = lookup.read(tracking, refreshQueues, now);
				if (reading.queues != null)
					item.put("queues", SiteSchedule.queues(reading.queues)).put("queues_at", now.toString());
				if (reading.graph != null)
					item.put("graph", reading.graph);
				item.put("events", SiteSchedule.events(reading.events))
						.put("observed_at", now.toString()).put("state", "ok")
						.put("error", "");
				// Called even without a prior observation, so the current events are recorded as
				// already seen.
				announce(sid, tracking, item, reading.events, hasPrior, now);
				if (reading.graph != null && hasPrior)
					announceGraph(sid, tracking, last, item, now);
			} catch (IOException e) {
				item.put("state", "error").put("error", e instanceof AccountApi.Failure
						? "status" : "network");
			}
			item.put("checked_at", now.toString());
			// Stored so the next run can detect a change of place.
			item.put("house_id", tracking.siteHouseId).put("place", place);
			known.put(tracking.id, item);
			changed = true;
		}
		for (PrototypeStore.Tracking tracking : current.trackings) {
			// Outage lookups cover only place trackings; site, RR and address trackings are
			// handled elsewhere.
			if (!tracking.hasPlace() || tracking.isSite() || tracking.isRr()
					|| tracking.isAddress())
				continue;
			CvOutages lookup = CvOutages.of(current.operator(tracking.key.operatorId),
					api.origin());
			if (lookup == null) continue;
			String place = CvOutages.place(tracking);
			JSONObject item = outages.get(tracking.id);
			// A missing entry, or one recorded for another place, restarts as "pending".
			if (item == null || !place.equals(item.optString("place")))
				item = new JSONObject().put("tracking_id", tracking.id)
						.put("place", place)
						.put("state", "pending");
			boolean shortDue = tracking.id.equals(forcedId)
					|| due(item, "emergency_try", now, SITE_INTERVAL);
			boolean longDue = tracking.id.equals(forcedId)
					|| due(item, "planned_try", now, CvOutages.PLANNED_INTERVAL);
			if (!shortDue && !longDue) continue;
			boolean loaded = true;
			// Emergency pass first, then planned. The try time is written before the attempt, so a
			// failed attempt also waits out its interval. Example: emergency tried 5 minutes ago
			// and planned never tried gives only the planned pass.
			for (boolean planned : new boolean[]{false, true}) {
				if (planned ? !longDue : !shortDue) continue;
				item.put(planned ? "planned_try" : "emergency_try", now.toString());
				try {
					JSONArray values = new JSONArray();
					for (CurrentOutage outage : lookup.read(tracking, planned, now))
						values.put(CvOutages.json(outage));
					item.put(planned ? "planned" : "emergency", values)
							.put(planned ? "planned_at" : "checked_at", now.toString());
				} catch (IOException e) {
					loaded = false;
				}
			}
			// "error" if either pass failed; lists loaded earlier stay in the entry.
			item.put("state", loaded ? "ok" : "error").put("source_url", lookup.page);
			outages.put(tracking.id, item);
			changed = true;
		}
		if (!changed) return;
		JSONArray array = new JSONArray();
		for (JSONObject item : known.values()) array.put(item);
		feed.put("site", array);
		JSONArray phoneScheduleEntries = new JSONArray();
		for (JSONObject item : schedules.values()) phoneScheduleEntries.put(item);
		feed.put("site_schedule", phoneScheduleEntries);
		JSONArray phoneOutageEntries = new JSONArray();
		for (JSONObject item : outages.values()) phoneOutageEntries.put(item);
		feed.put("phone_outages", phoneOutageEntries);
		// Rebuilt from the stored projection so trackings and catalog match the stored version.
		// With no stored projection the readings are discarded; the snapshot changes only if
		// apply() accepts.
		synchronized (this) {
			active(start);
			AccountDatabase.Projection projection = database.access().get(userId());
			if (projection == null) return;
			AccountSnapshot updated = new AccountSnapshot(new JSONObject()
					.put("collection_version", projection.version)
					.put("items", new JSONArray(projection.trackings)),
					new JSONObject(projection.catalog), feed);
			if (snapshot.offline()) updated.markOffline(snapshot.failure());
			projection.schedules = updated.scheduleJson;
			if (database.access().apply(projection))
				snapshot = updated;
		}
	}

	/**
	 * Compares each matching tracking's queue signature for today and tomorrow in Schedule.ZONE.
	 * The notification id ends in the hash of the new signature, so one change is announced once.
	 * Seen ids start from the prior entry; the last 60 are kept, e.g. 65 ids leave ids 5 to 64.
	 */
	private void announceSchedule(String sid, AccountSnapshot current,
			ScheduleRepository.Operator operator, DtekSchedule prior,
			DtekSchedule update, JSONObject item, Instant now)
			throws JSONException {
		Set<String> seen = new LinkedHashSet<>(prior.notified);
		LocalDate today = now.atZone(Schedule.ZONE).toLocalDate();
		for (PrototypeStore.Tracking tracking : current.trackings) {
			if (!tracking.key.operatorId.equals(operator.id) || !tracking.notificationsEnabled
					|| tracking.isRr())
				continue;
			String queue = tracking.isSite()
					? SiteSchedule.gpv(tracking, current.sites.get(tracking.id))
					: tracking.key.queueId;
			if (queue == null) continue;
			for (LocalDate date : new LocalDate[]{today, today.plusDays(1)}) {
				String before = prior.signature(queue, date);
				String after = update.signature(queue, date);
				if (after == null || after.equals(before)) continue;
				String id = "dtek-" + tracking.id + "-" + date + "-"
						+ Integer.toHexString(after.hashCode());
				if (seen.add(id) && primary)
					PushNotifications.show(context, this, sid, new JSONObject()
							.put("id", id).put("kind", "changed")
							.put("tracking_id", tracking.id).put("name", tracking.name)
							.put("queue", queue).put("date", date.toString())
							.put("expires_at", date.plusDays(1).atStartOfDay(Schedule.ZONE)
									.toEpochSecond()));
			}
		}
		List<String> keys = new ArrayList<>(seen);
		JSONArray array = new JSONArray();
		for (String value : keys.subList(Math.max(0, keys.size() - 60), keys.size()))
			array.put(value);
		item.put("notified", array);
	}

	/**
	 * Like announceSchedule, but the seen set also merges ids already on the item, which
	 * announce() has just written, so both share one list capped at the newest 100.
	 */
	private void announceGraph(String sid, PrototypeStore.Tracking tracking,
			SiteSchedule before, JSONObject item, Instant now) throws JSONException {
		SiteSchedule update = new SiteSchedule(item);
		String queue = SiteSchedule.gpv(tracking, update);
		Set<String> seen = new LinkedHashSet<>(before.notified);
		JSONArray old = item.optJSONArray("notified");
		for (int i = 0; old != null && i < old.length(); i++) seen.add(old.getString(i));
		LocalDate today = now.atZone(Schedule.ZONE).toLocalDate();
		if (queue != null && tracking.notificationsEnabled)
			for (LocalDate date : new LocalDate[]{today, today.plusDays(1)}) {
				String previous = before.signature(queue, date);
				String current = update.signature(queue, date);
				if (current == null || current.equals(previous)) continue;
				String id = "toe-" + tracking.id + "-" + date + "-"
						+ Integer.toHexString(current.hashCode());
				if (seen.add(id) && primary)
					PushNotifications.show(context, this, sid, new JSONObject().put("id", id)
							.put("kind", "changed").put("tracking_id", tracking.id)
							.put("name", tracking.name).put("queue", queue)
							.put("date", date.toString()).put("expires_at",
									date.plusDays(1).atStartOfDay(Schedule.ZONE)
											.toEpochSecond()));
			}
		List<String> keys = new ArrayList<>(seen);
		JSONArray array = new JSONArray();
		for (String value : keys.subList(Math.max(0, keys.size() - 100), keys.size()))
			array.put(value);
		item.put("notified", array);
	}

	/**
	 * Missing, null or unparseable timestamps count as due. Example: a value 10 minutes old with a
	 * 14-minute interval returns false.
	 */
	private static boolean due(JSONObject item, String field, Instant now, Duration every) {
		if (!item.has(field) || item.isNull(field)) return true;
		try {
			return Duration.between(Instants.parse(item.getString(field)), now).compareTo(every) >= 0;
		} catch (JSONException | DateTimeException ignored) {
			return true;
		}
	}

	/**
	 * Every event key is recorded, even when no notification is sent. Notifications need a prior
	 * observation, an event with no end or an end after now, notifications enabled and the primary
	 * store. The newest 100 keys are kept.
	 */
	private void announce(String sid, PrototypeStore.Tracking tracking, JSONObject item,
			List<SiteLookup.Event> events, boolean hasPrior, Instant now)
			throws JSONException {
		Set<String> seen = new LinkedHashSet<>();
		JSONArray old = item.optJSONArray("notified");
		for (int i = 0; old != null && i < old.length(); i++) seen.add(old.getString(i));
		for (SiteLookup.Event event : events) {
			if (!seen.add(event.key())) continue;
			boolean active = event.end == null || event.end.isAfter(now);
			if (hasPrior && active && tracking.notificationsEnabled && primary)
				PushNotifications.site(context, sid, tracking, event, now);
		}
		List<String> keys = new ArrayList<>(seen);
		JSONArray array = new JSONArray();
		for (String key : keys.subList(Math.max(0, keys.size() - 100), keys.size()))
			array.put(key);
		item.put("notified", array);
	}

	/**
	 * Catalog and trackings failures propagate. Then the feed is fetched, and if its
	 * collection_version differs from the trackings', both are fetched once more before giving up.
	 * A feed failure other than 401 keeps the previous feed, flagged with transport_error.
	 */
	private void fetch(long start, long queued) throws Exception {
		JSONObject catalog = request(start, "GET", CATALOG, null, null);
		JSONObject envelope = request(start, "GET", TRACKINGS, null, null);
		JSONObject schedule;
		try {
			schedule = request(start, "GET", FEED, null, null);
			long collection = schedule.optLong("collection_version",
					envelope.getLong("collection_version"));
			if (collection != envelope.getLong("collection_version")) {
				envelope = request(start, "GET", TRACKINGS, null, null);
				schedule = request(start, "GET", FEED, null, null);
				if (schedule.optLong("collection_version",
						envelope.getLong("collection_version"))
						!= envelope.getLong("collection_version")) throw new IOException("Projection changed");
			}
			// Built only to validate: a malformed combination throws here and takes the fallback
			// path.
			new AccountSnapshot(envelope, catalog, schedule);
			schedule.put("received_at", Instant.now().toString());
		} catch (Exception e) {
			if (e instanceof AccountApi.Failure && ((AccountApi.Failure) e).status == 401)
				throw e;
			synchronized (this) {
				schedule = new JSONObject(snapshot.scheduleJson);
			}
			schedule.put("transport_error", true)
					.put("feed_failure", cause(e).name());
			DiagnosticLog.record(context, "feed", cause(e), e);
		}
		// Locally gathered site data is kept across server refreshes.
		synchronized (this) {
			JSONObject previous = new JSONObject(snapshot.scheduleJson);
			for (String section : new String[]{"site", "site_schedule", "phone_outages"}) {
				JSONArray values = previous.optJSONArray(section);
				if (values != null) schedule.put(section, values);
			}
		}
		AccountSnapshot updated = new AccountSnapshot(envelope, catalog, schedule);
		synchronized (this) {
			active(start);
			// Rejects a projection older than the current snapshot or the version the replay
			// confirmed. Example: replay returned 12 and the fetch gives 11, so it throws and the
			// pending change stays for the next sync.
			if (updated.version < Math.max(snapshot.version, queued))
				throw new IOException("Outdated projection");
			AccountDatabase.Projection projection = new AccountDatabase.Projection();
			projection.userId = userId();
			projection.version = updated.version;
			projection.trackings = envelope.getJSONArray("items").toString();
			projection.catalog = catalog.toString();
			projection.schedules = updated.scheduleJson;
			// The snapshot is replaced only if the database accepts the projection.
			if (database.access().apply(projection)) {
				snapshot = updated;
				projectionReady = true;
			}
		}
	}

	void save(PrototypeStore.Tracking tracking, String name, Schedule.QueueKey key,
			Callback callback) {
		// Keeps the tracking's existing area, or "" for a new tracking.
		save(tracking, name, key, tracking == null ? "" : tracking.area, callback);
	}

	void save(PrototypeStore.Tracking tracking, String name, Schedule.QueueKey key,
			String area, Callback callback) {
		work(start -> {
			// New trackings go at the end of the list with notifications on; an empty area is sent
			// as JSON null.
			JSONObject body = new JSONObject().put("type", "queue").put("name", name.trim())
					.put("operator_id", key.operatorId).put("queue_id", key.queueId)
					.put("notifications_enabled", tracking == null
							|| tracking.notificationsEnabled)
					.put("position", tracking == null ? snapshot().trackings.size()
							: tracking.position).put("area", area.isEmpty()
							? JSONObject.NULL : area);
			if (tracking != null) body.put("server_version", tracking.serverVersion);
			stage(start, tracking == null ? "POST" : "PATCH",
					"/v1/trackings" + (tracking == null ? "" : "/" + tracking.id), body);
			syncNow(start);
		}, callback);
	}

	void remove(PrototypeStore.Tracking tracking, Callback callback) {
		work(start -> {
			stage(start, "DELETE", "/v1/trackings/" + tracking.id,
					new JSONObject().put("server_version", tracking.serverVersion));
			syncNow(start);
		}, callback);
	}

	void saveRr(PrototypeStore.Tracking tracking, String name, String rr,
			boolean notifications, Callback callback) {
		work(start -> {
			JSONObject body = new JSONObject().put("name", name.trim())
					.put("notifications_enabled", notifications)
					.put("position", tracking == null ? snapshot().trackings.size()
							: tracking.position);
			// The RR value is sent only on creation; updates carry server_version instead.
			if (tracking == null) body.put("rr", rr);
			else body.put("server_version", tracking.serverVersion);
			stage(start, tracking == null ? "POST" : "PATCH",
					"/v1/rr-trackings" + (tracking == null ? "" : "/" + tracking.id), body);
			syncNow(start);
		}, callback);
	}

	void saveSite(PrototypeStore.Tracking tracking, JSONObject host, String name,
			boolean notifications, Callback callback) {
		work(start -> {
			JSONObject body = new JSONObject().put("name", name.trim())
					.put("notifications_enabled", notifications)
					.put("position", tracking == null ? snapshot().trackings.size()
							: tracking.position);
			// Creation sends the site fields flat; an update sends them nested under "site", and
			// only when a new host is given.
			if (tracking == null) {
				body.put("operator_id", host.getString("operator_id"));
				for (String field : SITE_FIELDS)
					body.put(field, host.opt(field) == null ? JSONObject.NULL : host.get(field));
			} else {
				body.put("server_version", tracking.serverVersion);
				if (host != null) {
					JSONObject site = new JSONObject();
					for (String field : SITE_FIELDS)
						site.put(field, host.opt(field) == null ? JSONObject.NULL : host.get(field));
					body.put("site", site);
				}
			}
			stage(start, tracking == null ? "POST" : "PATCH",
					"/v1/site-trackings" + (tracking == null ? "" : "/" + tracking.id), body);
			syncNow(start);
		}, callback);
	}

	void refreshSite(PrototypeStore.Tracking tracking, Callback callback) {
		ScheduleRepository.Operator operator = snapshot().operator(tracking.key.operatorId);
		// Operators with server-side lookups refresh on the server and then sync. Otherwise the
		// lookup runs locally for this tracking only, without fetching the projection.
		if (SiteLookup.Server.offered(operator)) work(start -> {
			request(start, "POST", "/v1/site-trackings/" + tracking.id + "/refresh",
					new JSONObject(), null);
			syncNow(start);
		}, callback);
		else work(start -> refreshSites(start, tracking.id), callback);
	}

	/**
	 * Runs on the calling thread with the generation current at the call; it aborts only if the
	 * account changes mid-call.
	 */
	JSONObject siteRequest(String path) throws Exception {
		long start;
		synchronized (this) {
			start = generation;
		}
		return request(start, "GET", path, null, null);
	}

	JSONObject sitePost(String path, JSONObject body) throws Exception {
		long start;
		synchronized (this) {
			start = generation;
		}
		return request(start, "POST", path, body, null);
	}

	interface SiteCall<T> {
		T call(SiteLookup lookup) throws Exception;
	}

	interface SiteResult<T> {
		void done(T value, int message);
	}

	<T> void siteSearch(ScheduleRepository.Operator operator, SiteCall<T> call,
			SiteResult<T> callback) {
		// The generation is captured before the lookup is built, so a result for an older account
		// is dropped before the callback.
		long start;
		synchronized (this) {
			start = generation;
		}
		// The server-backed lookup wins when offered; otherwise a local lookup, which may be null
		// and then fails with site_unavailable.
		SiteLookup lookup = SiteLookup.Server.offered(operator) ? new SiteLookup.Server(this, operator)
				: SiteLookup.of(operator, api == null ? "" : api.origin());
		lookups.execute(() -> {
			T value = null;
			int message = 0;
			try {
				if (lookup == null) throw new IOException("No site lookup");
				value = call.call(lookup);
			} catch (Exception e) {
				// Refused carries its own message; every other failure shows site_unavailable.
				message = e instanceof SiteLookup.Refused ? ((SiteLookup.Refused) e).message
						: R.string.site_unavailable;
			}
			final T result = value;
			final int finished = message;
			main.post(() -> {
				synchronized (this) {
					if (start != generation) return;
				}
				callback.done(result, finished);
			});
		});
	}

	/**
	 * Returns null when the cached map belongs to an earlier generation.
	 */
	synchronized JSONObject cachedMap() {
		return mapGeneration == generation ? map : null;
	}

	/**
	 * Long.MAX_VALUE when nothing is cached, so any freshness test treats it as stale.
	 */
	synchronized long mapAge() {
		return mapGeneration == generation && map != null
				? System.currentTimeMillis() - mapAt : Long.MAX_VALUE;
	}

	/**
	 * Not routed through work(), so it ignores busy. The reply is parsed for validation before
	 * caching; a 401 signs out.
	 */
	void outageMap(ChallengeCallback callback) {
		long start;
		synchronized (this) {
			start = generation;
		}
		executor.execute(() -> {
			JSONObject value = null;
			int message = 0;
			try {
				value = request(start, "GET", "/v1/outage-map?regions_version=2&weights_version=2",
						null, null);
				OutageMap.parse(value);
				synchronized (this) {
					if (start == generation) {
						map = value;
						mapAt = System.currentTimeMillis();
						mapGeneration = start;
					}
				}
			} catch (AccountApi.Failure e) {
				message = e.status == 401 ? R.string.account_expired
						: e.status == 429 ? R.string.account_rate_limited
						: R.string.account_network_error;
				if (e.status == 401) synchronized (this) {
					if (generation == start) clearAccount();
				}
			} catch (Exception e) {
				message = R.string.account_network_error;
			}
			final JSONObject result = value;
			final int finished = message;
			main.post(() -> {
				synchronized (this) {
					if (start != generation) return;
				}
				// Publishes only on error, since a 401 may have cleared the account.
				if (finished != 0) publish();
				callback.done(result, finished);
			});
		});
	}

	void addressSearch(String path, ChallengeCallback callback) {
		long start;
		synchronized (this) {
			start = generation;
		}
		executor.execute(() -> {
			JSONObject value = null;
			int message = 0;
			try {
				// Every failure collapses to account_network_error; unlike outageMap, a 401 here
				// does not sign out.
				value = request(start, "GET", path, null, null);
			} catch (Exception e) {
				message = R.string.account_network_error;
			}
			final JSONObject result = value;
			final int finished = message;
			main.post(() -> {
				synchronized (this) {
					if (start != generation) return;
				}
				callback.done(result, finished);
			});
		});
	}

	void addressPost(String path, JSONObject body, ChallengeCallback callback) {
		long start;
		synchronized (this) {
			start = generation;
		}
		executor.execute(() -> {
			JSONObject value = null;
			int message = 0;
			try {
				value = request(start, "POST", path, body, null);
			} catch (Exception e) {
				message = R.string.account_network_error;
			}
			final JSONObject result = value;
			final int finished = message;
			main.post(() -> {
				synchronized (this) {
					if (start != generation) return;
				}
				callback.done(result, finished);
			});
		});
	}

	void saveAddress(PrototypeStore.Tracking tracking, JSONObject address, long catalogVersion,
			String name, String manualQueue, Callback callback) {
		work(start -> {
			JSONObject body = new JSONObject().put("name", name.trim())
					.put("position", tracking == null ? snapshot().trackings.size()
							: tracking.position)
					.put("notifications_enabled", tracking == null || tracking.notificationsEnabled);
			// Creation pins the address to the catalog edition it came from; a manual queue is
			// sent only on creation.
			if (tracking == null)
				body.put("address_id", address.getString("address_id"))
						.put("edition", catalogVersion);
			else body.put("server_version", tracking.serverVersion);
			if (tracking == null && manualQueue != null)
				body.put("manual_queue_id", manualQueue);
			stage(start, tracking == null ? "POST" : "PATCH",
					"/v1/address-trackings" + (tracking == null ? "" : "/" + tracking.id), body);
			syncNow(start);
		}, callback);
	}

	void savePlace(PrototypeStore.Tracking tracking, String operator, String city, String street,
			String house, String queue, long edition, String name, boolean fromNeighbours,
			String placeAccount, Callback callback) {
		work(start -> {
			JSONObject body = new JSONObject().put("settlement_id", city)
					.put("street", street.trim()).put("house", house.trim())
					.put("queue_id", queue);
			if (fromNeighbours) body.put("queue_hint", true);
			if (placeAccount != null) body.put("account", placeAccount);
			// An edition is sent only when it is positive.
			if (edition > 0) body.put("edition", edition);
			if (tracking == null) body.put("operator_id", operator).put("name", name.trim())
					.put("notifications_enabled", true)
					.put("position", snapshot().trackings.size());
			else body.put("server_version", tracking.serverVersion);
			// An update replaces the tracking's place with PUT rather than PATCH.
			stage(start, tracking == null ? "POST" : "PUT",
					tracking == null ? "/v1/place-trackings"
							: "/v1/trackings/" + tracking.id + "/place", body);
			syncNow(start);
		}, callback);
	}

	void removePlace(PrototypeStore.Tracking tracking, Callback callback) {
		work(start -> {
			stage(start, "DELETE", "/v1/trackings/" + tracking.id + "/place",
					new JSONObject().put("server_version", tracking.serverVersion));
			syncNow(start);
		}, callback);
	}

	void refreshOutages(PrototypeStore.Tracking tracking, Callback callback) {
		work(start -> {
			// Sent directly instead of staged, so it is not replayed if the sync fails.
			request(start, "POST", "/v1/address-trackings/" + tracking.id + "/outages/refresh",
					new JSONObject(), null);
			syncNow(start);
		}, callback);
	}

	void useManualQueue(PrototypeStore.Tracking tracking, String queue, Callback callback) {
		work(start -> {
			stage(start, "POST", "/v1/address-trackings/" + tracking.id + "/manual-queue",
					new JSONObject().put("queue_id", queue)
							.put("server_version", tracking.serverVersion));
			syncNow(start);
		}, callback);
	}

	// Only one change may wait for replay; it keeps its idempotency key until the server confirms it.
	private synchronized void stage(long start, String method, String path,
			JSONObject body) throws Exception {
		active(start);
		// An identical retry keeps the existing entry and its key, so the server sees the same
		// idempotency key. A different change while one is pending is refused with PendingChange,
		// shown as account_pending. The entry is persisted before any request is sent.
		JSONObject pending = session.optJSONObject("pending");
		if (pending != null) {
			if (!pending.getString("method").equals(method)
					|| !pending.getString("path").equals(path)
					|| !pending.getJSONObject("body").toString().equals(body.toString()))
				throw new PendingChange();
			return;
		}
		session.put("pending", new JSONObject().put("method", method).put("path", path)
				.put("body", body).put("key", UUID.randomUUID().toString()));
		secrets.write(session);
	}

	void logout(boolean everywhere, Callback callback) {
		if (everywhere) {
			// Signs out locally only after the server accepts logout-all; on failure the account
			// stays signed in and the message is passed on.
			work(start -> request(start, "POST", "/v1/auth/logout-all", new JSONObject(), null),
					message -> {
						if (message == 0) logout(false, callback);
						else if (callback != null) callback.done(message);
					});
			return;
		}
		JSONObject stored;
		synchronized (this) {
			stored = session;
			// Invalidates every queued or running task for this account before local state is
			// reset.
			generation++;
			session = null;
			secrets.clear();
			snapshot = AccountSnapshot.empty();
			busy = false;
			lastError = 0;
			if (primary) PushWork.suspend(context);
		}
		if (primary) {
			new WidgetStore(context).clear();
			EnergyWidgetProvider.refresh(context, this);
		}
		publish();
		// Runs after tasks already queued, which fail their active() checks. The server logout is
		// best effort with a refreshed token if needed; failure reports account_logout_local.
		executor.execute(() -> {
			database.access().clear();
			int message = 0;
			if (stored != null) try {
			if (api != null) {
				JSONObject usable = stored;
				if (usable.getLong("access_expires_at") <= System.currentTimeMillis() / 1000)
					usable = api.request("POST", "/v1/auth/refresh", new JSONObject()
							.put("refresh_token", usable.getString("refresh_token")), null, null);
				api.request("POST", "/v1/auth/logout", new JSONObject(),
						usable.getString("access_token"), null);
			}
		} catch (Exception ignored) {
				message = R.string.account_logout_local;
			}
			final int result = message;
			main.post(() -> {
				if (callback != null) callback.done(result);
			});
		});
	}

	/**
	 * Lookups are not awaited; account tasks get up to 30 seconds before the database closes.
	 */
	void close() throws Exception {
		lookups.shutdown();
		executor.shutdown();
		executor.awaitTermination(30, TimeUnit.SECONDS);
		database.close();
	}

	private interface Work {
		/**
		 * Receives the generation captured by work().
		 */
		void run(long generation) throws Exception;
	}

	/**
	 * Thrown by stage() when a different change is already waiting for replay.
	 */
	private static final class PendingChange extends Exception {
	}

	private static final class DeletionFailure extends Exception {
		/**
		 * String resource shown to the user as-is.
		 */
		final int message;

		DeletionFailure(int message) {
			this.message = message;
		}
	}

	interface Callback {
		/**
		 * 0 means success; otherwise a string resource id.
		 */
		void done(int message);
	}

	interface ReportCallback {
		/**
		 * reportId is 0 unless the report was accepted.
		 */
		void done(long reportId, int message);
	}

	interface ChallengeCallback {
		/**
		 * Also used for map and address results; the object is null whenever message is non-zero.
		 */
		void done(JSONObject challenge, int message);
	}
}
