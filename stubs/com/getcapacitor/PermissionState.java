// Stand-in for Capacitor's PermissionState (com.capacitorjs:core), which no registry here serves.
package com.getcapacitor;

/**
 * Capacitor's enum also has PROMPT and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
  GRANTED,
  DENIED
}
