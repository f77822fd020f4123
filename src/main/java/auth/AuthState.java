/*
 * Pairs an AuthSettings with an enabled flag that starts true; ConfigManager clears the flag once
 * an account has been loaded from file.
 */
package auth;

public class AuthState {
    private boolean enabled = true;

    private AuthSettings authentication;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AuthSettings getAuthentication() {
        return this.authentication;
    }

    public void setAuthentication(AuthSettings authentication) {
        this.authentication = authentication;
    }
}
