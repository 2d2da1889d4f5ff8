/*
 * Mutable holder for one installed app's package name, label, icon and version, filled through
 * setters; the version code is 0 until set.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.graphics.drawable.Drawable;

public class InstalledApplication {
  private String mPackageName;

  private String mLabel;

  private Drawable mIcon;

  private int mVersionCode = 0;

  private String mVersionName;

  /**
   * AppFilterController matches blacklist entries against this value by exact string comparison.
   */
  public String packageName() {
    return mPackageName;
  }

  public void setPackageName(String packageName) {
    mPackageName = packageName;
  }

  public String label() {
    return mLabel;
  }

  public void setLabel(String label) {
    mLabel = label;
  }

  public Drawable icon() {
    return mIcon;
  }

  public void setIcon(Drawable icon) {
    mIcon = icon;
  }

  public int versionCode() {
    return mVersionCode;
  }

  public void setVersionCode(int versionCode) {
    mVersionCode = versionCode;
  }

  public String versionName() {
    return mVersionName;
  }

  public void setVersionName(String versionName) {
    mVersionName = versionName;
  }

  /**
   * Includes every field for logging; the icon prints through the Drawable's own toString.
   */
  @Override
  public String toString() {
    return "InstalledApplication{"
        + "mPackageName='"
        + mPackageName
        + '\''
        + ", mLabel='"
        + mLabel
        + '\''
        + ", mIcon="
        + mIcon
        + ", mVersionCode="
        + mVersionCode
        + ", mVersionName='"
        + mVersionName
        + '\''
        + '}';
  }
}
