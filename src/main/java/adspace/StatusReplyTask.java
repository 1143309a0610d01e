package adspace;

public final class StatusReplyTask implements Runnable {

  public final VastAd info;

  public final AdspaceExchangeManager owner;

  // Selects the status code that run() reports.
  public final int magicValue;

  public StatusReplyTask(AdspaceExchangeManager manager, VastAd info, final int magicValue) {
    switch (magicValue) {
      default:
        this.owner = manager;
        this.info = info;
        break;
      case 1:
        this.owner = manager;
        this.info = info;
        break;
    }
    this.magicValue = magicValue;
  }

  @Override
  public void run() {
    // 0 reports 200 to the status URLs; any other value reports 401.
    switch (magicValue) {
      case 0:
        owner.reportErrors(this.info.errorUrls, 200);
        break;
      default:
        this.owner.reportErrors(this.info.errorUrls, 401);
        break;
    }
  }
}
