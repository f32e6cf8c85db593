package functional.stubs;

import io.confluent.rbacapi.app.RbacApiApplication;

/**
 * The admin client of the stub server. It has no broker behind it: the calls the application
 * makes are answered here, and dynamic config changes are handed to the application it was given
 * with setReconfigurable.
 */
public class StubConfluentAdmin extends DelegateConfluentAdmin {
  private RbacApiApplication reconfigurable;

  public StubConfluentAdmin() {
    super(null);
  }

  public void setReconfigurable(RbacApiApplication reconfigurable) {
    this.reconfigurable = reconfigurable;
  }
}
