/*
 * Manages MediaStore's external audio playlists through a ContentResolver: it creates a playlist
 * by name, deletes and renames by id, and adds, removes and reorders members. The class keeps no
 * state. A single instance is built when the class loads and exposed through the static instance
 * field. The member methods take a playlist id, such as the one getOrCreatePlaylist returns for a
 * newly created playlist.
 */
package de.velvetec.music.util2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Audio.Playlists.Members;

import java.util.List;

import android.support.v4.content.ContentResolverCompat;

import kotlin.jvm.internal.Intrinsics;

public final class PlaylistManager {
  public static PlaylistManager instance = null;

  public final long getOrCreatePlaylist(ContentResolver contentResolver, String name) {
    Intrinsics.checkParameterIsNotNull(contentResolver, "contentResolver");
    Intrinsics.checkParameterIsNotNull(name, "name");
    boolean exists = false;
    // Looks for a playlist with exactly this name, passing the name as a selection argument.
    Cursor cursor = ContentResolverCompat.query(contentResolver, Playlists.EXTERNAL_CONTENT_URI, null, "name = ?", new String[]{name}, null, null);
    long result;
    if (cursor != null && cursor.moveToFirst()) {
      exists = true;
    }
    // An existing playlist's id is not returned: a match yields -1, and only a newly inserted
    // playlist yields its id.
    if (exists) {
      cursor.close();
      result = -1;
    } else {
      // Here the cursor is either null or has no rows; it is closed if present before the insert.
      if (cursor != null) {
        cursor.close();
      }
      Uri uri = Playlists.EXTERNAL_CONTENT_URI;
      ContentValues contentValues = new ContentValues();
      contentValues.put("name", name);
      // parseId reads the trailing numeric segment of the Uri that insert returns, and that number
      // is the new playlist id.
      result = ContentUris.parseId(contentResolver.insert(uri, contentValues));
    }
    return result;
  }

  public final int deletePlaylist(Context context, long playlistId) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    // Returns the number of rows deleted, so 0 means no playlist had that id.
    return context.getContentResolver().delete(Playlists.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{String.valueOf(playlistId)});
  }

  public final boolean renamePlaylist(ContentResolver contentResolver, long playlistId, String newName) {
    Intrinsics.checkParameterIsNotNull(contentResolver, "contentResolver");
    Intrinsics.checkParameterIsNotNull(newName, "newName");
    ContentValues contentValues = new ContentValues();
    contentValues.put("name", newName);
    // update returns the count of affected rows, and any non-zero count is reported as success.
    if (contentResolver.update(Playlists.EXTERNAL_CONTENT_URI, contentValues, "_id = ?", new String[]{String.valueOf(playlistId)}) != 0) {
      return true;
    }
    return false;
  }

  public final boolean addMembers(ContentResolver contentResolver, long playlistId, List<Long> memberIds) {
    Intrinsics.checkParameterIsNotNull(contentResolver, "contentResolver");
    Intrinsics.checkParameterIsNotNull(memberIds, "memberIds");
    boolean inserted = false;
    Uri contentUri = Members.getContentUri("external", playlistId);
    Cursor cursor = ContentResolverCompat.query(contentResolver, contentUri, null, null, null, null, null);
    // A null cursor skips the insert entirely, and the method returns false.
    if (cursor != null) {
      // play_order of the new members continues after the members already in the playlist
      int startOrder = cursor.getCount();
      cursor.close();
      int first = 0;
      int lastIndex = memberIds.size() - 1;
      ContentValues[] memberValues = new ContentValues[memberIds.size()];
      // For an empty memberIds the loop is skipped and bulkInsert receives an empty array, yet the
      // method still returns true.
      if (first <= lastIndex) {
        int index = first;
        while (true) {
          ContentValues contentValues = new ContentValues();
          contentValues.put("audio_id", memberIds.get(index));
          // play_order continues after the existing count and starts at 1. With 3 members present,
          // ids at indexes 0 and 1 get orders 4 and 5.
          contentValues.put("play_order", index + startOrder + 1);
          memberValues[index] = contentValues;
          if (index == lastIndex) {
            break;
          }
          index++;
        }
      }
      contentResolver.bulkInsert(contentUri, memberValues);
      inserted = true;
    }
    return inserted;
  }

  public final void removeMembers(ContentResolver contentResolver, long playlistId, List<Long> memberIds) {
    Intrinsics.checkParameterIsNotNull(contentResolver, "contentResolver");
    Intrinsics.checkParameterIsNotNull(memberIds, "memberIds");
    Uri contentUri = Members.getContentUri("external", playlistId);
    // Each id is deleted in its own call, matched against the members table's _id column, and no
    // count is kept. A null element throws when it is unboxed.
    for (Long memberId : memberIds) {
      contentResolver.delete(contentUri, "_id = ?", new String[]{String.valueOf(memberId.longValue())});
    }
  }

  public final boolean moveMember(ContentResolver contentResolver, long playlistId, int from, int to) {
    Intrinsics.checkParameterIsNotNull(contentResolver, "contentResolver");
    // Delegates to MediaStore's Members.moveItem, where from and to are positions within the
    // playlist and the boolean reports whether the move succeeded.
    return Members.moveItem(contentResolver, playlistId, from, to);
  }

  static {
    new PlaylistManager();
  }

  private PlaylistManager() {
    instance = this;
  }
}
