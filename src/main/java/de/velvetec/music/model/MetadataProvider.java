package de.velvetec.music.model;

import android.support.v4.media.MediaMetadataCompat;

import kotlin.jvm.internal.Intrinsics;

public abstract interface MetadataProvider {
	public abstract MediaMetadataCompat getMetadata();

	public abstract MediaMetadataCompat.Builder configureMetadata(MediaMetadataCompat.Builder builder);

	public static final class MetadataDefaults
	{
		/**
		 * Starts from an empty builder and lets the provider fill it, so every call builds a new
		 * metadata object.
		 */
		public static MediaMetadataCompat buildMetadata(MetadataProvider $this) {
			MediaMetadataCompat mediaMetadataCompat = $this.configureMetadata(new MediaMetadataCompat.Builder()).build();
			// Throws if build returned null.
			Intrinsics.checkExpressionValueIsNotNull(mediaMetadataCompat, "MediaMetadataCompat.Buil…ta()\n            .build()");

			return mediaMetadataCompat;
		}
	}
}
