/*
 * Loads the native-lib library through a static flag, so later constructors skip the load, and
 * wraps its native methods in Java calls. A failed load is logged and leaves the flag false, so
 * the next constructor tries again. Until a load succeeds, initVlkCode does nothing and
 * getVdataPostId returns null.
 */
package com.widget;

import android.content.Context;

public class Jni {

    private static boolean _InitialLibOk;

    public Jni() {

        if (!_InitialLibOk) {
            try {
                System.loadLibrary("native-lib");
                _InitialLibOk = true;

            } catch (Throwable e) {
                Logger.e("load native-lib err" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private native void vlkCode(Context tag, byte[] key, int kl, byte[] vector, int vl, byte[] house,
                                int hl);

    private native String presidentCode(Context tag);

    private native String rsaPublicKey(Context tag);

    private native String rsaPrivateKey(Context tag);

    private native String vdataPostId(String input);


    public String getRsaPrivateKey() {
        return (this.rsaPrivateKey(LibApp.APP_CONTEXT));
    }

    public String getRsaPublicKey() {
        return (this.rsaPublicKey(LibApp.APP_CONTEXT));
    }

    public void initVlkCode(Context tag, byte[] key, byte[] vector, byte[] house) {
        if (_InitialLibOk) {
            // The lengths come from the arrays themselves, so none of the three arrays may be
            // null.
            this.vlkCode(tag, key, key.length, vector, vector.length, house,
                    house.length);
        }
    }

    public String getVdataPostId(String postId) {
        String result = null;
        if (_InitialLibOk && postId != null) {
            result = this.vdataPostId(postId);
        }
        return result;
    }
}
