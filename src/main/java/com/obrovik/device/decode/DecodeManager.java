/*
 * Wraps a Decoder object in a single process-wide instance that configures it and runs decodes on
 * raw image buffers or image files. initDecoder must come first: it creates and initializes the
 * Decoder, then reads the stored integer settings of profile DEFAULT_ID from a content provider
 * and replays each one through setProperty. setDecProperty turns a public property id into one or
 * more decoder parameter writes. For groups of related ids it keeps the last value in the static
 * mCacheProperties and rebuilds one combined decoder value from all members of the group on every
 * change. Decode results are read back with getDecodeData. A DecodingListener is reached through
 * the inner MyDecoderListener adapter, and decInitDecoder releases the decoder again.
 */
package com.obrovik.device.decode;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.obrovik.image.Converters;
import com.obrovik.image.ImageInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Singleton: the constructor is private, so getInstance is the only way to get an instance. All
 * configuration state lives either in the one Decoder field or in static maps shared by the whole
 * process.
 */
public class DecodeManager {
    private static final String TAG ="DECODEManager";
    /**
     * Null until initDecoder succeeds, and null again after a failed init or decInitDecoder. Most
     * public methods check it and return a fallback (-1, 0, null or false) instead of calling
     * through.
     */
    private Decoder mDecoder = null;
    /**
     * Written only inside getInstance under the class lock; volatile makes the new instance
     * visible to threads that read it.
     */
    private static volatile DecodeManager sDecodeManager = null;
    /**
     * Caller's listener. While it is null, the adapter answers true to both decoder callbacks.
     */
    private DecodingListener decodingListener;

    /**
     * One adapter per manager. It is handed to the decoder only by setDecodingListener and reads
     * decodingListener on every callback, so swapping the listener later needs no re-registration.
     */
    private MyDecoderListener listener = new MyDecoderListener();
    /**
     * Static, so cached values outlive decInitDecoder and a later initDecoder. setDecProperty only
     * caches ids that are seeded below, so this key set stays fixed; getIntProperty returns -1 for
     * any other id.
     */
    private static SparseArray<Integer> mCacheProperties = new SparseArray<>();

    // default values of the properties that are combined into a single decoder setting
    static {
        // Seeded values are what a combined setting uses for members not yet set. For example,
        // with only QR_ENABLE set to 1, the QR group still reads 0 for QR_INVERSE and
        // MICRO_QR_ENABLE.
        mCacheProperties.put(2628, 0);
        mCacheProperties.put(2629, 1);
        mCacheProperties.put(PropertyID.AZTEC_ENABLE, 1);
        mCacheProperties.put(PropertyID.AZTEC_INVERSE, 0);
        mCacheProperties.put(101, 1);
        mCacheProperties.put(PropertyID.CODE39_CHECK_DIGIT, 0);
        mCacheProperties.put(PropertyID.CODE39_SEND_CHECK_DIGIT, 0);
        mCacheProperties.put(PropertyID.I25_CHECK_DIGIT, 0);
        mCacheProperties.put(PropertyID.I25_SEND_CHECK_DIGIT, 0);
        mCacheProperties.put(PropertyID.GS1_DATABAR_ENABLE, 0);
        mCacheProperties.put(PropertyID.GS1_DATABAR_EXPANDED_ENABLE, 0);
        mCacheProperties.put(PropertyID.GS1_DATABAR_LIMITED_ENABLE, 0);
        mCacheProperties.put(PropertyID.MSI_ENABLE, 0);
        mCacheProperties.put(PropertyID.MSI_CHECK_DIGIT_ALGORITHM, 0);
        mCacheProperties.put(PropertyID.MSI_CHECK_DIGIT_MODE, 0);
        mCacheProperties.put(PropertyID.MSI_SEND_CHECK_DIGIT, 0);
        mCacheProperties.put(PropertyID.QR_ENABLE, 1);
        mCacheProperties.put(PropertyID.QR_INVERSE, 0);
        mCacheProperties.put(PropertyID.MICRO_QR_ENABLE, 0);
        mCacheProperties.put(100, 1);
        mCacheProperties.put(203, 0);
        mCacheProperties.put(204, 0);
        mCacheProperties.put(PropertyID.DATAMATRIX_ENABLE, 1);
        mCacheProperties.put(PropertyID.DATAMATRIX_INVERSE, 0);
        mCacheProperties.put(103, 1);
        mCacheProperties.put(PropertyID.MATRIX25_CHECK_DIGIT, 0);
        mCacheProperties.put(PropertyID.MATRIX25_SEND_CHECK_DIGIT, 0);
        mCacheProperties.put(523, 0);
        mCacheProperties.put(524, 0);
    }

    /**
     * Public mask values for callers. Several share one value, for example SD_CONST_INFOMAIL and
     * SD_CONST_PDF are both 0x1000, so a value alone does not tell which name was meant.
     */
    public static final int SD_CONST_INFOMAIL = 0x1000;
    public static final int SD_CONST_PDF = 0x1000;
    public static final int SD_CONST_VERPN = 0x0080;
    public static final int SD_CONST_VERPDF = 0x0200;
    public static final int SD_CONST_VER2D = 0x2000;
    public static final int SD_CONST_PN = 0x2000;
    public static final int SD_CONST_QR = 0x4000;
    public static final int SD_CONST_VER1D = 0x0020;
    public static final int SD_CONST_KP = 0x4000;
    public static final int SD_CONST_RSS = 0x8000;
    public static final int SD_CONST_UPC = 0x0004;
    // rm
    public static final int SD_CONST_RM = 0x200000;
    // S25
    public static final int SD_CONST_S25 = 0x400000;
    //lc
    public static final int SD_CONST_LC = 0x20000;
    public static final int SD_CONST_JP = 0x20000;
    public static final int SD_CONST_SP = 0x40000;
    // gm
    public  static final int SD_CONST_GM = 0x400000;
    public  static final int SD_CONST_MSIP = 0x800000;
    public static final int SD_CONST_DOTCODE = 0x800000;
    //bz4
    public static final int SD_CONST_BZ4 = 0x100000;
    public static final int SD_CONST_TP = 0x2;
    // az
    public static final int SD_CONST_AZ = 0x80000;
    public static final int SD_CONST_EIB = 0x80000;
    // pd
    public static final int SD_CONST_PD = 0x00100000;

    public static final int SD_CONST_DP = 0x2000000;  //DotPost

