/*
 * Provides fixed byte arrays for a smoke check: a three-byte input and two UTF-8 JSON envelopes
 * written as raw string literals.
 */
package com.quateza.pocket.host

object SmokeFixtures {
    // 冒烟输入为 ASCII "abc"；TAMPERED_ENVELOPE 与 VALID_ENVELOPE 仅 sha256 字段不同。
    val SMOKE_INPUT: ByteArray = byteArrayOf(0x61, 0x62, 0x63)

    /**
     * Raw JSON text turned into UTF-8 bytes, so every run parses or hashes exactly the same input.
     */
    val VALID_ENVELOPE: ByteArray =
        """{"ok":true,"artifact":"smoke","buildVersion":"0.0.1-p5-02-c","keyId":"smoke","cipherSuite":"mock-aes-envelope-v1","data":"smoke-payload","sha256":"ea6d227d4cd2cfebbf224d9abaaac3bb454ef2f4d4233e865751d0939568d859"}"""
            .toByteArray(Charsets.UTF_8)

    val TAMPERED_ENVELOPE: ByteArray =
        """{"ok":true,"artifact":"smoke","buildVersion":"0.0.1-p5-02-c","keyId":"smoke","cipherSuite":"mock-aes-envelope-v1","data":"smoke-payload","sha256":"0000000000000000000000000000000000000000000000000000000000000000"}"""
            .toByteArray(Charsets.UTF_8)
}
