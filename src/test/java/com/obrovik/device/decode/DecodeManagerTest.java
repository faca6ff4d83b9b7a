/*
 * Robolectric tests of DecodeManager, fed with synthetic NV21 frames from ScanFrames.nv21. The
 * first test follows one instance through init, frame and BMP decoding, property mapping, revision
 * reading and de-initialisation. The second checks symbologies whose settings merge into one
 * decoder parameter. The third parses a symbology XML file into property lists filtered by scanner
 * type.
 */
package com.obrovik.device.decode;

import static com.obrovik.imagealgorithm.ScanFrames.H;
import static com.obrovik.imagealgorithm.ScanFrames.W;
import static com.obrovik.imagealgorithm.ScanFrames.nv21;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.obrovik.device.decode.propertyparser.PreferenceSymbology;
import com.obrovik.device.decode.propertyparser.Property;
import com.obrovik.device.decode.propertyparser.XmlPullParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DecodeManagerTest {

    @Test
    public void decoderDecodesGrayImagesAndFilesAndKeepsProperties() throws Exception {
        DecodeManager dm = DecodeManager.getInstance();
        // initDecoder returns 0 on success; decodeImage then answers 1 when it finds a barcode and
        // 0 when it finds none, as the later QR on/off checks show.
        assertEquals(0, dm.initDecoder(RuntimeEnvironment.getApplication(), 1, "sdcard/Decode/"));
        byte[] gray = nv21("GRAY-QR-42", BarcodeFormat.QR_CODE);
        assertEquals(1, dm.decodeImage(gray, W, H));
        DecodeResult result = dm.getDecodeData();
        assertEquals("GRAY-QR-42", new String(result.getBarcodeDataBytes(), StandardCharsets.UTF_8));
        // The checks b[4] > 0 and b[0] < W keep the box inside the 640-pixel-wide frame, not only
        // its corners in order.
        int[] b = result.getBarcodeBounds();
        assertTrue(b[0] > b[4] && b[1] > b[5] && b[4] > 0 && b[0] < W); // bottom-right right of and below top-left

        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        byte[] code = nv21("FILE-128", BarcodeFormat.CODE_128);
        // Only the W x H gray plane is copied; multiplying a luma byte by 0x010101 puts it into
        // red, green and blue alike, so 0xFF becomes white and 0 stays black, at column i % W, row
        // i / W.
        for (int i = 0; i < W * H; i++) {
            image.setRGB(i % W, i / W, (code[i] & 0xFF) * 0x010101);
        }
        File bmp = File.createTempFile("code", ".bmp");
        ImageIO.write(image, "bmp", bmp);
        // decodeBmpImage reads the image from the path and returns 1 like decodeImage, and its
        // result replaces the earlier QR data.
        assertEquals(1, dm.decodeBmpImage(bmp.getPath()));
        assertEquals("FILE-128", new String(dm.getDecodeData().getBarcodeDataBytes(), StandardCharsets.UTF_8));

        // Property ids go through the mapping onto the decoder's own parameters.
        assertEquals(0, dm.setProperty(PropertyID.QR_ENABLE, 0));
        assertEquals(0, dm.getProperty(PropertyID.QR_ENABLE));
        // The same 0 must also appear in the decoder's own numeric parameter, read by its raw
        // number, so the mapping is checked on both sides.
        assertEquals(0, dm.getNumParameter(1073809665));
        // With QR off, the frame that decoded before yields 0; turning it on again restores 1, so
        // the setting decides.
        assertEquals(0, dm.decodeImage(gray, W, H));
        dm.setProperty(PropertyID.QR_ENABLE, 1);
        assertEquals(1, dm.getProperty(PropertyID.QR_ENABLE));
        assertEquals(1, dm.decodeImage(gray, W, H));

        assertTrue(dm.isPropertyID(PropertyID.QR_ENABLE));
        assertFalse(dm.isPropertyID(123456));
        // The revision is written into a caller's 32-byte buffer; String.trim strips the unused
        // trailing zero bytes before the comparison.
        byte[] revision = new byte[32];
        assertEquals(0, dm.getDecoderRevision(revision));
        assertEquals("ZXing core", new String(revision).trim());

        // decInitDecoder returns 0 once; afterwards decoding yields 0, no result is kept, and a
        // second call returns -1.
        assertEquals(0, dm.decInitDecoder());
        assertEquals(0, dm.decodeImage(gray, W, H));
        assertNull(dm.getDecodeData());
        assertEquals(-1, dm.decInitDecoder());
    }

    @Test
    public void combinedFlagsSendOnlyThePartsThatAreOn() throws Exception {
        DecodeManager dm = DecodeManager.getInstance();
        dm.initDecoder(RuntimeEnvironment.getApplication(), 1, "sdcard/Decode/");
        byte[] dataMatrix = nv21("DM-42", BarcodeFormat.DATA_MATRIX);
        byte[] aztec = nv21("AZTEC-42", BarcodeFormat.AZTEC);
        dm.setProperty(PropertyID.DATAMATRIX_ENABLE, 0);
        dm.setProperty(PropertyID.DATAMATRIX_INVERSE, 1);
        dm.setProperty(PropertyID.AZTEC_ENABLE, 0);
        dm.setProperty(PropertyID.AZTEC_INVERSE, 1);
        // Inverse alone, with the symbology's enable off, must not let these black-on-white frames
        // decode.
        assertEquals(0, dm.decodeImage(dataMatrix, W, H));
        assertEquals(0, dm.decodeImage(aztec, W, H));

        dm.setProperty(PropertyID.DATAMATRIX_INVERSE, 0);
        dm.setProperty(PropertyID.DATAMATRIX_ENABLE, 1);
        assertEquals(1, dm.decodeImage(dataMatrix, W, H));
        dm.setProperty(PropertyID.AZTEC_INVERSE, 0);
        dm.setProperty(PropertyID.AZTEC_ENABLE, 1);
        int aztecOn = dm.getNumParameter(1073811969);
        // Setting id 101 must leave the Aztec decoder parameter exactly as it was.
        dm.setProperty(101, 0);
        assertEquals(aztecOn, dm.getNumParameter(1073811969));
        assertEquals(1, dm.decodeImage(aztec, W, H));

        int[] gs1 = {PropertyID.GS1_DATABAR_ENABLE, PropertyID.GS1_DATABAR_EXPANDED_ENABLE, PropertyID.GS1_DATABAR_LIMITED_ENABLE};
        int[] parts = {0x18, 0x3, 0x4};
        // Each pass turns the other two GS1 DataBar ids off before enabling one, so the shared
        // parameter 1073812225 holds that part alone: 0x18, 0x3 or 0x4.
        for (int on = 0; on < 3; on++) {
            for (int id : gs1) if (id != gs1[on]) dm.setProperty(id, 0);
            dm.setProperty(gs1[on], 1);
            assertEquals(parts[on], dm.getNumParameter(1073812225));
        }
    }

    @Test
    public void symbologyXmlParsesIntoPropertyLists() throws Exception {
        File xml = File.createTempFile("symbology", ".xml");
        Files.write(xml.toPath(), ("<propertygrouplist>"
                + "<symbology name=\"QR Code\" category=\"2D\">"
                + "<property id=\"2832\" name=\"QR_ENABLE\" value_type=\"BOOLEAN\" displayName=\"Enable\">1</property>"
                + "<property id=\"2837\" name=\"QR_INVERSE\" value_type=\"DISCRETE\" value_min=\"0\" value_max=\"2\""
                + " discreteEntries=\"Off,On,Both\" discreteEntryValues=\"0,1,2\">2</property>"
                + "<property id=\"9\" name=\"PREFIX\" value_type=\"STRING\" scannertype=\"1,2\">7</property>"
                + "<property id=\"2836\" name=\"QR_MICRO\" value_type=\"BOOLEAN\" scannertype=\"2\">0</property></symbology>"
                + "<symbology name=\"Empty\"></symbology></propertygrouplist>").getBytes(StandardCharsets.UTF_8));
        // With scanner type 1 the empty symbology is dropped and QR_MICRO, marked for type 2, is
        // left out, while PREFIX, marked "1,2", stays.
        List<PreferenceSymbology> list = XmlPullParser.parsePreferenceFromXML(xml.getPath(), 1, true);
        assertEquals(1, list.size());
        assertEquals("QR Code", list.get(0).getSymbologyName());
        assertEquals("2D", list.get(0).getCategoryName());
        List<Property> props = list.get(0).getPropertyArray();
        assertEquals(3, props.size());
        Property inverse = props.get(1);
        assertEquals(2837, inverse.getId());
        assertEquals("QR_INVERSE", inverse.getName());
        // One string compares seven getters at once; the element text 2 shows up as both value and
        // default value.
        assertEquals("0 2 Off,On,Both 0,1,2 2 2 2", inverse.getMin() + " " + inverse.getMax() + " " + inverse.getDiscreteEntries()
                + " " + inverse.getDiscreteEntryValues() + " " + inverse.getValue() + " " + inverse.getDefaultValue() + " " + inverse.getParamNum());
        assertEquals("Enable", props.get(0).getDisplayName());
        assertEquals(0, props.get(2).getParamNum()); // a STRING value is no param number
        // QR_MICRO is for scanner type 2 only.
        assertEquals(4, XmlPullParser.parsePreferenceFromXML(xml.getPath(), 2, true).get(0).getPropertyArray().size());
    }
}
