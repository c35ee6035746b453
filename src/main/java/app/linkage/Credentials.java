/*
 * Checks a supplied user and password against a stored username and an optional stored password.
 */
package app.linkage;

public class Credentials
{
  private String username = null;

  private String password = null;

  public Credentials(String username)
  {
    this.username = username;
  }

  public Credentials(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  private static HookException unwrap(HookException hookException) {
    return hookException;
  }

  public boolean matches(String user, String pass)
  {
    try {
      if (!this.username.equals(user)) { return false; }
      // With no stored password, as after the one-argument constructor, a matching username alone
      // is enough.
      if (this.password != null) {
        return this.password.equals(pass);
      }
      return true; } catch (HookException hookException) {
      throw unwrap(hookException);
    }
  }
}
