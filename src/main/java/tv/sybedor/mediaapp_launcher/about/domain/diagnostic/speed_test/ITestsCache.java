package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.util.List;

/**
 * Keeps the last loaded speed-test parameters JSON and hands out its groups and tests.
 */
public interface ITestsCache {

    void put(String json);

    List<TestGroup> getAllGroups();

    List<TestParameters> getTestsByGroup(String groupId);
}
