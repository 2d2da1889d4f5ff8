/*
 * Shows a diagnostic screen of device, version, network, user and speed-test values, one
 * DiagnosticItemView row per value. onCreateView inflates the layout, binds the rows and gets the
 * network observer and speed-test controller from the LauncherApp. onResume fills the fixed values
 * once and subscribes to user data, current time, network parameters and speed-test reports,
 * collecting every subscription in one CompositeDisposable that onPause clears. Each network
 * emission refreshes the address and MAC rows, and each debounced network emission starts a full
 * speed-test run. Test groups are matched to the three test rows in sorted order, and each row
 * shows a progress bar or the group's failed checks.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.TimeParameters;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.Check;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestGroup;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.MediaAppData;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.User;
import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.about.domain.update.DeviceInfo;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DiagnosticItemView;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DotsProgressBar;
import tv.sybedor.mediaapp_launcher.app_updater.DefaultAppUpdater;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.common.utils.ResourceUtils;
import tv.sybedor.mediaapp_launcher.common.utils.UIUtils;
import tv.sybedor.mediaapp_launcher.common.utils.Utils;
import tv.sybedor.mediaapp_launcher.network.ConnectionType;
import tv.sybedor.mediaapp_launcher.network.IpAddressType;
import tv.sybedor.mediaapp_launcher.network.NetworkParameters;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.mitevik.hophop_launcher.R;

public class DiagnosticFragment extends Fragment {

    private DiagnosticItemView androidVersionView;
    private DiagnosticItemView currentTimeView;
    private DiagnosticItemView timeZoneView;
    private DiagnosticItemView ipAddressView;
    private DiagnosticItemView stbModelView;
    private DiagnosticItemView serialNumberView;
    private DiagnosticItemView gatewayAddressView;
    private DiagnosticItemView dns1AddressView;
    private DiagnosticItemView dns2AddressView;
    private DiagnosticItemView connectionTypeView;
    private DiagnosticItemView ipAddressTypeView;
    private DiagnosticItemView mediaAppVersionView;
    private DiagnosticItemView launcherVersionView;
    private DiagnosticItemView firmwareVersionView;
    private DiagnosticItemView firmwareBuildDateView;
    private DiagnosticItemView ethernetMacView;
    private DiagnosticItemView wifiMacView;

    /**
     * Bound to the DNS speed, connection time and downloading speed layout slots, but filled with
     * whatever groups the controller returns, in sorted order, so a row's title comes from its
     * group rather than from its layout id.
     */
    private DiagnosticItemView testGroup1View;
    private DiagnosticItemView testGroup2View;
    private DiagnosticItemView testGroup3View;

    private DiagnosticItemView userLoginView;
    private DiagnosticItemView userOperatorView;

    private NetworkStateObserver networkStateObserver;
    private SpeedTestController speedTestController;

    /**
     * Created once in onCreate and reused across resume/pause cycles: clear() disposes the held
     * subscriptions but keeps the container usable, so the next onResume can add new ones.
     */
    private CompositeDisposable compositeDisposable;

    private MediaAppData mediaAppData;
    private DeviceInfo deviceInfo;
    private CurrentVersions currentVersions;

    /**
     * Created in onCreate, so it outlives view recreation; it supplies the time zone string and
     * the current-time stream.
     */
    private TimeParameters timeParameters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        compositeDisposable = new CompositeDisposable();

        timeParameters = new TimeParameters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic, container, false);

        // The cast requires the host activity's application to be a LauncherApp; the network
        // observer and speed-test controller are taken from it rather than created here.
        LauncherApp application = (LauncherApp) getActivity().getApplication();

        mediaAppData = new MediaAppData(getActivity());
        deviceInfo = new DeviceInfo();
        networkStateObserver = application.getNetworkStateObserver();
        currentVersions = new CurrentVersions(getActivity());

        stbModelView = v.findViewById(R.id.DiagnosticStbModel);
        serialNumberView = v.findViewById(R.id.DiagnosticSerialNumber);
        androidVersionView = v.findViewById(R.id.DiagnosticAndroidVersion);
        currentTimeView = v.findViewById(R.id.DiagnosticCurrentTime);
        timeZoneView = v.findViewById(R.id.DiagnosticTimeZone);
        ipAddressView = v.findViewById(R.id.DiagnosticIpAddress);
        gatewayAddressView = v.findViewById(R.id.DiagnosticGatewayAddress);
        dns1AddressView = v.findViewById(R.id.DiagnosticDns1Address);
        dns2AddressView = v.findViewById(R.id.DiagnosticDns2Address);
        mediaAppVersionView = v.findViewById(R.id.DiagnosticMediaAppVersion);
        launcherVersionView = v.findViewById(R.id.DiagnosticLauncherVersion);
        firmwareVersionView = v.findViewById(R.id.DiagnosticFirmwareVersion);
        firmwareBuildDateView = v.findViewById(R.id.DiagnosticFirmwareBuildDate);
        ethernetMacView = v.findViewById(R.id.DiagnosticEthernetMac);
        wifiMacView = v.findViewById(R.id.DiagnosticWifiMac);
        connectionTypeView = v.findViewById(R.id.DiagnosticConnectionType);
        ipAddressTypeView = v.findViewById(R.id.DiagnosticIpAddressType);

        testGroup1View = v.findViewById(R.id.DiagnosticDnsSpeed);
        testGroup2View = v.findViewById(R.id.DiagnosticConnectionTime);
        testGroup3View = v.findViewById(R.id.DiagnosticDownloadingSpeed);

        userLoginView = v.findViewById(R.id.DiagnosticUserLogin);
        userOperatorView = v.findViewById(R.id.DiagnosticUserOperator);

        speedTestController = application.getSpeedTestController();

        // The IP address type row is made visible only on this device kind; elsewhere it keeps the
        // layout's visibility, and showNetworkParameters applies the same check before writing to
        // it.
        if (KnownDevices.isOranthBox()) {
            ipAddressTypeView.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Filled here so the MAC rows are not empty before the first network emission, which
        // refreshes them again.
        showMacAddresses();

        stbModelView.setValue(deviceInfo.getModel());
        androidVersionView.setValue(deviceInfo.getAndroidVersion());
        serialNumberView.setValue(deviceInfo.getSerialNumber());

        timeZoneView.setValue(timeParameters.getTimeZone());
        mediaAppVersionView.setValue(currentVersions.getMediaAppVersion());
        launcherVersionView.setValue(currentVersions.getLauncherVersion());
        firmwareVersionView.setValue(deviceInfo.getFirmwareVersion());
        firmwareBuildDateView.setValue(deviceInfo.getFirmwareBuildDate());
        firmwareVersionView.setValueMarquee();

        // Every subscription in this method has an empty error handler, so a failing stream leaves
        // its rows at their last value without any message.
        Disposable userDataDisposable = mediaAppData.getUserData().subscribe(
                this::showUserData, e -> {});

        Disposable currentTimeDisposable = timeParameters.getCurrentTime().subscribe(currentTimeView::setValue, e -> {}, () -> {});

        Disposable networkDisposable = networkStateObserver.getNetworkParameters().subscribe(
                networkParameters -> {
                    showNetworkParameters(networkParameters);
                    showMacAddresses();
                }, e -> {}, () -> {});

        // Runs on every resume: it blanks the test rows, reassigns groups and subscribes to their
        // reports before the measurement subscription below starts.
        CompositeDisposable speedTestViewsDisposable = initSpeedTestViews();

        // The connected flag is mapped but not filtered, so measureAll runs after connecting and
        // after disconnecting alike. The debounce keeps only the last value of a burst: connected
        // then disconnected within 200 ms yields one run. flatMap merges runs instead of
        // cancelling older ones, and every emission of a run re-shows the progress bars.
        Disposable measureDisposable = networkStateObserver.getNetworkParameters()
                .map(NetworkParameters::isConnected)
                .debounce(200, TimeUnit.MILLISECONDS)
                .flatMap(b -> speedTestController.measureAll()).subscribe(b -> showProgressBars(), e -> {}, () -> {});

        compositeDisposable.addAll(userDataDisposable, currentTimeDisposable, networkDisposable, speedTestViewsDisposable, measureDisposable);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing stops the clock, network updates and measurements while the screen is hidden;
        // onResume subscribes again from scratch.
        compositeDisposable.clear();
    }

    private void showNetworkParameters(NetworkParameters networkParameters) {
        ipAddressView.setValue(networkParameters.getIp());
        gatewayAddressView.setValue(networkParameters.getGateway());
        dns1AddressView.setValue(networkParameters.getDns1());
        dns2AddressView.setValue(networkParameters.getDns2());

        ConnectionType connectionType = networkParameters.getConnectionType();
        connectionTypeView.setValue(connectionType.toString());
        if (KnownDevices.isOranthBox()) {
            IpAddressType ipAddressType = networkParameters.getIpAddressType();
            ipAddressTypeView.setValue(ipAddressType.toString());
        }
    }

    private void showUserData(User user) {
        showUserLogin(user);
        showUserOperator(user);
    }

    private void showUserLogin(User user) {
        // A null user leaves the login row unchanged; showUserOperator does the same for its row.
        if (user == null) {
            return;
        }

        String login = user.getLogin();
        // The login is hidden either when it is empty or when the app is configured as that
        // variant and the native package is not the default app. A hidden row still gets "-", so
        // an old login does not remain in it.
        boolean shouldHideLogin = ApplicationConfig.isSmotreshka() && !DefaultAppUpdater.IsNativePackageDefaultApp();
        boolean shouldHide = TextUtils.isEmpty(login) || shouldHideLogin;

        userLoginView.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
        userLoginView.setValue(shouldHide ? "-" : login);
    }

    private void showUserOperator(User user) {
        if (user == null) {
            return;
        }

        String operator = user.getOperator();
        // The operator row is hidden when the operator is empty, yet its value is still passed
        // through formatString and set.
        userOperatorView.setVisibility(TextUtils.isEmpty(operator) ? View.GONE : View.VISIBLE);
        userOperatorView.setValue(UIUtils.formatString(operator));
    }

    private void showReport(SpeedTestController.Report report, DiagnosticItemView view) {
        // A report either still shows progress or carries its list of failed checks, which is
        // rendered as text in place of the progress bar.
        if (report.showProgressBar) {
            view.showProgressBar();
        } else {
            view.setValue(createDiagnosticMsg(report.failedChecks), true);
        }
    }

    private SpannableString createDiagnosticMsg(List<Check> checks) {
        // With no failed checks the row reads just "OK". Example: checks [ERROR "DNS", WARNING
        // "Ping"] give "EDNS, WPing", the first in the error color and the second in the warning
        // color, with an uncolored comma between them.
        if(Utils.isEmpty(checks)) {
            return new SpannableString("OK");
        }

        SpannableStringBuilder spannableStringMessage = new SpannableStringBuilder();
        for (int i = 0; i < checks.size(); i++) {
            Check check = checks.get(i);

            // Every level other than ERROR is treated as a warning, both for the color and for the
            // "W" prefix.
            final int resColor = Check.SeverityLevel.ERROR.equals(check.getLevel()) ? R.color.diagnostic_error : R.color.diagnostic_warning;
            final SpannableString diagnosticMessageWithColor = 
              createDiagnosticMessage(check.getLevel().equals(Check.SeverityLevel.ERROR), 
                  check.getTitle(), 
                  resColor);
            
            spannableStringMessage.append(diagnosticMessageWithColor);

            // A separator is appended after every item except the last, so a single check produces
            // no trailing comma.
            if (i != checks.size() - 1) {
                spannableStringMessage.append(", ");
            }
        }

        return SpannableString.valueOf(spannableStringMessage);
    }

    /**
     * @return title prefixed with "E" (error) or "W" (warning), colored with the given color resource
     **/
    private SpannableString createDiagnosticMessage(boolean withError, String title, int resColor) {
        String mode = withError ? "E" : "W";
        SpannableString message = new SpannableString(mode + title);

        // Color resources are read through the fragment's resources.
        int color = getResources().getColor(resColor);

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        // The span covers the whole message, so the prefix letter is colored along with the title.
        message.setSpan(colorSpan, 0, message.length(), 0);

        return message;
    }

    private CompositeDisposable initSpeedTestViews() {
        testGroup1View.setValue("");
        testGroup2View.setValue("");
        testGroup3View.setValue("");

        CompositeDisposable d = new CompositeDisposable();

        // Rows in display order; each sorted group takes the next row from the head.
        Queue<DiagnosticItemView> views = new ArrayDeque<>();
        views.add(testGroup1View);
        views.add(testGroup2View);
        views.add(testGroup3View);

        List<TestGroup> groups = speedTestController.getTestGroup();
        // Sorts the returned list in place, which requires TestGroup to be Comparable; the sorted
        // order decides which row each group lands in.
        Collections.sort(groups);
        for (TestGroup group : groups) {
            // With more than three groups the extra ones get no row and no report subscription.
            if (views.isEmpty()) {
                break;
            }

            // Each group's row is made visible, titled from a string resource named by the group
            // title, given a fresh dots progress bar and set to show it until its first report.
            DiagnosticItemView view = views.remove();
            view.setVisibility(View.VISIBLE);
            view.setTitle(ResourceUtils.getStringResourceByName(getActivity(), group.getTitle()));
            view.setProgressBar(new DotsProgressBar(getActivity()));
            view.showProgressBar();

            // The current row is captured per loop pass, so each group's reports update only its
            // own row.
            Disposable disposable = speedTestController.getReportByGroup(group.getId())
                    .subscribe(report -> showReport(report, view), e -> {}, () -> {});
            d.add(disposable);
        }

        // Views left without a test group are hidden
        for (DiagnosticItemView view : views) {
            // INVISIBLE keeps the layout space: with two groups the third row stays blank but
            // still takes up its slot.
            view.setVisibility(View.INVISIBLE);
        }

        return d;
    }

    /**
     * Only rows that UIUtils.isVisible reports as visible get a progress bar, so rows left without
     * a group stay blank during a new run.
     */
    private void showProgressBars() {
        showProgressBar(testGroup1View);
        showProgressBar(testGroup2View);
        showProgressBar(testGroup3View);
    }

    private void showMacAddresses() {
        showEthMacAddress();
        showWifiMacAddress();
    }

    private void showEthMacAddress() {
        // Raw MAC values pass through formatString before display, as the operator value does.
        String ethernetMac = UIUtils.formatString(MacInfo.getEthMacAddress());
        ethernetMacView.setValue(ethernetMac);
    }

    private void showWifiMacAddress() {
        String wifiMac = UIUtils.formatString(MacInfo.getWifiMacAddress());
        wifiMacView.setValue(wifiMac);
    }

    private static void showProgressBar(DiagnosticItemView view) {
        if (UIUtils.isVisible(view)) {
            view.showProgressBar();
        }
    }
}
