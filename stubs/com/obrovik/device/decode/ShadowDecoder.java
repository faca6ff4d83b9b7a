// Stand-in for the barcode decoder library (libUBXDCLAPI) behind Decoder's native methods: a
// Robolectric shadow that skips the library load and decodes 8-bit gray images with ZXing, reading
// the symbologies whose decoder parameters are on. Parameters and the last result are
// process-wide, as in the library.
package com.obrovik.device.decode;

import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decodes a gray image with ZXing, limited to the formats whose stored parameter value shares a
 * bit with the table's mask (a mask of -1 matches any non-zero value). decodeImage fills the
 * result that getDecodeData returns until the next read or native_release, which clears it. The
 * attempt limit and multi-read count are only logged, and stopDecode does nothing.
 */
@Implements(Decoder.class)
public class ShadowDecoder {
    private static final String TAG = "UBXDCLAPI";
    /** Decoder parameter, the bits of its value that switch the format on, and the format. */
    private static final Object[][] FORMATS = {
            {1073809665, 3, BarcodeFormat.QR_CODE}, {1073808385, 3, BarcodeFormat.DATA_MATRIX},
            {1073811969, -1, BarcodeFormat.AZTEC}, {1073809153, -1, BarcodeFormat.PDF_417},
            {1073808897, -1, BarcodeFormat.MAXICODE}, {1073807873, -1, BarcodeFormat.CODE_128},
            {1073808129, -1, BarcodeFormat.CODE_39}, {1073811713, -1, BarcodeFormat.CODE_93},
            {1073807617, -1, BarcodeFormat.CODABAR}, {1073808641, -1, BarcodeFormat.ITF},
            {329, -1, BarcodeFormat.UPC_A}, {333, -1, BarcodeFormat.UPC_E}, {341, -1, BarcodeFormat.EAN_13},
            {345, -1, BarcodeFormat.EAN_8}, {1073812225, 0x18, BarcodeFormat.RSS_14},
            {1073812225, 0x3, BarcodeFormat.RSS_EXPANDED}};
    private static final Map<Integer, Integer> params = new ConcurrentHashMap<>();
    private static volatile DecodeResult last;

    static {
        // Every format ZXing reads starts switched on.
        for (Object[] f : FORMATS) {
            params.merge((Integer) f[0], (Integer) f[1] == -1 ? 1 : (Integer) f[1], (a, b) -> a | b);
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int native_setup(Object decoderThis, int deviceIndex, Object appContext) {
        Log.i(TAG, "setup device " + deviceIndex);
        return 0;
    }

    @Implementation
    protected int native_release() {
        last = null;
        Log.i(TAG, "release");
        return 0;
    }

    @Implementation
    protected int setNumParameter(int paramId, int value) {
        params.put(paramId, value);
        Log.i(TAG, "parameter " + paramId + "=" + value);
        return 0;
    }

    @Implementation
    protected int getNumParameter(int paramId) {
        return params.getOrDefault(paramId, 0);
    }

    @Implementation
    protected void setDecodeAttemptLimit(int limit) {
        Log.i(TAG, "attempt limit " + limit + " ms");
    }

    @Implementation
    protected void setMultiReadCount(int count) {
        Log.i(TAG, "multi-read count " + count);
    }

    /** ZXing reads in one pass; there is nothing running to stop. */
    @Implementation
    protected void stopDecode() {
    }

    @Implementation
    protected int reportDecoderVersion(byte[] retArray) {
        byte[] version = "ZXing core".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(version, 0, retArray, 0, Math.min(version.length, retArray.length));
        return 0;
    }

    /** Decodes the first width*height bytes as gray; 1 on a read (kept for getDecodeData), else 0. */
    @Implementation
    protected int decodeImage(byte[] pixels, int width, int height) {
        long start = System.currentTimeMillis();
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Object[] f : FORMATS) {
            if ((params.getOrDefault((Integer) f[0], 0) & (Integer) f[1]) != 0) {
                formats.add((BarcodeFormat) f[2]);
            }
        }
        // ZXing would try every format when given none.
        if (formats.isEmpty() || pixels == null || pixels.length < width * height) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result r;
        try {
            r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false))), hints);
        } catch (NotFoundException e) {
            return 0;
        }
        DecodeResult result = new DecodeResult();
        Map<ResultMetadataType, Object> meta = r.getResultMetadata();
        // Payload: the byte-mode segments as they are in the symbol, else the text in UTF-8.
        Object segments = meta == null ? null : meta.get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object s : (List<?>) segments) {
                out.write((byte[]) s, 0, ((byte[]) s).length);
            }
            result.barcodeDataBytes = out.toByteArray();
        } else {
            result.barcodeDataBytes = r.getText().getBytes(StandardCharsets.UTF_8);
        }
        Object aim = meta == null ? null : meta.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        result.codeId = aim != null && aim.toString().length() > 1 ? aim.toString().charAt(1) : 0;
        float minX = width, minY = height, maxX = 0, maxY = 0;
        for (ResultPoint p : r.getResultPoints()) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        result.barcodeBounds = new int[]{(int) maxX, (int) maxY, (int) minX, (int) maxY, (int) minX, (int) minY, (int) maxX, (int) minY};
        result.decodeTime = (int) (System.currentTimeMillis() - start);
        last = result;
        Log.i(TAG, "decoded " + r.getBarcodeFormat() + " " + width + "x" + height);
        return 1;
    }

    @Implementation
    protected DecodeResult getDecodeData() {
        return last;
    }
}
