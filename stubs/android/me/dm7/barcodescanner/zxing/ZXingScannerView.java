/*
 * Stand-in for the QR camera view of me.dm7.barcodescanner:zxing, which no registry serves here and
 * which needs a camera device. It is a plain view that keeps nothing (setResultHandler, startCamera
 * and stopCamera do nothing); a run hands a com.google.zxing.Result to the activity's handleResult,
 * as the camera would after decoding a code.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;

import com.google.zxing.Result;

public class ZXingScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
