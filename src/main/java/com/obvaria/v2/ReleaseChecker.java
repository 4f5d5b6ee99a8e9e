/*
 * Asks the hosting service's releases API for the latest published release and classifies it
 * against the installed version. check makes one bounded HTTP request and passes the status code
 * and body to readResponse, which can also be called directly with a response already in hand.
 * readResponse maps 404 to NO_RELEASE, rejects drafts, prereleases and non-stable tags, and
 * compares versions through stableVersion and isNewer. Every error path becomes a FAILED result
 * with an empty version, so callers only ever branch on Status.
 */
package com.obvaria.v2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ReleaseChecker {
    static final String REPOSITORY_URL = "https://github.com/example-owner/Pocket-Ledger";
    static final String RELEASES_URL = REPOSITORY_URL + "/releases/latest";
    static final String API_URL = "https://api.github.com/repos/example-owner/Pocket-Ledger/releases/latest";
    /**
     * Body cap of 262144 bytes; a longer response counts as a failure rather than being truncated
     * and parsed.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * Accepts an optional v or V, three dot-separated numbers without leading zeros, and optional
     * build metadata after a plus; a hyphenated pre-release suffix never matches. Group 1 is the
     * bare core, so "v1.2.3+build.5" yields "1.2.3", while "1.02.3" and "1.2.3-rc.1" are rejected.
     */
    private static final Pattern STABLE = Pattern.compile(
            "^[vV]?((?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*))"
                    + "(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?$");

    enum Status {UPDATE, CURRENT, NO_RELEASE, FAILED}

    /**
     * version holds the normalized latest release for UPDATE and CURRENT, and is empty for
     * NO_RELEASE and FAILED.
     */
    static final class Result {
        final Status status;
        final String version;

        Result(Status status, String version) {
            this.status = status;
            this.version = version;
        }
    }

    static Result check(String installedVersion) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API_URL).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Redirects are not followed, so any 3xx answer reaches readResponse as a non-200
            // status and fails.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            connection.setRequestProperty("User-Agent", "ObvaRia-Android");
            int status = connection.getResponseCode();
            // Error bodies are never read; a 404 still becomes NO_RELEASE through readResponse.
            if (status != 200) return readResponse(status, "", installedVersion);
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checked against the running total before each write, so the loop stops as
                    // soon as the next chunk would pass the cap.
                    if (body.size() + read > MAX_RESPONSE_BYTES) return failed();
                    body.write(buffer, 0, read);
                }
                return readResponse(status, new String(body.toByteArray(), StandardCharsets.UTF_8),
                        installedVersion);
            }
        } catch (Exception error) {
            return failed();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static Result readResponse(int statusCode, String body, String installedVersion) {
        if (statusCode == 404) return new Result(Status.NO_RELEASE, "");
        if (statusCode != 200) return failed();
        try {
            JSONObject payload = new JSONObject(body);
            // A missing draft or prerelease field defaults to true, so a payload that omits either
            // flag is treated as unpublishable and fails.
            if (payload.optBoolean("draft", true) || payload.optBoolean("prerelease", true)) {
                return failed();
            }
            String latest = stableVersion(payload.optString("tag_name", ""));
            // An installed version that cannot be parsed also fails, instead of reporting a
            // comparison that could not be made.
            if (latest == null || stableVersion(installedVersion) == null) return failed();
            boolean newer = isNewer(latest, installedVersion);
            return new Result(newer ? Status.UPDATE : Status.CURRENT, latest);
        } catch (Exception error) {
            return failed();
        }
    }

    static String stableVersion(String value) {
        // The length limit bounds the regex work on long input; null and over-long values both
        // count as non-stable.
        if (value == null || value.length() > 128) return null;
        Matcher matcher = STABLE.matcher(value);
        return matcher.matches() ? matcher.group(1) : null;
    }

    static boolean isNewer(String candidate, String installed) {
        String newVersion = stableVersion(candidate);
        String oldVersion = stableVersion(installed);
        if (newVersion == null || oldVersion == null) return false;
        // The pattern guarantees both cores have exactly three numeric parts, so indexes 0 to 2
        // stay in range, and BigInteger keeps parts longer than a long from overflowing. For
        // 1.10.0 against 1.9.9 the loop decides at index 1, where 10 > 9; equal versions fall
        // through to false.
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        for (int index = 0; index < 3; index++) {
            BigInteger newPart = new BigInteger(newParts[index]);
            BigInteger oldPart = new BigInteger(oldParts[index]);
            int comparison = newPart.compareTo(oldPart);
            if (comparison != 0) return comparison > 0;
        }
        return false;
    }

    private static Result failed() {
        return new Result(Status.FAILED, "");
    }
}
