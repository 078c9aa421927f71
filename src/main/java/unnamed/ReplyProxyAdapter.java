package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

// The app-side peer of a page's reply proxy.
public final class ReplyProxyAdapter {
  private final JsReplyProxyBoundaryInterface boundary;

  public ReplyProxyAdapter(JsReplyProxyBoundaryInterface boundary) {
    this.boundary = boundary;
  }
}
