/*
 * The app release the account server stand-in offers: /android-release.json describes the
 * release named in release.json, with the size and SHA-256 of the APK file beside it, and
 * /downloads/belvozo-<version>.apk serves that file.
 */
package stubs.account;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.account.AccountServer.Fail;

final class Release {
    private Release() {}

    private static String file() {
        return "belvozo-" + Data.get().release.optString("version") + ".apk";
    }

    private static byte[] bytes() {
        File apk = Data.get().file(file());
        try {
            return Files.readAllBytes(apk.toPath());
        } catch (IOException missing) {
            throw new Fail(404, "release_file_missing");
        }
    }

    static JSONObject descriptor() throws JSONException {
        JSONObject release = Data.get().release;
        byte[] apk = bytes();
        String sha256;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
            sha256 = hex.toString();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        return Json.object("package", release.getString("package"), "version_code", release.getInt("version_code"),
                "version", release.getString("version"), "apk", "/downloads/" + file(), "size", apk.length,
                "sha256", sha256);
    }

    static byte[] apk(String name) {
        if (!name.equals(file())) throw new Fail(404, "not_found");
        return bytes();
    }
}
