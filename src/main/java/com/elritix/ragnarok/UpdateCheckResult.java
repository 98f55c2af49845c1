package com.elritix.ragnarok;

/**
 * Everything the checker learned, folded onto the one device this build runs on.
 *
 * <ul>
 *   <li>{@link Status#UPDATE_AVAILABLE} names a newer release in {@link #manifest}.</li>
 *   <li>{@link Status#NO_UPDATE} means nothing newer than the
 *       {@linkplain #installedVersionCode installed} build is published, or this build
 *       does not check for updates.</li>
 *   <li>{@link Status#FAILED} means the update.json could not be consulted.</li>
 * </ul>
 */
final class UpdateCheckResult {

    enum Status {
        /** Nothing newer than the installed build is published, or there is no
         *  update.json to check. */
        NO_UPDATE,
        /** {@link #manifest} points at a release to install. */
        UPDATE_AVAILABLE,
        /** An update.json may exist but could not be consulted. */
        FAILED
    }

    /** How this build is distributed, so the caller learns it without looking it up
     *  itself. */
    enum Channel {
        /** This build was not installed by Google Play. */
        APK,
        /** This build came from Google Play, which is the installer of record. */
        PLAY_STORE
    }

    /**
     * Decides which other fields carry meaning: manifest is non-null only for UPDATE_AVAILABLE,
     * and error only for FAILED.
     */
    final Status status;

    /** How this build is distributed. */
    final Channel channel;

    /** Whether {@link #manifest} marks the update as mandatory for the installed build. */
    final boolean mandatory;

    /** The release to install, or {@code null}; see {@link Status}. */
    final UpdateManifest manifest;

    /** The version code of the installed build the manifest was measured against. */
    final long installedVersionCode;

    /** Why {@link Status#FAILED FAILED}, else {@code null}. */
    final String error;

    /** The result came from the cached update.json rather than a live one. */
    final boolean fromCache;

    UpdateCheckResult(Status status, Channel channel, boolean mandatory,
            UpdateManifest manifest, long installedVersionCode, String error,
            boolean fromCache) {
        this.status = status;
        this.channel = channel;
        this.mandatory = mandatory;
        this.manifest = manifest;
        this.installedVersionCode = installedVersionCode;
        this.error = error;
        this.fromCache = fromCache;
    }

    /**
     * Nothing newer is offered, so the result is never mandatory and never from the cache.
     */
    static UpdateCheckResult noUpdate(Channel channel, long installedVersionCode) {
        return new UpdateCheckResult(Status.NO_UPDATE, channel, false, null,
                installedVersionCode, null, false);
    }

    /**
     * Failures carry no manifest, so a caller cannot act on a release it could not confirm.
     */
    static UpdateCheckResult failed(
            Channel channel, long installedVersionCode, String error) {
        return new UpdateCheckResult(Status.FAILED, channel, false, null,
                installedVersionCode, error, false);
    }

    /**
     * Mandatory is derived here from the manifest and the installed code, so it always matches the
     * version this result was measured against.
     */
    static UpdateCheckResult available(Channel channel, UpdateManifest manifest,
            long installedVersionCode, boolean fromCache) {
        return new UpdateCheckResult(Status.UPDATE_AVAILABLE, channel,
                manifest.isMandatoryFor(installedVersionCode), manifest,
                installedVersionCode, null, fromCache);
    }

    @Override
    public String toString() {
        // The output reads like "UPDATE_AVAILABLE <manifest>, mandatory, APK install of 42", with
        // optional parts left out when they don't apply.
        StringBuilder out = new StringBuilder().append(status.name());
        if (manifest != null) out.append(' ').append(manifest);
        if (mandatory) out.append(", mandatory");
        if (fromCache) out.append(", from cache");
        out.append(", ").append(channel).append(" install of ")
                .append(installedVersionCode);
        if (error != null) out.append(": ").append(error);
        return out.toString();
    }
}
