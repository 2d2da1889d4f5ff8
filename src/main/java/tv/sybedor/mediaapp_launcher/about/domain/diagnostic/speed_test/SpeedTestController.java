/*
 * Runs speed-test groups and publishes their outcomes. updateParameters has the loader fill the
 * cache, and measureAll then reads groups and tests from that cache. It runs each test through
 * SpeedTester on the io scheduler and evaluates the result against the test's checks. Outcomes do
 * not travel through the returned Observable; they are pushed as Report objects into a shared
 * PublishSubject, which UI code reads per group on the main thread through getReportByGroup.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.result.TestResult;
import tv.sybedor.mediaapp_launcher.common.interfaces.ILogCallback;

public class SpeedTestController {

    /**
     * One progress update for a group. showProgressBar set to true with an empty list marks the
     * start of measuring; false carries the checks that failed, at most one per test.
     */
    public static class Report {

        public final boolean showProgressBar;
        public final String group;
        public final List<Check> failedChecks;

        public Report(boolean showProgressBar, String group, List<Check> failedChecks) {
            this.showProgressBar = showProgressBar;
            this.group = group;
            this.failedChecks = failedChecks;
        }
    }

    private final String TAG = getClass().getName();
    private final ITestsLoader loader;
    private final ITestsCache cache;
    private final SpeedTester speedTester;
    /**
     * A PublishSubject replays nothing, so a subscriber receives only the reports emitted after it
     * subscribed through getReportByGroup.
     */
    private final PublishSubject<Report> eventBus;

    /**
     * Keeps checkUpdate from starting a second parameter load while one is running. It is volatile
     * because it is set on the subscribing thread and cleared on the io thread after termination.
     */
    private volatile boolean isUpdatingParameters;

    public SpeedTestController(ITestsLoader loader, ITestsCache cache, SpeedTester speedTester) {
        this.loader = loader;
        this.cache = cache;
        this.speedTester = speedTester;
        eventBus = PublishSubject.create();
        logger = s -> {
        };
    }

    private final ILogCallback logger;

    public void checkUpdate() {
        if (isUpdatingParameters) {
            return;
        }
        if (TextUtils.isEmpty("https://server-api.example")) {
            return;
        }
        // Success and error are both ignored; if loading throws, cache.put is never reached and
        // the cache is left untouched by this call.
        updateParameters()
                .subscribe(() -> {
                }, ignored -> {
                });
    }

    public Completable updateParameters() {
        // The Completable returned inside the callable is ignored; completion comes from the
        // callable returning. The flag is set on subscribe, on the subscribing thread, and
        // cleared after success or error.
        return Completable.fromCallable(() -> {
            cache.put(loader.loadParameters());
            return Completable.complete();
        }).subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> isUpdatingParameters = true)
                .doAfterTerminate(() -> isUpdatingParameters = false);
    }

    public Observable<Report> getReportByGroup(String group) {
        // Each subscriber filters on its own, so several screens can each follow a different group
        // on the one bus.
        return eventBus
                .filter(report -> report.group.equals(group))
                .compose(ioToUiObsTransform());
    }

    public List<TestGroup> getTestGroup() {
        return cache.getAllGroups();
    }

    public Observable<Boolean> measureAll() {
        // The emitter is used only for its disposed state, which every test polls so it can stop
        // early; no Boolean is emitted through it.
        return Observable.<Boolean>create(emitter -> {
            final List<TestGroup> allGroups = cache.getAllGroups();
            // Every group gets its start report first, so all progress indicators appear before
            // the groups run one after another. This includes groups whose id is skipped below.
            for (TestGroup group : allGroups) {
                eventBus.onNext(new Report(true, group.getId(), Collections.<Check>emptyList()));
            }
            for (TestGroup group : allGroups) {
                String groupId = group.getId();
                if (groupId != null && !groupId.isEmpty()) {
                    logger.onLog("---------- start tests of group: " + groupId);
                    measureParameters(emitter, groupId);
                    logger.onLog("------------------- stop ");
                }
            }
        }).compose(ioToUiObsTransform());
    }

    private void measureParameters(ObservableEmitter<Boolean> emitter, String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }
        List<TestParameters> testList = cache.getTestsByGroup(groupId);
        // A group with no tests returns without publishing a closing report.
        if (testList.isEmpty()) {
            return;
        }
        List<Check> failedChecks = new ArrayList<>();
        for (TestParameters t : testList) {
            // Disposal between tests stops the group without publishing its partial failures.
            if (emitter.isDisposed()) {
                return;
            }
            TestResult result = null;
            String resource = t.getResource();
            long timeout = t.getTimeLimit();
            int attempts = t.getAttempts();
            // Any other test type leaves result null, so that test is skipped.
            switch (t.getType()) {
                case TCP_CONNECT:
                    logger.onLog("== connect ==");
                    result = speedTester.measureConnectionTime(resource, timeout, attempts, emitter::isDisposed);
                    break;
                case DNS_RESOLVE:
                    logger.onLog("== dns ==");
                    result = speedTester.measureResolveTime(resource, timeout, attempts, emitter::isDisposed);
                    break;
                case DOWNLOAD_SPEED:
                    logger.onLog("== download speed ==");
                    int chunkSize = t.getChunkSize();
                    int numChunks = t.getNumChunks();
                    result = speedTester.measureDownloadSpeed(resource, timeout, attempts, chunkSize, numChunks, emitter::isDisposed);
                    break;
            }
            if (result != null) {
                logger.onLog("result: " + result);
                // At most one check is recorded per test: the first violated ERROR check in
                // priority order, otherwise the first violated WARNING check. Example: ERROR
                // checks with priority 1 (passes) and priority 2 (fails), plus a failing WARNING,
                // record only the priority-2 ERROR check.
                Check errorCheck = applyChecks(result, t.getCheckList(), Check.SeverityLevel.ERROR);
                if (errorCheck != null) {
                    failedChecks.add(errorCheck);
                }
                Check warningCheck = applyChecks(result, t.getCheckList(), Check.SeverityLevel.WARNING);
                if (errorCheck == null && warningCheck != null) {
                    failedChecks.add(warningCheck);
                }
            }
        }
        eventBus.onNext(new Report(false, groupId, failedChecks));
    }

    private <T> ObservableTransformer<T, T> ioToUiObsTransform() {
        return observable -> observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns null when the list is null or empty, when no check has the given level, or when none
     * is violated.
     */
    private Check applyChecks(TestResult result, List<Check> checks, Check.SeverityLevel severityLevel) {
        if (checks == null || checks.isEmpty()) {
            return null;
        }
        List<Check> filteredChecks = filterAndSort(checks, severityLevel);
        if (filteredChecks.isEmpty()) {
            return null;
        }
        for (Check c : filteredChecks) {
            if (c.apply(result)) {
                return c;
            }
        }
        return null;
    }

    private List<Check> filterAndSort(List<Check> checks, Check.SeverityLevel severityLevel) {
        List<Check> checkList = new ArrayList<>();
        for (Check c : checks) {
            if (c.getLevel().equals(severityLevel)) {
                checkList.add(c);
            }
        }
        // Sorts in ascending order, so a lower priority number is tried first. Collections.sort is
        // stable, so checks with equal priorities keep their list order.
        Collections.sort(checkList, (o1, o2) -> o1.getPriority() - o2.getPriority());
        return checkList;
    }
}
