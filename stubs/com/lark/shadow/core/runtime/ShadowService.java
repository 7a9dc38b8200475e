/*
 * Stand-in for the outside plugin runtime's ShadowService, which cannot be had: only the hook
 * this project calls.
 */
package com.lark.shadow.core.runtime;

/**
 * The base of a plugin's service. The runtime calls onDestroy once it has dropped the service.
 */
public class ShadowService {
    public void onDestroy() {
    }
}
