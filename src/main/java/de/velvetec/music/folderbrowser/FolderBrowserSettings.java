/*
 * Holds the options for a folder browser: title resource, mode, root and start directories, an
 * extension filter, and whether directories can be selected. The private constructor fills in
 * defaults, and the nested Builder is the only way to get an instance. The Builder changes fields
 * through the public setters, and build returns that same object. Later setter or with-calls
 * therefore change the settings for everything that holds a reference to them.
 */
package de.velvetec.music.folderbrowser;

import android.os.Environment;

import de.velvetec.music.R;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FolderBrowserSettings {
  private int mode;
  private int titleRes;
  private File rootDirectory;
  /**
   * Starts as an empty array while filterByExtension starts as true.
   */
  private String[] extensions;
  private boolean filterByExtension;
  private boolean selectDirectories;
  private File startDirectory;

  /**
   * Wraps one settings object and changes it in place; each with-method returns the same builder
   * for chaining.
   */
  public static final class Builder {
    private final FolderBrowserSettings settings;

    public final Builder withTitleRes(int titleRes) {
      this.settings.setTitleRes(titleRes);
      return this;
    }

    public final Builder withRootDirectory(File directory) {
      Intrinsics.checkParameterIsNotNull(directory, "dir");
      this.settings.setRootDirectory(directory);
      return this;
    }

    /**
     * Only wraps the string in a File and delegates; the path is not checked against the
     * filesystem.
     */
    public final Builder withStartDirectoryPath(String path) {
      Intrinsics.checkParameterIsNotNull(path, "dir");
      return withStartDirectory(new File(path));
    }

    public final Builder withStartDirectory(File directory) {
      Intrinsics.checkParameterIsNotNull(directory, "dir");
      this.settings.setStartDirectory(directory);
      return this;
    }

    public final Builder withSelectDirectories(boolean selectDirectories) {
      this.settings.setSelectDirectories(selectDirectories);
      return this;
    }

    /**
     * This also sets filtering to true. Because filtering is already on by default, no Builder
     * path turns it off, and a call with no arguments leaves an empty list with filtering on.
     */
    public final Builder withExtensions(String... extensions) {
      Intrinsics.checkParameterIsNotNull(extensions, "extensions");
      this.settings.setExtensions(extensions);
      this.settings.setFilterByExtension(true);
      return this;
    }

    public final Builder withMode(int mode) {
      this.settings.setMode(mode);
      return this;
    }

    /**
     * Returns the wrapped object itself, not a copy. Calling build twice yields the same instance,
     * and further with-calls still change it.
     */
    public final FolderBrowserSettings build() {
      return this.settings;
    }

    /**
     * Starts from existing settings; every change made through this builder alters that source
     * object directly.
     */
    public Builder(FolderBrowserSettings source) {
      Intrinsics.checkParameterIsNotNull(source, "source");
      this.settings = source;
    }

    public Builder() {
      this(new FolderBrowserSettings());
    }
  }

  public final int getTitleRes() {
    return this.titleRes;
  }

  public final void setTitleRes(int titleRes) {
    this.titleRes = titleRes;
  }

  public final int getMode() {
    return this.mode;
  }

  public final void setMode(int mode) {
    this.mode = mode;
  }

  public final File getRootDirectory() {
    return this.rootDirectory;
  }

  public final void setRootDirectory(File rootDirectory) {
    Intrinsics.checkParameterIsNotNull(rootDirectory, "<set-?>");
    this.rootDirectory = rootDirectory;
  }

  public final File getStartDirectory() {
    return this.startDirectory;
  }

  public final void setStartDirectory(File startDirectory) {
    Intrinsics.checkParameterIsNotNull(startDirectory, "<set-?>");
    this.startDirectory = startDirectory;
  }

  public final boolean getSelectDirectories() {
    return this.selectDirectories;
  }

  public final void setSelectDirectories(boolean selectDirectories) {
    this.selectDirectories = selectDirectories;
  }

  public final String[] getExtensions() {
    return this.extensions;
  }

  public final void setExtensions(String[] extensions) {
    Intrinsics.checkParameterIsNotNull(extensions, "<set-?>");
    this.extensions = extensions;
  }

  public final boolean getFilterByExtension() {
    return this.filterByExtension;
  }

  public final void setFilterByExtension(boolean filterByExtension) {
    this.filterByExtension = filterByExtension;
  }

  /**
   * The defaults are the app name as title, filtering on with no extensions, root at external
   * storage, directories selectable, and a start at the filesystem root "/". mode and titleRes
   * aside, mode stays at the int default 0.
   */
  private FolderBrowserSettings() {
    this.titleRes = R.string.app_name;
    this.extensions = new String[0];
    this.filterByExtension = true;
    File externalStorageDirectory = Environment.getExternalStorageDirectory();
    // The Kotlin check throws if Environment returns null for the external storage directory.
    Intrinsics.checkExpressionValueIsNotNull(externalStorageDirectory, "Environment.getExternalStorageDirectory()");
    this.rootDirectory = externalStorageDirectory;
    this.selectDirectories = true;
    this.startDirectory = new File("/");
  }
}