    public static final int SD_CONST_C128 = 0x0010;  //code 128

    public static final int SD_CONST_C93 = 0x0040000;  //code 93

    public static final int SD_CONST_C11 = 0x10000000;  //code 11

    public static final int SD_CONST_C39 = 0x0020;  //code 39

    public static final int SD_CONST_CB = 0x0040;  //codabar

    public static final int SD_CONST_HK25 = 0x0040;

    public static final int SD_CONST_OCR = 0x0010;

    /**
     * As a Java int this literal is negative (Integer.MIN_VALUE), because only the sign bit is
     * set.
     */
    public static final int SD_CONST_USPS4CB = 0x80000000;

    public static final int SD_CONST_TRIOPTIC = 0x0000008;

    public static final int SD_CONST_PL = 0x0000080;

    public static final int SD_CONST_I25 = 0x000200; // i25 0x200

    public static final int SD_CONST_MC = 0x000800; //MC 0x800

    public static final int SD_CONST_DM = 0x000100; //DataMatrix

    public static final int SD_CONST_CORE = 1 ;

    public static final int SD_CONST_AGC = 2 ;

    public static final int SD_CONST_AP = 8 ;

    public static final int SD_CONST_M25 = 1 ;

    public static final int SD_CONST_MANOP= 0x400;

    public static final int SD_CONST_UPU = 0x8000000;  //UPU

    public static final int SD_CONST_PHARMA = 0x4000000;  //pharma
    public static final int SD_CONST_NEC25 = 0x0004;  //Matrix 2 of 5 or NEC 2 of 5 0x0004
    public static final int SD_CONST_UNOP = 0x10000;

    /**
     * Base content URI; TABLE_PROPERTY_SETTINGS is appended to it to form the table URI queried by
     * initProperties.
     */
    private static final String CONTENT_URI_SCANWEDGE     = "content://com.obrovik.datawedge.provider/";
    private static final String AUTHORITY_USETTINGS       = "com.obrovik.datawedge.provider";
    private static final String TABLE_PROPERTY_SETTINGS   = "property_settings";
    private static final Uri CONTENT_URI_PROPERTY_SETTINGS = Uri.parse(CONTENT_URI_SCANWEDGE + TABLE_PROPERTY_SETTINGS);

    /**
     * Column names of the property settings table. Their order in allProProjection fixes the
     * column indexes read by initProperties.
     */
    private static final String PROPERTY_ID               = "propertyid";
    private static final String PROPERTY_NAME             = "name";
    private static final String PROPERTY_VALUE            = "value";
    private static final String PROPERTY_VALUE_TYPE       = "value_type";
    private static final String PROPERTY_VALUE_MIN        = "value_min";
    private static final String PROPERTY_VALUE_MAX        = "value_max";
    private static final String PROPERTY_SCANNER_TYPE     = "scannertype";
    private static final String PROPERTY_GROUP            = "category";
    private static final String PROFILE_ID                 = "_profile_id";
    /**
     * Returned by getAPIRevision and logged at the start of each initDecoder call.
     */
    private static final String SDK_V = "V2.0.3_20250323";
    /**
     * Profile whose rows initProperties loads, passed as the selection argument for PROFILE_ID.
     */
    private static final int DEFAULT_ID = 1;

    /**
     * Maps each public static PropertyID value to its field name. It is filled once by getInstance
     * and read only by isPropertyID.
     */
    private static SparseArray<String> mPropertyIdPopulate = new SparseArray<>();


    /**
     * Callbacks invoked by the decoder while decoding
     */
    public interface DecodingListener {
        /**
         * Keeps scanning callback
         *
         * @return boolean
         */
        boolean onKeepDecoding();
        /**
         * Reached through onMultiReadCallback; its return value goes back to the decoder
         * unchanged.
         */
        boolean onMultiRead();
    }

    /**
     * Listener for scanning
     */
    private class MyDecoderListener implements Decoder.DecoderListener {

        /**
         * Forwards to the caller's onKeepDecoding, or returns true when no listener is set.
         */
        @Override
        public boolean onKeepGoingCallback() {
            if (decodingListener != null) {
                return decodingListener.onKeepDecoding();
            }
            return true;
        }

        /**
         * Forwards to the caller's onMultiRead, or returns true when no listener is set.
         */
        @Override
        public boolean onMultiReadCallback() {
            if (decodingListener != null) {
                return decodingListener.onMultiRead();
            }
            return true;
        }
    }

    /**
     * Private so that getInstance stays the only place an instance is created.
     */
    private DecodeManager() {
    }

    /**
     * The null check and creation run under the class lock, so two racing first calls cannot both
     * build an instance. propertyPopulate therefore runs once, together with the first
     * construction.
     */
    public static DecodeManager getInstance() {
        synchronized (DecodeManager.class) {
            if (sDecodeManager == null) {
                sDecodeManager = new DecodeManager();
                propertyPopulate();
            }
        }
        return sDecodeManager;
    }

    /**
     * The adapter is registered only when both the listener and the decoder exist. Call this after
     * a successful initDecoder, or the decoder never gets the adapter. Passing null leaves the
     * adapter registered, and it then answers true.
     */
    public void setDecodingListener(DecodingListener observer) {
        decodingListener = observer;
        if (decodingListener != null && (mDecoder != null)) {
            mDecoder.setDecoderListeners(listener);
        }
    }


    /**
     * Returns the decoder's init code: 0 on success, any other value on failure. It returns -1
     * when an exception is thrown before init returns. Not synchronized, so it should not overlap
     * decodeImage or decInitDecoder on another thread.
     */
    public int initDecoder(Context context, int type, String sEstdzFilesDir) {
        int ret = -1;
        try {
            Log.d(TAG,"SDK_V:"+SDK_V);
            mDecoder = new Decoder();
            // init receives the type and Context. On a non-zero result the field is reset, so
            // later calls see no decoder.
            ret = mDecoder.init(type,context);
            if (ret != 0){//non-zero values indicate error
                mDecoder = null;
            }
        } catch (Exception e) {
            mDecoder = null;
            e.printStackTrace();
        }
        // Settings are replayed only with a live decoder, because setProperty returns -1 and
        // writes nothing while mDecoder is null.
        if (mDecoder != null) {
            initProperties(context);
        }
        return ret;
    } //initDecoder

