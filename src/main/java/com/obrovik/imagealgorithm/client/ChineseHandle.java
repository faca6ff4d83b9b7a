package com.obrovik.imagealgorithm.client;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns barcode bytes (unsigned values) into text: ASCII or UTF-8 when they are valid as such,
 * otherwise GB18030, the charset of Chinese barcodes.
 */
public class ChineseHandle {
    public static String chineseBarcode(int[] unsignedBytes) {
        if (unsignedBytes == null) {
            return null;
        }
        byte[] bytes = new byte[unsignedBytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) unsignedBytes[i];
        }
        try {
            // ASCII is valid UTF-8 too.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GB18030"));
        }
    }
}
