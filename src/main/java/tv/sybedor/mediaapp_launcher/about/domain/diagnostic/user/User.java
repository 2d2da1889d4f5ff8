package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

/**
 * The media app's user: login and operator, either may be empty.
 */
public class User {

    private final String login;
    private final String operator;

    public User(String login, String operator) {
        this.login = login;
        this.operator = operator;
    }

    public String getLogin() {
        return login;
    }

    public String getOperator() {
        return operator;
    }
}
