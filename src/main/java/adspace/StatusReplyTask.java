/*
 * Passes the ad's error URLs and one status code to the manager's reportErrors. kind 0 sends 200,
 * and every other kind sends 401.
 */
package adspace;

public final class StatusReplyTask implements Runnable {

  public final VastAd info;

  public final AdspaceExchangeManager owner;

  // Selects the status code that run() reports.
  public final int kind;

  public StatusReplyTask(AdspaceExchangeManager manager, VastAd info, final int kind) {
    this.owner = manager;
    this.info = info;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        owner.reportErrors(this.info.errorUrls, 200);
        break;
      default:
        this.owner.reportErrors(this.info.errorUrls, 401);
        break;
    }
  }
}
