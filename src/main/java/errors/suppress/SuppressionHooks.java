package errors.suppress;

public final class SuppressionHooks {
  public static final SuppressionHooks INSTANCE = new SuppressionHooks();

  private SuppressionHooks() {}

  /** Records suppressed on cause, as try-with-resources does. */
  public void addSuppressed(Throwable cause, Throwable suppressed) {
    cause.addSuppressed(suppressed);
  }
}
