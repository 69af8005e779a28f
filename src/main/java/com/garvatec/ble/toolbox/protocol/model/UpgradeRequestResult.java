package com.garvatec.ble.toolbox.protocol.model;

/**
 * Entity of a parameter or upgrade command of Rk4103ApiService. Nothing reads its fields, so it
 * holds none.
 */
public class UpgradeRequestResult {
}
