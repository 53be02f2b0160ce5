/*
 * Stand-in for the QR camera view of me.dm7.barcodescanner:zxing, which no registry serves here and
 * which needs a camera device. It is a plain view that keeps its result handler and the camera's
 * on/off state; a run hands a com.google.zxing.Result to the activity's handleResult, as the camera
 * would after decoding a code.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;

import com.google.zxing.Result;

public class ZXingScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }
}
