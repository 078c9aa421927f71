/*
 * Part of the stand-in for the WebView provider's support-library glue (see SupportLibReflectionUtil):
 * one provider object as the app sees it through a boundary interface. Kinds: 0 the provider factory,
 * 1 the provider of one WebView, 2 a page message, 3 its text payload, 4 a frame's reply proxy.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;

final class GlueObject implements InvocationHandler {
  private final int kind;
  private final Object value;
  private Object peer;

  GlueObject(int kind, Object value) {
    this.kind = kind;
    this.value = value;
  }

  @Override
  public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
    String name = method.getName();

    if (kind == 0 && name.equals("getSupportedFeatures")) {
      return SupportLibReflectionUtil.FEATURES.clone();
    } else if (kind == 0 && name.equals("createWebView")) {
      return new GlueObject(1, args[0]);
    } else if (kind == 1 && name.equals("addWebMessageListener")) {
      SupportLibReflectionUtil.listeners
        .computeIfAbsent((WebView) value, view -> new ArrayList<>())
        .add(new Object[] {args[0], args[1], args[2]});
      return null;
    } else if (kind == 2 && name.equals("getData")) {
      return value;
    } else if (kind == 2 && name.equals("getPorts")) {
      return new InvocationHandler[0];
    } else if (kind == 2 && name.equals("getMessagePayload")) {
      return new GlueObject(3, value);
    } else if (kind == 3 && name.equals("getType")) {
      return WebMessagePayloadBoundaryInterface.WebMessagePayloadType.TYPE_STRING;
    } else if (kind == 3 && name.equals("getAsString")) {
      return value;
    } else if (kind == 4 && name.equals("getOrCreatePeer")) {
      if (peer == null) {
        peer = ((Callable<?>) args[0]).call();
      }

      return peer;
    }

    throw new UnsupportedOperationException(name);
  }
}
