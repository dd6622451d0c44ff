/*
 * Stand-in for Google sign-in: replaces the Credential Manager provider of Google Play services
 * (class CredentialProviderPlayServicesImpl of androidx.credentials:credentials-play-services-auth)
 * and the Google account sheet behind it. The credentials library finds it the way it finds the
 * real one: by the class name in the androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data of a
 * service in the app's manifest, built reflectively with its (Context) constructor. It answers a
 * request carrying a Google ID token option (GetSignInWithGoogleOption or GetGoogleIdOption) with
 * a GoogleIdTokenCredential for one test account, whose ID token is JWT-shaped
 * (base64url header.payload.signature, no padding):
 *   header    {"alg":"RS256","kid":"belvozo-stand-in","typ":"JWT"}
 *   payload   {"iss":"https://accounts.google.com","azp":<serverClientId>,"aud":<serverClientId>,
 *              "sub":SUBJECT,"email":EMAIL,"email_verified":true,"name":NAME,
 *              "nonce":<the request's nonce>,"iat":<now, epoch s>,"exp":<iat + 3600>}
 *   signature base64url(SHA-256 of the ASCII text "<header>.<payload>") - a checksum, not a key
 * The account server stand-in decodes the payload and accepts the token only with a nonce it
 * issued. The answer is posted through the caller's executor, as the real sheet answers later.
 * Tests may set CANCEL (the user closes the sheet), NO_ACCOUNT (the phone has no Google account
 * to offer) or change the account fields; they are never
 * set by the app.
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {
    /** When true, the next requests end as if the user closed the account sheet. */
    public static volatile boolean CANCEL;
    /** When true, the next requests fail as on a phone without a Google account. */
    public static volatile boolean NO_ACCOUNT;
    /** The Google account the sheet offers. */
    public static volatile String SUBJECT = "104729000000000000001";
    public static volatile String EMAIL = "tester@example.com";
    public static volatile String NAME = "Тест Тестенко";
    /** Counts requests answered with a token, and clearCredentialState calls. */
    public static final AtomicInteger ISSUED = new AtomicInteger();
    public static final AtomicInteger CLEARED = new AtomicInteger();

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    /** Resets the switches; for a test's setup. */
    public static void reset() {
        CANCEL = false;
        NO_ACCOUNT = false;
        SUBJECT = "104729000000000000001";
        EMAIL = "tester@example.com";
        NAME = "Тест Тестенко";
        ISSUED.set(0);
        CLEARED.set(0);
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal signal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String clientId = null;
        String nonce = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType()))
                continue;
            Bundle data = option.getRequestData();
            try {
                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(data.getString(
                        GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE))) {
                    GetSignInWithGoogleOption google = GetSignInWithGoogleOption.createFrom(data);
                    clientId = google.getServerClientId();
                    nonce = google.getNonce();
                } else {
                    GetGoogleIdOption google = GetGoogleIdOption.createFrom(data);
                    clientId = google.getServerClientId();
                    nonce = google.getNonce();
                }
            } catch (Exception e) {
                clientId = null;
            }
            if (clientId != null) break;
        }
        GetCredentialException failure = null;
        GetCredentialResponse response = null;
        if (CANCEL) failure = new GetCredentialCancellationException("Closed by the user");
        else if (clientId == null || NO_ACCOUNT) failure = new NoCredentialException("No Google ID option");
        else response = new GetCredentialResponse(new GoogleIdTokenCredential.Builder()
                .setId(EMAIL).setIdToken(token(clientId, nonce)).setDisplayName(NAME).build());
        GetCredentialException error = failure;
        GetCredentialResponse result = response;
        executor.execute(() -> {
            // Like the real provider: once the request is cancelled no answer is given.
            if (signal != null && signal.isCanceled()) return;
            if (result != null) {
                ISSUED.incrementAndGet();
                callback.onResult(result);
            } else {
                callback.onError(error);
            }
        });
    }

    /** The ID token described at the top of this file; nonce null leaves the claim out. */
    public static String token(String clientId, String nonce) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject header = new JSONObject().put("alg", "RS256").put("kid", "belvozo-stand-in")
                    .put("typ", "JWT");
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("azp", clientId).put("aud", clientId).put("sub", SUBJECT)
                    .put("email", EMAIL).put("email_verified", true).put("name", NAME)
                    .put("iat", now).put("exp", now + 3600);
            if (nonce != null) payload.put("nonce", nonce);
            String signed = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + base64(payload.toString().getBytes(StandardCharsets.UTF_8));
            return signed + "." + base64(MessageDigest.getInstance("SHA-256")
                    .digest(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal signal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(
                new CreateCredentialUnsupportedException("Not offered by the stand-in")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        CLEARED.incrementAndGet();
        executor.execute(() -> callback.onResult(null));
    }
}
