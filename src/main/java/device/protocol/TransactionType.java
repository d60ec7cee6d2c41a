/*
 * Card read methods: contact EMV, contactless EMV, or magnetic stripe.
 */
package device.protocol;

public enum TransactionType {
    ContactEMV,
    ContactlessEMV,
    MagneticStripe
}
