package com.paypal.heresdk.verifone.common

/**
 * What a command sent to a Verifone reader asks for: write its request, read the reply, do
 * nothing, or flush the reader's buffer.
 */
enum class ReaderAction {
    WRITE,
    READ,
    RELAX,
    FLUSH
}
