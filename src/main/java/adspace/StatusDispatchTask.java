/*
 * Reports a status code to every error URL of an ad through the manager's reportErrors. kind 0
 * sends 408, kind 1 sends 203, and any other kind sends 405.
 */
package adspace;

public final class StatusDispatchTask implements Runnable {

  public final VastAd info;

  public final AdspaceExchangeManager owner;

  // Selects the status code that run() reports.
  public final int kind;

  public StatusDispatchTask(AdspaceExchangeManager manager, VastAd info, final int kind) {
    this.owner = manager;
    this.info = info;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        owner.reportErrors(info.errorUrls, 408);
        break;
      case 1:
        owner.reportErrors(info.errorUrls, 203);
        break;
      default:
        owner.reportErrors(info.errorUrls, 405);
        break;
    }
  }
}
