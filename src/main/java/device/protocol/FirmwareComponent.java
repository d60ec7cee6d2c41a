/*
 * Parts of reader firmware: the whole, static software, or dynamic configuration.
 */
package device.protocol;

public enum FirmwareComponent {
  Overall,
  StaticSoftware,
  DynamicConfiguration
}
