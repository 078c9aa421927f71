/*
 * Callable that builds the app-side peer for a boundary target, chosen by kind. Kind 2 casts the
 * target to the reply-proxy interface and wraps it in a ReplyProxyAdapter, and any other kind
 * throws IllegalStateException naming the kind.
 */
package unnamed;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class PeerCreator implements Callable<Object> {
  private final int kind;
  private final IsomorphicObjectBoundaryInterface target;

  public PeerCreator(int kind, IsomorphicObjectBoundaryInterface target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public Object call() {
    switch (kind) {
      case 2:
        return new ReplyProxyAdapter((JsReplyProxyBoundaryInterface) target);
      default:
        throw new IllegalStateException("kind " + kind);
    }
  }
}
