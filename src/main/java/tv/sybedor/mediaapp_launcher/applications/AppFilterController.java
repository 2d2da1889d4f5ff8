/*
 * Keeps the current application filter and the enabled-apps list, and refreshes the filter by
 * downloading a signed copy. The constructor uses the stored filter file only when its stored
 * signature checks out against a public key read from assets; otherwise it falls back to the
 * filter bundled in assets. updateAtFirstTime watches connectivity and runs updateAppFilter on
 * each connected event until a verified filter has been stored or loaded, then disposes itself.
 * update retries the download, records the installed apps as enabled on success, and uninstalls
 * installed blacklisted packages on known device models. The getters and setters of the two
 * current values are synchronized on the controller.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;
import tv.sybedor.mediaapp_launcher.common.utils.FileUtilities;
import tv.sybedor.mediaapp_launcher.common.utils.PackageManagerUtils;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.signature_tool.SignatureChecker;

public class AppFilterController {
  private static final String TAG = AppFilterController.class.getName();

  private final AssetLoader assetLoader;

  private final Settings settings;

  private final IBaseLoader loader;

  private final SignatureChecker checker;

  /**
   * Set while a Completable from update is running; updateAppFilter reads it to skip starting a
   * second run.
   */
  private boolean isUpdating;

  private EnabledApps currentEnabledApps;

  private ApplicationsFilter currentApplicationFilter;

  /**
   * True once a verified filter is on disk, either at construction or after updateFilter writes
   * one; it stops the connectivity watcher in updateAtFirstTime.
   */
  private boolean isInitialized;

  /**
   * Subscription made by updateAtFirstTime; releaseResources disposes it.
   */
  private Disposable appFilterDisp;

  private final ILogCallback logger;

  public AppFilterController(
      Settings settings, AssetLoader assetLoader, IBaseLoader loader, SignatureChecker checker) {
    this.assetLoader = assetLoader;
    this.loader = loader;
    this.checker = checker;
    this.settings = settings;

    logger = s -> {};

    // The loader gets the same logger, so both report through one callback.
    loader.setLogger(logger);

    File f = settings.getAppFilterFile();
    File sig = settings.getSignatureFile();

    // A stored filter is used only when both files are non-empty and the signature verifies;
    // otherwise isInitialized stays false, so the first connected event triggers a download.
    if (verifyAppFilter(f, sig)) {
      currentApplicationFilter = ApplicationsFilter.createFromFile(f);
      isInitialized = true;
    } else {
      currentApplicationFilter = getFilterFromAssets(assetLoader);
    }
    // Enabled apps are read from their file whatever the filter check returned.
    currentEnabledApps = EnabledApps.createFromFile(settings.getEnabledAppsFile());
  }

  public void updateAtFirstTime(final Context context, NetworkStateObserver networkStateObserver) {
    // Only true connection events pass the filter; each one either starts a download, while no
    // verified filter exists yet, or disposes this observer.
    appFilterDisp =
        networkStateObserver
            .getConnectionStatus()
            .filter(status -> status == true)
            .subscribeWith(
                new DisposableObserver<Boolean>() {
                  @Override
                  public void onNext(Boolean aBoolean) {
                    if (isInitialized) {
                      logger.onLog("updateAtFirstTime. dispose");
                      this.dispose();
                    } else {
                      // Connected events that arrive while a download is running are dropped by
                      // the isUpdating check in updateAppFilter.
                      updateAppFilter(context);
                    }
                  }

                  @Override
                  public void onError(Throwable e) {}

                  @Override
                  public void onComplete() {}
                });
  }

  public void releaseResources() {
    Utils.dispose(appFilterDisp);
  }

  public void updateAppFilter(Context context) {
    if (isUpdating) {
      return;
    }

    // Runs update on the IO scheduler; completion and errors are both discarded, so the caller is
    // not told whether the update succeeded.
    update(context)
        .subscribeOn(Schedulers.io())
        .subscribe(
            () -> {},
            throwable -> {});
  }

  public Completable update(Context context) {
    return Completable.fromCallable(
            () -> {
              // Installed apps are listed once, before the downloads, and that list is what gets
              // saved as enabled.
              List<InstalledApplication> apps =
                  InstalledApplicationsList.listAll(context, false);
              boolean isUpdated = false;

              // Tries up to getAttemptsToUpdate times and sleeps getTimeoutMs only between
              // attempts: with 3 attempts and 1000 ms, a run that fails every time waits 2000 ms
              // in total. With 0 attempts no download happens and isUpdated stays false.
              for (int i = 0; i < settings.getAttemptsToUpdate(); i++) {
                isUpdated = updateFilter();

                if (isUpdated) {
                  break;
                } else {
                  if (i < settings.getAttemptsToUpdate() - 1) {
                    Thread.sleep(settings.getTimeoutMs());
                  }
                }
              }

              File enabledAppsFile = settings.getEnabledAppsFile();
              // On success the installed apps are written to the enabled-apps file and become the
              // in-memory value. On failure the last saved file is loaded instead.
              if (isUpdated) {
                FileUtilities.saveFile(enabledAppsFile, new EnabledApps(apps).toString());
                updateEnabledApps(new EnabledApps(apps));
              } else {
                updateEnabledApps(EnabledApps.createFromFile(enabledAppsFile));
              }

              // The blacklist comes from getApplicationFilter, so a filter accepted earlier in
              // this run already applies here.
              List<String> blacklistedApps =
                  getInstalledAppsFromBlackList(context, getApplicationFilter().getBlackList());

              // Uninstalling happens only on device models that KnownDevices recognizes.
              if (!KnownDevices.isUnknownModel()) {
                PackageManagerUtils.uninstallApps(context, blacklistedApps);
              }

              return Completable.complete();
            })
        .doOnSubscribe(
            (disposable) -> {
              // isUpdating is raised at subscription and cleared after completion or error, so the
              // guard in updateAppFilter covers the whole run, retries and sleeps included.
              isUpdating = true;
            })
        .doAfterTerminate(
            () -> {
              isUpdating = false;
            });
  }

  public boolean isUpdating() {
    return isUpdating;
  }

  /**
   * Synchronized with updateApplicationFilter so readers on other threads see the value set on the
   * IO thread.
   */
  public synchronized ApplicationsFilter getApplicationFilter() {
    return currentApplicationFilter;
  }

  public synchronized EnabledApps getEnabledApps() {
    return currentEnabledApps;
  }

  /**
   * Does nothing on an unknown device model; otherwise uninstalls every installed package named in
   * the current blacklist.
   */
  public void uninstallAppsFromBlacklist(Context context) {
    if (KnownDevices.isUnknownModel()) {
      return;
    }
    PackageManagerUtils.uninstallApps(
        context, getInstalledAppsFromBlackList(context, currentApplicationFilter.getBlackList()));
  }

  private static void printStackTrace(Exception e) {}

  private boolean updateFilter() {

    // The signature is fetched before the data, so a missing signature skips the filter download;
    // an empty result from either fails this attempt and lets update retry.
    byte[] appFilterSignature = loader.loadData(settings.getSignatureUrl());
    if (Utils.isEmpty(appFilterSignature)) {
      return false;
    }

    byte[] appFilterData = loader.loadData(settings.getAppFilterUrl());
    if (Utils.isEmpty(appFilterData)) {
      return false;
    }

    // When the key or the crypto provider is unavailable the filter is rejected
    boolean verified = false;
    try {
      // The public key is an asset named by settings, and the check runs over the raw downloaded
      // bytes before any JSON parsing.
      byte[] key = assetLoader.getByteData(settings.getPublicKey());
      verified = checker.verifySignature(appFilterData, key, appFilterSignature);
      logger.onLog("signature is verified: " + verified);
    } catch (NullPointerException | NoSuchProviderException ex) {
      logger.onLog("can't verify signature: " + ex);
      verified = false;
    }

    if (verified == false) {
      logger.onLog("signature is not valid");
      return false;
    }

    // The bytes are decoded with the platform default charset; a JSON error fails the attempt just
    // like a bad signature.
    String jsonApp = new String(appFilterData);
    ApplicationsFilter filterFromServer;
    try {
      filterFromServer = ApplicationsFilter.createFromJson(jsonApp);
      logger.onLog("filterFromServer: " + filterFromServer);
    } catch (JSONException e) {
      return false;
    }

    File appFilterFile = settings.getAppFilterFile();
    File signatureFile = settings.getSignatureFile();

    // A first download writes both files. An existing file is rewritten only when the parsed
    // content differs. Either write marks the controller initialized. An equal filter still counts
    // as success.
    if (!appFilterFile.exists()) {
      FileUtilities.saveFile(appFilterFile, jsonApp);
      FileUtilities.saveFile(signatureFile, appFilterSignature);

      isInitialized = true;
      updateApplicationFilter(filterFromServer);
      logger.onLog("save appFilterJson");
    } else {
      ApplicationsFilter filter = ApplicationsFilter.createFromFile(appFilterFile);

      if (!filter.equals(filterFromServer)) {
        FileUtilities.saveFile(appFilterFile, jsonApp);
        FileUtilities.saveFile(signatureFile, appFilterSignature);
        isInitialized = true;
        updateApplicationFilter(filterFromServer);
        logger.onLog("update appFilter file");
      }
    }

    return true;
  }

  private synchronized void updateApplicationFilter(ApplicationsFilter newFilter) {
    currentApplicationFilter = newFilter;
  }

  private synchronized void updateEnabledApps(EnabledApps enabledApps) {
    // An equal list keeps the existing instance, so callers holding it see no change.
    if (!enabledApps.equals(currentEnabledApps)) {
      currentEnabledApps = enabledApps;
    }
  }

  /**
   * Used when no verified file is on disk; a JSON error gives an empty ApplicationsFilter rather
   * than failing construction.
   */
  private ApplicationsFilter getFilterFromAssets(AssetLoader assetLoader) {
    ApplicationsFilter filter;
    try {
      filter =
          ApplicationsFilter.createFromJson(
              assetLoader.getStringData(settings.getAppFilterFileName()));
    } catch (JSONException e) {
      filter = new ApplicationsFilter();
    }

    return filter;
  }

  /**
   * Checks the stored files, not downloads; an empty file, a failed check or a missing key or
   * provider all yield false.
   */
  private boolean verifyAppFilter(File appFilterFile, File signatureFile) {
    byte[] data = FileUtilities.readFile(appFilterFile);
    if (Utils.isEmpty(data)) {
      return false;
    }

    byte[] signature = FileUtilities.readFile(signatureFile);
    if (Utils.isEmpty(signature)) {
      return false;
    }

    byte[] key = assetLoader.getByteData(settings.getPublicKey());
    try {
      if (checker.verifySignature(data, key, signature)) {
        return true;
      }
    } catch (NoSuchProviderException | NullPointerException ex) {
      ex.printStackTrace();
      return false;
    }

    return false;
  }

  /**
   * Returns the blacklist entries that exactly match an installed package, in installed-list
   * order, with each installed app contributing at most once because of the break. Example:
   * installed [a, b, c] and blacklist [c, x, a] give [a, c]; x is dropped because it is not
   * installed.
   */
  public List<String> getInstalledAppsFromBlackList(Context context, List<String> blackList) {
    List<InstalledApplication> allInstalledApps = InstalledApplicationsList.listAll(context, false);
    List<String> removeApps = new ArrayList<>();

    for (InstalledApplication anInstApplication : allInstalledApps) {
      for (String blacklistedPackage : blackList) {
        if (blacklistedPackage.compareTo(anInstApplication.packageName()) == 0) {
          removeApps.add(blacklistedPackage);
          break;
        }
      }
    }
    return removeApps;
  }
}
