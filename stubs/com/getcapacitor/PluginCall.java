// Stand-in for Capacitor's PluginCall (com.capacitorjs:core), which no registry here serves.
// One call from the web layer: its JSON options in, and what it was resolved or rejected with out.
package com.getcapacitor;

public class PluginCall {
  private final JSObject data;
  private JSObject resolved;
  private String errorMessage;
  private String errorCode;

  /**
   * Only keeps the options; Capacitor's PluginCall is built with a message handler and callback id
   * and sends its result to the web layer.
   */
  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    resolved = result;
  }

  public void reject(String message) {
    reject(message, null, null);
  }

  public void reject(String message, String code) {
    reject(message, code, null);
  }

  public void reject(String message, String code, Exception cause) {
    errorMessage = message;
    errorCode = code;
  }

  /** The result the call was resolved with, or null. */
  public JSObject getResolved() {
    return resolved;
  }

  /** The message the call was rejected with, or null. */
  public String getErrorMessage() {
    return errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
