package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

import java.io.IOException;

/**
 * Source of the speed-test parameters JSON (the format is described on TestsCache).
 */
public interface ITestsLoader {

    String loadParameters() throws IOException;
}
