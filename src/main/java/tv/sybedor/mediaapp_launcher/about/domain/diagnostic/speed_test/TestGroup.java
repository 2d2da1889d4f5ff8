package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test;

/**
 * A named set of speed tests shown as one Diagnostic row. The title is a string resource name;
 * groups sort by their order number.
 */
public class TestGroup implements Comparable<TestGroup> {

    private final String id;
    private final String title;
    private final int order;

    public TestGroup(String id, String title, int order) {
        this.id = id;
        this.title = title;
        this.order = order;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(TestGroup other) {
        return Integer.compare(order, other.order);
    }
}