    /**
     * De-initializes the decoder by releasing it and setting the decoder instance to null. It waits
     * for a decodeImage still running (cancelDecoding ends that early).
     *
     * @return 0 on success, -1 if there is no decoder
     */
    public synchronized int decInitDecoder() {
        // The listener is cleared even when there is no decoder to release, so a later
        // setDecodingListener is needed after re-initializing.
        decodingListener = null;
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
            return 0;
        }
        return -1;
    } //decInitDecoder


    /**
     * Returns true only when reportDecoderVersion returns 0. The version text is built only for
     * the log line.
     */
    public boolean IsActivated() {
        if (mDecoder != null) {
            // 32-byte buffer that reportDecoderVersion fills; unused bytes stay zero.
            byte[] SWversion = new byte[32];
            int nActivatedCheckRet = -1;
            String version = "";
            nActivatedCheckRet = mDecoder.reportDecoderVersion(SWversion);
            if (nActivatedCheckRet == 0) {
                try {
                    // new String uses the platform default charset. trim then drops the trailing
                    // zero bytes, since it strips every char up to U+0020.
                    version = new String(SWversion);
                    version = version.trim();//cut add of null at end
                } catch (Exception exc) {
                }
            }
            if (nActivatedCheckRet!=0){
                Log.d(TAG," ret:" + nActivatedCheckRet + " V:" +version);
            }
            if (nActivatedCheckRet == 0 ) {
                return true;
            }
        }
        return false;
    }

    //Stops the current decode.
    public void cancelDecoding() {
        // Not synchronized, so it can reach the decoder while decodeImage holds the manager lock.
        // That is how a running decode can be stopped early.
        if (mDecoder != null) {
            mDecoder.stopDecode();
        }
    } //cancelDecoding

    //Decodes the supplied image buffer data.
    public synchronized int decodeImage(byte[] imageData, int imgWidth, int imgHeight) {
        // Synchronized with decInitDecoder, so the decoder cannot be released during this call. It
        // returns the decoder's own result, or 0 when there is no decoder.
        if (mDecoder != null){
            return mDecoder.decodeImage(imageData, imgWidth, imgHeight);
        }
        return 0;
    }


    /**
     * Fallback loader for decodeBmpImage. It decodes the file with BitmapFactory and turns every
     * ARGB pixel into one 8-bit luma byte, row by row, into a width*height array. It returns null
     * when BitmapFactory cannot decode the file.
     */
    private ImageInfo convertToGrayscale(String filePath) {
        long  decodeTime = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        // RGB_565 uses half the memory of ARGB_8888. getPixels below still returns full 32-bit
        // ARGB ints, with the channels expanded.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // inScaled false keeps the stored pixel size, so width and height match the file and are
        // not adjusted for screen density.
        options.inScaled = false;
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);

        if (bm != null) {
            ImageInfo imageInfo = new ImageInfo();
            int imageWidth = bm.getWidth();
            int imageHeight = bm.getHeight();
            byte[] grayData = new byte[imageWidth*imageHeight];
            int size = bm.getRowBytes() * bm.getHeight();
            int[] pixels = new int[imageWidth*imageHeight];
            // A stride of imageWidth packs the rows without gaps, so pixel (x, y) sits at index
            // y*imageWidth + x, the same layout as grayData.
            bm.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            int r, g, b, y;
            for(int i=0; i < imageWidth*imageHeight; i++){
                r = (pixels[i] >> 16) & 0xFF;
                g = (pixels[i] >> 8) & 0xFF;
                b = pixels[i] & 0xFF;

                // Y=0.299*R+0.587*G+0.114*B formula
                y = (306*r + 601*g + 117*b) >> 10;
                // The weights 306+601+117 add up to 1024, so the shift by 10 keeps y within
                // 0..255. White gives 255, pure red (255,0,0) gives 78030>>10 = 76, and the byte
                // cast stores 255 as the bit pattern 0xFF.
                grayData[i] = (byte)y;
            }
            decodeTime = System.currentTimeMillis()-decodeTime;
            Log.d(TAG,"grayscale pixels time "+decodeTime + " ms");
            // The pixels are already copied into grayData, and the bitmap is not used again, so
            // its memory is freed at once.
            bm.recycle();
            imageInfo.setHeight(imageHeight);
            imageInfo.setWidth(imageWidth);
            imageInfo.setRawBytes(grayData);
            return imageInfo;
        }
        return null;
    }

    /**
     * Decodes the image stored in the given file.
     *
     * @param filePath path of the image file
     * @return
     */
    public int decodeBmpImage(String filePath) {
        // Returns 0 for an empty path, a missing file, no decoder, any exception, or when neither
        // loader yields usable data. Otherwise it returns the decoder's result for the first image
        // that loaded.
        try {
            if(TextUtils.isEmpty(filePath)){
                Log.e(TAG,"error param filepath");
                return 0;
            }
            File file= new File(filePath);
            if(!file.exists()){
                Log.e(TAG,"bmp image filepath:"+filePath+" is no exists");
                return 0;
            }
            if (mDecoder != null) {
                long decodeTime = System.currentTimeMillis();
                // The result of loadImageFile is used only if it has bytes and a positive width
                // and height. Anything else falls through to the grayscale path.
                ImageInfo imageInfo = Converters.loadImageFile(filePath);
                decodeTime = System.currentTimeMillis() -decodeTime;
                Log.d(TAG,"loadImageFile time: "+decodeTime +" ms");
                if (imageInfo!=null){
                    byte[] data = imageInfo.getRawBytes();
                    int img_w = imageInfo.getWidth();
                    int img_h = imageInfo.getHeight();
                    if (data!=null && img_h>0 && img_w>0){
                        return mDecoder.decodeImage(data, img_w, img_h);
                    }
                }
                Log.d(TAG,"load bmp image error");
                // fall back to a grayscale conversion of the decoded bitmap
                ImageInfo grayImage = convertToGrayscale(filePath);
                // The same checks as above guard the fallback. If they fail, the method ends with
                // 0.
                if (grayImage!=null){
                    byte[] grayData = grayImage.getRawBytes();
                    int grayWidth = grayImage.getWidth();
                    int grayHeight = grayImage.getHeight();
                    if (grayData!=null && grayHeight>0 && grayWidth>0){
                        return mDecoder.decodeImage(grayData, grayWidth, grayHeight);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            return 0;
        }
       return 0;
    }

    /**
     * Returns data from the most recent successful decode
     *
     * @return
     */
    public DecodeResult getDecodeData() {
        // Not synchronized, and it returns whatever the decoder holds, or null when there is no
        // decoder.
        if (mDecoder != null) {
            return mDecoder.getDecodeData();
        }
        return null;
    } //getDecodeData


    //Set the templates of number ocr
    public int setOCRUserTemplate(byte[] buffer) {
        // Converts, in place in the caller's array, every byte at or above '0' to its digit value;
        // for example '7' (55) becomes 7. Bytes below '0' are unchanged, and so are bytes 0x80 and
        // up, because Java bytes are signed and those values are negative. It returns 0 with a
        // decoder and a non-null buffer, and -1 otherwise.
        if (mDecoder != null && buffer != null){
            for(int i=0;i<buffer.length;i++){
                if(buffer[i]>='0'){
                    buffer[i] = (byte) (buffer[i] - '0');
                }
            }
            return 0;
        } else{
            return -1;
        }
    } //setOCRUserTemplate


    //Set decoder integer (signed 32-bit) parameter values
    public int setNumParameter(int ID, int value) {
        // Passes the id and value to the decoder unchanged, with no mapping and no caching.
        // getProperty for a cached id therefore keeps returning the cached value, not this one.
        if (mDecoder != null) {
            return mDecoder.setParameter(ID, value);
        }
        return -1;
    } //setNumParameter

    /**
     * Reads a raw decoder parameter. -1 means no decoder, but it can also be a value the decoder
     * itself returns.
     */
    public int getNumParameter(int ID) {
        if (mDecoder != null) {
            return mDecoder.getNumParameter(ID);
        }
        return -1;
    }

    //Set decoder ocr mode
    public int setOCRMode(int mode) {
        // Returns 0 when a decoder exists and -1 otherwise.
        if (mDecoder != null) {
            return 0;
        }
        return -1;
    } //setOCRMode

    //Get decoder ocrmode
    public int getOCRMode() {
        // Returns -1 in every case.
        return -1;
    } //getOCRmode

    //Set the templates of number ocr
    public int setOCRTemplates(int mode) {
        // Returns 0 when a decoder exists and -1 otherwise.
        if (mDecoder != null) {
            return 0;
        }
        return -1;
    } //setOCRTemplates

    //Get decoder ocr templates
    public int getOCRTemplates() {
        // Returns -1 in every case.
        return -1;
    } //getOCRTemplates

    //Return SDK api revision string
    public String getAPIRevision() {
        // Works without a decoder, since it returns only the constant.
        return SDK_V;
    }//getAPIRevision

    //Return decoder version string
    public int getDecoderRevision(byte[] SWversion) {
        // The decoder fills the caller's buffer; the return code is passed through, or -1 without
        // a decoder.
        if (mDecoder != null) {
            return mDecoder.reportDecoderVersion(SWversion);
        }
        return -1;
    }//getDecoderRevision

    //Set decoder properties (int)
    public int setProperty(int id, int val) {
        // Gate for setDecProperty: -1 when there is no decoder, otherwise that method's result.
        if (mDecoder != null) {
            return setDecProperty(id, val);
        }
        return -1;
    } //setProperty

    //Get decoder integer properties
    public int getProperty(int id) {
        // Gate for getDecProperty, so the cache is not read while there is no decoder.
        if (mDecoder != null) {
            return getDecProperty(id);
        }
        return -1;
    } //getProperty

    // Maps a property id and value to the decoder's own parameters
    private int setDecProperty(int id, int val) {
        // Each case either writes parameters directly, or sets SDSProperty so that one
        // setParameter(SDSProperty, val) runs after the switch, using val as the case may have
        // changed it. -1 means no such final write. The result is 0 once the switch ends, for
        // unknown ids too, whatever the decoder returns; -1 only when an exception escapes.
        try {
            int SDSProperty = -1;
            if (mDecoder != null) {
                switch (id) {
                    // val outside 0..3 becomes 1. The first parameter gets min(val, 2) and the
                    // other three get 1 for any val of 1 or more. For example, val 3 writes
                    // 2,1,1,1 and val 0 writes 0,0,0,0.
                    case 3:
                        if (val < 0 || val > 3) {
                            val = 1;
                        }
                        // Any exception here is swallowed, so the case still returns 0.
                        try{
                            mDecoder.setParameter(1073808136, val < 2 ? val : 2);
                            mDecoder.setParameter(1073807619, val >= 1 ? 1 : 0);
                            mDecoder.setParameter(1073811714, val >= 1 ? 1 : 0);
                            mDecoder.setParameter(1073812996, val < 1 ? 0 : 1);
                        }catch (Exception ee){
                        }
                        break;
                    case 14:
                        SDSProperty = 1073762343;
                        // Values outside 0..2 become 0 before the final write.
                        if (val < 0 || val > 2) val = 0;
                        break;
                    // Any positive val writes 1 to both parameters; zero or a negative val writes
                    // 0 to both.
                    case 42:
                        if (mDecoder != null) {
                            if (val > 0) {
                                mDecoder.setParameter(1073807881, 1);
                                mDecoder.setParameter(1073811464, 1);
                            } else if (val == 2){
                                mDecoder.setParameter(1073807881, 1);
                                mDecoder.setParameter(1073811464, 1);
                            }else if (val == 3){
                                mDecoder.setParameter(1073807881, 1);
                                mDecoder.setParameter(1073811464, 1);
                            } else {
                                mDecoder.setParameter(1073807881, 0);
                                mDecoder.setParameter(1073811464, 0);
                            }
                        }
                        break;
                    case 43:
                        SDSProperty = 1073762341;
                        break;
                    case PropertyID.MULTI_DECODE_MODE:
                        // Written straight to decoder parameter 44 with the value unchanged.
                        mDecoder.setParameter(44, val);
                        break;
                    case PropertyID.MULTI_DECODE_COUNT:
                        // The count goes to setMultiReadCount, not to setParameter.
                        mDecoder.setMultiReadCount(val);
                        break;
                    case PropertyID.MULTI_DECODE_FULL_READ:
                        mDecoder.setParameter(46, val);
                        break;
                    case 100:
                    case 203:
                    case 204:
                    case PropertyID.QR_ENABLE:
                    case PropertyID.MICRO_QR_ENABLE:
                    case PropertyID.QR_INVERSE: {
                        // QR code, inverse QR and micro QR are combined into one decoder value
                        mCacheProperties.put(id, val);
                        int intQrCode = getIntProperty(PropertyID.QR_ENABLE);
                        int intQrInverse= getIntProperty(PropertyID.QR_INVERSE);
                        int intQrMicro = getIntProperty(PropertyID.MICRO_QR_ENABLE);

                        // QR_INVERSE 1 replaces the value with 2, and 2 adds 2; micro QR adds 4,
                        // plus 8 if inverse is on. With QR 1, inverse 2, micro 1: 1, then 3, then
                        // 7, then 15. The defaults (1, 0, 0) give 1.
                        val = 0;
                        if (intQrCode == 1) {
                            val = 1;
                        }
                        if (intQrInverse == 1 && intQrCode == 1) {
                            val = 2;
                        } else if (intQrInverse == 2 && intQrCode == 1) {
                            val += 2;
                        }
                        if (intQrMicro == 1) {
                            val += 4;
                            if (intQrInverse > 0) {
                                val += 8;
                            }
                        }
                        mDecoder.setParameter(1073809665, val);
                        // Dependent parameters are written only while something is enabled. Id 100
                        // is clamped to 0..1 (default 1); ids 203 and 204 are passed as cached.
                        if (val != 0) {
                            val = getIntProperty(100);
                            if (val < 0 || val > 1)
                                val = 1;
                            mDecoder.setParameter(1073809668, val);
                            val = getIntProperty(203);
                            mDecoder.setParameter(1073809669, val);
                            val = getIntProperty(204);
                            mDecoder.setParameter(1073809666, val);
                        }
                        // Everything was already written above, so the shared final write is
                        // skipped.
                        SDSProperty = -1;
                        break;
                    }
                    case 101:
                    case PropertyID.AZTEC_ENABLE:
                    case PropertyID.AZTEC_INVERSE: {
                        // Aztec enable and inverse are combined into one decoder value
                        mCacheProperties.put(id, val);
                        int asIntAztecVal = getIntProperty(PropertyID.AZTEC_ENABLE);
                        int asIntAztecInverse = getIntProperty(PropertyID.AZTEC_INVERSE);
                        val = 0;
                        if (asIntAztecVal == 1)
                            val += 9;

                        if (asIntAztecVal == 1 && asIntAztecInverse == 1)
                            val = 2;
                        else if (asIntAztecVal == 1 && asIntAztecInverse == 2)
                            val = val + 2;

                        mDecoder.setParameter(1073811969,val);
                        // Id 101 is written only for a non-zero combined value, clamped to 0..1
                        // with 1 as the fallback.
                        if(val != 0) {
                            val = getIntProperty(101);
                            if (val < 0 || val > 1)
                                val = 1;
                            mDecoder.setParameter(1073811970, val);
                        }
                        SDSProperty = -1;
                        break;
                    }
                    case 102:
                        SDSProperty = 1073808898;
                        // Values outside 0..1 become 1.
                        if (val < 0 || val > 1) val = 1;
                        break;
                    case 103:
                    case PropertyID.DATAMATRIX_ENABLE:
                    case PropertyID.DATAMATRIX_INVERSE: {
                        // DataMatrix enable and inverse are combined into one decoder value
                        mCacheProperties.put(id, val);
                        int intDm = getIntProperty(PropertyID.DATAMATRIX_ENABLE);
                        int invDm = getIntProperty(PropertyID.DATAMATRIX_INVERSE);
                        val = 0;
                        if (intDm == 1) {
                            val = 1;
                        }
                        if (intDm == 1 && invDm == 1) {
                            val = 0x02;
                        } else if (intDm == 1 && invDm == 2) {
                            val += 2;
                        }
                        mDecoder.setParameter(1073808385, val);
                        // For a non-zero value, id 103 is clamped to 0..2 (fallback 1), and a
                        // second parameter is fixed at 1.
                        if (val != 0x00) {
                            val = getIntProperty(103);
                            if (val < 0 || val > 2)
                                val = 1;
                            mDecoder.setParameter(1073808406, val);
                            mDecoder.setParameter(1073808408, 1);
                        }
                        SDSProperty = -1;
                        break;
                    }
                    case 106:
                        SDSProperty = 1073762310;
                        // Values outside 0..5 become 0. Then 3 and 4 swap, and 5 becomes 7; for
                        // example, val 3 is written as 4.
                        if (val < 0 || val > 5) val = 0;
                        if (val == 3) val = 4;
                        else if (val == 4) val = 3;
                        else if(val == 5) val = 7;
                        break;
                    case 107:
                        try {
                            // Writes 0 to parameter 107 whatever val is, and swallows any
                            // exception.
                            mDecoder.setParameter(107, 0);
                        }catch (Exception s){
                        }
                        break;
                    case 108:
                        // The value goes unchanged to decoder parameter 363.
                        mDecoder.setParameter(363, val);
                        break;
                    case 202:
                        SDSProperty = 1073827841;
                        break;
                    case 205:
                        SDSProperty = 1073807875;
                        // Values outside 0..15 become 0.
                        if (val < 0 || val > 15) val = 0;
                        break;
                    case 215:
                        // Written directly, so SDSProperty stays -1.
                        mDecoder.setParameter(1073762342, val);
                        break;
                    case PropertyID.CODE39_ENABLE:
                        SDSProperty = 1073808129;
                        break;
                    case PropertyID.CODE39_CHECK_DIGIT:
                    case PropertyID.CODE39_SEND_CHECK_DIGIT: {
                        // Check on and send on gives 1, check on only gives 2, and anything else
                        // gives 0. Send alone has no effect.
                        mCacheProperties.put(id, val);
                        SDSProperty = 1073808130;
                        int enableCk = getIntProperty(PropertyID.CODE39_CHECK_DIGIT);
                        int sendCk = getIntProperty(PropertyID.CODE39_SEND_CHECK_DIGIT);
                        if (enableCk == 1 && sendCk == 1) {
                            val = 1;
                        } else if (enableCk == 1) {
                            val = 2;
                        } else {
                            val = 0;
                        }
                        break;
                    }
                    case 261:
                        SDSProperty = 1073808131;
                        break;
                    case PropertyID.TRIOPTIC_ENABLE:
                        SDSProperty = 1073808135;
                        break;
                    case 271:
                        SDSProperty = 1073817859;
                        break;
                    case 272:
                        SDSProperty = 352;
                        break;
                    case 275:
                        SDSProperty = 353;
                        break;
                    case 276:
                        SDSProperty = 1073817089;
                        break;
                    case 288:
                        SDSProperty = 322;
                        break;
                    case 289:
                        SDSProperty = 323;
                        break;
                    case 290:
                        SDSProperty = 1073808132;
                        break;
                    case 512:
                        SDSProperty = 1073812737;
                        // The same val goes to two parameters: the first here, the second through
                        // the final write after the switch.
                        mDecoder.setParameter(SDSProperty, val);
                        SDSProperty = 1073812739;
                        break;
                    case PropertyID.MATRIX25_ENABLE:
                        SDSProperty = 1073813761;
                        break;
                    case PropertyID.MATRIX25_CHECK_DIGIT:
                    case PropertyID.MATRIX25_SEND_CHECK_DIGIT: {
                        // Same mapping as Code 39: check and send gives 1, check only gives 2,
                        // otherwise 0.
                        mCacheProperties.put(id, val);
                        SDSProperty = 1073813762;
                        int m25Chk = getIntProperty(PropertyID.MATRIX25_CHECK_DIGIT);
                        int m25XTChk = getIntProperty(PropertyID.MATRIX25_SEND_CHECK_DIGIT);

                        if (m25XTChk == 1 && m25Chk == 1) {
                            val = 1;
                        } else if (m25Chk == 1) {
                            val = 2;
                        } else {
                            val = 0;
                        }
                        break;
                    }
                    case 522:
                        SDSProperty = 1073813505;
                        break;
                    case 523:
                    case 524: {
                        // Mode 0 gives 4 whatever the send flag is. Mode 1 gives 1 with send and 3
                        // without. Any other mode gives 0 with send and 2 without; for example,
                        // mode 2 without send gives 2.
                        mCacheProperties.put(id, val);
                        SDSProperty = 1073813506;
                        int enCKMode = getIntProperty(523);
                        boolean sendCK = false;
                        if(getIntProperty(524) == 1)
                            sendCK = true;
                        if(enCKMode == 0) {
                            val = 4;
                        } else {
                            if (enCKMode == 1){
                                if(sendCK) {
                                    val = 1;
                                } else {
                                    val = 3;
                                }
                            } else {
                                if(sendCK){
                                    val = 0;
                                } else {
                                    val = 2;
                                }
                            }
                        }
                        break;
                    }
                    case 526:
                        SDSProperty = 308;
                        break;
                    case 527:
                        SDSProperty = 309;
                        break;
                    case PropertyID.I25_ENABLE:
                        SDSProperty = 1073808641;
                        break;
                    case PropertyID.I25_CHECK_DIGIT:
                    case PropertyID.I25_SEND_CHECK_DIGIT: {
                        // Same mapping as Code 39: check and send gives 1, check only gives 2,
                        // otherwise 0.
                        mCacheProperties.put(id, val);
                        SDSProperty = 1073808642;
                        int enableCk = getIntProperty(PropertyID.I25_CHECK_DIGIT);
                        int sendCk = getIntProperty(PropertyID.I25_SEND_CHECK_DIGIT);
                        if (enableCk == 1 && sendCk == 1) {
                            val = 1;
                        } else if (enableCk == 1) {
                            val = 2;
                        } else {
                            val = 0;
                        }
                        break;
                    }
                    case 544:
                        SDSProperty = 324;
                        break;
                    case 545:
                        SDSProperty = 325;
                        break;
                    case 548:
                        SDSProperty = 304;
                        break;
                    case 549:
                        SDSProperty = 305;
                        break;
                    case 552:
                        SDSProperty = 306;
                        break;
                    case 553:
                        SDSProperty = 307;
                        break;
                    case 554:
                        SDSProperty = 351;
                        break;
                    case PropertyID.CODABAR_ENABLE:
                        SDSProperty = 1073807617;
                        break;
                    case 773:
                        SDSProperty = 350;
                        break;
                    case 774:
                        SDSProperty = 349;
                        break;
                    case 800:
                        SDSProperty = 310;
                        break;
                    case 801:
                        SDSProperty = 311;
                        break;
                    case PropertyID.CODE93_ENABLE:
                        SDSProperty = 1073811713;
                        break;
                    case PropertyID.CODE128_ENABLE:
                        SDSProperty = 1073807873;
                        break;
                    case PropertyID.GS1_128_ENABLE:
                        SDSProperty = 326;
                        break;
                    case 1056:
                        SDSProperty = 312;
                        break;
                    case 1057:
                        SDSProperty = 313;
                        break;
                    case 1060:
                        SDSProperty = 314;
                        break;
                    case 1061:
                        SDSProperty = 315;
                        break;
                    case 1062:
                        SDSProperty = 327;
                        break;
                    case 1063:
                        SDSProperty = 1073807874;
                        break;
                    case PropertyID.UPCA_ENABLE:
                        SDSProperty = 329;
                        break;
                    case 1282:
                        SDSProperty = 330;
                        break;
                    case 1283:
                        SDSProperty = 331;
                        break;
                    case 1284:
                        SDSProperty = 332;
                        break;
                    case PropertyID.UPCE_ENABLE:
                        SDSProperty = 333;
                        break;
                    case 1289:
                        SDSProperty = 334;
                        break;
                    case 1290:
                        SDSProperty = 335;
                        break;
                    case 1291:
                        SDSProperty = 336;
                        break;
                    case PropertyID.UPCE1_ENABLE:
                        SDSProperty = 337;
                        break;
                    case 1293:
                        SDSProperty = 338;
                        break;
                    case 1294:
                        SDSProperty = 339;
                        break;
                    case 1295:
                        SDSProperty = 340;
                        break;
                    case PropertyID.EAN13_ENABLE:
                        SDSProperty = 341;
                        break;
                    case 1300:
                        SDSProperty = 342;
                        break;
                    case 1301:
                        SDSProperty = 343;
                        break;
                    case 1302:
                        SDSProperty = 344;
                        break;
                    case PropertyID.EAN8_ENABLE:
                        SDSProperty = 345;
                        break;
                    case 1305:
                        SDSProperty = 346;
                        break;
                    case 1306:
                        try {
                            mDecoder.setParameter(1073811460, val);
                        }catch (Exception s){
                        }
                        break;
                    case 1307:
                        SDSProperty = 347;
                        break;
                    case PropertyID.EAN_EXT_2_5_DIGIT:
                        SDSProperty = 1073811459;
                        break;
                    case PropertyID.MSI_ENABLE:
                    case PropertyID.MSI_CHECK_DIGIT_MODE:
                    case PropertyID.MSI_SEND_CHECK_DIGIT:
                    case PropertyID.MSI_CHECK_DIGIT_ALGORITHM: {
                        // MSI enable and check digit settings are combined into one decoder value
                        mCacheProperties.put(id, val);
                        int msiEnable = getIntProperty(PropertyID.MSI_ENABLE);
                        mDecoder.setParameter(1073812993, msiEnable);
                        if (msiEnable == 1) {
                            int ckDigitAlg = getIntProperty(PropertyID.MSI_CHECK_DIGIT_ALGORITHM);
                            int ckDigitMode = getIntProperty(PropertyID.MSI_CHECK_DIGIT_MODE);
                            int sendCK = getIntProperty(PropertyID.MSI_SEND_CHECK_DIGIT);
                            // Mode 0 gives 0. With send, mode 1 gives 1, algorithm 0 gives 2, and
                            // otherwise 3; without send the same choices give 5, 6 and 7. For
                            // example, mode 2, algorithm 1, no send gives 7.
                            if (ckDigitMode == 0) {
                                val = 0;
                            } else if (sendCK == 1) {
                                if (ckDigitMode == 1) {
                                    val = 1;
                                } else if (ckDigitAlg == 0) {
                                    val = 2;
                                } else {
                                    val = 3;
                                }
                            } else if (ckDigitMode == 1) {
                                val = 5;
                            } else if (ckDigitAlg == 0) {
                                val = 6;
                            } else {
                                val = 7;
                            }
                            mDecoder.setParameter(1073812994, val);
                        }
                        SDSProperty = -1;
                        break;
                    }
                    case 1572:
                        SDSProperty = 316;
                        break;
                    case 1573:
                        SDSProperty = 317;
                        break;
                    case PropertyID.GS1_DATABAR_ENABLE:
                    case PropertyID.GS1_DATABAR_LIMITED_ENABLE:
                    case PropertyID.GS1_DATABAR_EXPANDED_ENABLE: {
                        SDSProperty = 1073812225;
                        // Cached before the reads, so the sum below includes the new value.
                        mCacheProperties.put(id, val);
                        int gs1_trun = getIntProperty(PropertyID.GS1_DATABAR_ENABLE);
                        int exp_val = getIntProperty(PropertyID.GS1_DATABAR_EXPANDED_ENABLE);
                        int limit_val = getIntProperty(PropertyID.GS1_DATABAR_LIMITED_ENABLE);
                        // The bits add up: 0x18 + 0x3 + 0x4 = 0x1F, the same value as the all-on
                        // branch. For example, GS1 DataBar and Expanded without Limited gives
                        // 0x1B.
                        if (gs1_trun == 1 && exp_val == 1 && limit_val == 1){
                            val = 0x1F;
                        }else {
                            val = 0;
                            if (gs1_trun == 1){
                                val += 0x18;
                            }
                            if (exp_val == 1){
                                val += 0x3;
                            }
                            if (limit_val == 1){
                                val += 0x4;
                            }
                        }
                        break;
                    }
                    case 2049:
                        SDSProperty = 348;
                        break;
                    case 2084:
                        SDSProperty = 318;
                        break;
                    case 2085:
                        SDSProperty = 319;
                        break;
                    case 2320:
                    case 2321:
                    case 2322:
                    case 2323:
                    case 2324:
                    case 2325:
                    case 2326:
                    case 2327:
                    case 2328:
                    case 2329:
                    case 2337:
                        SDSProperty = -1;
                        // Every id in this group passes its val to the same mapping; the id itself
                        // is not used, so each one sets the same postal mask.
                        disablePostalSymbologies(val);
                        break;
                    case 2330:
                        SDSProperty = 1073820929;
                        break;
                    case PropertyID.PDF417_ENABLE:
                        SDSProperty = 1073809153;
                        break;
                    case PropertyID.MICROPDF417_ENABLE:
                        SDSProperty = 1073809154;
                        break;
                    case PropertyID.DECODE_ATTEMPT_LIMIT:
                        Log.d(TAG,"Attempt time= "+val);
                        // Any value of 30 or less, including 0 and negatives, is replaced by 125
                        // before it reaches setDecodeAttemptLimit.
                        if (val <= 30) {
                            val = 125;
                        }
                        mDecoder.setDecodeAttemptLimit(val);
                        break;
                    case 2608:
                        SDSProperty = 357;
                        // As with id 512, one val is written to two parameters.
                        mDecoder.setParameter(SDSProperty, val);
                        SDSProperty = 358;
                        break;
                    case 2624:
                        SDSProperty = 359;
                        break;
                    case 2625:
                        SDSProperty = 356;
                        break;
                    case PropertyID.HANXIN_ENABLE:
                        SDSProperty = 1073821185;
                        break;
                    case 2628:
                    case 2629:
                    case 2630:
                        // setOcrSettings only logs, so these ids change nothing in the decoder.
                        setOcrSettings();
                        break;
                    case PropertyID.MAXICODE_ENABLE:
                        SDSProperty = 1073808897;
                        // Only 1 is widened to 0x3F; other values are written as given.
                        if (val == 1) val = 0x3F;
                        break;
                    case 2825:
                        SDSProperty = 1073831937;
                        break;
                    case 3074:
                        // Values outside 0..4 are written as 0.
                        if (val >= 0 && val <= 4) {
                            mDecoder.setParameter(3074, val);
                        } else {
                            mDecoder.setParameter(3074, 0);
                        }
                        break;
                    default:
                        // Ids with no case write nothing, yet the method still returns 0.
                        SDSProperty = -1;
                        break;
                }
                // The single final write shared by all cases that only choose a parameter.
                if (SDSProperty != -1) {
                    mDecoder.setParameter(SDSProperty, val);
                }
                return 0;
            }
        } catch (Exception dre) {
            // Reached when setParameter or a helper throws; the method then returns -1.
            dre.printStackTrace();
        }
        return -1;
    }

    /**
     * The cache is checked first. On a -1 (not cached, or a cached -1) the decoder is asked with
     * the public id itself, not with the parameter that setDecProperty wrote for that id.
     */
    private int getDecProperty(int id) {
        int val = getIntProperty(id);
        if (val == -1) {
            if (mDecoder != null) {
                return mDecoder.getNumParameter(id);
            }
        }
        return val;
    }

    /**
     * True only for values of public static PropertyID fields that propertyPopulate read; false
     * while the map is empty.
     */
    public boolean isPropertyID(int id) {
        if (mPropertyIdPopulate != null && mPropertyIdPopulate.size() > 0) {
            int index = mPropertyIdPopulate.indexOfKey(id);
            return index >= 0;
        }
        return false;
    }

    //Maps a postal selection to the decoder's postal symbology mask
    private void disablePostalSymbologies(int val) {
        // Selections 1..20 map to fixed masks, and 0 stays 0. A negative selection becomes 0 and
        // any value above 20 is written unchanged. For example, selection 4 writes 0x200001.
        // Selections such as 8 or 13 give values with the sign bit set, which are negative ints.
        int SDSProperty = 1073809409;
        switch (val) {
            case 0:
                break;
            case 1:
                val = 0x08;
                break;
            case 2:
                val = 0x200000;
                break;
            case 3:
                val = 0x20000;
                break;
            case 4:
                val = 0x200001;
                break;
            case 5:
                val = 0x80;
                break;
            case 6:
                val = 0x2001;
                break;
            case 7:
                val = 0x8000000;
                break;
            case 8:
                val = 0x80000000;
                break;
            case 9:
                val = 0x10000;
                break;
            case 10:
                val = 0x2081;
                break;
            case 11:
                val = 0x8000080;
                break;
            case 12:
                val = 0x8002001;
                break;
            case 13:
                val = 0x80000080;
                break;
            case 14:
                val = 0x80002001;
                break;
            case 15:
                val = 0x88000000;
                break;
            case 16:
                val = 0x8002081;
                break;
            case 17:
                val = 0x80002081;
                break;
            case 18:
                val = 0x88000080;
                break;
            case 19:
                val = 0x88002001;
                break;
            case 20:
                val = 0x88002081;
                break;
            default:
                if (val<0){
                    val = 0;
                }
                break;
        }

        mDecoder.setParameter(SDSProperty, val);

        // Only selection 1 produces 0x08, so only that selection also writes 3 to the second
        // parameter.
        if (val == 0x08) {
            mDecoder.setParameter(1073809432, 3);
        }
    }

    /**
     * Only writes a debug log line; no decoder parameter is touched.
     */
    private void setOcrSettings() {
        Log.d(TAG,"SetOcrSettings++");
    }

    private int getIntProperty(int id) {
        int val = -1;
        // Reads under the cache's own lock, since SparseArray itself is not synchronized.
        synchronized (mCacheProperties) {
            Object v;
            int t = mCacheProperties.indexOfKey(id);
            // A missing key gives a negative index. If it is not exactly -1, get still returns
            // null, which fails the instanceof test, so val stays -1.
            if (t != -1) {
                v = mCacheProperties.get(id);
                if (v instanceof Integer) {
                    val = (Integer) v;
                }
            }
        }
        return val;
    }

    /**
     * Reads every declared field of PropertyID through reflection and keeps the public static
     * ones, keyed by their Integer value. Two fields with the same value leave the later name in
     * the map. The first caught exception ends the loop, keeping the fields read so far.
     */
    private static void propertyPopulate() {
        Field[] keyFields = PropertyID.class.getDeclaredFields();
        String tmpName = null;
        try {
            for (int i = 0 ; i < keyFields.length ; ++i) {
                tmpName = keyFields[i].getName();
                int modi = keyFields[i].getModifiers();
                if (Modifier.isStatic(modi) && Modifier.isPublic(modi)) {
                    // get(null) reads a static field. The cast expects the field to hold an
                    // Integer value.
                    int keycode = (Integer) keyFields[i].get(null);
                    mPropertyIdPopulate.put(keycode, tmpName);
                }
            }
        } catch (NullPointerException e) {
            Log.w(TAG, "Non-static field : " + tmpName);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Type mismatch : " + tmpName);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Non-public field : " + tmpName);
        }
    }
    /**
     * Queries the rows of profile DEFAULT_ID and replays each integer value through setProperty,
     * so group caches and combined values are rebuilt as they would be for a caller's calls.
     * STRING rows, unparsable values and a stored -1 are skipped. Any exception is printed and
     * ignored.
     */
    private void initProperties(Context context) {

            try {
                // The selection PROFILE_ID=? with DEFAULT_ID limits the rows to the one profile.
                Cursor cursor = context.getContentResolver().query(CONTENT_URI_PROPERTY_SETTINGS, allProProjection,
                        PROFILE_ID + "=?", new String[]{String.valueOf(DEFAULT_ID)}, null);
                if (cursor != null) {
                    try {
                        int id = -1;
                        while (cursor.moveToNext()) {
                            // The indexes are positions in allProProjection: 0 is propertyid, 2 is
                            // value and 3 is value_type.
                            id = cursor.getInt(PROPERTY_ID_INDEX);
                            String val = cursor.getString(PROPERTY_VALUE_INDEX);
                            String valType = cursor.getString(PROPERTY_VALUE_TYPE_INDEX);
                            if ("STRING".equals(valType)) {
                                continue;
                            }
                            int intValue = -1;
                            try {
                                intValue = Integer.parseInt(val);
                            } catch (NumberFormatException w) {
                                w.printStackTrace();
                            }
                            // -1 doubles as the parse-failure marker, so a stored -1 is never
                            // applied.
                            if (intValue != -1) {
                                setProperty(id,intValue);
                            }
                        } //while
                    } finally {
                        // Closed in finally, so the cursor is released even if setProperty throws.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    /**
     * These must follow the column order of allProProjection; reordering that array without them
     * would read the wrong columns.
     */
    private static final int PROPERTY_ID_INDEX = 0;
    private static final int PROPERTY_VALUE_INDEX = 2;
    private static final int PROPERTY_VALUE_TYPE_INDEX = 3;
    /**
     * Only the propertyid, value and value_type columns are read; the rest are requested but never
     * used.
     */
    private static final String[] allProProjection = new String[]{
            PROPERTY_ID,
            PROPERTY_NAME,
            PROPERTY_VALUE,
            PROPERTY_VALUE_TYPE,
            PROPERTY_VALUE_MIN,
            PROPERTY_VALUE_MAX,
            PROPERTY_SCANNER_TYPE,
            PROPERTY_GROUP};
}
